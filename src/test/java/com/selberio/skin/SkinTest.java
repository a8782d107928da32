/*
 * Checks that keyboard skins reach what the running keyboard draws: the colour sampled on the
 * first key, the candidate bar background and the symbol panel background. Native graphics mode
 * makes drawing into a bitmap produce real pixels. A test picks a skin by writing the skin
 * preferences before start, by clicking through the skin screens, or by handing the host a
 * generated picture. Each test stores its host in mHost so stopIme can stop it afterwards.
 */
package com.selberio.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.selberio.host.ImeHost;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.preferences.KeyboardSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {
	// colours of assets/skins default.xml and night.zip: keys, candidate bar, symbols popup
	private static final int DEFAULT_KEY = Color.rgb(0xFF, 0xFF, 0xFF);
	private static final int DEFAULT_BAR = Color.rgb(0xFA, 0xFA, 0xFA);
	private static final int NIGHT_KEY = Color.rgb(0x37, 0x47, 0x4F);
	private static final int NIGHT_BAR = Color.rgb(0x26, 0x32, 0x38);
	private static final int NIGHT_POPUP = Color.rgb(0x1B, 0x1F, 0x22);

	/**
	 * Every test must assign this, or stopIme throws on null.
	 */
	private ImeHost mHost;

	@After
	public void stopIme() {
		mHost.stop();
	}

	/** Colour the keyboard view draws on its first key, left of the label. */
	private static int keyColor(ImeHost host) {
		View view = host.ime.getKeyboardView();
		// A bitmap of the view's size; a view that was never laid out, with zero width or height,
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		LatinKeyboard.LatinKey key = host.keyboards().getCurrentKeyboard().keyArray[0];
		// Samples a sixth of the key's width in from its left edge, at half its height; a key at x
		// 0, y 0, 120 wide and 90 high is read at pixel (20, 45).
		return bitmap.getPixel(key.x + key.width / 6, key.y + key.height / 2);
	}

	private static int barColor(ImeHost host) {
		Drawable bar = host.ime.getComposingCandidatesMgr().getmCandidateViewContainer().getBackground();
		// The cast assumes the skin gives the bar a plain colour; an image background would throw
		// ClassCastException.
		return ((ColorDrawable) bar).getColor();
	}

	/**
	 * Background of the symbol panel: after the first run's tutorial is closed, 符 and a symbol
	 * category of the bar open it over the keyboard.
	 */
	private static Drawable symbolsBackground(ImeHost host) {
		host.back();
		host.tap("符");
		host.bar(3);
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Each window root is searched, and the first whose function bar is shown supplies its
		// parent's background; if none is shown, the test fails.
		for (String name : windows.getViewRootNames()) {
			View functionBar = windows.getRootView(name).findViewById(R.id.symbols_keyboard_below_functionbar);
			if (functionBar != null && functionBar.isShown()) {
				return ((View) functionBar.getParent()).getBackground();
			}
		}
		throw new AssertionError("no symbols popup");
	}

	@Test
	public void savedSkinIsAppliedAtStart() {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the skin name is saved before the host starts and reads
		// it.
		context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit().putString("using_skin", "night").commit();
		ImeHost host = mHost = new ImeHost().start();

		assertEquals(NIGHT_KEY, keyColor(host));
		assertEquals(NIGHT_BAR, barColor(host));
		assertEquals(NIGHT_POPUP, ((ColorDrawable) symbolsBackground(host)).getColor());
	}

	@Test
	public void brokenSavedSkinFallsBackToDefault() {
		Context context = RuntimeEnvironment.getApplication();
		// A skin name with nothing behind it, so startup must fall back.
		context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit().putString("using_skin", "missing").commit();
		ImeHost host = mHost = new ImeHost().start();

		// The fallback is visible both in the skin name in use and in the drawn colours.
		assertEquals(SkinContext.DEFAULT_SKIN, SkinContext.getInstance().getUsingSkin().getName());
		assertEquals(DEFAULT_KEY, keyColor(host));
		assertEquals(DEFAULT_BAR, barColor(host));
	}

	@Test
	public void chosenSkinRedrawsTheKeyboardAndSurvivesRestart() throws Exception {
		ImeHost host = mHost = new ImeHost().start();
		assertEquals(DEFAULT_KEY, keyColor(host));

		host.open(KeyboardSettingsActivity.class.getName(), new Intent());
		host.click("键盘皮肤");
		host.click("夜色");
		host.click("使用此皮肤");
		assertTrue(host.screenTexts().toString(), host.screenTexts().contains("[x] 夜色（当前）"));
		assertEquals(NIGHT_KEY, keyColor(host));
		assertEquals(NIGHT_BAR, barColor(host));

		host.stop();
		// A new host must read the chosen skin back from storage rather than keep it in memory.
		host = mHost = new ImeHost().start();
		assertEquals(NIGHT_KEY, keyColor(host));
		assertEquals(NIGHT_BAR, barColor(host));
	}

	@Test
	public void customSkinShowsThePickedImageBehindTheSymbols() throws Exception {
		ImeHost host = mHost = new ImeHost().start();
		host.open(SelbeRioSkinActivity.class.getName(), new Intent());
		host.click("自定义");
		host.click("选择背景图片");

		// A solid magenta 40 by 30 picture, so pixel (5, 5) of the shown image is magenta whether
		// or not it is scaled.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		File file = File.createTempFile("picture", ".png");
		FileOutputStream png = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		// Hands the file to the open picker as the chosen image, which makes the custom skin
		// current.
		host.image(file.getPath());

		assertTrue(host.screenTexts().toString(), host.screenTexts().contains("[x] 自定义（当前）"));
		Bitmap shown = ((BitmapDrawable) symbolsBackground(host)).getBitmap();
		assertEquals(Color.MAGENTA, shown.getPixel(5, 5));
	}
}
