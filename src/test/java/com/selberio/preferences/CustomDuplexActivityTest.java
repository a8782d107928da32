package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.util.StorageUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomDuplexActivityTest {
	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
	}

	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private static void edit(CustomDuplexActivity activity, int list, int row, String expectedKey, String value) {
		((ListView) activity.findViewById(list)).performItemClick(null, row, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(expectedKey, ((TextView) dialog.findViewById(R.id.content)).getText().toString());
		((EditText) dialog.findViewById(R.id.value)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editsAKeyInEachTabAndSavesThemOnLeaving() throws Exception {
		ImeHost host = new ImeHost().start();
		InputSettingsActivity input = Robolectric.setupActivity(InputSettingsActivity.class);
		SettingsTestSupport.click(input, input.getString(R.string.prefs_id_duplex));
		SettingsTestSupport.choose(input, input.getString(R.string.prefs_id_duplex_setting), 4);
		SettingsTestSupport.click(input, input.getString(R.string.prefs_id_custom_duplex_setting));
		ActivityController<CustomDuplexActivity> controller = Robolectric.buildActivity(CustomDuplexActivity.class,
				shadowOf(input).getNextStartedActivity()).setup();
		CustomDuplexActivity activity = controller.get();

		activity.getTabHost().setCurrentTab(1);
		edit(activity, R.id.yellolv, 11, "l=", "ao");
		// Back on the first tab a tap edits the initials, not the finals.
		activity.getTabHost().setCurrentTab(0);
		edit(activity, R.id.redlv, 1, "b=", "p");
		controller.pause();

		List<String> lines = Files.readAllLines(StorageUtils.getCustomDuplexFilePath(activity).toPath(),
				StandardCharsets.UTF_8);
		assertTrue(lines.get(0), lines.get(0).startsWith("a= ,b=p,c="));
		assertTrue(lines.get(1), lines.get(1).contains(",l=ao,"));

		// With the custom scheme on, typing follows the edit: l now types the final ao.
		SettingsTestSupport.type(host, "nihl");
		assertEquals(host.state(), "你好", host.candidates().get(0));
	}
}
