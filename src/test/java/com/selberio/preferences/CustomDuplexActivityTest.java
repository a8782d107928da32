package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selberio.host.ImeHost;
import com.selberio.module.SingletonManager;
import com.selberio.util.StorageUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	private static void edit(ImeHost host, String row, String expectedKey, String value) throws Exception {
		host.click(row);
		// The editor must show the tapped row's key before the value is filled in; the screen
		// texts are the failure message.
		assertTrue(host.screenTexts().toString(), host.screenTexts().contains(expectedKey));
		host.fill("value", value);
		host.click("确认");
	}

	@Test
	public void editsAKeyInEachTabAndSavesThemOnLeaving() throws Exception {
		ImeHost host = new ImeHost().start();
		host.open(InputSettingsActivity.class.getName(), new Intent());
		host.click("双拼输入");
		host.click("双拼方案");
		host.click("自定义双拼");
		host.click("自定义双拼方案");

		host.click("韵母");
		// The finals tab.
		edit(host, "l=ai", "l=", "ao");
		// Back on the first tab a tap edits the initials, not the finals.
		host.click("声母");
		edit(host, "b=b", "b=", "p");
		// An emptied value stays a blank; a comma, the file's separator, is refused.
		edit(host, "c=c", "c=", "");
		edit(host, "d=d", "d=", "t,d");
		// Leaving the screen writes the file: initials on the first line, finals on the second.
		host.click("返回");

		List<String> lines = Files.readAllLines(StorageUtils.getCustomDuplexFilePath(RuntimeEnvironment.getApplication()).toPath(),
				StandardCharsets.UTF_8);
		// "a" had no initial and stays a blank; "b" took the edit.
		assertTrue(lines.get(0), lines.get(0).startsWith("a= ,b=p,c="));
		// "c" was emptied and saved as a blank; "d" kept its value because "t,d" was refused.
		assertTrue(lines.get(0), lines.get(0).contains(",c= ,d=d,"));
		assertTrue(lines.get(1), lines.get(1).contains(",l=ao,"));

		// With the custom scheme on, typing follows the edit: l now types the final ao.
		host.type("nihl");
		// "ni" followed by "h" plus "l", which now types the final "ao", gives "nihao".
		assertEquals(host.state(), "你好", host.candidates().get(0));
	}
}
