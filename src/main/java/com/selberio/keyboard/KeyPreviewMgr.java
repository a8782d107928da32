/*
 * A singleton that creates a fresh KeyPreview for each shown key and keeps them in a list.
 * initialization must run before show, because it supplies the context and keyboard view each
 * preview needs and registers for skin reloads. dismiss calls dismiss on every tracked preview and
 * then forgets them. A preview whose timer has not fired yet closes on its own when that timer
 * calls its second dismiss.
 */
package com.selberio.keyboard;

import android.content.Context;

import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.LatinKeyboardView;
import com.selberio.module.SingletonManager;
import com.selberio.skin.SkinContext;

import java.util.ArrayList;
import java.util.List;

public class KeyPreviewMgr implements SingletonManager.SingletonInterface, SkinContext.SkinEventListener {
	private Context mContext;
	private LatinKeyboardView mParent;
	private List<KeyPreview> mPreviews = new ArrayList<KeyPreview>();

	private KeyPreviewMgr() {
	}

	public static KeyPreviewMgr getInstance() {
		KeyPreviewMgr instance = (KeyPreviewMgr) SingletonManager.getInstance()
				.getSingletonInstance(KeyPreviewMgr.class);
		if (instance == null) {
			instance = new KeyPreviewMgr();
			SingletonManager.getInstance().registerSingletonInstance(
					KeyPreviewMgr.class, instance);
		}
		return instance;
	}

	@Override
	public void releaseSingleton() {
	}

	public void dismiss() {
		for (KeyPreview preview : mPreviews) {
			preview.dismiss();
		}
		mPreviews.clear();
	}

	public void show(LatinKeyboard.LatinKey currentPressKey, int paddingLeft,
			boolean isShowNormalText, boolean isShifted) {
		KeyPreview preview = new KeyPreview();
		preview.initialization(mContext, mParent);
		mPreviews.add(preview);
		preview.show(currentPressKey, paddingLeft, isShowNormalText, isShifted);
	}

	public boolean isShowing() {
		// Reports only on the oldest tracked preview.
		return mPreviews.size() > 0 && mPreviews.get(0).isShowing();
	}

	public void initialization(Context applicationContext,
			LatinKeyboardView mKeyboardView) {
		mContext = applicationContext;
		mParent = mKeyboardView;
		SkinContext.getInstance().registerSkinReloadListener(this);
	}

	/**
	 * Only previews still in the list get the skin reload; ones dropped by dismiss keep their old
	 * colours.
	 */
	public void onReload() {
		for (KeyPreview preview : mPreviews) {
			preview.onReload();
		}
	}

	public void onReleaseResource() {
		for (KeyPreview preview : mPreviews) {
			preview.onReleaseResource();
		}
	}
}
