/*
 * Checks the hot-words updater against a local stub server: a check fetches a version, stores it
 * in the settings and writes entries that a separate HAPDictionary reads. check() issues a check
 * with a listener, waits up to ten seconds for its callback, then runs the main looper so posted
 * work finishes before the asserts. A repeated check against the same version reports no update, a
 * disabled automatic check changes nothing, and a failed check leaves the stored version alone.
 */
package com.selberio.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selberio.engines.HAPDictionary;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.HapServer;

@RunWith(RobolectricTestRunner.class)
public class HAPUpdaterTest {
    /**
     * The version the stub offers; the tests compare it by equality only.
     */
    private static final String VERSION = "hap_1_20261201";

    private Context mContext;
    private HapServer mServer;

    @Before
    public void setUp() throws Exception {
        ServicesTestSupport.freshSingletons();
        mContext = RuntimeEnvironment.getApplication();
        SettingMgr.initialize(mContext);
        DataManager.initialize(mContext);
        HAPUpdater.initialize(mContext);
        mServer = HapServer.start();
    }

    @After
    public void tearDown() {
        SingletonManager.releaseInstance();
        mServer.stop();
    }

    /** Runs a check with a listener, as the settings screen does, and returns its answer. */
    private Object[] check() throws Exception {
        final Object[] result = new Object[3];
        final CountDownLatch done = new CountDownLatch(1);
        HAPUpdater.getInstance().checkHAPUpdate(new HAPUpdater.HAPUpdaterListener() {
            @Override
            public void onResult(boolean isSuccess, String version, String samples) {
                result[0] = isSuccess;
                result[1] = version;
                result[2] = samples;
                done.countDown();
            }
        });
        // Fails the test if no callback arrives within ten seconds; the looper is idled afterwards
        // so anything the check posted to the main thread also runs.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void updateWritesTheDictionaryHapDictionaryReads() throws Exception {
        HAPDictionary hap = new HAPDictionary(mContext);
        // The dictionary starts empty, so the six entries found afterwards come from the update.
        assertTrue(hap.dump().isEmpty());

        Object[] result = check();
        assertEquals(true, result[0]);
        assertEquals(VERSION, result[1]);
        assertEquals("新质生产力、人工智能、大语言模型、碳中和、元宇宙", result[2]);
        assertEquals(VERSION, SettingMgr.getInstance().getValue(SettingField.HOT_WORDS_VERSION));
        assertEquals(6, hap.dump().size());
        // Entries are keyed by the word followed by its space-separated pinyin.
        assertTrue(hap.dump().containsKey("人工智能 ren gong zhi neng"));

        // Checking again once up to date answers false with no version.
        result = check();
        assertEquals(false, result[0]);
        assertNull(result[1]);
    }

    @Test
    public void automaticCheckHonoursTheSettingAndFailuresCallBack() throws Exception {
        SettingMgr.getInstance().setValue(SettingField.HAP_ENABLE, "false");
        HAPUpdater.getInstance().checkHAPUpdate(null);
        // Checks run in order: had the automatic one updated, this one would be up to date.
        assertEquals(true, check()[0]);

        // The stored version is set to a marker so the failed check's effect on it shows; with the
        // server stopped the listener is still called, with false.
        SettingMgr.getInstance().setValue(SettingField.HOT_WORDS_VERSION, "n/a");
        mServer.stop();
        assertFalse((Boolean) check()[0]);
        assertEquals("n/a", SettingMgr.getInstance().getValue(SettingField.HOT_WORDS_VERSION));
    }
}
