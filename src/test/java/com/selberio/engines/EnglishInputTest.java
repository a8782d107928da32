/*
 * Checks English typing end to end through the input method host: each test starts the service in
 * a plain text editor on the English keyboard, feeds keys or touches, then reads the editor text,
 * the composing text or the candidates shown. tearDown destroys the service so the next test
 * starts fresh.
 */
package com.selberio.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnglishInputTest {
	private final EnginesTestSupport user = new EnginesTestSupport();

	@Before
	public void setUp() throws Exception {
		user.start();
		// Taps the key with code -1000; the assertion after it requires English, so every test
		// begins on that keyboard.
		user.tap("-1000");
		assertEquals(KeyboardManager.Language.LANG_EN, user.keyboards().getCurLanguage());
	}

	@After
	public void tearDown() {
		user.stop();
	}

	@Test
	public void prefixGivesEnglishWords() throws Exception {
		user.keys("hel");
		// values() settles until two reads in a row agree, so the lookups for hel have landed
		// before the check.
		List<String> words = user.values();
		assertTrue(words.toString(), words.contains("hello") && words.contains("help"));
		user.pick("hello");
		assertTrue(user.text(), user.text().startsWith("hello"));
	}

	@Test
	public void downSwipeOnAKeyWithoutSmallCodeTypesNothing() throws Exception {
		LatinKeyboard.LatinKey key = user.keyboards().getKey('a');
		Point p = user.keyboards().getKeyCenter(key);
		// Down at the key's centre, a move half a key height lower, then up a full key height
		// below the centre.
		user.track(Arrays.asList(p, new Point(p.x, p.y + key.height / 2), new Point(p.x, p.y + key.height)));
		assertEquals("", user.text());
		assertEquals("", user.ccm().getmComposing().toString());
	}

	@Test
	public void typedUrlIsOfferedAgain() throws Exception {
		user.keys("www.example.com\n");
		assertEquals("www.example.com", user.text());
		user.keys("www.ex");
		assertTrue(user.values().toString(), user.values().contains("www.example.com"));
	}
}
