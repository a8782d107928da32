/*
 * Holds intent action strings and the extra keys that go with them. Each nested class groups one
 * action with the keys for its extras, so a sender and a receiver must take the keys from the same
 * class.
 */
package com.selberio.util;

public class IntentActions {
	public static final String UPDATE_NOTIFICATION_ACTION = "com.selberio.task.UPDATE_NOTIFICATION";
	/**
	 * The private constructor throws, so even a reflective call cannot create an instance.
	 */
	private IntentActions() {
        throw new AssertionError("Unable to create IntentActions object.");
    }
	
    /**
     * The nested classes are inner classes, but only their compile-time constants are used, and
     * those need no enclosing instance.
     */
    public final class RUN_SYNCHRONIZATION_TASK {
        public static final String ACTION = "com.selberio.task.SYNCHRONIZE";
        public static final String ACCESS_TOKEN = "access_token";
    }

    public final class SYNCHRONIZATION_PROGRESS {
        public static final String ACTION = "com.selberio.task.SYNC_PROGRESS";
        public static final String MESSAGE = "message";
    }

    public final class SYNCHRONIZATION_RESULT {
        public static final String ACTION = "com.selberio.task.SYNC_RESULT";
        public static final String MESSAGE = "message";
        public static final String SUCCESS = "success";
    }
    
    public final class RUN_IMPORT_CONTACT_TASK {
        public static final String ACTION = "com.selberio.task.IMPORT_CONTACT";
    }
    
    public final class SEND_LOG {
        public static final String ACTION = "com.selberio.feedback.SEND_LOG";
        public static final String EXT_TYPE = "ext_type";

    }
    
    public final class RELOAD_DATA {
        public static final String ACTION = "com.selberio.engines.RELOAD_DATA";
        public static final String NAME = "name";
    }
    
    public final class RUN_SCHEDULE_TASK {
        public static final String ACTION = "com.selberio.SCHEDULE_TASK";
        public static final String TASK_NAME = "TASK_NAME";
        public static final String TASK_SYNCHRONIZATION = "TASK_SYNCHRONIZATION";
        public static final String TASK_CHECK_HAP = "TASK_CHECK_HAP";
    }
}
