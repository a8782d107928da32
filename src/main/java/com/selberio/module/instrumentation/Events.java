package com.selberio.module.instrumentation;

/**
 * Names of the logged events that carry their own entry name.
 */
public enum Events {
    /**
     * The constant's name is the event name, so renaming it changes what the logs record.
     */
    STROKE
}
