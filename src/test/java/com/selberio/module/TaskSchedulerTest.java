/*
 * Sets up the synchronisation and hot-words check tasks through TaskScheduler and checks that each
 * keeps its own alarm and that firing them runs their work. setUp initialises settings, the
 * scheduler and the updater, and starts the stub server the check downloads from; tearDown
 * releases the singletons and stops the server.
 */
package com.selberio.module;

import static com.selberio.module.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.selberio.host.SystemServices;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import stubs.HapServer;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    /**
     * Three hours in milliseconds, the interval given to the check task.
     */
    private static final long HAP_INTERVAL = 3 * 60 * 60 * 1000L;

    private Application mApp;
    private HapServer mServer;

    @Before
    public void setUp() throws Exception {
        ServicesTestSupport.freshSingletons();
        mApp = RuntimeEnvironment.getApplication();
        SettingMgr.initialize(mApp);
        TaskScheduler.initialize(mApp);
        HAPUpdater.initialize(mApp);
        mServer = HapServer.start();
    }

    @After
    public void tearDown() {
        SingletonManager.releaseInstance();
        mServer.stop();
    }

    @Test
    public void bothTasksKeepTheirAlarmsAndTheHapAlarmRunsTheCheck() throws Exception {
        new SystemServices(); // the system's alarms
        TaskScheduler.getInstance().setupTask("TASK_SYNCHRONIZATION", 24 * 60 * 60 * 1000L);
        TaskScheduler.getInstance().setupTask("TASK_CHECK_HAP", HAP_INTERVAL);

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Two alarms, one per task, show that setting up the second did not replace the first.
        assertEquals(2, alarms.size());
        // a day passes: the check runs, and the sync task starts the background service
        ShadowLooper.idleMainLooper(24 * 60 * 60 * 1000L, TimeUnit.MILLISECONDS);
        // The check's download finishes on another thread, so the stored version is waited for.
        waitFor(() -> "hap_1_20261201".equals(
                SettingMgr.getInstance().getValue(SettingField.HOT_WORDS_VERSION)));
        // The sync alarm shows up as a start of the background service with the SYNCHRONIZE
        // action.
        assertEquals("com.selberio.task.SYNCHRONIZE", shadowOf(mApp).getNextStartedService().getAction());
    }
}
