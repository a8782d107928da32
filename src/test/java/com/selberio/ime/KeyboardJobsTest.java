/*
 * Drives the input method through ImeHost's start, tap, type, swipe, toolbar and back calls, and
 * checks the composing text, candidate list, committed editor text and current keyboard id after
 * each step. Each test starts the service itself, sometimes with an input type and IME action, and
 * tearDown stops it so the next test finds the app's singletons released. Composing state and the
 * candidate bar are read through the composing-candidates manager, and private views and drawables
 * of the bar are reached by reflection. One test stops and starts again within a single run to
 * check what outlasts a restart.
 */
package com.selberio.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selberio.candidates.CandidateViewContainer;
import com.selberio.candidates.DrawToolForCandidates;
import com.selberio.host.Feedback;
import com.selberio.host.ImeHost;
import com.selberio.host.Screen;
import com.selberio.keyboard.KeyPreviewMgr;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.track.TrackView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The keyboard's jobs, each driven as the start command drives the input method. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
	/**
	 * JUnit builds a new test instance for each test, so every test gets its own ImeHost.
	 */
	private final ImeHost h = new ImeHost();

	/** Destroying the service releases the app's singletons, as the next test needs. */
	@After
	public void tearDown() {
		h.stop();
	}

	/**
	 * Reads the composing buffer as a string; it is empty once nothing is being composed, as the
	 * delete and separator tests expect.
	 */
	private String composing() {
		return h.ime.getComposingCandidatesMgr().getmComposing().toString();
	}

	/**
	 * The bar also holds the toolbar buttons and the popups whose showing state several tests
	 * check.
	 */
	private CandidateViewContainer bar() {
		return h.ime.getComposingCandidatesMgr().getmCandidateViewContainer();
	}

	@Test
	public void englishQwertyShiftCapsSpaceAndHeldDelete() {
		h.start();
		// The language key switches from the default Chinese to English before any letters are
		// typed.
		h.tap("中/英");
		assertEquals(KeyboardManager.Language.LANG_EN, h.keyboards().getCurLanguage());
		// One shift tap capitalises only the next letter: "hello" composes as "Hello", and the
		// first candidate keeps that case.
		h.tap("-1");
		h.type("hello");
		assertEquals("Hello", composing());
		assertEquals("Hello", h.candidates().get(0));
		// Space commits the composing word and adds a space after it.
		h.tap("32");
		assertEquals("Hello ", h.text());
		// Two shift taps in a row lock capitals, so every letter of "ok" comes out upper case.
		h.tap("-1");
		h.tap("-1");
		h.type("ok");
		assertEquals("OK", composing());
		h.tap("-5");
		assertEquals("O", composing());
		// Holding delete for a second empties the composing text and also removes the "Hello "
		// already committed.
		h.hold("-5", 1000);
		assertEquals("", composing());
		assertEquals("", h.text());
	}

	@Test
	public void enterTakesGoSearchAndSendFromImeOptions() {
		// A one-element array lets the anonymous listener record the action id it receives.
		final int[] action = new int[1];
		h.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
		h.editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				action[0] = actionId;
				return true;
			}
		});
		// The same key object is read again after each edit call, so the asserts show its label is
		// updated in place for the new editor's action: go and send get a label, search gets none.
		LatinKeyboard.LatinKey enter = h.key("10");
		assertEquals("前往", enter.normalText);
		h.edit(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
		assertNull(enter.normalText);
		h.edit(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND);
		assertEquals("发送", enter.normalText);
		// Tapping enter hands the current action, send, to the editor's action listener.
		h.tap("10");
		assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
	}

	/** The toolbar's button of the current language opens the 9/26 chooser; a finger on its 9-key option. */
	private void chooseNineKeys(int button) {
		h.bar(button);
		// The 9-key option is a private field of the bar, so it is read by reflection and touched
		// at its centre in screen coordinates.
		View option = ReflectionHelpers.getField(bar(), "mLeftOption");
		Point p = Screen.centre(option);
		h.touch(p.x, p.y);
	}

	@Test
	public void englishNineGridTypesWordFromDigitKeys() {
		h.start();
		// This first tap on the English button only switches the language; the second tap, inside
		// chooseNineKeys, opens the chooser.
		h.bar(CandidateViewContainer.INDEX_ENGLISH_MODE_BUTTON);
		assertEquals(KeyboardManager.Language.LANG_EN, h.keyboards().getCurLanguage());
		chooseNineKeys(CandidateViewContainer.INDEX_ENGLISH_MODE_BUTTON);
		// The English 9-key choice leaves keyboard 3 current; the Chinese one leaves keyboard 4.
		assertEquals(3, h.keyboards().getCurrentKeyboardId());
		// Each letter-group key adds one digit: GHI, GHI, PQRS give "his" as the first English
		// candidate.
		h.tap("GHI");
		h.tap("GHI");
		h.tap("PQRS");
		assertEquals("his", h.candidates().get(0));
		// Pick positions are one more than list indexes, as the later indexOf(...) + 1 calls show,
		// so 1 takes the first candidate; trim keeps any space added on commit out of the
		// comparison.
		h.pick(1);
		assertEquals("his", h.text().trim());
	}

	@Test
	public void chinesePinyinOnQwertySpaceTakesFirstCandidate() {
		h.start();
		// On the full keyboard the pinyin stays as typed letters in the composing text, while the
		// first candidate is the matching phrase.
		h.type("nihao");
		assertEquals("nihao", composing());
		assertEquals("你好", h.candidates().get(0));
		h.tap("32");
		assertEquals("你好", h.text());
		h.type("shijie");
		// The wanted phrase is looked up in the list rather than assumed to be first, and it is
		// committed after the earlier text.
		h.pick(h.candidates().indexOf("世界") + 1);
		assertEquals("你好世界", h.text());
	}

	@Test
	public void chineseNineGridShowsPinyinListToPickFrom() {
		h.start();
		chooseNineKeys(CandidateViewContainer.INDEX_CHINESE_MODE_BUTTON);
		assertEquals(4, h.keyboards().getCurrentKeyboardId());
		// On the Chinese 9-key board, MNO then GHI compose digits, and tapping the "ni" entry of
		// the pinyin list picks that reading, after which "你" is among the candidates.
		h.tap("MNO");
		h.tap("GHI");
		h.tap("ni");
		// The candidate list is the failure message, so a miss shows what was offered.
		assertTrue(h.candidates().toString(), h.candidates().contains("你"));
		h.pick(h.candidates().indexOf("你") + 1);
		assertEquals("你", h.text());
	}

	/** Whether a window showing the swipe's trace is on the screen. */
	private boolean traceShown() {
		// The trace sits in its own window whose root's first child is a TrackView, so each window
		// root registered with the window manager is checked.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof TrackView) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void twoStrokeSwipeTypesSyllableAndShowsTrace() {
		h.start();
		// Two-stroke swiping is on from the start, so a press, moves and a release act as a swipe
		// rather than a key tap.
		assertTrue(TwoStroke.getInstance().isTwoStrokeEnable());
		h.press("s");
		h.move("h");
		// The trace window appears while the finger is still down and is gone after the release.
		assertTrue(traceShown());
		h.move("i");
		h.release("i");
		assertFalse(traceShown());
		// The path s, h, i composes the syllable "shi", whose first candidate is "是".
		assertEquals("shi", composing());
		assertEquals("是", h.candidates().get(0));
	}

	@Test
	public void initialStrokeAndFinalStrokeMakeOneSyllable() {
		h.start();
		// One swipe from s to h gives the initial and a second from a to n the final; together
		// they compose "shan".
		h.swipe("s", "h");
		h.swipe("a", "n");
		assertEquals("shan", composing());
		assertEquals("山", h.candidates().get(0));
	}

	@Test
	public void nineGridSeparatorActsOnlyWhileComposing() {
		h.start();
		// Switches to the 9-key layout directly, without the toolbar chooser.
		h.keyboards().setKeyboardType(true);
		h.tap("分词");
		// With nothing composed, the separator key adds nothing.
		assertEquals("", composing());
		h.tap("MNO");
		h.tap("GHI");
		h.tap("分词");
		h.tap("GHI");
		// MNO adds 6, GHI adds 4, the separator adds an apostrophe and GHI adds 4 again, giving
		// "64'4".
		assertEquals("64'4", composing());
	}

	@Test
	public void passwordFieldMarksEnglishOnToolbar() {
		h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NONE);
		// A password field forces English, which the toolbar marks by giving the English button
		// the very drawable the drawing tool holds for it, compared by identity.
		ImageButton en = bar().findViewWithTag(CandidateViewContainer.INDEX_ENGLISH_MODE_BUTTON);
		assertSame(ReflectionHelpers.getField(DrawToolForCandidates.getInstance(h.ime), "mEnglishBtnDrawable"), en.getDrawable());
	}

	@Test
	public void languageKeyAndToolbarSwitchAndNineGridChoiceSurvivesRestart() {
		h.start();
		h.tap("中/英");
		// From Chinese, the language key goes to keyboard 0 and also sets English in the shared
		// ImeContext.
		assertEquals(0, h.keyboards().getCurrentKeyboardId());
		assertEquals(KeyboardManager.Language.LANG_EN, ImeContext.getInstance().getCurrentLanguage());
		// The Chinese toolbar button returns to keyboard 1.
		h.bar(CandidateViewContainer.INDEX_CHINESE_MODE_BUTTON);
		assertEquals(1, h.keyboards().getCurrentKeyboardId());
		chooseNineKeys(CandidateViewContainer.INDEX_CHINESE_MODE_BUTTON);
		// After a stop and a fresh start the Chinese 9-key choice is kept: keyboard 4 is current,
		// not 1.
		h.stop();
		h.start();
		assertEquals(4, h.keyboards().getCurrentKeyboardId());
	}

	@Test
	public void numberPadAndAtNumPagesLockAndReturn() {
		// A phone field opens keyboard 2 directly.
		h.start(InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_NONE);
		assertEquals(2, h.keyboards().getCurrentKeyboardId());
		h.tap("1");
		h.tap("-");
		assertEquals("1-", h.text());
		// The return key leaves the number pad for keyboard 1.
		h.tap("返回");
		assertEquals(1, h.keyboards().getCurrentKeyboardId());
		h.edit(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		// In a new text field the symbol key opens keyboard 8, and its 1/2 key pages to keyboard
		// 9.
		h.tap("符");
		assertEquals(8, h.keyboards().getCurrentKeyboardId());
		h.tap("1/2");
		assertEquals(9, h.keyboards().getCurrentKeyboardId());
		// Page 9 stays current after a symbol is committed; after the -1019 key, the next symbol
		// commits and keyboard 1 is current again.
		h.tap("＃");
		assertEquals(9, h.keyboards().getCurrentKeyboardId());
		h.tap("-1019");
		h.tap("＋");
		// Committed text gathers across the edit calls, so the symbols follow the earlier "1-".
		assertEquals("1-＃＋", h.text());
		assertEquals(1, h.keyboards().getCurrentKeyboardId());
	}

	@Test
	public void firstRunWithTwoStrokeShowsTutorialThatBackCloses() {
		h.start();
		// On a first run with two-stroke on, a tutorial popup is up as soon as the input view
		// starts.
		assertTrue(bar().isPopupWindowShowing());
		// Back closes the tutorial but leaves the keyboard shown.
		h.back();
		assertFalse(bar().isPopupWindowShowing());
		assertTrue(h.ime.isInputViewShown());
	}

	@Test
	public void symbolsPopupFromBarAndEmojiGridFromKey() {
		h.start();
		// Back first closes the first-run tutorial, so the later popup checks see only the popups
		// this test opens.
		h.back();
		h.tap("符");
		// Toolbar button 3, tapped on the symbol keyboard, opens a popup that back closes; the
		// emoji key then opens a popup as well.
		h.bar(3);
		assertTrue(bar().isPopupWindowShowing());
		h.back();
		assertFalse(bar().isPopupWindowShowing());
		h.tap("表情");
		assertTrue(bar().isPopupWindowShowing());
	}

	@Test
	public void secondToolbarTapSoonAfterFirstIsTaken() {
		h.start();
		h.back();
		h.tap("符");
		h.bar(3);
		h.back();
		h.tap("符");
		// A second toolbar tap soon after the first popup was closed still opens its own popup.
		h.bar(2);
		assertTrue(bar().isPopupWindowShowing());
	}

	@Test
	public void keyPreviewSoundAndVibrationOnPress() {
		h.start();
		// Sound and vibration are both switched on through the setting manager before the key is
		// pressed.
		SettingMgr.getInstance().setValue(SettingField.SOUND_FEEDBACK_ENABLE, "true");
		SettingMgr.getInstance().setValue(SettingField.VIBRATE_FEEDBACK_ENABLE, "true");
		h.press("q");
		// The key preview is showing while the finger is still down.
		assertTrue(KeyPreviewMgr.getInstance().isShowing());
		h.release("q");
		// For one press and release the feedback report holds exactly two entries: the sound
		// first, then the vibration.
		List<String> did = Feedback.report(h.ime);
		assertEquals(2, did.size());
		assertTrue(did.toString(), did.get(0).startsWith("sound played") && did.get(1).startsWith("vibration"));
	}

	@Test
	public void rotationRebuildsKeyboardOnTheSameRoot() {
		h.start();
		// Switching the resource qualifiers to landscape and passing the new configuration
		// simulates a rotation; after the next edit call the input view must be shown and compose
		// as before.
		RuntimeEnvironment.setQualifiers("+land");
		h.ime.onConfigurationChanged(h.ime.getApplicationContext().getResources().getConfiguration());
		h.edit(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertTrue(h.ime.isInputViewShown());
		h.type("ni");
		assertEquals("ni", composing());
	}
}
