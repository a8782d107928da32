package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The device's screen as the window manager lays it out: every shown window (the editor's, the
 * input method's at the bottom, each popup within the window it belongs to) at its place on the
 * display, drawn into one picture, and a finger that touches the topmost window at a point. The
 * screen draws a frame after each touch, as a device does.
 */
public class Screen {
	/** A text some view drew, where it shows on the screen. */
	static class Text {
		String text;
		View window;
		Rect bounds;
	}

	/** A canvas that also notes where texts are drawn. */
	private static class Recorder extends Canvas {
		final List<Text> texts = new ArrayList<Text>();
		View window;
		int dx, dy;

		Recorder(Bitmap b) {
			super(b);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			note(text, x, y, paint);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawText(String text, int start, int end, float x, float y, Paint paint) {
			note(text.substring(start, end), x, y, paint);
			super.drawText(text, start, end, x, y, paint);
		}

		private void note(String text, float x, float y, Paint paint) {
			float w = paint.measureText(text);
			// The left edge follows the paint's alignment: CENTER at x=100 with width 40 gives 80;
			// RIGHT gives 60.
			float left = paint.getTextAlign() == Paint.Align.CENTER ? x - w / 2 : paint.getTextAlign() == Paint.Align.RIGHT ? x - w : x;
			// Ascent is negative, so y plus ascent is the top of the text.
			float[] p = { left, y + paint.ascent(), left + w, y + paint.descent() };
			Matrix m = new Matrix();
			// The canvas matrix holds the window's frame offset and the views' translations, which
			// map the box into screen pixels.
			getMatrix(m);
			m.mapPoints(p);
			Text t = new Text();
			t.text = text;
			t.window = window;
			// dx and dy are 0 when drawing the whole screen; texts(View) sets them to place one
			// view's drawing on the screen.
			t.bounds = new Rect(dx + (int) p[0], dy + (int) p[1], dx + (int) p[2], dy + (int) p[3]);
			texts.add(t);
		}
	}

	/** Windows the system keeps off the screen (the input method's, while it asks so). */
	private static final Set<View> sHidden = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	public static void show(View window, boolean shown) {
		if (shown) {
			sHidden.remove(window);
		} else {
			sHidden.add(window);
		}
	}

	/** Hidden by the system, or a popup of a hidden window. */
	private static boolean hidden(View window) {
		// A panel is hidden along with the window it belongs to.
		View owner = isPanel(params(window)) ? owner(window) : null;
		return sHidden.contains(window) || owner != null && hidden(owner);
	}

	private View mFinger;
	private Rect mFingerFrame;
	private long mDownTime;

	private static Rect display() {
		DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
		return new Rect(0, 0, m.widthPixels, m.heightPixels);
	}

	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	private static boolean isPanel(WindowManager.LayoutParams p) {
		return p.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && p.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
	}

	/** The window a panel (popup) belongs to, by its token. */
	private static View owner(View panel) {
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			// A panel's token is its owner's window token; the panel itself never counts.
			if (w != panel && w.getWindowToken() == params(panel).token) {
				return w;
			}
		}
		return null;
	}

	/** The window's type, or for a panel its owner's, which sets its layer. */
	private static int layer(View window) {
		View owner = isPanel(params(window)) ? owner(window) : null;
		// Panels share their owner's layer.
		return owner != null ? layer(owner) : params(window).type;
	}

	/** The shown windows, bottom first. */
	public static List<View> windows() {
		List<View> out = new ArrayList<View>();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			// A window not yet laid out has width 0 and is left out.
			if (w.getVisibility() == View.VISIBLE && w.isAttachedToWindow() && w.getWidth() > 0 && !hidden(w)) {
				out.add(w);
			}
		}
		Collections.sort(out, new Comparator<View>() {
			@Override
			public int compare(View a, View b) {
				// The sort is stable, so windows on one layer keep the window manager's order,
				// later ones on top.
				return Integer.compare(layer(a), layer(b));
			}
		});
		return out;
	}

	/** Where the window shows: its gravity and offsets within the display, or a panel's within its owner. */
	public static Rect frame(View window) {
		WindowManager.LayoutParams p = params(window);
		View owner = isPanel(p) ? owner(window) : null;
		Rect out = new Rect();
		// Example: BOTTOM gravity, height 300 and a display 1920 high give a frame from y=1620 to
		// 1920.
		Gravity.apply(p.gravity, window.getWidth(), window.getHeight(), owner != null ? frame(owner) : display(), p.x, p.y, out);
		return out;
	}

	/** Draws the screen; returns the texts drawn, bottom first. */
	private static List<Text> draw(Bitmap b) {
		Recorder c = new Recorder(b);
		for (View w : windows()) {
			Rect f = frame(w);
			c.window = w;
			if ((params(w).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				// The dim covers everything drawn beneath the window.
				c.drawColor(Color.argb((int) (params(w).dimAmount * 255), 0, 0, 0));
			}
			c.save();
			c.translate(f.left, f.top);
			w.draw(c);
			c.restore();
		}
		return c.texts;
	}

	private static Bitmap screen() {
		Rect d = display();
		return Bitmap.createBitmap(d.width(), d.height(), Bitmap.Config.ARGB_8888);
	}

	public static void png(String path) throws Exception {
		// the windows shown since the last frame are laid out
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = screen();
		draw(b);
		FileOutputStream out = new FileOutputStream(new File(path));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The texts the view draws (a custom-drawn strip or grid), in drawing order, on the screen. */
	public static List<Text> texts(View v) {
		// A bitmap needs at least one pixel each way, so a view not yet laid out still gets one.
		Recorder c = new Recorder(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
		c.window = v.getRootView();
		Point at = centre(v);
		// The centre minus half the size is the view's top left on the screen.
		c.dx = at.x - v.getWidth() / 2;
		c.dy = at.y - v.getHeight() / 2;
		v.draw(c);
		return c.texts;
	}

	/**
	 * The shown view with this text (or, for @NAME, this resource id name), topmost window first;
	 * else a text drawn on the screen.
	 */
	public static Object find(String name) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View v = find(windows.get(i), name);
			if (v != null) {
				return v;
			}
		}
		// Texts are collected from a throwaway frame; the last one drawn is the topmost.
		List<Text> drawn = draw(screen());
		for (int i = drawn.size() - 1; i >= 0; i--) {
			if (drawn.get(i).text.equals(name)) {
				return drawn.get(i);
			}
		}
		return null;
	}

	private static View find(View v, String name) {
		if (!v.isShown()) {
			return null;
		}
		if (name.startsWith("@") ? v.getId() != View.NO_ID && v.getId() == v.getResources().getIdentifier(name.substring(1), "id",
				v.getContext().getPackageName()) : v instanceof TextView && ((TextView) v).getText().toString().equals(name)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = find(((ViewGroup) v).getChildAt(i), name);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/** The view's centre on the screen. */
	public static Point centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		Rect f = frame(v.getRootView());
		return new Point(f.left + at[0] + v.getWidth() / 2, f.top + at[1] + v.getHeight() / 2);
	}

	/** The topmost touchable window at the point, or one that takes every touch (touch-modal). */
	private static View windowAt(int x, int y) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			int flags = params(windows.get(i)).flags;
			// Modal means neither flag is set, so the window takes touches outside its frame too.
			boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
			if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && (modal || frame(windows.get(i)).contains(x, y))) {
				return windows.get(i);
			}
		}
		return null;
	}

	/**
	 * A finger event at this screen point. Down goes to the window given (or the topmost one there),
	 * which gets the moves and the lift too; windows above it that watch outside touches are told.
	 */
	public void touch(int action, int x, int y, View window) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownTime = now;
			// The window that gets the down keeps the whole gesture, wherever the finger moves.
			mFinger = window != null ? window : windowAt(x, y);
			mFingerFrame = frame(mFinger);
			List<View> windows = windows();
			// Only windows above the finger's window are told, with an ACTION_OUTSIDE at (0,0).
			for (int i = windows.size() - 1; i >= 0 && windows.get(i) != mFinger; i--) {
				if ((params(windows.get(i)).flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
					MotionEvent out = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
					windows.get(i).dispatchTouchEvent(out);
					out.recycle();
				}
			}
		}
		MotionEvent e = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
		// Screen pixels into the window's own.
		e.offsetLocation(-mFingerFrame.left, -mFingerFrame.top);
		mFinger.dispatchTouchEvent(e);
		e.recycle();
		if (mFinger.isAttachedToWindow() && mFinger.getWidth() > 0) {
			// A frame is drawn after each event, so views that change on draw catch up.
			mFinger.draw(new Canvas(Bitmap.createBitmap(mFinger.getWidth(), mFinger.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Moves the finger through the points (x, y, x, y, ...), 8 steps of 16 ms between two. */
	public void drag(View window, int... p) {
		// p holds at least one point, x before y; a single point is a tap.
		touch(MotionEvent.ACTION_DOWN, p[0], p[1], window);
		for (int i = 2; i < p.length; i += 2) {
			for (int s = 1; s <= 8; s++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				// Each leg is split as in ImeHost.move: 8 integer steps, the last on the point.
				touch(MotionEvent.ACTION_MOVE, p[i - 2] + (p[i] - p[i - 2]) * s / 8, p[i - 1] + (p[i + 1] - p[i - 1]) * s / 8, null);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		touch(MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], null);
		// lets a list's delayed click and the views' pressed states run out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
