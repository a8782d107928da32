/*
 * The English QWERTY layout, with id 0 and buffer bitmap index 0. While the layout is parsed it
 * captures the key whose first code toggles English candidates. Pressing that key flips the
 * ENGLISH_CANDIDATE setting and swaps the key's icon, and apply resyncs the icon with the stored
 * setting. resetMode turns the space key into a ".com" key or back, and the symbol key opens the
 * number layout.
 */
package com.selberio.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import com.selberio.ime.SelbeRio;
import com.selberio.ime.KeyCodes;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.KeyboardParams;

public class QwertyEnKeyboard extends LatinKeyboard {
	public Drawable candidateEnabledIcon;
	public Drawable candidateDisabledIcon;
	public static boolean candidateEnabled = false;
	public static boolean wasCandidateEnabled = false;

	public QwertyEnKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan, int width, int height) {
		super(context, xmlLayoutResId, lan, width, height);
	}

	public QwertyEnKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan) {
		super(context, xmlLayoutResId, lan);
	}

	protected void setUp(Context context, int layoutTemplateResId,
			KeyboardManager.Language lan, int width, int height) {
		super.setUp(context, layoutTemplateResId, lan, width,
				height);
		id = 0;
		bufferBitmapIndex = 0;
		Resources res = context.getResources();
		// Both icons load in setUp, so they exist before createKeyFromXml or apply need them.
		candidateDisabledIcon = res
				.getDrawable(R.drawable.sym_keyboard_abc_disable);
		candidateEnabledIcon = res.getDrawable(R.drawable.sym_keyboard_abc);
	}

	@Override
	protected LatinKey createKeyFromXml(Resources res, LatinRow parent, int x,
			int y, XmlResourceParser parser) {
		LatinKey key = super.createKeyFromXml(res, parent, x, y, parser);
		// If several keys carry this code, the last one parsed is kept.
		if (key.codes[0] == KeyCodes.KEYCODE_SET_CANDIDATE) {
			candidateKey = key;
		}
		return key;
	}

	public void resetMode(boolean isSpecial) {
		if (spaceKey != null) {
			// Special mode gives the space key the ".com" text and code and no icon; normal mode
			// restores the space code and the backed-up icon. With no space key, nothing happens.
			if (isSpecial) {
				spaceKey.normalText = ".com";
				spaceKey.codes[0] = KeyCodes.KEYCODE_DOTCOM;
				spaceKey.keyIcon = null;
			} else {
				spaceKey.normalText = null;
				spaceKey.codes[0] = KeyCodes.KEYCODE_SPACE;
				spaceKey.keyIcon = spaceKey.keyIconBackUp;
			}
		}
	}

	private final boolean isEnglishCandidateEnable() {
		String booleanValue = SettingMgr.getInstance().getValue(
				SettingField.ENGLISH_CANDIDATE);
		return Boolean.parseBoolean(booleanValue);
	}

	private final void setEnglishCandidateEnable(boolean enable) {
		SettingMgr.getInstance().setValue(SettingField.ENGLISH_CANDIDATE,
				Boolean.toString(enable));
	}

	private void handleCandidateKey(LatinKey key) {
		// Flips the stored value: "true" becomes false, and any other value becomes true. The icon
		// changes before the new value is saved.
		boolean currentValue = isEnglishCandidateEnable();
		boolean newValue;
		if (!currentValue) {
			newValue = true;
		} else {
			newValue = false;
		}
		key.keyIcon = newValue ? candidateEnabledIcon : candidateDisabledIcon;
		setEnglishCandidateEnable(newValue);
	}

	public void apply() {
		if (candidateKey != null) {
			// Sets the icon from the stored setting, so it matches even when the value was changed
			// elsewhere.
			if (isEnglishCandidateEnable()) {
				candidateKey.keyIcon = candidateEnabledIcon;
			} else {
				candidateKey.keyIcon = candidateDisabledIcon;
			}
		}
	}

	public int handleSpecialKey(LatinKey key) {
		int flag;
		if (key.codes[0] == KeyCodes.KEYCODE_SET_CANDIDATE) {
			handleCandidateKey(key);
			// Returns 1 for the candidate key; every other key is handled by the base class's
			// result.
			flag = 1;
		} else {
			flag = super.handleSpecialKey(key);
		}
		return flag;
	}
	
	public void showSymbolKeyboard() {
		SelbeRio selbeRio = SelbeRio.getImeInstance();
		selbeRio.getComposingCandidatesMgr().getmCandidateViewContainer().isFullKeyboard = false;
		selbeRio.getComposingCandidatesMgr().getmCandidateViewContainer()
				.showSymbolsSudokuKeyboardFunctionbar();
		selbeRio.getKeyboardManager().switchKeyboardLayout(KeyboardParams.ID_NUMBER);
	}
}
