/*
 * A ListView for the keyboard pop-up list that draws itself from the keyboard skin. From every
 * constructor and on reload, applySkin builds a one-pixel inset divider and a rounded, stroked
 * background. A KeyboardListAdapter handed to setAdapter receives the view's reload and release
 * events, so row colors and backgrounds change together with the view.
 */
package com.selberio.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;
import com.selberio.util.KeyboardParams;

public class KeyboardListView extends ListView implements SkinContext.SkinEventListener {

	private SkinContext.SkinEventListener mAdapterSkinListeners;

	//The divider of keyboard
	private InsetDrawable mListDividerDrawable;

	public KeyboardListView(Context context) {
		super(context);
		applySkin();
	}

	public KeyboardListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applySkin();
	}

	public KeyboardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applySkin();
	}

	@Override
	public void onReload() {
		// The adapter rebuilds its row backgrounds and text color before the view repaints, so the
		// invalidation below binds rows with the new skin.
		notifySkinReload();

		// This repaints view background
		applySkin();

		// notifyDataSetInvalidated() will call requestLayout
		if (this.isShown()) {
			BaseAdapter adp = (BaseAdapter) this.getAdapter();
			if (adp != null) {
				adp.notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void onReleaseResource() {
		notifyReleaseResourceEvent();
	}

	private void registerAdapterSkinListener(SkinContext.SkinEventListener listener) {
		// FIXME: can't support more than one adapter should a skin aware view
		// registered
		mAdapterSkinListeners = listener;
	}

	private void notifySkinReload() {
		if (null != mAdapterSkinListeners) {
			mAdapterSkinListeners.onReload();
		}
	}

	private void notifyReleaseResourceEvent() {
		if (null != mAdapterSkinListeners) {
			mAdapterSkinListeners.onReleaseResource();
		}
	}

	private void applySkin() {
		final ImeKeyBoardSkinInfo keyboardInfo = SkinContext.getInstance()
				.getKeyboardSkinInfo();

		// Set divider drawable and height
        final GradientDrawable gd = new GradientDrawable();
        gd.setColor(keyboardInfo.ninePatchDividerColor);
        // The same padding is applied on the left and right and none on the top or bottom, so the
        // one-pixel line stops short of both side edges.
        mListDividerDrawable = new InsetDrawable(gd, KeyboardParams.getInstance().listViewDividerPadding, 0, KeyboardParams.getInstance().listViewDividerPadding, 0);
        this.setDivider(mListDividerDrawable);
        this.setDividerHeight(1);

        // Set background color
        GradientDrawable bgd = new GradientDrawable();
        // The corner radius is the same keyBoardListAngle the adapter uses for pressed rows, and
        // the outline uses the border width in the top color.
        bgd.setCornerRadius(keyboardInfo.keyBoardListAngle);
        bgd.setColor(keyboardInfo.ninePatchBackground);
        bgd.setStroke(keyboardInfo.keyBoardLeftAndRightBorderWidth, keyboardInfo.lightKeyBoardTopColor);

        CompatibilityUtils.callViewSetBackground(this, bgd);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Only KeyboardListAdapter instances take the single listener slot; other adapters receive
		// no skin events.
		if (adapter instanceof KeyboardListAdapter) {
			KeyboardListAdapter dla = (KeyboardListAdapter) adapter;
			registerAdapterSkinListener(dla);
		}
	}
}
