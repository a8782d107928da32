/*
 * Drives the advanced settings screen and checks that its switches reach the running keyboard, the
 * stored settings or the notification manager. Before each test, setUp clears leftover singletons
 * and starts a fresh HapServer stub. It then initializes the setting, instrumentation, scheduler,
 * data and updater singletons in that order, before any screen opens. tearDown releases the
 * singletons and stops the server. The contact tests compare candidates before and after the
 * switch, the update test polls the main looper until its row is enabled again, and the sync test
 * writes settings directly and reads the open screen's check boxes.
 */
package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.selberio.host.Contacts;
import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.DataManager;
import com.selberio.module.SingletonManager;
import com.selberio.module.TaskScheduler;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.HapServer;

@RunWith(RobolectricTestRunner.class)
public class AdvanceSettingsTest {
	/**
	 * Started in each setUp and stopped in tearDown, so no server state carries from one test to
	 * the next.
	 */
	private HapServer mServer;
	/**
	 * Each test assigns this, through the host or through Robolectric directly, and checkBox reads
	 * it, so it must be set before checkBox is called.
	 */
	private AdvanceSettingsActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Runs before the initializers below so they build new singletons for this test's
		// application instead of reusing ones an earlier class left behind.
		SettingsTestSupport.forgetLeftoverSingletons();
		mServer = HapServer.start();
		// The main settings screen and the running keyboard set these up.
		Context app = RuntimeEnvironment.getApplication();
		SettingMgr.initialize(app);
		Instrumentation.initialize(app);
		TaskScheduler.initialize(app);
		DataManager.initialize(app);
		HAPUpdater.initialize(app);
	}

	@After
	public void tearDown() {
		SingletonManager.releaseInstance();
		mServer.stop();
	}

	/**
	 * Finds a preference by its string-resource key on the current activity and casts it, so a key
	 * whose preference is not a check box throws ClassCastException.
	 */
	private CheckBoxPreference checkBox(int key) {
		return (CheckBoxPreference) mActivity.findPreference(mActivity.getString(key));
	}

	@Test
	public void contactDictionaryImportsTheContacts() throws Exception {
		ImeHost host = new ImeHost().start();
		mActivity = (AdvanceSettingsActivity) host.open(AdvanceSettingsActivity.class.getName(), new Intent());
		Contacts.start();
		Contacts.add("郝思嘉");
		host.type("haosijia");
		// The name is not yet a candidate, so the later assertion shows the import is what adds
		// it; host.state() is only the failure message.
		assertFalse(host.state(), host.candidates().contains("郝思嘉"));
		// Leaves the keyboard so the click on the settings row below can find it.
		host.back();

		host.click("通讯录词库");
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.USE_CONTACT_DICT));
		// Lets the import finish before the same pinyin is typed again.
		host.settle();

		host.type("haosijia");
		assertTrue(host.state(), host.candidates().contains("郝思嘉"));
	}

	@Test
	public void contactWithoutNameDoesNotStopTheImport() throws Exception {
		ImeHost host = new ImeHost().start();
		mActivity = (AdvanceSettingsActivity) host.open(AdvanceSettingsActivity.class.getName(), new Intent());
		Contacts.start();
		// a person saved with a number only
		Contacts.add(null);
		// Added after the nameless entry, so the candidate check passes only if the import goes on
		// past the null name.
		Contacts.add("郝思嘉");
		host.click("通讯录词库");
		host.settle();

		host.type("haosijia");
		assertTrue(host.state(), host.candidates().contains("郝思嘉"));
	}

	@Test
	public void dictionaryUpdateChecksNowAndShowsTheNewVersionAndWords() throws Exception {
		// Unlike the contact tests, this host is never started.
		ImeHost host = new ImeHost();
		mActivity = (AdvanceSettingsActivity) host.open(AdvanceSettingsActivity.class.getName(), new Intent());
		CheckBoxPreference hap = checkBox(R.string.prefs_id_dict_update);
		assertEquals(mActivity.getString(R.string.hap_not_update), hap.getSummary());
		// The click through the host leaves the box unchecked, as the next line asserts; the check
		// itself is started by tap, which runs nothing posted to the main thread.
		host.click("热词自动更新");
		assertFalse(hap.isChecked());
		// The reply may come back at once; it reaches the screen only when the main thread runs.
		SettingsTestSupport.tap(mActivity, mActivity.getString(R.string.prefs_id_dict_update));
		// Read right after the tap, before the main looper runs: the summary says updating and the
		// row is disabled while the check is in flight.
		assertEquals(mActivity.getString(R.string.hap_updating), hap.getSummary());
		assertFalse(hap.isEnabled());
		// Polls at most 3000 times with a 10 ms sleep, about 30 seconds, idling the main looper
		// each round so a posted reply can re-enable the row.
		for (int i = 0; i < 3000 && !hap.isEnabled(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The summary is the last-update label followed by the version date the stub serves.
		assertEquals(mActivity.getString(R.string.hap_last_update_time) + "2026-12-01", hap.getSummary());
		NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification; get(0) throws if nothing was posted.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(mActivity.getString(R.string.hap_updated), shadowOf(n).getContentTitle().toString());
		assertEquals("新质生产力、人工智能、大语言模型、碳中和、元宇宙", shadowOf(n).getContentText().toString());
	}

	@Test
	public void syncSwitchedElsewhereReachesTheOpenScreen() {
		mActivity = Robolectric.setupActivity(AdvanceSettingsActivity.class);
		// Written straight to the setting manager, not through the screen, so the check box
		// follows only if the open activity picks up the change.
		SettingMgr.getInstance().setValue(SettingField.SYNC_ENABLE, "true");
		assertTrue(checkBox(R.string.prefs_id_sync_enable).isChecked());
		SettingMgr.getInstance().setValue(SettingField.SYNC_ENABLE, "false");
		assertFalse(checkBox(R.string.prefs_id_sync_enable).isChecked());
		// With sync off, the sync-now row is disabled as well.
		assertFalse(mActivity.findPreference(mActivity.getString(R.string.prefs_id_sync_now)).isEnabled());
	}
}
