/*
 * A Qwerty keyboard variant. It fixes two base-class fields during setup. When asked for symbols,
 * it reconfigures the candidate view container and switches the keyboard manager to the number
 * layout.
 */
package com.selberio.keyboard;

import android.content.Context;

import com.selberio.ime.SelbeRio;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.util.KeyboardParams;

public class QwertyZhKeyboard extends LatinKeyboard {

	public QwertyZhKeyboard(Context context, int xmlLayoutResId, KeyboardManager.Language lan,
			int width, int height) {
		super(context, xmlLayoutResId, lan, width, height);
  	}
    public QwertyZhKeyboard(Context context, int xmlLayoutResId, KeyboardManager.Language lan) { 
        super(context, xmlLayoutResId, lan);
    }
    
    @Override
    protected void setUp(Context context, int xmlLayoutResId, KeyboardManager.Language lan,
    		             int width, int height)
    {
    	super.setUp(context, xmlLayoutResId, lan, width, height);
        // These are assigned after super.setUp, so these values replace whatever the base setup
        // put in id and bufferBitmapIndex.
        id = 1;
        bufferBitmapIndex = 0;
    }
    

    @Override
    public void showSymbolKeyboard()
    {
        SelbeRio ime = SelbeRio.getImeInstance();
        // The flag is cleared before the symbols function bar is shown and the layout is switched,
        // so the container already reads false when the number layout appears.
        ime.getComposingCandidatesMgr().getmCandidateViewContainer().isFullKeyboard = false;
        ime.getComposingCandidatesMgr().getmCandidateViewContainer().showSymbolsSudokuKeyboardFunctionbar();
        ime.getKeyboardManager().switchKeyboardLayout(KeyboardParams.ID_NUMBER);
    }
}
