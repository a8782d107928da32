/*
 * Checks where the instrumentation singleton stores what it is sent: action entries go to a .inst
 * file and input logs to a .log file, read back through LogEntryPersister. setUp clears the
 * registry and initialises the settings before instrumentation; names() gathers the "Name" of each
 * stored entry for one extension. Writes finish on worker threads, so each test waits for the
 * expected count before asserting. The tests cover the send-log setting, a released registry and
 * the once-a-day active ping.
 */
package com.selberio.module;

import static com.selberio.module.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selberio.ime.SelbeRio;
import com.selberio.ime.SelbeRioWrapper;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.instrumentation.LogEntry;
import com.selberio.module.instrumentation.LogEntryPersister;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstrumentationTest {
    private Context mContext;
    private LogEntryPersister mPersister;

    @Before
    public void setUp() {
        ServicesTestSupport.freshSingletons();
        mContext = RuntimeEnvironment.getApplication();
        SettingMgr.initialize(mContext);
        Instrumentation.initialize(mContext);
        mPersister = new LogEntryPersister(mContext);
    }

    @After
    public void tearDown() {
        SingletonManager.releaseInstance();
    }

    /** The "Name" values of the entries in the day's file with this extension. */
    private List<String> names(String ext) {
        List<String> names = new ArrayList<String>();
        for (File file : mPersister.getStoreFiles(ext)) {
            for (LogEntry entry : mPersister.readLogEntries(file).values()) {
                names.add(entry.getData().get("Name"));
            }
        }
        return names;
    }

    @Test
    public void actionsAndInputLogsLandInTheirDayFiles() throws Exception {
        Instrumentation.getInstance().sendActionInstr("Fuzzy", "Enable");
        // The second entry is appended to the day's file, with a back-reference in it.
        Instrumentation.getInstance().sendActionInstr("click", "click");
        Map<String, String> log = new HashMap<String, String>();
        log.put("Name", "commit");
        log.put("Input Item", "nihao");
        Instrumentation.getInstance().addLog(log);
        // Clearing the caller's map right after addLog lets the later assert show that the stored
        // entry kept the values given at the call.
        log.clear();

        waitFor(() -> names(".inst").size() == 2 && names(".log").size() == 1);
        // Both action entries share one .inst file.
        assertEquals(1, mPersister.getStoreFiles(".inst").length);
        Map<String, LogEntry> logs = mPersister.readLogEntries(mPersister.getStoreFiles(".log")[0]);
        LogEntry entry = logs.values().iterator().next();
        assertEquals("nihao", entry.getData().get("Input Item"));
        // Input logs carry the type "Event.ClientInst".
        assertEquals("Event.ClientInst", entry.getType());
        List<String> actions = new ArrayList<String>();
        for (LogEntry action : mPersister.readLogEntries(
                mPersister.getStoreFiles(".inst")[0]).values()) {
            actions.add(action.getData().get("Name") + " " + action.getData().get("Action"));
        }
        // Sorted because the entries come back from a map, whose order the test does not rely on.
        Collections.sort(actions);
        assertEquals(Arrays.asList("Fuzzy Enable", "click click"), actions);
    }

    @Test
    public void nothingIsRecordedWhenOffOrNotInitialized() throws Exception {
        SettingMgr.getInstance().setValue(SettingField.SEND_USER_LOG, "false");
        Instrumentation.getInstance().sendActionInstr("Off", "click");
        // The empty log is sent while the setting is off too, so the later check of no .log file
        // covers addLog as well.
        Instrumentation.getInstance().addLog(new HashMap<String, String>());
        SettingMgr.getInstance().setValue(SettingField.SEND_USER_LOG, "true");
        Instrumentation.getInstance().sendActionInstr("On", "click");

        waitFor(() -> names(".inst").size() == 1);
        assertEquals("On", names(".inst").get(0));
        assertEquals(0, mPersister.getStoreFiles(".log").length);

        // After the registry is released the call must return without throwing; nothing else is
        // checked.
        SingletonManager.releaseInstance();
        Instrumentation.getInstance().sendActionInstr("Released", "click");
    }

    @Test
    public void activePingIsSentOncePerDay() throws Exception {
        SelbeRioWrapper.initialize(Robolectric.buildService(SelbeRio.class).get());
        Instrumentation.getInstance().sendActivePing();
        // A second ping on the same day is not recorded.
        Instrumentation.getInstance().sendActivePing();
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        // Moving the last ping time a day back lets the next ping be recorded again, for two in
        // all.
        SettingMgr.getInstance().setValue(SettingField.LAST_ACTIVE_PING, String.valueOf(yesterday));
        Instrumentation.getInstance().sendActivePing();
        // The marker is sent last and waited for, and only then are the pings counted.
        Instrumentation.getInstance().sendActionInstr("Marker", "click");

        waitFor(() -> names(".inst").contains("Marker"));
        assertEquals(2, Collections.frequency(names(".inst"), "ActivePing"));
    }
}
