package com.selberio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.selberio.ime.BackgroundService;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.preferences.MainSettingsActivity;
import com.selberio.preferences.SettingsTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {
	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
		// Nothing answers here: the wizard's notice check finds no notice.
		System.setProperty("selberio.url.msa", "http://127.0.0.1:1/");
	}

	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	@Test
	public void stepsLeadFromEnablingToSettingsAndImportContacts() {
		ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class)
				.setup().windowFocusChanged(true);
		SetupWizardActivity wizard = controller.get();
		ShadowActivity shadow = shadowOf(wizard);

		// Step 1 opens the system's input-method settings, where the user enables the keyboard.
		wizard.findViewById(R.id.wizard_first_step_button).performClick();
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadow.getNextStartedActivity().getAction());
		SettingsTestSupport.enableIme(wizard);
		controller.pause().resume().windowFocusChanged(true);
		assertEquals(View.GONE, wizard.findViewById(R.id.wizard_first_step_button).getVisibility());

		// Step 2 opens the picker, where the user makes it the default.
		wizard.findViewById(R.id.wizard_second_step_button).performClick();
		SettingsTestSupport.makeImeDefault(wizard);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(View.GONE, wizard.findViewById(R.id.wizard_second_step_button).getVisibility());

		// Step 3 offers sign-in while online; skipping it leads to the finish step.
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_third_step_button).getVisibility());
		wizard.findViewById(R.id.wizard_third_step_skip_button).performClick();
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_import_contact_root).getVisibility());

		wizard.findViewById(R.id.wizard_finish).performClick();
		assertEquals(MainSettingsActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		Intent service = shadowOf(wizard.getApplication()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.selberio.task.IMPORT_CONTACT", service.getAction());
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.USE_CONTACT_DICT));
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void uncheckedImportContactsImportsNothing() {
		SettingsTestSupport.makeImeDefault(RuntimeEnvironment.getApplication());
		ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class)
				.setup().windowFocusChanged(true);
		SetupWizardActivity wizard = controller.get();
		wizard.findViewById(R.id.wizard_third_step_skip_button).performClick();
		wizard.findViewById(R.id.wizard_import_contact).performClick();
		wizard.findViewById(R.id.wizard_finish).performClick();
		assertEquals(null, shadowOf(wizard.getApplication()).getNextStartedService());
	}
}
