/*
 * Shows the pressed key's first character in an untouchable popup above the key. initialization
 * must run first, or statusChecker throws. It builds the TextView and PopupWindow, sizes the popup
 * as a fraction of the screen and applies the skin colours. show places and displays the popup and
 * starts a 200 ms timer that calls dismiss. dismiss closes the popup only on its second call while
 * it is showing, so the timer and one other dismiss call must both fire, in either order.
 */
package com.selberio.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;
import com.selberio.util.Logger;

import java.util.Locale;

public final class KeyPreview {
	private int mWidth;
	private int mHeight;
	private View mParent;
	private PopupWindow mPopupWindow;
	private TextView mPreviewText;
	/**
	 * Set by the first dismiss after show and cleared when the second dismiss closes the popup.
	 */
	private boolean mTwinkled;
	private int mDrawX, mDrawY;
	private int mTextColor, mBackgroundColor;
	private float mTextSize;

	private final Point getWindowSize(final Context context) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		Point ret = new Point();
		// getFraction scales the resource fraction by the screen's pixel width; the height below
		// is scaled the same way by the screen height.
		ret.x = (int) res.getFraction(R.fraction.key_preview_width,
				metrics.widthPixels, metrics.widthPixels);
		ret.y = (int) res.getFraction(R.fraction.key_preview_height,
				metrics.heightPixels, metrics.heightPixels);
		return ret;
	}

	private final float getTextSize(final Context context) {
		return context.getResources().getDimension(
				R.dimen.key_preivew_text_size);
	}

	private void showAtLocation(LatinKeyboard.LatinKey key, int x, int y,
			boolean isShowNormalText, boolean isShifted) {
		mDrawX = x;
		mDrawY = y;
		String casedText;
		// Shows only the first character of the trimmed label, cased with Locale.US rules when the
		// normal text is used.
		if (isShowNormalText) {
			if (isShifted) {
				casedText = key.normalText.trim().substring(0, 1)
						.toUpperCase(Locale.US);
			} else {
				casedText = key.normalText.trim().substring(0, 1)
						.toLowerCase(Locale.US);
			}
		} else {
			casedText = key.smallText.trim().substring(0, 1);
		}
		mPreviewText.setText(casedText);
		mPreviewText.setGravity(Gravity.CENTER);
		mPreviewText.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Width is the larger of the text's measured width and the key width plus horizontal
		// padding; for example, an 80 px key with 4 px padding on each side gives at least 88 px.
		int popupWidth = Math
				.max(mPreviewText.getMeasuredWidth(),
						key.width + mPreviewText.getPaddingLeft()
								+ mPreviewText.getPaddingRight());
		final ViewGroup.LayoutParams lp = mPreviewText.getLayoutParams();
		if (lp != null) {
			lp.width = popupWidth;
			lp.height = mHeight;
		}
		mPreviewText.setLayoutParams(lp);

		// A popup that is already showing is refreshed in place; otherwise it opens at the drawing
		// coordinates relative to the parent's window.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.update();
		} else {
			mPopupWindow.showAtLocation(mParent, Gravity.NO_GRAVITY, mDrawX,
					mDrawY);
		}
	}

	private final void statusChecker() {
		if (mParent == null) {
			throw new IllegalStateException(
					"Must call initialization() before this!");
		}
	}

	private void applySkin() {
		ImeKeyBoardSkinInfo kbInfo = SkinContext.getInstance()
				.getKeyboardSkinInfo();
		mTextColor = kbInfo.preKeyTextColor;
		mBackgroundColor = kbInfo.prekeyBG;
		mPreviewText.setTextColor(mTextColor);
		mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		GradientDrawable background = (GradientDrawable) mPreviewText
				.getBackground();
		// The first call builds a rounded-rectangle background; later reloads only recolour it.
		// The cast relies on this code being the only place that sets the background.
		if (background == null) {
			background = new GradientDrawable();
			background.setColor(mBackgroundColor);
			background.setShape(GradientDrawable.RECTANGLE);
			background.setCornerRadius(3);
			CompatibilityUtils.callViewSetBackground(mPreviewText, background);
		} else {
			background.setColor(mBackgroundColor);
		}
	}

	public void initialization(final Context context, View parent) {
		mParent = parent;
		mPreviewText = new TextView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		mPreviewText.setLayoutParams(lp);
		mPreviewText.setVisibility(View.VISIBLE);
		// Clears any default background so applySkin creates the GradientDrawable.
		CompatibilityUtils.callViewSetBackground(mPreviewText, null);

		mPopupWindow = new PopupWindow(context);
		mPopupWindow.setBackgroundDrawable(null);
		mPopupWindow.setContentView(mPreviewText);
		// The popup takes no touches, so touch events are not delivered to it.
		mPopupWindow.setTouchable(false);

		Point p = getWindowSize(context);
		mWidth = p.x;
		mHeight = p.y;
		mPopupWindow.setWidth(mWidth);
		mPopupWindow.setHeight(mHeight);
		mTextSize = getTextSize(context);

		applySkin();
	}

	public void onReload() {
		applySkin();
	}

	public void onReleaseResource() {
	}

	public synchronized void dismiss() {
		Logger.i("dismissPreview", String.valueOf(System.currentTimeMillis()));
		if (mTwinkled && isShowing()) {
			mTwinkled = false;
			close();
		} else {
			mTwinkled = true;
		}
	}

	private void close() {
		Logger.i("closePreview", String.valueOf(System.currentTimeMillis()));
		statusChecker();
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		// After a close, the move methods return (-1, -1) because they change nothing while the
		// popup is hidden.
		mDrawX = -1;
		mDrawY = -1;
	}

	public boolean isShowing() {
		statusChecker();
		return mPopupWindow.isShowing();
	}

	/**
	 * Moves the popup only while it is showing and returns the stored position either way.
	 */
	public Point moveToAbsolute(int x, int y) {
		statusChecker();
		if (mPopupWindow.isShowing()) {
			mDrawX = x;
			mDrawY = y;
			mPopupWindow.update(mDrawX, mDrawY, mWidth, mHeight);
		}
		return new Point(mDrawX, mDrawY);
	}

	public Point moveToRelative(int relativeX, int relativeY) {
		statusChecker();
		if (mPopupWindow.isShowing()) {
			mDrawX += relativeX;
			mDrawY += relativeY;
			mPopupWindow.update(mDrawX, mDrawY, mWidth, mHeight);
		}
		return new Point(mDrawX, mDrawY);
	}

	public void show(LatinKeyboard.LatinKey key, int paddingLeft, boolean isShowNormalText,
			boolean isShifted) {
		mTwinkled = false;
		statusChecker();
		// Example with no offsets or padding: key.x 100, key width 80 and popup width 200 give 100
		// - (200 - 80) / 2 = 40 after centring, clamped at 0.
		int drawX = key.x - mPreviewText.getPaddingLeft() + paddingLeft;
		int drawY = key.y - mHeight;
		int[] offsetInWindow = new int[2];
		mParent.getLocationInWindow(offsetInWindow);
		int[] windowLocation = new int[2];
		mParent.getLocationOnScreen(windowLocation);
		int mWindowY = windowLocation[1];
		drawX += offsetInWindow[0];
		drawY += offsetInWindow[1];
		drawX = Math.max(drawX - (mWidth - key.width) / 2, 0);
		// If the popup's top would be above the screen, it drops by its own height to overlap the
		// key row. It also shifts 2.5 key widths toward the keyboard's middle: right for keys in
		// the left half, left for the others.
		if (drawY + mWindowY < 0) {
			if (key.x + key.width <= mParent.getWidth() / 2) {
				drawX += (int) (key.width * 2.5);
			} else {
				drawX -= (int) (key.width * 2.5);
			}
			drawY += mHeight;
		}
		// Lifts the popup by a fifth of the key height.
		drawY -= (int) (0.2 * key.height);
		showAtLocation(key, drawX, drawY, isShowNormalText, isShifted);
		Logger.i("showPreview", String.valueOf(System.currentTimeMillis()));
		// The 1000 ms tick interval is longer than the 200 ms total, so only onFinish runs, giving
		// one of the two dismiss calls the preview needs.
		new CountDownTimer(200, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				dismiss();
			}
		}.start();
	}
}
