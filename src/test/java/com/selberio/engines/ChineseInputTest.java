/*
 * Drives the Chinese input engine end to end under Robolectric through an EnginesTestSupport
 * helper. Each test types keys, taps, swipes or picks candidates, then checks the candidate
 * values, their phrase types, the composing text or the committed text. setUp starts the helper
 * and tearDown stops it, so every test begins from a newly started engine. Tests that change a
 * setting or start a service call settle() before they type again. One test stops and restarts the
 * helper partway through to check that a learnt phrase was stored.
 */
package com.selberio.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selberio.candidates.ICandidate;
import com.selberio.host.Contacts;
import com.selberio.ime.BackgroundService;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChineseInputTest {
	/**
	 * One helper per test instance; start and stop bracket every test, and one test calls them
	 * itself to simulate a restart.
	 */
	private final EnginesTestSupport user = new EnginesTestSupport();

	@Before
	public void setUp() throws Exception {
		user.start();
	}

	@After
	public void tearDown() {
		user.stop();
	}

	@Test
	public void pinyinAndAbbreviationGiveTheWordFirst() throws Exception {
		user.keys("nihao");
		assertEquals("你好", user.values().get(0));
		// Space commits the first candidate, so the committed text becomes the word.
		user.keys(" ");
		assertEquals("你好", user.text());

		// Two initials, one for each syllable, are enough to rank the word first.
		user.keys("zg");
		assertEquals("中国", user.values().get(0));
	}

	@Test
	public void tapsOffTheKeyCentreTypeTheNearestLetters() throws Exception {
		// Each tap lands off its key's centre by the given offset, yet the composing text still
		// reads exactly as spelled.
		user.tapBeside("nihao", 0.3f);
		assertEquals("nihao", user.ccm().getmComposing().toString());
		assertEquals("你好", user.values().get(0));
	}

	@Test
	public void swipeAcrossKeysSpellsASyllable() throws Exception {
		user.swipe("h", "a", "o");
		assertEquals("hao", user.ccm().getmComposing().toString());
		assertEquals("好", user.values().get(0));
		user.pick("好");

		// the turns at h and u are less than a key apart, and both count
		user.swipe("s", "h", "u", "a", "n", "g");
		assertEquals("shuang", user.ccm().getmComposing().toString());
		assertTrue(user.values().contains("双"));
	}

	@Test
	public void fuzzyZhFindsTheWord() throws Exception {
		user.keys("zongguo");
		// Without fuzzy matching, zong does not stand in for zhong, so the word is absent; the
		// space ends this attempt before the setting changes.
		assertFalse(user.values().contains("中国"));
		user.keys(" ");

		SettingMgr.getInstance().setValue(SettingField.FUZZY_ENABLE, "true");
		user.settle();
		user.keys("zongguo");
		assertEquals("中国", user.values().get(0));
	}

	@Test
	public void nineGridDigitsGiveTheWordAndThePinyinChoices() throws Exception {
		user.keyboards().setKeyboardType(true);
		user.settle();
		// On the digit layout 6 covers n and m, 4 covers g, h and i, and 2 covers a, so both ni
		// and mi must be offered as readings for the first syllable.
		user.keys("64426");
		assertEquals("你好", user.values().get(0));
		List<String> readings = user.ccm().getReadingListForNineGrid();
		assertTrue(readings.toString(), readings.contains("ni") && readings.contains("mi"));
	}

	@Test
	public void englishWordInsideChineseTyping() throws Exception {
		user.keys("hello");
		assertTrue(user.values().toString(), user.values().contains("hello"));
	}

	@Test
	public void associationFollowsACommit() throws Exception {
		user.keys("zhong");
		user.pick("中");
		assertEquals("中", user.text());
		assertTrue(user.values().toString(), user.values().contains("国"));
	}

	@Test
	public void phrasePickedInPartsIsLearntAndKeptAfterRestart() throws Exception {
		user.keys("woaibeijing");
		// Before anything is learnt, the first candidate comes from the decoder.
		assertEquals(ICandidate.PHRASE_TYPE.Decoder, user.shown().get(0).getCandidateType());
		user.pick("我");
		user.pick("爱");
		user.pick("北京");
		assertEquals("我爱北京", user.text());

		// After the phrase is picked in three parts, the whole phrase ranks first as a
		// user-defined entry.
		user.keys("woaibeijing");
		assertEquals("我爱北京", user.values().get(0));
		assertEquals(ICandidate.PHRASE_TYPE.DFR_UserDefined, user.shown().get(0).getCandidateType());

		// A restart shows that the learnt phrase was kept in storage, not only in memory.
		user.stop();
		user.start();
		user.keys("woaibeijing");
		assertEquals(ICandidate.PHRASE_TYPE.DFR_UserDefined, user.shown().get(0).getCandidateType());
	}

	@Test
	public void phraseTooLongToStoreLeavesTheLearntPhrasesIntact() throws Exception {
		user.keys("woaibeijing");
		user.pick("我");
		user.pick("爱");
		user.pick("北京");
		// 17 characters picked in three parts, more than a stored phrase can count
		user.keys("woaibeijingtiananmentiananmenshangtaiyangshengqilai");
		// Picks the learnt phrase, then twice picks by position for the remaining parts.
		user.pick("我爱北京");
		user.pick(1);
		user.pick(1);
		// Four characters from the first commit plus the 17 just picked give 21.
		assertEquals(21, user.text().length());

		user.keys("woaibeijing");
		// The phrase learnt earlier still ranks first after the overlong commit.
		assertEquals("我爱北京", user.values().get(0));
		assertEquals(ICandidate.PHRASE_TYPE.DFR_UserDefined, user.shown().get(0).getCandidateType());
	}

	@Test
	public void deletingALetterGivesBackTheOrderOfTypingAfresh() throws Exception {
		user.keys("xia");
		List<String> fresh = user.values();
		user.keys("g");
		user.tap("-5");
		// The list after typing g and tapping must match the one shown for xia alone, in the same
		// order.
		assertEquals(fresh, user.values());
	}

	@Test
	public void doublePinyinWithMicrosoftScheme() throws Exception {
		SettingMgr.getInstance().setValue(SettingField.DUPLEX_ENABLE, "true");
		SettingMgr.getInstance().setValue(SettingField.DUPLEX_INPUT_MODE, "0");
		user.settle();
		// Each pair of keys is one syllable: vs, go and hk show as zhong, guo and hao.
		user.keys("vsgohk");
		assertEquals("zhong'guo'hao", user.ccm().getDuplexShowComposing());
		assertEquals("中国好", user.values().get(0));
	}

	@Test
	public void userDefinedPhraseWithDateMacroIsAnAssistCandidate() throws Exception {
		user.keys("rq");
		Calendar now = Calendar.getInstance();
		// The expected value is built from today's date in year, month and day form, without zero
		// padding.
		String today = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日";
		assertEquals(today, user.values().get(0));
		assertEquals(ICandidate.PHRASE_TYPE.UDP_Predefined, user.shown().get(0).getCandidateType());
	}

	@Test
	public void importedContactNameBecomesACandidate() throws Exception {
		Contacts.start();
		Contacts.add("张 伟");
		user.keys("zhangwei");
		// The contact exists but is not yet a candidate while the contact dictionary is off.
		assertFalse(user.values().contains("张伟"));
		user.keys(" ");

		// What the setup wizard does when the user chooses to import contacts.
		SettingMgr.getInstance().setValue(SettingField.USE_CONTACT_DICT, "true");
		// The import is started through the background service's action, followed by settle()
		// before typing.
		user.ime.startService(new Intent(user.ime, BackgroundService.class).setAction("com.selberio.task.IMPORT_CONTACT"));
		user.settle();
		user.keys("zhangwei");
		assertTrue(user.values().toString(), user.values().contains("张伟"));
	}
}
