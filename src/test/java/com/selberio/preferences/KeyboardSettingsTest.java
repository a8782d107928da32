/*
 * Drives the keyboard settings screen with a started host and checks that height, key feedback and
 * volume changes take effect. Height is checked on the live keyboard, while feedback and volume
 * are checked in KeyActionFeedback and the stored settings. setUp clears leftover singletons,
 * starts the host and opens the activity. rootLayout walks up from the keyboard view to the
 * enclosing RootLayout, whose layout height must match what ImeContext reports.
 */
package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.selberio.host.ImeHost;
import com.selberio.ime.ImeContext;
import com.selberio.ime.R;
import com.selberio.ime.RootLayout;
import com.selberio.module.KeyActionFeedback;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private ImeHost mHost;
	private KeyboardSettingsActivity mActivity;

	@Before
	public void setUp() throws Exception {
		SettingsTestSupport.forgetLeftoverSingletons();
		mHost = new ImeHost().start();
		mActivity = (KeyboardSettingsActivity) mHost.open(KeyboardSettingsActivity.class.getName(), new Intent());
	}

	private View rootLayout() {
		View v = mHost.ime.getKeyboardView();
		// Climbs parents until a RootLayout is found; if none encloses the keyboard view, the walk
		// ends in an exception.
		while (!(v instanceof RootLayout)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private String key(int id) {
		return mActivity.getString(id);
	}

	@Test
	public void heightResizesTheLiveKeyboard() throws Exception {
		mHost.click("键盘高度");
		mHost.click("较矮");
		int low = ImeContext.getInstance().getRootLayoutHeight();
		assertEquals(low, rootLayout().getLayoutParams().height);
		mHost.click("键盘高度");
		mHost.click("较高");
		int high = ImeContext.getInstance().getRootLayoutHeight();
		// Only the order of the two heights is checked, not their pixel values.
		assertTrue(low + " < " + high, low < high);
		assertEquals(high, rootLayout().getLayoutParams().height);
		// The height row's summary shows the last chosen option.
		assertEquals("较高", mActivity.findPreference(key(R.string.prefs_id_keyboard_adjustment)).getSummary());
	}

	@Test
	public void feedbackSwitchesAndVolumeTakeEffect() throws Exception {
		mHost.click("按键音");
		mHost.click("按键振动");
		mHost.click("按键气泡提示");
		assertTrue(KeyActionFeedback.getInstance().isSoundEnabled());
		assertTrue(KeyActionFeedback.getInstance().isVibrateEnabled());
		// After the three clicks, sound and vibration are on and the key tip is off.
		assertFalse(KeyActionFeedback.getInstance().isTipEnabled());

		mHost.click("按键音量");
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(40);
		mHost.click("确定");
		assertEquals("0.4", SettingMgr.getInstance().getValue(SettingField.SOUND_FEEDBACK_VOLUME));
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("40%"));
	}
}
