/*
 * Runs the background service on its task intents and checks what each task leaves behind: a
 * contacts-reload broadcast, a released wake lock, a sync setting turned off and a stored log
 * file. setUp clears the singleton registry and initialises settings, instrumentation and the task
 * scheduler before enabling the service; tearDown disables it and releases the singletons. Each
 * run starts the service and lets the host's SystemServices drive it until it stops itself.
 */
package com.selberio.module;

import static com.selberio.module.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.selberio.host.SystemServices;
import com.selberio.ime.BackgroundService;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.instrumentation.LogEntryPersister;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private Application mApp;

    @Before
    public void setUp() {
        ServicesTestSupport.freshSingletons();
        mApp = RuntimeEnvironment.getApplication();
        SettingMgr.initialize(mApp);
        Instrumentation.initialize(mApp);
        TaskScheduler.initialize(mApp);
        BackgroundService.setEnable(true);
    }

    @After
    public void tearDown() {
        BackgroundService.setEnable(false);
        SingletonManager.releaseInstance();
    }

    /** Starts the service with the intent; the host runs it until it stops itself. */
    private void run(Intent intent) {
        mApp.startService(intent);
        new SystemServices().run();
    }

    private Intent task(String action) {
        return new Intent(mApp, BackgroundService.class).setAction(action);
    }

    private boolean contactsReloaded() {
        // A contact import is detected by any sent broadcast whose "name" extra is "UserContact".
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if ("UserContact".equals(sent.getStringExtra("name"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void runsItsTasksAwake() throws Exception {
        run(task("com.selberio.task.IMPORT_CONTACT"));
        assertTrue(contactsReloaded());
        // taken while the service ran, let go when it stopped
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());

        // Without an account a sync turns synchronization off.
        SettingMgr.getInstance().setValue(SettingField.SYNC_ENABLE, "true");
        run(task("com.selberio.task.SYNCHRONIZE"));
        assertEquals("false", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));

        // A stroke log asks the service to send the pending logs; there is no upload.
        Map<String, String> log = new HashMap<String, String>();
        log.put("Name", "STROKE");
        Instrumentation.getInstance().sendLog(log);
        // sendLog only queues a start of the service with the SEND_LOG action and the .log
        // extension, which is checked before the host runs it.
        Intent sendLog = shadowOf(mApp).peekNextStartedService();
        assertEquals("com.selberio.feedback.SEND_LOG", sendLog.getAction());
        assertEquals(".log", sendLog.getStringExtra("ext_type"));
        // Running the queued start stores the pending log in exactly one .log file, counted
        // through a fresh persister once the worker has written it.
        new SystemServices().run();
        LogEntryPersister persister = new LogEntryPersister(mApp);
        waitFor(() -> persister.getStoreFiles(".log").length == 1);
    }

    @Test
    public void disabledServiceDropsIntents() {
        // Disabling after setUp makes the started service drop the import, so no broadcast is
        // sent.
        BackgroundService.setEnable(false);
        run(task("com.selberio.task.IMPORT_CONTACT"));
        assertFalse(contactsReloaded());
    }
}
