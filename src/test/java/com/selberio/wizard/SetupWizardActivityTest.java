package com.selberio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selberio.host.Contacts;
import com.selberio.host.ImeHost;
import com.selberio.host.SystemSettings;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.preferences.MainSettingsActivity;
import com.selberio.preferences.SettingsTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {
	private final ImeHost mHost = new ImeHost();

	@Before
	public void setUp() {
		// Singletons outlive a test in the same JVM. They are dropped before each test and
		// released after it, so no settings carry over.
		SettingsTestSupport.forgetLeftoverSingletons();
		// Nothing answers here: the wizard's notice check finds no notice.
		System.setProperty("selberio.url.msa", "http://127.0.0.1:1/");
	}

	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private void assertShows(String... texts) {
		List<String> shown = mHost.screenTexts();
		for (String t : texts) {
			assertTrue(t + " in " + shown, shown.contains(t));
		}
	}

	@Test
	public void stepsLeadFromEnablingToSettingsAndImportContacts() throws Exception {
		mHost.start();
		Contacts.start();
		// The contact exists before the wizard opens, so the import at the finish step has
		// something to find.
		Contacts.add("郝思嘉");
		mHost.open(SetupWizardActivity.class.getName(), new Intent());
		assertShows("启用");

		// Step 1 opens the system's input-method settings, where the user enables the keyboard.
		mHost.click("启用");
		assertShows("(wizard_first_step_complete_img)", "设为默认");

		// Step 2 opens the picker, where the user makes it the default.
		mHost.click("设为默认");
		assertShows("(wizard_second_step_complete_img)", "登录", "跳过");

		// Step 3 offers sign-in while online; skipping it leads to the finish step.
		mHost.click("跳过");
		assertShows("导入通讯录联系人", "完成");

		mHost.click("完成");
		assertEquals(MainSettingsActivity.class, mHost.screen().getClass());
		// The import box is left as the wizard shows it, so finishing turns the contact dictionary
		// on.
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.USE_CONTACT_DICT));
		mHost.type("haosijia");
		// The contact's full pinyin brings up the name only if it was imported.
		assertTrue(mHost.state(), mHost.candidates().contains("郝思嘉"));
	}

	@Test
	public void uncheckedImportContactsImportsNothing() throws Exception {
		// The keyboard is already the default, so the test can skip sign-in straight away.
		SystemSettings.makeImeDefault(RuntimeEnvironment.getApplication());
		mHost.start();
		Contacts.start();
		Contacts.add("郝思嘉");
		mHost.open(SetupWizardActivity.class.getName(), new Intent());
		mHost.click("跳过");
		// Clicks by id to untick the import box, which the previous test shows starts ticked.
		mHost.screen().findViewById(R.id.wizard_import_contact).performClick();
		mHost.click("完成");
		mHost.type("haosijia");
		assertFalse(mHost.state(), mHost.candidates().contains("郝思嘉"));
	}
}
