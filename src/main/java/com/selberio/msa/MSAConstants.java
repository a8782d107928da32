package com.selberio.msa;

/**
 * Fixed values for the notification job; ThreadPoolSize matches maxConsumerCount by value only and
 * is not read here.
 */
public class MSAConstants {

    /**
     * MSA Manage Url
     */
    public static final String MSAUrlFormat = "https://cdn.example/notification/zh-cn";

    /**
     * Job Thread Pool Size
     */
    public static final int ThreadPoolSize = 6;
}
