/*
 * Holds fixed settings for install events, file extensions, the sample-size limit and two server
 * endpoints, each exposed through a static getter. Only the two endpoint getters can change at
 * runtime.
 */
package com.selberio.ime;

public final class GlobalConstants {

    private static final String EVENT_TYPE = "Event.ClientInst";

    private static final String HAP_UPDATE_URL = "https://update.example:9002/HAPUpdate.aspx";

    private static final String CLOUD_URL = "https://update.example:9002/CloudCandidate.aspx";

    private static final int HAP_MAX_SAMPLE_SIZE = 5;

    private static final String LOG_FILENAME_EXT = ".log";

    private static final String INST_FILENAME_EXT = ".inst";

    public static String getInstEventType() {
        return EVENT_TYPE;
    }

    public static String getInstFileExt() {
        return INST_FILENAME_EXT;
    }

    public static String getLogFileExt() {
        return LOG_FILENAME_EXT;
    }

    public static String getHAPUpdateUrl() {
        // Setting the JVM system property selberio.url.hap overrides the built-in endpoint.
        // Without it, the default here is returned. getCloudUrl does the same with
        // selberio.url.cloud.
        return System.getProperty("selberio.url.hap", HAP_UPDATE_URL);
    }

    public static String getCloudUrl() {
        return System.getProperty("selberio.url.cloud", CLOUD_URL);
    }

    public static int getHAPMaxSampleSize() {
        return HAP_MAX_SAMPLE_SIZE;
    }
}
