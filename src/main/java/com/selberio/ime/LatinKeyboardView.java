/*
 * Draws the current LatinKeyboard from cached bitmaps and turns taps into key codes. setInitValue
 * must run first: it creates the repeat Handler, the touch-track display and the preview manager
 * that setKeyboard and onTouchEvent rely on. A DOWN picks the key under the finger, plays
 * feedback, may show a preview and starts auto-repeat. The UP passes the key through handleKeyUp
 * to shift handling, the keyboard's special-key hook or sendKey, which feeds both the action
 * listener and the IME. Each keyboard names a bitmap slot that is redrawn only when its recorded
 * owner differs from the shown keyboard, and the pressed key is painted over it on every frame.
 */
package com.selberio.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selberio.keyboard.KeyPreviewMgr;
import com.selberio.module.KeyActionFeedback;
import com.selberio.skin.DrawTool;
import com.selberio.track.TouchTrackDisplay;
import com.selberio.util.KeyboardParams;

/**
 * Draws the current LatinKeyboard through DrawTool, with one cached bitmap per buffer slot, and
 * turns touches into key codes. The engine's touch listener sees every event first; the key is
 * handled on release, after it.
 */
public class LatinKeyboardView extends View {
	private static final int MSG_REPEAT = 1;
	/**
	 * Auto-repeat timing in milliseconds: holding a repeatable key for 520 ms sends it at 400, 450
	 * and 500 ms, three times in all, and the release then sends nothing more because mRepeated is
	 * set.
	 */
	private static final int REPEAT_START_DELAY = 400;
	private static final int REPEAT_INTERVAL = 50;

	private LatinKeyboard mKeyboard;
	private KeyboardView.OnKeyboardActionListener mListener;
	/**
	 * One bitmap per slot named by LatinKeyboard.bufferBitmapIndex, created lazily in onDraw at
	 * the view's size and recycled by dropBuffers.
	 */
	private final Bitmap[] mBuffers = new Bitmap[KeyboardParams.KEYBOARD_BITMAP_BUFFER_NUM];
	/** The keyboard each buffer was last drawn for; null marks the buffer stale. */
	private final LatinKeyboard[] mBufferOwners = new LatinKeyboard[KeyboardParams.KEYBOARD_BITMAP_BUFFER_NUM];
	/**
	 * Key under the last DOWN, cleared on UP, CANCEL, keyboard switch and closing; MOVE does not
	 * change it, so sliding off a key still sends the key first touched.
	 */
	private LatinKeyboard.LatinKey mPressedKey;
	/**
	 * Set once the repeat handler has sent the key, so the release does not send it again.
	 */
	private boolean mRepeated;
	/**
	 * Uptime of the last shift tap; resetShiftState zeroes it so the next tap cannot count as a
	 * quick second tap.
	 */
	private long mLastShiftTime;
	private int mImeOptions;
	private boolean mFenciEnabled;
	private Drawable mUnshiftDrawable;
	private TouchTrackDisplay mTouchTrackDisplay;
	private Handler mHandler;

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInitValue() {
		Context context = getContext();
		mUnshiftDrawable = context.getResources().getDrawable(R.drawable.sym_keyboard_shift);
		mTouchTrackDisplay = new TouchTrackDisplay(context, this);
		KeyPreviewMgr.getInstance().initialization(context, this);
		// Bound to the calling thread's looper; the repeat loop re-posts itself every
		// REPEAT_INTERVAL until removeMessages stops it or mPressedKey is cleared.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_REPEAT && mPressedKey != null) {
					mRepeated = true;
					sendKey(mPressedKey);
					sendEmptyMessageDelayed(MSG_REPEAT, REPEAT_INTERVAL);
				}
			}
		};
	}

	public void setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
		mListener = listener;
	}

	/** Shown keyboard; set by KeyboardManager on every switch. */
	public void setKeyboard(LatinKeyboard keyboard) {
		mKeyboard = keyboard;
		// Dropping the pressed key and pending repeats keeps a key of the old keyboard from firing
		// on the new one.
		mPressedKey = null;
		mHandler.removeMessages(MSG_REPEAT);
		// Applies the options stored earlier by saveImeOptions; mHandler above means setInitValue
		// must already have run.
		keyboard.applyImeOptions(this, getResources(), mImeOptions);
		requestLayout();
		invalidateAllKeys();
	}

	public LatinKeyboard getKeyboard() {
		return mKeyboard;
	}

	public void applyResources() {
		// Assumes the parent supplies margin layout params; the bitmaps are dropped so onDraw
		// rebuilds them for the new resources.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		lp.topMargin = KeyboardParams.getInstance().keyboardVerticalMargin;
		lp.bottomMargin = KeyboardParams.getInstance().keyboardVerticalMargin;
		setLayoutParams(lp);
		dropBuffers();
	}

	public void onRootHeightChange() {
		applyResources();
		requestLayout();
		invalidate();
	}

	public void saveImeOptions(int imeOptions) {
		mImeOptions = imeOptions;
	}

	public void setFenciState(boolean enabled) {
		mFenciEnabled = enabled;
		invalidateAllKeys();
	}

	public Drawable getUnshiftStateDrawable() {
		return mUnshiftDrawable;
	}

	public void resetShiftState() {
		mLastShiftTime = 0;
		invalidateAllKeys();
	}

	public void invalidateAllKeys() {
		// Only the owners are cleared; the bitmaps are kept and fully redrawn by the next onDraw.
		mBufferOwners[0] = null;
		mBufferOwners[1] = null;
		invalidate();
	}

	public void closing() {
		// Null until setInitValue has run.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REPEAT);
		}
		mPressedKey = null;
		KeyPreviewMgr.getInstance().dismiss();
		dropBuffers();
	}

	private void dropBuffers() {
		for (int i = 0; i < mBuffers.length; i++) {
			if (mBuffers[i] != null) {
				mBuffers[i].recycle();
				mBuffers[i] = null;
			}
			mBufferOwners[i] = null;
		}
	}

	/** Index into the current keyboard's keyArray of the key under a view point, or -1. */
	public int getKeyIndex(int x, int y) {
		if (mKeyboard == null) {
			return -1;
		}
		// Shifts the point into keyboard coordinates, the space the key geometry uses.
		x -= getPaddingLeft();
		y -= getPaddingTop();
		// Only the keys near the point are tested, and the first one that contains it wins.
		for (int i : mKeyboard.getNearestKeys(x, y)) {
			if (mKeyboard.keyArray[i].isInside(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/** Called by the engine before this view has seen the DOWN, so it works from coordinates. */
	public LatinKeyboard.LatinKey getCurrentPressKeyForEngine(int x, int y) {
		int index = getKeyIndex(x, y);
		return index == -1 ? null : mKeyboard.keyArray[index];
	}

	/** The key pressed since the last DOWN, still set while the engine handles the UP. */
	public LatinKeyboard.LatinKey getCurrentPressKey() {
		return mPressedKey;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is whatever the parent offers; height is the keyboard's current height plus
		// padding, so just the padding when no keyboard is set.
		int height = (mKeyboard == null ? 0 : mKeyboard.currentKeyboardHeight)
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mKeyboard == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		DrawTool drawTool = DrawTool.getInstance();
		boolean singleShift = mKeyboard.shiftState == KeyboardParams.SHIFT_STATE_UNLOCK;
		int index = mKeyboard.bufferBitmapIndex;
		Bitmap buffer = mBuffers[index];
		// After a size change the old bitmap no longer fits, so it is recycled and replaced and
		// its owner cleared to force a full redraw.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			if (buffer != null) {
				buffer.recycle();
			}
			buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mBuffers[index] = buffer;
			mBufferOwners[index] = null;
		}
		// Owners are compared by identity, so two keyboards sharing one slot redraw it on each
		// switch between them.
		if (mBufferOwners[index] != mKeyboard) {
			buffer.eraseColor(0);
			drawTool.draw(new Canvas(buffer), mKeyboard.keyArray, singleShift, true);
			mBufferOwners[index] = mKeyboard;
		}
		canvas.drawBitmap(buffer, 0, 0, null);
		// The pressed key is painted on the screen canvas over the cached bitmap, so pressing and
		// releasing never redraws the bitmap.
		if (mPressedKey != null) {
			mPressedKey.pressed = true;
			drawTool.drawKey(canvas, mPressedKey, singleShift);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mKeyboard == null) {
			return false;
		}
		if (TwoStroke.getInstance().isTwoStrokeEnable()) {
			mTouchTrackDisplay.addMotionEventPoint(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mRepeated = false;
			// The same coordinate lookup the engine uses, so both agree on which key was hit.
			mPressedKey = getCurrentPressKeyForEngine((int) event.getX(), (int) event.getY());
			if (mPressedKey != null) {
				KeyActionFeedback.getInstance().playFeedbackSound();
				KeyActionFeedback.getInstance().vibrate();
				// Keys that type one character show it above the finger.
				if (KeyActionFeedback.getInstance().isTipEnabled() && mPressedKey.showPreview
						&& mPressedKey.normalText != null && mPressedKey.normalText.length() == 1) {
					KeyPreviewMgr.getInstance().show(mPressedKey, getPaddingLeft(), true, mKeyboard.isShifted());
				}
				if (mPressedKey.repeatable) {
					// Starts the repeat loop handled in setInitValue's Handler.
					mHandler.sendEmptyMessageDelayed(MSG_REPEAT, REPEAT_START_DELAY);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mHandler.removeMessages(MSG_REPEAT);
			KeyPreviewMgr.getInstance().dismiss();
			LatinKeyboard.LatinKey key = mPressedKey;
			// A key already sent by auto-repeat is not handled again on release.
			if (key != null && !mRepeated) {
				handleKeyUp(key);
			}
			if (key != null) {
				key.pressed = false;
			}
			mPressedKey = null;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// CANCEL clears the press without handling the key.
			mHandler.removeMessages(MSG_REPEAT);
			if (mPressedKey != null) {
				mPressedKey.pressed = false;
			}
			mPressedKey = null;
			invalidate();
			break;
		default:
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	private void handleKeyUp(LatinKeyboard.LatinKey key) {
		int code = key.codes[0];
		// Shift is handled here and never reaches the listener.
		if (code == Keyboard.KEYCODE_SHIFT) {
			handleShift();
			return;
		}
		// When the keyboard's hook takes the key, only a full redraw follows.
		if (mKeyboard.handleSpecialKey(key) != LatinKeyboard.KEY_RESPONSE_USE_DEFAULT) {
			invalidateAllKeys();
			return;
		}
		// The separator splits a composing only; the engine tells when one is there.
		if (code == KeyCodes.KEYCODE_FENCI && !mFenciEnabled) {
			return;
		}
		// Only lowercase ASCII letter codes count as letters.
		boolean letter = code >= 'a' && code <= 'z';
		// On the Chinese QWERTY with two-stroke or correction on, the engine's tap decoder has
		// already typed the letter from the touch.
		if (!(letter && (TwoStroke.getInstance().isTwoStrokeEnable()
				|| TwoStroke.getInstance().isErrorCorrectionEnable()))) {
			sendKey(key);
		}
		// A single shift is spent by one letter, even when the engine typed it, returning the
		// keyboard to UNSHIFT.
		if (letter && mKeyboard.shiftState == KeyboardParams.SHIFT_STATE_UNLOCK) {
			setShiftState(KeyboardParams.SHIFT_STATE_UNSHIFT);
		}
	}

	/** The action listener forwards Enter and Delete itself; every other code goes to handleKey. */
	private void sendKey(LatinKeyboard.LatinKey key) {
		int code = key.codes[0];
		// Needs a listener set beforehand; auto-repeat sends also go through here.
		mListener.onKey(code, key.codes);
		if (code != '\n' && code != Keyboard.KEYCODE_DELETE) {
			SelbeRio.getImeInstance().handleKey(code, key.codes);
		}
	}

	/** One tap shifts the next letter; a second tap within 500 ms locks; a tap when shifted unshifts. */
	private void handleShift() {
		long now = SystemClock.uptimeMillis();
		// Trace: UNSHIFT becomes UNLOCK; UNLOCK tapped again within the interval becomes LOCK;
		// UNLOCK after a longer pause, or LOCK, becomes UNSHIFT.
		int state = KeyboardParams.SHIFT_STATE_UNSHIFT;
		if (mKeyboard.shiftState == KeyboardParams.SHIFT_STATE_UNSHIFT) {
			state = KeyboardParams.SHIFT_STATE_UNLOCK;
		} else if (mKeyboard.shiftState == KeyboardParams.SHIFT_STATE_UNLOCK
				&& now - mLastShiftTime < KeyboardParams.SHIFT_TAP_TO_LOCK_MAX_INVERTAL) {
			state = KeyboardParams.SHIFT_STATE_LOCK;
		}
		mLastShiftTime = now;
		setShiftState(state);
	}

	private void setShiftState(int state) {
		mKeyboard.shiftState = state;
		// The skin keeps its own shift state and shift-key colour, set here before the redraw so
		// they match the keyboard.
		DrawTool.getInstance().setShift(state);
		if (mKeyboard.shiftKey != null) {
			DrawTool.getInstance().shiftColorTransform(mKeyboard.shiftKey, state != KeyboardParams.SHIFT_STATE_UNSHIFT);
		}
		invalidateAllKeys();
	}
}
