package com.selberio.util;

import java.util.Locale;

public class LocaleUtils {
    private final static String FIL_LANG_ID = "fil";

    private final static String FIL_LANG_ID_ANDROID = "tl";

    private final static String IN_LANG_ID = "id";

    private final static String IN_LANG_ID_ANDROID = "in";

    private LocaleUtils() {
    }

    /**
     * Update language code with Microsoft/Windows specific code
     *
     * @param language Android locale code, e.g. en_US
     * @return Windows specific language code
     */
    public static String convertLocaleCodeToWindows(String language) {
        // Android writes en_US; the Windows form uses a hyphen, en-US.
        language = language.replace('_', '-');

        // Only the leading code is swapped: in_ID becomes id-ID and tl_PH becomes fil-PH.
        // replaceFirst takes a regex, and these prefixes are plain letters.
        if (language.startsWith(IN_LANG_ID_ANDROID))
            language = language.replaceFirst(IN_LANG_ID_ANDROID, IN_LANG_ID);
        else if (language.startsWith(FIL_LANG_ID_ANDROID))
            language = language.replaceFirst(FIL_LANG_ID_ANDROID, FIL_LANG_ID);

        return language;
    }

    /**
     * Returns lowercase (ISO 639) language code with optional uppercase (ISO-31661) country code,
     * for example, en or en-US. Language codes are lowercase (ISO 639) and country code is
     * uppercase.
     *
     * @return Samples: en, en-US, en-GB and Indonesian is transalted from Android locale ID "in" to
     *         Windows "id".
     */
    public static String getCurrentLocaleInWindowsFormat() {
        return convertLocaleCodeToWindows(Locale.getDefault().toString());
    }
}
