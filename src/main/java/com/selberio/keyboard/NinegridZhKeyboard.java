/*
 * A LatinKeyboard variant that, after the base setup, sets its id to 4 and its buffer bitmap index
 * to 1. Its symbol key clears the full-keyboard flag, shows the sudoku symbol function bar and
 * switches to the number layout.
 */
package com.selberio.keyboard;

import android.content.Context;

import com.selberio.ime.SelbeRio;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.util.KeyboardParams;

public class NinegridZhKeyboard extends LatinKeyboard {

	public NinegridZhKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan, int width, int height) {
		super(context, xmlLayoutResId, lan, width, height);
	}

	public NinegridZhKeyboard(Context context, int xmlLayoutResId, KeyboardManager.Language lan) {
		super(context, xmlLayoutResId, lan);
	}

	@Override
	protected void setUp(Context context, int xmlLayoutResId, KeyboardManager.Language lan,
			int width, int height) {
		super.setUp(context, xmlLayoutResId, lan, width, height);
		// Set after super.setUp so they override the base setup's values.
		id = 4;
		bufferBitmapIndex = 1;
	}

	/**
	 * Same steps in the same order as the other keyboards: the flag, then the function bar, then
	 * the layout switch.
	 */
	public void showSymbolKeyboard() {
		SelbeRio selbeRio = SelbeRio.getImeInstance();
		selbeRio.getComposingCandidatesMgr().getmCandidateViewContainer().isFullKeyboard = false;
		selbeRio.getComposingCandidatesMgr().getmCandidateViewContainer()
				.showSymbolsSudokuKeyboardFunctionbar();
		selbeRio.getKeyboardManager().switchKeyboardLayout(KeyboardParams.ID_NUMBER);
	}
}
