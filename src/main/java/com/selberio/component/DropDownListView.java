/*
 * A ListView styled from the current skin. From every constructor and on reload, applySkin sets
 * the background color, a one-pixel divider inset on both sides, and zero padding. When given a
 * DropDownListAdapter, the view keeps it as its skin listener and forwards reload and release
 * events to it, so the adapter's colors change together with the list.
 */
package com.selberio.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selberio.ime.R;
import com.selberio.skin.SkinContext;
import com.selberio.skin.SkinObject;

public class DropDownListView extends ListView implements SkinContext.SkinEventListener {

	private SkinContext.SkinEventListener mAdapterSkinListeners;

	public DropDownListView(Context context) {
		super(context);
		applySkin();
	}

	public DropDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applySkin();
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applySkin();
	}

	@Override
	public void onReload() {
		// The adapter refreshes its colors first, so the rows rebuilt by the invalidation below
		// use the new skin.
		notifySkinReload();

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
		SkinObject.SkinDrawObject skin = SkinContext.getInstance().getUsingSkin();

		// Set background color
		this.setBackgroundColor(skin.getCandidateInfo().selectPyBG);

		// Set divider color and height
		InsetDrawable ldd = makeListDividerDrawable(skin.getCandidateInfo().selectPyTableLine);
		this.setDivider(ldd);
		this.setDividerHeight(1);

		// Adjust padding
		this.setPadding(0, 0, 0, 0);
	}

	private InsetDrawable makeListDividerDrawable(int color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		// The divider is inset by this dimension on the left and right only, so the line stops
		// short of the list's edges.
		int padding = this.getResources().getDimensionPixelSize(
				R.dimen.listviewdivider_padding_bothsize);
		return new InsetDrawable(gd, padding, 0, padding, 0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// A new DropDownListAdapter replaces the previous one in the single listener slot;
		// adapters of other types are not registered.
		if (adapter instanceof DropDownListAdapter) {
			DropDownListAdapter dla = (DropDownListAdapter) adapter;
			this.registerAdapterSkinListener(dla);
		}
	}
}
