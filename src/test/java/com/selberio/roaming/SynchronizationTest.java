/*
 * Tests the roaming sync of the advanced settings screen against a temporary folder laid out as a
 * remote drive. Before each test the folder gets an ApplicationData/SelbeRio/UDP tree.
 * AccountTestSupport then signs in with the keyboard running and returns the settings screen, and
 * it is stopped afterwards. putRemote writes remote files with chosen modification times so a
 * server copy can be newer or older than local data. syncNow taps the sync row and expects the
 * sync to be over, and the asserts read the sync summary, settings, user dictionary file and
 * roaming cache.
 */
package com.selberio.roaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.selberio.account.AccountTestSupport;
import com.selberio.engines.UdpEntry;
import com.selberio.engines.EnginesTestSupport;
import com.selberio.ime.R;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.preferences.AdvanceSettingsActivity;
import com.selberio.util.StorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {
	/**
	 * One hour in milliseconds, 3,600,000, used to place file times relative to now.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AccountTestSupport host;
	/**
	 * Root the sync reads server copies from; putRemote paths are relative to it.
	 */
	private File remote;
	/**
	 * Typing, candidate reading and clock advancing all go through this helper, which is handed to
	 * the sign-in host.
	 */
	private final EnginesTestSupport user = new EnginesTestSupport();
	private AdvanceSettingsActivity settings;

	@Before
	public void signInWithTheImeRunning() throws Exception {
		File drive = folder.newFolder("drive");
		remote = new File(drive, "ApplicationData/SelbeRio");
		// Creates the UDP folder up front, since putRemote writes files without creating parent
		// folders.
		new File(remote, "UDP").mkdirs();
		host = new AccountTestSupport(drive, user);
		settings = host.signIn("Test User");
	}

	@After
	public void stop() {
		host.stop();
	}

	private void putRemote(String path, String content, long time) throws Exception {
		File file = new File(remote, path);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The modification time is what makes a remote copy count as newer or older than local
		// data.
		file.setLastModified(time);
	}

	/**
	 * Key of the z/zh fuzzy setting, the value the settings-file tests change.
	 */
	private String fuzzyZhKey() {
		return host.app.getString(R.string.prefs_id_fuzzy_z_zh);
	}

	/** Taps "sync now" in Advanced settings; the host runs the sync it starts. */
	private void syncNow() throws Exception {
		host.ime.click("立即同步");
		// Checked right after the click, so a sync still running at that point fails the test.
		assertFalse(AdvanceSettingsActivity.isSynchronizing());
	}

	private String syncSummary() {
		return settings.findPreference(settings.getString(R.string.prefs_id_sync_enable)).getSummary().toString();
	}

	@Test
	public void syncNowMergesPhrasesAndImportsNewerSettingsAndUdp() throws Exception {
		// One hour ahead of now, so every remote file written with this time counts as newer.
		long newer = System.currentTimeMillis() + HOUR;
		putRemote("LexiconRoaming.dat", ";1.0.476.01/1.0.476.00\n塞尔贝 sai er bei 18c6a1f2b3a\n", newer);
		putRemote("MobileSettings.dat", "{\"" + fuzzyZhKey() + "\":\"false\"}", newer);
		putRemote("UDP/kunlun.v1.udp", "sebr,1=塞尔贝输入法\n", newer);

		syncNow();

		// A successful sync puts the last-sync label at the start of the switch's summary.
		assertTrue(syncSummary().startsWith(settings.getString(R.string.sync_last_sync_time)));
		user.type("saierbei");
		assertEquals("塞尔贝", user.candidates().get(0));
		assertEquals("false", SettingMgr.getInstance().getValue(SettingField.FUZZY_Z_ZH));
		assertEquals("塞尔贝输入法", UdpEntry.loadUdpEntries(StorageUtils.getUdpFilePath(host.app)).get("sebr").get(0).getPhrase());
	}

	@Test
	public void newerSettingsWithAMistypedValueAreNotImported() throws Exception {
		// One valid and one mistyped value in the same newer file.
		putRemote("MobileSettings.dat", "{\"" + fuzzyZhKey() + "\":\"false\",\""
				+ host.app.getString(R.string.rec_keyboard_zh) + "\":\"nine\"}", System.currentTimeMillis() + HOUR);

		syncNow();

		assertTrue(syncSummary().startsWith(settings.getString(R.string.sync_last_sync_time)));
		// Even the valid value is not taken, so the whole file is refused and the default true
		// stays.
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.FUZZY_Z_ZH));
	}

	@Test
	public void olderServerCopiesLeaveLocalSettingsAndUdp() throws Exception {
		// A day old, so the remote settings and dictionary lose to the local copies.
		long older = System.currentTimeMillis() - 24 * HOUR;
		putRemote("MobileSettings.dat", "{\"" + fuzzyZhKey() + "\":\"false\"}", older);
		putRemote("UDP/kunlun.v1.udp", "sebr,1=塞尔贝输入法\n", older);
		File localUdp = StorageUtils.getUdpFilePath(host.app);
		// Local user dictionary written so there is a local copy to keep and stage for upload.
		Files.write(localUdp.toPath(), "nihao,1=你好呀\n".getBytes(StandardCharsets.UTF_8));

		syncNow();

		assertTrue(syncSummary().startsWith(settings.getString(R.string.sync_last_sync_time)));
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.FUZZY_Z_ZH));
		// The older remote entry must not be merged into the local file.
		assertNull(UdpEntry.loadUdpEntries(localUdp).get("sebr"));
		// the local copies are left in the roaming cache, ready to go up
		File cache = StorageUtils.getRoamingPath(host.app);
		assertEquals("true", new JSONObject(new String(Files.readAllBytes(new File(cache, "MobileSettings.dat").toPath()),
				StandardCharsets.UTF_8)).getString(fuzzyZhKey()));
		assertEquals("你好呀", UdpEntry.loadUdpEntries(new File(cache, "kunlun.v1.udp")).get("nihao").get(0).getPhrase());
	}

	@Test
	public void serverErrorShowsItsMessage() throws Exception {
		// the account manager holds a token that the server no longer accepts
		host.accountManager.setAuthToken(AccountHelper.getAccount(host.app), AccountTestSupport.TYPE, "revoked");
		// Saved before the sync to show that a failed sync leaves the last-sync time unchanged.
		String last = SettingMgr.getInstance().getValue(SettingField.LAST_SYNC_TIME);

		syncNow();

		// The server's own error text is shown as a toast.
		assertEquals("The access token isn't valid.", ShadowToast.getTextOfLatestToast());
		assertEquals(last, SettingMgr.getInstance().getValue(SettingField.LAST_SYNC_TIME));
	}

	@Test
	public void dailySyncRunsFromTheSchedulerWithAFreshToken() throws Exception {
		putRemote("UDP/kunlun.v1.udp", "sebr,1=塞尔贝输入法\n", System.currentTimeMillis() + HOUR);
		JSONObject record = host.storedRecord();
		String old = record.getString("access_token");
		// The token expires five minutes from now, so once a day has passed it is stale and must
		// be refreshed.
		record.put("expires_at", System.currentTimeMillis() + 5 * 60 * 1000);
		// The whole record is stored back as the account's password string.
		host.accountManager.setPassword(AccountHelper.getAccount(host.app), record.toString());

		// a day passes; the alarm fires and the host runs the service it starts
		user.idle(24 * HOUR);
		// Runs what the fired alarm started, including the sync.
		user.settle();

		assertTrue(UdpEntry.loadUdpEntries(StorageUtils.getUdpFilePath(host.app)).containsKey("sebr"));
		// the token the authenticator refreshed was taken and used up by the app
		String fresh = host.storedRecord().getString("access_token");
		// The stored token changed, belongs to the signed-in user, and no auth token is left
		// cached in the account manager.
		assertNotEquals(old, fresh);
		assertEquals("Test User", host.signIn.userOf(fresh));
		assertNull(host.accountManager.peekAuthToken(AccountHelper.getAccount(host.app), AccountTestSupport.TYPE));
	}
}
