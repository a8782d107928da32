/*
 * A LatinKeyboard variant that, after the base setup, sets its id to 3 and its buffer bitmap index
 * to 1. Its symbol key switches to the number layout and shows the sudoku symbol function bar,
 * after marking the candidate container as not a full keyboard.
 */
package com.selberio.keyboard;

import android.content.Context;

import com.selberio.ime.SelbeRio;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.util.KeyboardParams;

public class NinegridEnKeyboard extends LatinKeyboard {

	public NinegridEnKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan, int width, int height) {
		super(context, xmlLayoutResId, lan, width, height);
	}

	public NinegridEnKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan) {
		super(context, xmlLayoutResId, lan);
	}

	protected void setUp(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan, int width, int height) {
		super.setUp(context, xmlLayoutResId, lan, width, height);
		// Assigned after super.setUp so these values override whatever the base setup stored.
		id = 3;
		bufferBitmapIndex = 1;
	}

	@Override
	public void showSymbolKeyboard() {
		SelbeRio selbeRio = SelbeRio.getImeInstance();
		selbeRio.getComposingCandidatesMgr().getmCandidateViewContainer().isFullKeyboard = false;
		selbeRio.getComposingCandidatesMgr().getmCandidateViewContainer()
				.showSymbolsSudokuKeyboardFunctionbar();
		// The layout switch comes last, after the candidate container's flag and function bar are
		// set.
		selbeRio.getKeyboardManager().switchKeyboardLayout(KeyboardParams.ID_NUMBER);
	}

}
