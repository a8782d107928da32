/*
 * A ListView that styles itself from the current keyboard skin. applySkin builds a 1-pixel
 * divider, inset by the configured padding on both sides, and a rounded background with a colored
 * border. Each constructor runs it, and so does each skin reload. Reload and release events are
 * also forwarded to one registered adapter listener, and while the list is shown its
 * ListChoiceAdapter is told to invalidate its data so the rows redraw.
 */
package com.selberio.ime;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.selberio.candidates.ListChoiceAdapter;
import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;
import com.selberio.util.KeyboardParams;

public class SkinListView extends ListView implements SkinContext.SkinEventListener {

	/**
	 * Only one listener is held; registering another replaces it.
	 */
	private SkinContext.SkinEventListener mAdapterSkinListeners;

	public SkinListView(Context context) {
		super(context);
		applySkin();
	}

	public SkinListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applySkin();
	}

	public SkinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applySkin();
	}
	
	private InsetDrawable mListDividerDrawable;

	@Override
	public void onReload() {
		applySkin();
	}

	@Override
	public void onReleaseResource() {
		notifyReleaseResourceEvent();
	}

	public void registerAdapterSkinListener(SkinContext.SkinEventListener listener) {
		mAdapterSkinListeners = listener;
	}

	private void notifySkinReload() {

		if (mAdapterSkinListeners != null) {
			mAdapterSkinListeners.onReload();
		}
	}

	private void notifyReleaseResourceEvent() {
		if (mAdapterSkinListeners != null) {
			mAdapterSkinListeners.onReleaseResource();
		}
	}

	/**
	 * Runs from the constructors before any listener can be registered, so the adapter is notified
	 * only on later reloads.
	 */
	private void applySkin() {
		notifySkinReload();//让adp应用皮肤
		ImeKeyBoardSkinInfo keyboardInfo = SkinContext.getInstance().getKeyboardSkinInfo();

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(keyboardInfo.ninePatchDividerColor);
        mListDividerDrawable = new InsetDrawable(gd, KeyboardParams.getInstance().listViewDividerPadding, 0, 
        		KeyboardParams.getInstance().listViewDividerPadding, 0);
        
        setDivider(mListDividerDrawable);
        setDividerHeight(1);
        
		GradientDrawable bgd = new GradientDrawable();
		
		bgd.setCornerRadius(keyboardInfo.keyBoardListAngle);
		bgd.setColor(keyboardInfo.ninePatchBackground);
		bgd.setStroke(keyboardInfo.keyBoardLeftAndRightBorderWidth, keyboardInfo.lightKeyBoardTopColor);
		CompatibilityUtils.callViewSetBackground(this, bgd);
		
		if (isShown())
		{
			// The adapter must be a ListChoiceAdapter here, or the cast fails.
			ListChoiceAdapter adp = (ListChoiceAdapter)getAdapter();
			if(adp != null)
			{
				adp.notifyDataSetInvalidated();
			}
		}
	}
}
