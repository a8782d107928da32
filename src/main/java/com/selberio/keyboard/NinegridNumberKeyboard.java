/*
 * A LatinKeyboard variant that, after the base setup, sets its id to 2 and its buffer bitmap index
 * to 1. The two-argument constructor always uses English.
 */
package com.selberio.keyboard;

import android.content.Context;

import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;

public class NinegridNumberKeyboard extends LatinKeyboard {

	public NinegridNumberKeyboard(Context context, int layoutTemplateResId,
			KeyboardManager.Language mCurrentLanguage, int width, int height) {
		super(context, layoutTemplateResId, mCurrentLanguage, width,
				height);
	}

	public NinegridNumberKeyboard(Context context, int layoutTemplateResId) {
		// No language parameter is taken here; LANG_EN is always passed to the base constructor.
		super(context, layoutTemplateResId, KeyboardManager.Language.LANG_EN);
	}

	@Override
	protected void setUp(Context context, int layoutTemplateResId,
			KeyboardManager.Language mCurrentLanguage, int width, int height) {
		super.setUp(context, layoutTemplateResId, mCurrentLanguage, width,
				height);
		// Set after super.setUp so they replace the base class's values.
		id = 2;
		bufferBitmapIndex = 1;
	}

}
