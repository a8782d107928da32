/*
 * Turns a skin's named byte blobs into bitmaps and parsed colour tables. Each nested kind's
 * getSkinFileList returns the keys that its parseData then reads from a map of byte arrays, so the
 * two must match. The preview kind uses icon, portrait and landscape preview images plus the xml,
 * and the draw kind uses the xml plus an adornment image. Both run the xml through SkinXmlParser
 * and copy its flags, and custom backgrounds come from SkinContext. release recycles the owned
 * bitmaps and nulls them, so the draw kind's head and info getters return null until it is parsed
 * again.
 */
package com.selberio.skin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selberio.ime.ImeContext;
import com.selberio.util.XmlUtils.XMLParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 皮肤相关类
 * 
 */
public class SkinObject {
	protected final String mName;

	protected SkinObject(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Decodes the whole array as an image. A null array gives null without calling the decoder,
	 * and BitmapFactory also returns null for bytes it cannot decode, so callers must accept a
	 * null Bitmap.
	 */
	protected static Bitmap createBitmapFromByteArray(byte[] data) {
		return data != null ? BitmapFactory.decodeByteArray(data, 0,
				data.length) : null;
	}

	/**
	 * 皮肤预览对象
	 * 
	 */
	public static class SkinPreviewObject extends SkinObject {
		// 皮肤预览图标
		Bitmap mIcon;

		// 皮肤默认模拟显示图片
		Bitmap mMock;

		// 皮肤横屏模拟显示图片
		Bitmap mLandspaceMock;

		// 自定义皮肤的背景图片
		Bitmap mCustomBackground;

		boolean mIsCustom;

		/**
		 * These strings are both the keys listed by getSkinFileList and the keys parseData reads
		 * from its map, so renaming one here changes both sides at once.
		 */
		private static final String PATTERN_SKIN_ICON = "skin_icon_";
		private static final String PATTERN_SKIN_MOCK = "skin_preview_port_";
		private static final String PATTERN_SKIN_LANDSPACE_MOCK = "skin_preview_land_";
		private static final String PATTERN_SKIN_XML = "skin_xml_";

		SkinPreviewObject(String name) {
			super(name);
		}

		/**
		 * Always reloads. Any bitmap held from before is recycled first, so a Bitmap returned by
		 * an earlier call must no longer be drawn.
		 */
		public Bitmap getCustomBitmap() {
			if (mCustomBackground != null) {
				mCustomBackground.recycle();
				mCustomBackground = null;
			}
			mCustomBackground = SkinContext.getInstance().loadCustomImage();
			return mCustomBackground;
		}

		public void release() {
			if (null != mIcon) {
				mIcon.recycle();
				mIcon = null;
			}
			if (null != mMock) {
				mMock.recycle();
				mMock = null;
			}
			if (null != mLandspaceMock) {
				mLandspaceMock.recycle();
				mLandspaceMock = null;
			}
			if (null != mCustomBackground) {
				mCustomBackground.recycle();
				mCustomBackground = null;
			}
		}

		List<String> getSkinFileList() {
			final List<String> fileList = new ArrayList<String>(4);
			fileList.add(PATTERN_SKIN_ICON);
			fileList.add(PATTERN_SKIN_MOCK);
			fileList.add(PATTERN_SKIN_LANDSPACE_MOCK);
			fileList.add(PATTERN_SKIN_XML);
			return fileList;
		}

		/**
		 * Decodes the three images first, each null when its key is absent, and only then requires
		 * the xml entry. A missing xml throws IOException but leaves the images already assigned.
		 */
		void parseData(Map<String, byte[]> data) throws IOException,
				ParserConfigurationException, SAXException,
				XMLParseException {
			byte[] buffer = null;

			buffer = data.get(PATTERN_SKIN_ICON);
			mIcon = createBitmapFromByteArray(buffer);

			buffer = data.get(PATTERN_SKIN_MOCK);
			mMock = createBitmapFromByteArray(buffer);

			buffer = data.get(PATTERN_SKIN_LANDSPACE_MOCK);
			mLandspaceMock = createBitmapFromByteArray(buffer);

			buffer = data.get(PATTERN_SKIN_XML);
			if (null == buffer) {
				throw new IOException("Extract skin xml failed.");
			}
			SkinXmlParser.SkinXml xml = SkinXmlParser
					.parse(new ByteArrayInputStream(buffer));
			mIsCustom = xml.isCustom;
			if (mIsCustom) {
				// 如果是自定皮肤需要加载自定图片
				mCustomBackground = SkinContext.getInstance().loadCustomImage();
			}
		}
	}

	/**
	 * 绘制对象
	 * 
	 */
	public static class SkinDrawObject extends SkinObject {
		private static final String PATTERN_SKIN_HEAD = "skin_adornment_";
		private static final String PATTERN_SKIN_XML = "skin_xml_";

		Bitmap mCustomBackground;
		/**
		 * Static, so every SkinDrawObject shares one flag and the parse that ran last decides what
		 * isCustom reports on any instance.
		 */
		public static boolean mIsCustom;
		boolean mHasHead;
		Bitmap mHead;
		Drawable mCustomDrawable;
		int mLastScreenHeight;

		ImeKeyBoardSkinInfo mKeyboardInfo;
		ImeCandidateSkinInfo mCandidateInfo;

		SkinDrawObject(String name) {
			super(name);
		}

		/**
		 * Caches the custom image and reloads it only when the root layout height differs from the
		 * one recorded at the last load. For example, a load at height 800 is kept while the
		 * height stays 800; a change to 1280 recycles it, loads again and records 1280.
		 */
		public Bitmap getCustomBitmap() {
			if (mCustomBackground == null) {
				mCustomBackground = SkinContext.getInstance()
						.loadCustomImage();
				mLastScreenHeight = ImeContext.getInstance()
						.getRootLayoutHeight();
			} else {
				final int rootHeight = ImeContext.getInstance()
						.getRootLayoutHeight();
				if (rootHeight != mLastScreenHeight) {
					mCustomBackground.recycle();
					mCustomBackground = null;
					mCustomBackground = SkinContext.getInstance()
							.loadCustomImage();
					mLastScreenHeight = rootHeight;
				}
			}
			return mCustomBackground;
		}

		/**
		 * Builds a new BitmapDrawable over the current custom bitmap on every call. The drawable
		 * shares that bitmap, so a later reload in getCustomBitmap recycles what older drawables
		 * show.
		 */
		public Drawable getCustomDrawable(Resources res) {
			mCustomDrawable = new BitmapDrawable(res, getCustomBitmap());
			return mCustomDrawable;
		}

		public Bitmap getHeadBitmap() {
			return mHead;
		}

		public boolean isCustom() {
			return mIsCustom;
		}

		public boolean hasHead() {
			return mHasHead;
		}

		void release() {
			// 回收位图资源
			if (null != mHead) {
				mHead.recycle();
				mHead = null;
			}
			if (null != mCustomDrawable) {
				mCustomDrawable = null;
			}
			if (null != mCustomBackground) {
				mCustomBackground.recycle();
				mCustomBackground = null;
			}
			mKeyboardInfo = null;
			mCandidateInfo = null;
		}

		void setKeyboardInfo(ImeKeyBoardSkinInfo info) {
			mKeyboardInfo = info;
		}

		void setCandidateInfo(ImeCandidateSkinInfo info) {
			mCandidateInfo = info;
		}

		public ImeKeyBoardSkinInfo getKeyboardInfo() {
			return mKeyboardInfo;
		}

		public ImeCandidateSkinInfo getCandidateInfo() {
			return mCandidateInfo;
		}

		List<String> getSkinFileList() {
			final List<String> fileList = new ArrayList<String>(2);
			fileList.add(PATTERN_SKIN_XML);
			fileList.add(PATTERN_SKIN_HEAD);
			return fileList;
		}

		/**
		 * Unlike parseData, this reads a stream directly, leaves mKeyboardInfo.id untouched and
		 * never loads the head bitmap, even when hasHead is set.
		 */
		void parseDefault(InputStream is) throws ParserConfigurationException,
				SAXException, IOException, XMLParseException {
			SkinXmlParser.SkinXml xml = SkinXmlParser.parse(is);
			mIsCustom = xml.isCustom;
			mHasHead = xml.hasHead;
			mKeyboardInfo = xml.mKeyboardInfo;
			mCandidateInfo = xml.mCandidateInfo;
		}

		void parseData(Map<String, byte[]> data) throws IOException,
				ParserConfigurationException, SAXException,
				XMLParseException {
			byte[] buffer = null;

			buffer = data.get(PATTERN_SKIN_XML);

			if (null == buffer) {
				throw new IOException("Extract skin xml failed.");
			}
			SkinXmlParser.SkinXml xml = SkinXmlParser
					.parse(new ByteArrayInputStream(buffer));
			mIsCustom = xml.isCustom;
			mHasHead = xml.hasHead;
			mKeyboardInfo = xml.mKeyboardInfo;
			mCandidateInfo = xml.mCandidateInfo;
			// The xml tag index becomes the keyboard info id; it stays 0 when the document has no
			// tag element.
			mKeyboardInfo.id = xml.index;

			// The adornment image is decoded only when the xml says there is a head. A missing map
			// entry then leaves mHead null while mHasHead stays true.
			if (mHasHead) {
				buffer = data.get(PATTERN_SKIN_HEAD);
				mHead = createBitmapFromByteArray(buffer);
			}
			if (mIsCustom) {
			}
		}

	}
}
