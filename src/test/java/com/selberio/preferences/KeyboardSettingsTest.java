package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.selberio.skin.SelbeRioSkinActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private ImeHost mHost;
	private KeyboardSettingsActivity mActivity;

	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
		mHost = new ImeHost().start();
		mActivity = Robolectric.setupActivity(KeyboardSettingsActivity.class);
	}

	private View rootLayout() {
		View v = mHost.ime.getKeyboardView();
		while (!(v instanceof RootLayout)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private String key(int id) {
		return mActivity.getString(id);
	}

	@Test
	public void heightResizesTheLiveKeyboard() {
		SettingsTestSupport.choose(mActivity, key(R.string.prefs_id_keyboard_adjustment), 0);
		mHost.settle();
		int low = ImeContext.getInstance().getRootLayoutHeight();
		assertEquals(low, rootLayout().getLayoutParams().height);
		SettingsTestSupport.choose(mActivity, key(R.string.prefs_id_keyboard_adjustment), 2);
		mHost.settle();
		int high = ImeContext.getInstance().getRootLayoutHeight();
		assertTrue(low + " < " + high, low < high);
		assertEquals(high, rootLayout().getLayoutParams().height);
		assertEquals("较高", mActivity.findPreference(key(R.string.prefs_id_keyboard_adjustment)).getSummary());
	}

	@Test
	public void skinOpensTheChooser() {
		SettingsTestSupport.click(mActivity, key(R.string.prefs_id_keyboard_skin));
		assertEquals(SelbeRioSkinActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackSwitchesAndVolumeTakeEffect() {
		SettingsTestSupport.click(mActivity, key(R.string.prefs_id_key_tone));
		SettingsTestSupport.click(mActivity, key(R.string.prefs_id_key_vibrate));
		SettingsTestSupport.click(mActivity, key(R.string.prefs_id_key_tip));
		assertTrue(KeyActionFeedback.getInstance().isSoundEnabled());
		assertTrue(KeyActionFeedback.getInstance().isVibrateEnabled());
		assertFalse(KeyActionFeedback.getInstance().isTipEnabled());

		SettingsTestSupport.click(mActivity, key(R.string.prefs_id_key_tone_value));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(40);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0.4", SettingMgr.getInstance().getValue(SettingField.SOUND_FEEDBACK_VOLUME));
		assertEquals("40%", mActivity.findPreference(key(R.string.prefs_id_key_tone_value)).getSummary());
	}
}
