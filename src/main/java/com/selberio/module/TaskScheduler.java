/*
 * Schedules repeating alarm broadcasts through AlarmManager, one per task name, the first at the
 * next local noon and then every given interval. A receiver registered on the application context
 * catches those broadcasts, plus the notification update action, and turns them into a
 * BackgroundService start or an automatic update check. mTaskList records which names are
 * scheduled, so releaseSingleton can cancel their alarms before unregistering the receiver. The
 * instance lives in SingletonManager, set up through initialize and reached through getInstance.
 */
package com.selberio.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;

import com.selberio.ime.BackgroundService;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.util.IntentActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TaskScheduler {
    public static void initialize(Context context) {
        TaskSchedulerImpl self = (TaskSchedulerImpl)SingletonManager.getInstance()
                .getSingletonInstance(TaskSchedulerImpl.class);
        if (self == null) {
            self = new TaskSchedulerImpl(context);
            SingletonManager.getInstance()
                    .registerSingletonInstance(TaskSchedulerImpl.class, self);
        }
    }

    public static TaskSchedulerImpl getInstance() {
        TaskSchedulerImpl self = (TaskSchedulerImpl)SingletonManager.getInstance()
                .getSingletonInstance(TaskSchedulerImpl.class);
        if (self == null) {
            throw new IllegalStateException("Cannot access TaskScheduler before init");
        }
        return self;
    }

    /**
     * Turns scheduled broadcasts into work: TASK_SYNCHRONIZATION starts BackgroundService,
     * TASK_CHECK_HAP runs an automatic dictionary update check.
     */
    private static class ScheduleTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(IntentActions.RUN_SCHEDULE_TASK.ACTION)) {
                if (intent.hasExtra(IntentActions.RUN_SCHEDULE_TASK.TASK_NAME)) {
                    // Any other task name is ignored, and a broadcast without a task name does
                    // nothing.
                    if (intent.getStringExtra(IntentActions.RUN_SCHEDULE_TASK.TASK_NAME)
                            .equals(IntentActions.RUN_SCHEDULE_TASK.TASK_SYNCHRONIZATION)) {

                        // Do kb sync task
                        Intent t = new Intent(context, BackgroundService.class);
                        t.setAction(IntentActions.RUN_SYNCHRONIZATION_TASK.ACTION);
                        context.startService(t);
                    } else if (intent.getStringExtra(IntentActions.RUN_SCHEDULE_TASK.TASK_NAME).equals(IntentActions.RUN_SCHEDULE_TASK.TASK_CHECK_HAP)) {
                        // The alarm outlives the process that set it, so the receiver may run
                        // where only the settings or wizard screens have started.
                        HAPUpdater.initialize(context);
                        HAPUpdater.getInstance().checkHAPUpdate(null);
                    }
                }
            } else if (action.equals(IntentActions.UPDATE_NOTIFICATION_ACTION)) {
                // Forwards the notification update action to BackgroundService with the same
                // action string.
                Intent t = new Intent(context, BackgroundService.class);
                t.setAction(IntentActions.UPDATE_NOTIFICATION_ACTION);
                context.startService(t);
            }
        }
    }

    public static class TaskSchedulerImpl implements SingletonManager.SingletonInterface {
        private final List<String> mTaskList = new ArrayList<>();
        private Context mAppContext;
        private final ScheduleTaskReceiver mScheduleTaskReceiver;

        /**
         * Registering here means scheduled broadcasts are handled only while this instance is
         * registered; from API 33 it is marked not exported, so other apps cannot send it these
         * actions.
         */
        TaskSchedulerImpl(Context context) {
            mAppContext = context.getApplicationContext();
            mScheduleTaskReceiver = new ScheduleTaskReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(IntentActions.RUN_SCHEDULE_TASK.ACTION);
            intentFilter.addAction(IntentActions.UPDATE_NOTIFICATION_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mAppContext.registerReceiver(mScheduleTaskReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                mAppContext.registerReceiver(mScheduleTaskReceiver, intentFilter);
            }
        }

        /**
         * Cancels each tracked alarm, then unregisters the receiver and drops the context, so this
         * instance must not be used after release.
         */
        @Override
        public void releaseSingleton() {
            for (String action : mTaskList) {
                if (!TextUtils.isEmpty(action)) {
                    AlarmManager am = (AlarmManager) mAppContext.getSystemService(
                            Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = makeRepeatPendingIntent(action);
                    am.cancel(pendingIntent);
                }
            }
            mTaskList.clear();
            mAppContext.unregisterReceiver(mScheduleTaskReceiver);
            mAppContext = null;
        }

        /**
         * The first run is the next local noon; for example, at 09:30 the delay is 2.5 hours to
         * noon today, and at 13:00 it is 23 hours to noon tomorrow. Runs then repeat every
         * interval milliseconds.
         */
        public void setupTask(String action, long interval) {
            // Remove existed one anyway.
            if (mTaskList.contains(action)) {
                removeTask(action);
            }

            removeTask(action);

            final long firstTime = SystemClock.elapsedRealtime();
            final long systemTime = System.currentTimeMillis();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
            calendar.setTimeInMillis(systemTime);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long selectTime = calendar.getTimeInMillis();

            // At exactly 12:00:00.000 the selected time equals now, and the <= test still moves it
            // to tomorrow.
            if (selectTime <= systemTime) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                selectTime = calendar.getTimeInMillis();
            }

            // Schedule task.
            final long startTime = firstTime + (selectTime - systemTime);
            final AlarmManager am = (AlarmManager) mAppContext.getSystemService(
                    Context.ALARM_SERVICE);
            final PendingIntent pendingIntent = makeRepeatPendingIntent(action);
            try {
                // If the platform throws SecurityException, the task is not added to mTaskList, so
                // releaseSingleton will not try to cancel it.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime,
                        interval, pendingIntent);
                mTaskList.add(action);
            } catch (SecurityException e) {
            }
        }

        /**
         * Cancelling when no matching alarm exists does nothing, and remove drops only the first
         * matching name from the list.
         */
        public void removeTask(String action) {
            final AlarmManager am = (AlarmManager) mAppContext.getSystemService(
                    Context.ALARM_SERVICE);
            final PendingIntent pendingIntent = makeRepeatPendingIntent(action);
            am.cancel(pendingIntent);
            mTaskList.remove(action);
        }

        /**
         * Intents differing only in extras are treated as equal by PendingIntent, so each task
         * name gets its own request code, and setting up one task leaves the others' alarms.
         */
        private PendingIntent makeRepeatPendingIntent(String action) {
            Intent t = new Intent(IntentActions.RUN_SCHEDULE_TASK.ACTION);
            t.putExtra(IntentActions.RUN_SCHEDULE_TASK.TASK_NAME, action);
            return PendingIntent.getBroadcast(mAppContext, action.hashCode(), t, 0);
        }
    }
}
