package com.selberio.skin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.selberio.host.ImeHost;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.preferences.KeyboardSettingsActivity;
import com.selberio.preferences.SettingsTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinTest {
	// colours of assets/skins default.xml and night.zip: keys, candidate bar, symbols popup
	private static final int DEFAULT_KEY = Color.rgb(0xFF, 0xFF, 0xFF);
	private static final int DEFAULT_BAR = Color.rgb(0xFA, 0xFA, 0xFA);
	private static final int NIGHT_KEY = Color.rgb(0x37, 0x47, 0x4F);
	private static final int NIGHT_BAR = Color.rgb(0x26, 0x32, 0x38);
	private static final int NIGHT_POPUP = Color.rgb(0x1B, 0x1F, 0x22);

	private ImeHost mHost;

	@After
	public void stopIme() {
		mHost.stop();
	}

	/** Colour the keyboard view draws on its first key, left of the label. */
	private static int keyColor(ImeHost host) {
		View view = host.ime.getKeyboardView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		LatinKeyboard.LatinKey key = host.keyboards().getCurrentKeyboard().keyArray[0];
		return bitmap.getPixel(key.x + key.width / 6, key.y + key.height / 2);
	}

	private static int barColor(ImeHost host) {
		Drawable bar = host.ime.getComposingCandidatesMgr().getmCandidateViewContainer().getBackground();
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
		for (String name : windows.getViewRootNames()) {
			View functionBar = windows.getRootView(name).findViewById(R.id.symbols_keyboard_below_functionbar);
			if (functionBar != null && functionBar.isShown()) {
				return ((View) functionBar.getParent()).getBackground();
			}
		}
		throw new AssertionError("no symbols popup");
	}

	private static void choose(Activity chooser, int row) {
		((ListView) chooser.findViewById(R.id.skin_list)).performItemClick(null, row, row);
	}

	private static String rowText(Activity chooser, int row) {
		ListView list = (ListView) chooser.findViewById(R.id.skin_list);
		return ((TextView) list.getAdapter().getView(row, null, list)).getText().toString();
	}

	@Test
	public void savedSkinIsAppliedAtStart() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit().putString("using_skin", "night").commit();
		ImeHost host = mHost = new ImeHost().start();

		assertEquals(NIGHT_KEY, keyColor(host));
		assertEquals(NIGHT_BAR, barColor(host));
		assertEquals(NIGHT_POPUP, ((ColorDrawable) symbolsBackground(host)).getColor());
	}

	@Test
	public void brokenSavedSkinFallsBackToDefault() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("skin", Context.MODE_PRIVATE).edit().putString("using_skin", "missing").commit();
		ImeHost host = mHost = new ImeHost().start();

		assertEquals(SkinContext.DEFAULT_SKIN, SkinContext.getInstance().getUsingSkin().getName());
		assertEquals(DEFAULT_KEY, keyColor(host));
		assertEquals(DEFAULT_BAR, barColor(host));
	}

	@Test
	public void chosenSkinRedrawsTheKeyboardAndSurvivesRestart() {
		ImeHost host = mHost = new ImeHost().start();
		assertEquals(DEFAULT_KEY, keyColor(host));

		KeyboardSettingsActivity settings = Robolectric.setupActivity(KeyboardSettingsActivity.class);
		SettingsTestSupport.click(settings, settings.getString(R.string.prefs_id_keyboard_skin));
		SelbeRioSkinActivity chooser = Robolectric.buildActivity(SelbeRioSkinActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		choose(chooser, 1);
		chooser.findViewById(R.id.skin_apply).performClick();
		assertEquals("夜色（当前）", rowText(chooser, 1));
		assertEquals(NIGHT_KEY, keyColor(host));
		assertEquals(NIGHT_BAR, barColor(host));

		host.stop();
		host = mHost = new ImeHost().start();
		assertEquals(NIGHT_KEY, keyColor(host));
		assertEquals(NIGHT_BAR, barColor(host));
	}

	@Test
	public void customSkinShowsThePickedImageBehindTheSymbols() {
		ImeHost host = mHost = new ImeHost().start();
		SelbeRioSkinActivity chooser = Robolectric.setupActivity(SelbeRioSkinActivity.class);
		choose(chooser, 2);
		chooser.findViewById(R.id.skin_pick_image).performClick();
		Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// the gallery's part: it hands back a picture
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/1");
		shadowOf(chooser.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		host.settle();

		assertEquals("自定义（当前）", rowText(chooser, 2));
		Bitmap shown = ((BitmapDrawable) symbolsBackground(host)).getBitmap();
		assertEquals(Color.MAGENTA, shown.getPixel(5, 5));
	}
}
