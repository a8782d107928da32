package com.selberio.module.instrumentation;

import android.content.Context;
import android.content.Intent;

import com.selberio.ime.BackgroundService;
import com.selberio.ime.GlobalConstants;
import com.selberio.ime.SelbeRioWrapper;
import com.selberio.module.BehaviourStatistics;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.IntentActions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage telemetry kept on the device. Entries are appended on one worker thread to the day's
 * ".inst" file (actions and client events) or ".log" file (input logs), and only while
 * SEND_USER_LOG is on. No server is named for them, so nothing is uploaded.
 */
public class Instrumentation {
    /**
     * Milliseconds in a day; epoch millis divided by it give the UTC day number.
     */
    private static final long FULL_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Handed out before initialize and after the singletons are released: it records nothing.
     */
    private static final InstrumentationImpl sIdle = new InstrumentationImpl(null);

    /**
     * A second call keeps the instance already registered.
     */
    public static void initialize(Context context) {
        InstrumentationImpl self = (InstrumentationImpl) SingletonManager.getInstance()
                .getSingletonInstance(InstrumentationImpl.class);
        if (self == null) {
            self = new InstrumentationImpl(context);
            SingletonManager.getInstance()
                    .registerSingletonInstance(InstrumentationImpl.class, self);
        }
    }

    /**
     * Never throws: the wizard and settings screens may call it without the keyboard service.
     */
    public static InstrumentationImpl getInstance() {
        InstrumentationImpl self = (InstrumentationImpl) SingletonManager.getInstance()
                .getSingletonInstance(InstrumentationImpl.class);
        return self != null ? self : sIdle;
    }

    public static class InstrumentationImpl implements SingletonManager.SingletonInterface {
        private Context mAppContext;
        private LogEntryPersister mPersister;
        private ExecutorService mExecutor;

        /**
         * A null context leaves the executor null; isEnabled then always returns false and every
         * send does nothing.
         */
        InstrumentationImpl(Context context) {
            if (context != null) {
                mAppContext = context.getApplicationContext();
                mPersister = new LogEntryPersister(mAppContext);
                mExecutor = Executors.newSingleThreadExecutor();
            }
        }

        /**
         * Entries already queued are still written.
         */
        @Override
        public void releaseSingleton() {
            // Clearing the executor makes later sends return early instead of reaching a shut-down
            // executor.
            mExecutor.shutdown();
            mExecutor = null;
        }

        public void sendActionInstr(String name, String action) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("Name", name);
            data.put("Action", action);
            append(data, GlobalConstants.getInstFileExt());
        }

        /**
         * The map is copied at once: callers clear it right after the call.
         */
        public void addLog(Map<String, String> log) {
            append(new HashMap<String, String>(log), GlobalConstants.getLogFileExt());
        }

        /**
         * Records the log, then asks the background service to send the pending logs.
         */
        public void sendLog(Map<String, String> log) {
            // The service is started only when the entry was queued, so with logging off nothing
            // is asked for.
            if (append(new HashMap<String, String>(log), GlobalConstants.getLogFileExt())) {
                Intent t = new Intent(mAppContext, BackgroundService.class);
                t.setAction(IntentActions.SEND_LOG.ACTION);
                t.putExtra(IntentActions.SEND_LOG.EXT_TYPE, GlobalConstants.getLogFileExt());
                mAppContext.startService(t);
            }
        }

        /**
         * At most one ping per UTC day, the day its log file is named after.
         */
        public void sendActivePing() {
            if (!isEnabled()) {
                return;
            }
            long now = System.currentTimeMillis();
            // The stored value must be a decimal number; parseLong throws on anything else.
            long last = Long.parseLong(SettingMgr.getInstance().getValue(
                    SettingField.LAST_ACTIVE_PING));
            // Compares UTC day numbers: 86,399,999 and 86,400,000 fall on days 0 and 1, so one
            // minute past midnight UTC already counts as a new day.
            if (now / FULL_DAY != last / FULL_DAY) {
                // The day is marked before the entry is queued.
                SettingMgr.getInstance().setValue(SettingField.LAST_ACTIVE_PING,
                        String.valueOf(now));
                append(clientEvent("ActivePing"), GlobalConstants.getInstFileExt());
            }
        }

        public void sendActivationLog() {
            if (isEnabled()) {
                append(clientEvent("Activation"), GlobalConstants.getInstFileExt());
            }
        }

        /**
         * Reading the report resets the day's counters, so it is read only when it is recorded.
         */
        public void sendStatistics() {
            if (isEnabled()) {
                HashMap<String, String> data = clientEvent("Statistics");
                data.put("Report", BehaviourStatistics.getInstance().getReport());
                append(data, GlobalConstants.getInstFileExt());
            }
        }

        public void sendUpdateApkEvent(String lastVersion) {
            if (isEnabled()) {
                HashMap<String, String> data = clientEvent("UpdateApk");
                data.put("Last Version", lastVersion);
                append(data, GlobalConstants.getInstFileExt());
            }
        }

        /**
         * Checked on the caller's thread at each send; turning SEND_USER_LOG off stops new
         * entries, not those already queued.
         */
        private boolean isEnabled() {
            return mExecutor != null && Boolean.parseBoolean(
                    SettingMgr.getInstance().getValue(SettingField.SEND_USER_LOG));
        }

        private HashMap<String, String> clientEvent(String name) {
            SelbeRioWrapper.SelbeRioHolder client = SelbeRioWrapper.getInstance();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("Name", name);
            data.put("Guid", client.getGuid());
            data.put("Version", client.getVersion());
            data.put("Build", client.getBuildNumber());
            data.put("Channel", client.getChannelId());
            return data;
        }

        /**
         * Returns whether the entry was queued. The LogEntry is built here, so its timestamp is
         * the time of the call, not of the write.
         */
        private boolean append(HashMap<String, String> data, final String ext) {
            if (!isEnabled()) {
                return false;
            }
            final LogEntry entry = new LogEntry(GlobalConstants.getInstEventType(), data);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only the worker thread touches the persister, so appends to the day's files
                    // never interleave.
                    mPersister.appendLogEntry(entry, ext);
                }
            });
            return true;
        }
    }
}
