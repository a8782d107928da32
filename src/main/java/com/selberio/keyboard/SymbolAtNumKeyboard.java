/*
 * A keyboard with a lock key whose icon follows a lock flag. Key creation finds that key by its
 * code, and setUp loads the two icons. handleSpecialKey, setLockState and apply keep the icon in
 * step with the flag. The flag and both drawables are static, so all instances share one lock
 * state, which starts as locked.
 */
package com.selberio.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import com.selberio.ime.KeyCodes;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;

public class SymbolAtNumKeyboard extends LatinKeyboard {

	public SymbolAtNumKeyboard(Context context, int xmlLayoutResId, KeyboardManager.Language lan,
			int width, int height) {
		super(context, xmlLayoutResId, lan, width, height);
	}
    public SymbolAtNumKeyboard(Context context, int xmlLayoutResId, KeyboardManager.Language lan) {
        super(context, xmlLayoutResId, lan);
    }
    
    @Override
    protected void setUp(Context context, int xmlLayoutResId, KeyboardManager.Language lan,
    		             int width, int height)
    {
    	super.setUp(context, xmlLayoutResId, lan, width, height);
        bufferBitmapIndex = 0;
    	Resources res = context.getResources();
    	// These fields are static, so each setUp replaces the drawables seen by every instance.
    	lockDrawable = res.getDrawable(R.drawable.atnum_lock);
    	unlockDrawable = res.getDrawable(R.drawable.atnum_unlock);
    }

	/*
	 * method: setLockState
	 * 
	 * Input: boolean(bLock)
	 * Output: void
	 * Description: Set lock key state
	 */
    public void setLockState(boolean bLock)
    {
    	// With no lock key in the layout the call is ignored, and the shared flag keeps its value.
    	if (mLockKey != null) {
    		isLocking = bLock;
        	mLockKey.keyIcon = isLocking ? lockDrawable :
                unlockDrawable;
    	}
    }
    @Override
    protected LatinKey createKeyFromXml(Resources res, LatinRow parent, int x, int y,
                XmlResourceParser parser)
    {
    	LatinKey key = super.createKeyFromXml(res, parent, x, y, parser);
    	// If several keys carry this code, the last one created is kept.
    	if (key.codes[0] == KeyCodes.KEYCODE_SYMBOL_ATNUM_LOCK) {
    		mLockKey = key;
    	}

    	return key;
    }

    @Override
    public void apply()
    {
    	// Reapplies the shared flag, which another instance may have changed, to this keyboard's
    	// lock key.
    	if (mLockKey != null)
    		mLockKey.keyIcon = isLocking ? lockDrawable : unlockDrawable;
    }
    @Override
    public int handleSpecialKey(LatinKey akey)
    {
    	if (akey.codes[0] == KeyCodes.KEYCODE_SYMBOL_ATNUM_LOCK) {
    		// Toggles the flag, for example true becomes false, and sets the icon to match; this
    		// key returns 1 without delegating.
    		isLocking = !isLocking ? true : false;
    		akey.keyIcon = isLocking ? lockDrawable : unlockDrawable;
    	} else {
    		return super.handleSpecialKey(akey);
    	}
    	return 1;
    }

    public static Drawable lockDrawable;
    public static Drawable unlockDrawable;
	public static boolean isLocking = true;
	private LatinKey mLockKey;
}
