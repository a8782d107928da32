/*
 * Keeps the one skin the keyboard uses, loaded from the asset package skins/<name>.zip, or from
 * skins/default.xml for the default skin and on any load failure. The chosen name persists in the
 * private "skin" preferences. initialization must run first, because it sets the context that
 * preferences, assets and the custom image file rely on, and getUsingSkin throws until a skin is
 * loaded. Switching first makes listeners release resources, then releases the old skin, loads the
 * new one, stores its name and calls onReload on every registered listener.
 */
package com.selberio.skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selberio.module.SingletonManager;
import com.selberio.util.CandidateUtils;
import com.selberio.util.Logger;
import com.selberio.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 皮肤上下文：保存当前使用的皮肤，切换皮肤时通知所有注册的监听者
 */
public class SkinContext implements SingletonManager.SingletonInterface {
	private static final String TAG = SkinContext.class.getSimpleName();

	public static final String DEFAULT_SKIN = "default";
	private static final String SKIN_DIR = "skins/";
	private static final String SKIN_SUFFIX = ".zip";
	private static final String DEFAULT_SKIN_XML = SKIN_DIR + "default.xml";
	private static final String DEFAULT_CUSTOM_IMAGE = SKIN_DIR + "custom_background.png";
	private static final String CUSTOM_IMAGE_FILE = "custom_skin_background.png";
	private static final String PREF_NAME = "skin";
	private static final String PREF_USING_SKIN = "using_skin";

	public interface SkinEventListener {
		void onReload();

		void onReleaseResource();
	}

	private Context mContext;
	private SkinObject.SkinDrawObject mUsingSkin;
	/**
	 * Callbacks iterate over copies, so a listener may register during a callback without a
	 * ConcurrentModificationException.
	 */
	private final List<SkinEventListener> mListeners = new ArrayList<SkinEventListener>();

	public static SkinContext getInstance() {
		SkinContext ins = (SkinContext) SingletonManager.getInstance().getSingletonInstance(SkinContext.class);
		// Created on first use without a context; initialization supplies it.
		if (ins == null) {
			ins = new SkinContext();
			SingletonManager.getInstance().registerSingletonInstance(SkinContext.class, ins);
		}
		return ins;
	}

	private SkinContext() {
	}

	@Override
	public void releaseSingleton() {
		// Listeners are dropped without onReleaseResource being called.
		mListeners.clear();
		if (mUsingSkin != null) {
			mUsingSkin.release();
			mUsingSkin = null;
		}
	}

	/**
	 * 创建DrawTool，加载保存的皮肤（失败时用默认皮肤），再通知已注册的监听者
	 */
	public void initialization(Context appContext) {
		mContext = appContext;
		getDrawTool();
		// A second initialization replaces the skin and releases the previous one first.
		if (mUsingSkin != null) {
			mUsingSkin.release();
		}
		mUsingSkin = loadSkin(getUsingSkinName());
		notifyReload();
	}

	public boolean isInitialized() {
		return mUsingSkin != null;
	}

	/**
	 * 只登记，不立即回调
	 */
	public void registerSkinReloadListener(SkinEventListener listener) {
		// Duplicates are ignored, so each listener is called once per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public ImeKeyBoardSkinInfo getKeyboardSkinInfo() {
		return getUsingSkin().getKeyboardInfo();
	}

	public ImeCandidateSkinInfo getCandidateSkinInfo() {
		return getUsingSkin().getCandidateInfo();
	}

	public SkinObject.SkinDrawObject getUsingSkin() {
		if (mUsingSkin == null) {
			throw new IllegalStateException("No skin loaded.");
		}
		return mUsingSkin;
	}

	public DrawTool getDrawTool() {
		return DrawTool.getInstance();
	}

	public String getUsingSkinName() {
		// Falls back to the default name when nothing has been stored yet.
		return getPreferences().getString(PREF_USING_SKIN, DEFAULT_SKIN);
	}

	/**
	 * 切换皮肤：先释放旧皮肤的资源，加载并保存新皮肤，再通知所有监听者重新加载
	 */
	public void switchSkin(String name) {
		// Listeners free what they hold from the old skin before that skin is released.
		List<SkinEventListener> listeners = new ArrayList<SkinEventListener>(mListeners);
		for (SkinEventListener listener : listeners) {
			listener.onReleaseResource();
		}
		// Requires a prior initialization; mUsingSkin is null before it.
		mUsingSkin.release();
		mUsingSkin = loadSkin(name);
		// Stores the name of the skin actually loaded, so a package that failed to load saves
		// default rather than the requested name; commit writes synchronously.
		getPreferences().edit().putString(PREF_USING_SKIN, mUsingSkin.getName()).commit();
		CandidateUtils.isReloadSettingSkin = true;
		CandidateUtils.isReloadCursorSkin = true;
		notifyReload();
	}

	/**
	 * 读取皮肤包的预览内容，失败时返回null
	 */
	public SkinObject.SkinPreviewObject loadPreview(String name) {
		SkinObject.SkinPreviewObject preview = new SkinObject.SkinPreviewObject(name);
		try {
			// Only the entries listed by the preview object are taken from the zip.
			preview.parseData(extract(name, preview.getSkinFileList()));
			return preview;
		} catch (Exception e) {
			Logger.w(TAG, "Load preview of " + name + " failed.", e);
			preview.release();
			return null;
		}
	}

	/**
	 * 用户为自定义皮肤选的背景图片；没有选过时使用自带的图片
	 */
	Bitmap loadCustomImage() {
		File file = getCustomImageFile();
		// A stored file that cannot be decoded gives null and does not fall back to the bundled
		// image.
		if (file.isFile()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		try {
			InputStream is = mContext.getAssets().open(DEFAULT_CUSTOM_IMAGE);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Logger.w(TAG, "Load custom image failed.", e);
			return null;
		}
	}

	void saveCustomImage(Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(getCustomImageFile());
		try {
			// PNG is lossless, so the quality value 100 has no effect; an existing file is
			// overwritten.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private File getCustomImageFile() {
		return new File(mContext.getFilesDir(), CUSTOM_IMAGE_FILE);
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private void notifyReload() {
		List<SkinEventListener> listeners = new ArrayList<SkinEventListener>(mListeners);
		for (SkinEventListener listener : listeners) {
			listener.onReload();
		}
	}

	private Map<String, byte[]> extract(String name, List<String> files) throws IOException {
		// Each call opens the package afresh; only the requested entries end up in the map.
		InputStream is = mContext.getAssets().open(SKIN_DIR + name + SKIN_SUFFIX);
		try {
			return ZipUtils.extract(is, files);
		} finally {
			is.close();
		}
	}

	/**
	 * 加载皮肤包；没有保存的皮肤或者解析失败时加载默认皮肤
	 */
	private SkinObject.SkinDrawObject loadSkin(String name) {
		// The default skin has no zip package and is parsed from its XML asset directly.
		if (!DEFAULT_SKIN.equals(name)) {
			SkinObject.SkinDrawObject skin = new SkinObject.SkinDrawObject(name);
			try {
				skin.parseData(extract(name, skin.getSkinFileList()));
				Logger.d(TAG, "Skin loaded: " + name);
				return skin;
			} catch (Exception e) {
				Logger.w(TAG, "Load skin " + name + " failed, use default.", e);
				// Falls through to the default skin below.
				skin.release();
			}
		}
		SkinObject.SkinDrawObject skin = new SkinObject.SkinDrawObject(DEFAULT_SKIN);
		try {
			InputStream is = mContext.getAssets().open(DEFAULT_SKIN_XML);
			try {
				skin.parseDefault(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// With no default skin there is nothing left to fall back to, so loading fails
			// outright.
			throw new IllegalStateException("Default skin can not be loaded.", e);
		}
		return skin;
	}
}
