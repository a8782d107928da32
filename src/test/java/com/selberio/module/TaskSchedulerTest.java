package com.selberio.module;

import static com.selberio.module.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.HapServer;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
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
        TaskScheduler.getInstance().setupTask("TASK_SYNCHRONIZATION", 24 * 60 * 60 * 1000L);
        TaskScheduler.getInstance().setupTask("TASK_CHECK_HAP", HAP_INTERVAL);

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            if (alarm.getIntervalMs() == HAP_INTERVAL) {
                alarm.operation.send();
            }
        }
        waitFor(() -> "hap_1_20261201".equals(
                SettingMgr.getInstance().getValue(SettingField.HOT_WORDS_VERSION)));
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
