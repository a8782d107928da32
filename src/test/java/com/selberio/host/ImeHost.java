package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.selberio.candidates.ICandidate;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.SelbeRio;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Plays the host's and the user's part around the input method: an editor activity whose
 * EditText is bound to the SelbeRio service through its InputMethod interface, a finger on the
 * keyboard view, the Back key, the launcher for the app's activities.
 */
public class ImeHost {
	public ServiceController<SelbeRio> service;
	public SelbeRio ime;
	public EditText editor;
	private Activity mEditorActivity;
	private InputMethod mInputMethod;
	private Activity mScreen;
	private Intent mAsked;
	private String mMark = "";
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<ActivityController<? extends Activity>>();
	private final SystemServices mSystem = new SystemServices();
	private long mDownTime;
	private boolean mStarted;
	private Point mLastPoint;
	private InputMethodSession mSession;
	private boolean mSelectionPending;
	/**
	 * Selection start and end, then composing start and end, as last passed to the session; -1 is
	 * no composing span. The start values fit an empty editor, so nothing goes out until the
	 * editor changes.
	 */
	private int[] mSelection = { 0, 0, -1, -1 };
	public final Screen screen = new Screen();

	/** Creates the service and shows its input view for an editor of the given type and action. */
	public ImeHost start(int inputType, int imeOptions) {
		mEditorActivity = Robolectric.buildActivity(Activity.class).setup().get();
		editor = new EditText(mEditorActivity) {
			@Override
			protected void onSelectionChanged(int selStart, int selEnd) {
				super.onSelectionChanged(selStart, selEnd);
				reportSelection();
			}
		};
		mEditorActivity.setContentView(editor);
		editor.requestFocus();
		// The window manager's part: the editor's window has the focus, so key events reach it.
		editor.getViewRootImpl().windowFocusChanged(true);
		// The system reports the editor's app as the running task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = mEditorActivity.getComponentName();
		shadowOf((ActivityManager) mEditorActivity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		service = Robolectric.buildService(SelbeRio.class).create();
		ime = service.get();
		mInputMethod = ((AbstractInputMethodService) ime).onCreateInputMethodInterface();
		mSession = ((AbstractInputMethodService) ime).onCreateInputMethodSessionInterface();
		// The system's part: the window token and the privileged calls back to the system, of
		// which the input method uses hideMySoftInput (requestHideSelf).
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
		((InputMethodPrivilegedOperations) ReflectionHelpers.getField(ime, "mPrivOps")).set(new IInputMethodPrivilegedOperations.Default() {
			@Override
			public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future) {
				// The future completes at once so the caller does not wait. The hide itself runs
				// on a later turn of the main looper, outside the input method's own call.
				future.complete(null);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mInputMethod.hideSoftInput(0, null);
					}
				});
			}

			@Override
			public void setImeWindowStatusAsync(int vis, int backDisposition) {
				// the system shows or hides the input method's window as it asks
				Screen.show(ime.getWindow().getWindow().getDecorView(), (vis & InputMethodService.IME_VISIBLE) != 0);
			}
		});
		edit(inputType, imeOptions);
		return this;
	}

	/**
	 * The editor's selection and composing range changed: the system passes them on to the input
	 * method's session once the editor's edits are done, as the editor reports them on a device.
	 */
	private void reportSelection() {
		// The editor reports selection changes while it is built, before the session exists.
		// Several changes within one edit post only one report. That report reads the editor when
		// it runs, so the session sees the end state.
		if (mSession == null || mSelectionPending) {
			return;
		}
		mSelectionPending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mSelectionPending = false;
				Editable e = editor.getText();
				int[] now = { Selection.getSelectionStart(e), Selection.getSelectionEnd(e), BaseInputConnection.getComposingSpanStart(e),
						BaseInputConnection.getComposingSpanEnd(e) };
				if (!Arrays.equals(now, mSelection)) {
					// The old range is the one last reported, not the editor's previous one, so
					// the session gets an unbroken chain of old and new ranges.
					mSession.updateSelection(mSelection[0], mSelection[1], now[0], now[1], now[2], now[3]);
					mSelection = now;
				}
			}
		});
	}

	/** Focuses the editor with this type and action: starts (or restarts) input and shows the keyboard. */
	public void edit(int inputType, int imeOptions) {
		editor.setInputType(inputType);
		editor.setImeOptions(imeOptions);
		EditorInfo info = new EditorInfo();
		info.packageName = mEditorActivity.getPackageName();
		InputConnection ic = editor.onCreateInputConnection(info);
		// The first edit starts input; every later one, on the same editor, restarts it.
		if (mStarted) {
			mInputMethod.restartInput(ic, info);
		} else {
			mInputMethod.startInput(ic, info);
			mStarted = true;
		}
		// Shows the keyboard once input has started, then lets its layout and candidates settle.
		mInputMethod.showSoftInput(0, null);
		settle();
	}

	public ImeHost start() {
		return start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
	}

	/** Destroys the service, as the system does when the input method is switched away. */
	public void stop() {
		mInputMethod.hideSoftInput(0, null);
		service.destroy();
		settle();
	}

	public KeyboardManager keyboards() {
		return ime.getKeyboardManager();
	}

	/** The current keyboard's key with this label (letters in any case) or this code. */
	public LatinKeyboard.LatinKey key(String name) {
		for (LatinKeyboard.LatinKey key : keyboards().getCurrentKeyboard().keyArray) {
			if (name.equalsIgnoreCase(key.normalText)) {
				return key;
			}
		}
		// No label matched, so a number, sign and all, is taken as a key code, e.g. "-5". A digit
		// that is also a label is found by its label first.
		return name.matches("-?\\d+") ? keyboards().getKey(Integer.parseInt(name)) : null;
	}

	private Point centre(String name) {
		return keyboards().getKeyCenter(key(name));
	}

	private void touch(int action, Point p) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			// Down, moves and lift share one down time, as a device's gesture does.
			mDownTime = now;
		}
		mLastPoint = p;
		MotionEvent e = MotionEvent.obtain(mDownTime, now, action, p.x, p.y, 0);
		ime.getKeyboardView().dispatchTouchEvent(e);
		e.recycle();
	}

	public void press(String name) {
		touch(MotionEvent.ACTION_DOWN, centre(name));
	}

	/** Moves the finger to the key's centre in 8 steps of 16 ms. */
	public void move(String name) {
		// Starts from where the last press or move left the finger, so a press must come first.
		Point from = mLastPoint;
		Point to = centre(name);
		for (int s = 1; s <= 8; s++) {
			idle(16);
			// Integer steps from (0,0) to (80,40) run (10,5), (20,10) and so on to (80,40); the
			// last step lands on the centre exactly.
			touch(MotionEvent.ACTION_MOVE, new Point(from.x + (to.x - from.x) * s / 8, from.y + (to.y - from.y) * s / 8));
		}
	}

	public void release(String name) {
		touch(MotionEvent.ACTION_UP, centre(name));
		settle();
	}

	/**
	 * A tap at the key's centre; else at the centre of the view showing name (@NAME: with that
	 * resource id name), topmost window first, or of a text drawn there (candidates, symbols).
	 * Returns the activity the tap started, which the system opens, or null.
	 */
	public Activity tap(String name) {
		// A key with this label or code wins over any view or drawn text with the same name.
		if (key(name) == null) {
			Object hit = Screen.find(name);
			if (hit == null) {
				throw new IllegalArgumentException("nothing shows " + name + " (keyboard " + keyboards().getCurrentKeyboardId() + ")");
			}
			if (hit instanceof View) {
				Point p = Screen.centre((View) hit);
				screen.drag(((View) hit).getRootView(), p.x, p.y);
			} else {
				tapText((Screen.Text) hit);
			}
			settle();
			// the system opens an activity the input method started
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					return open(next.getComponent().getClassName(), next);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return null;
		}
		press(name);
		// 50 ms on the looper clock pass between down and lift, the same gap Screen.drag leaves.
		idle(50);
		release(name);
		return null;
	}

	/** Taps the keys of these letters in turn. */
	public void type(String letters) {
		for (char c : letters.toCharArray()) {
			tap(String.valueOf(c));
		}
	}

	/** Holds the key down for ms milliseconds. */
	public void hold(String name, long ms) {
		press(name);
		idle(ms);
		release(name);
	}

	/** A swipe through the centres of the named keys. */
	public void swipe(String... names) {
		// At least one name is needed; with one, the finger goes down and up on the same key.
		press(names[0]);
		for (int i = 1; i < names.length; i++) {
			move(names[i]);
		}
		release(names[names.length - 1]);
	}

	/** Taps the n-th candidate (from 1) shown in the candidate strip. */
	public void pick(int n) {
		// n counts from 1 among the strip's drawn texts in drawing order; 0 or a number past the
		// end throws.
		tapText(Screen.texts(ime.getComposingCandidatesMgr().getmCandidateViewContainer().getCandidateView()).get(n - 1));
		settle();
	}

	private void tapText(Screen.Text t) {
		screen.drag(t.window, t.bounds.centerX(), t.bounds.centerY());
	}

	/** A finger through these screen points (x, y, ...), in the PNG's pixels; one point is a tap. */
	public void touch(int... points) {
		screen.drag(null, points);
		settle();
	}

	/** Taps the candidate bar's function button with this index. */
	public void bar(int index) {
		// The tag is matched as an Integer equal to index.
		View button = ime.getComposingCandidatesMgr().getmCandidateViewContainer().findViewWithTag(index);
		View item = button;
		// Climbs to the list row, the child of the AdapterView; the button must lie within one.
		while (!(item.getParent() instanceof AdapterView)) {
			item = (View) item.getParent();
		}
		View list = (View) item.getParent();
		// The row's left is in the list's content. Minus the scroll, the point lands on the row's
		// centre in the list's own coordinates.
		Point p = new Point(item.getLeft() + item.getWidth() / 2 - list.getScrollX(), item.getTop() + item.getHeight() / 2);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0);
		list.dispatchTouchEvent(down);
		list.dispatchTouchEvent(up);
		settle();
	}

	public void back() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		ime.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		// The lift keeps the down event's times and key code.
		ime.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
		settle();
	}

	public String text() {
		return editor.getText().toString();
	}

	public String composing() {
		Editable e = editor.getText();
		int start = BaseInputConnection.getComposingSpanStart(e);
		return start < 0 ? "" : e.subSequence(start, BaseInputConnection.getComposingSpanEnd(e)).toString();
	}

	public List<String> candidates() {
		List<String> out = new ArrayList<String>();
		List<ICandidate> list = ime.getComposingCandidatesMgr().getmCandidateViewContainer().getCandidateView().getCandidates();
		if (list != null) {
			for (ICandidate c : list) {
				out.add(c.getShownCandidate());
			}
		}
		return out;
	}

	public String state() {
		List<String> c = candidates();
		return "text=[" + text() + "] composing=[" + ime.getComposingCandidatesMgr().getmComposing() + "|" + composing()
				+ "] keyboard=" + keyboards().getCurrentKeyboardId() + " candidates=" + c.subList(0, Math.min(10, c.size()));
	}

	/**
	 * Runs the main looper's due tasks and lets background work (dictionaries, candidates) land;
	 * runs the services the app started; closes the screens that finished.
	 */
	public void settle() {
		// 40 rounds of running due tasks and sleeping 10 ms give background threads about 400 ms
		// of real time to post results, which the next round runs. An interrupt ends early,
		// without running services or closing screens.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		mSystem.run();
		closeFinished();
	}

	/** Lets ms milliseconds of the main looper's clock pass. */
	public void idle(long ms) {
		// Unlike settle, this moves the looper's clock, so delayed tasks and timeouts come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A picture of the whole screen. */
	public void png(String path) throws Exception {
		Screen.png(path);
	}

	/**
	 * Starts an activity of the app by class name, as the launcher would. The screen under it
	 * loses the focus and stops; the new screen's window gets the focus.
	 */
	@SuppressWarnings("unchecked")
	public Activity open(String className, Intent intent) throws Exception {
		SystemSettings.start();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(className);
		if (!mScreens.isEmpty()) {
			// The old top loses the focus, pauses and stops before the new screen is created.
			top().windowFocusChanged(false).pause().stop();
		}
		// The intent names the app's package, so the activity resolves as the app's own.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent.setClassName("com.selberio.ime", className)).setup();
		mScreens.add(screen);
		mScreen = screen.get();
		settle();
		// A screen that finished while being created never gets the focus; closeFinished removes
		// it.
		if (!screen.get().isFinishing()) {
			screen.windowFocusChanged(true);
		}
		settle();
		follow();
		return mScreen;
	}

	/** The screen on top. */
	public Activity screen() {
		return mScreen;
	}

	private ActivityController<? extends Activity> top() {
		return mScreens.get(mScreens.size() - 1);
	}

	/**
	 * The system's part after the app's screen acted: shows the activity it started (the app's
	 * own, or the system's input-method settings), the picker it asked for, and closes the screens
	 * that finished, giving the one beneath the focus again. A request for a result waits for its
	 * answer (image:).
	 */
	private void follow() throws Exception {
		if (SystemSettings.showPicker(top())) {
			settle();
		}
		// Drains every request for a result. The last one with a request code of 0 or more is kept
		// for image().
		for (ShadowActivity.IntentForResult r; (r = shadowOf(mScreen).getNextStartedActivityForResult()) != null;) {
			mAsked = r.requestCode >= 0 ? r.intent : mAsked;
		}
		Intent next = shadowOf(mScreen).peekNextStartedActivity();
		// The request for a picture, compared by identity, is left for image() to answer rather
		// than opened.
		if (next != null && next != mAsked && next.getComponent() != null) {
			open(shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName(), next);
		} else if (next != null && Settings.ACTION_INPUT_METHOD_SETTINGS.equals(next.getAction())) {
			shadowOf(mScreen).getNextStartedActivity();
			SystemSettings.showImeSettings(top());
			settle();
			follow();
		}
		settle();
	}

	/** Closes the screens that finished; the one beneath the top comes back and gets the focus. */
	private void closeFinished() {
		// Walks from the top down. The bottom screen is never closed, even when it has finished.
		for (int i = mScreens.size() - 1; i >= 0 && mScreens.size() > 1; i--) {
			ActivityController<? extends Activity> screen = mScreens.get(i);
			if (screen.get().isFinishing()) {
				mScreens.remove(i);
				// After the removal, i equal to the size means the removed screen was the top.
				if (i == mScreens.size()) {
					screen.windowFocusChanged(false).pause().stop().destroy();
					mScreen = top().get();
					// The screen beneath comes back as after a stop: restart, resume, then the
					// focus.
					top().restart().resume().windowFocusChanged(true);
				} else {
					screen.destroy();
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** Types text into the open screen's (or dialog's) field with this resource id name. */
	public void fill(String name, String text) {
		Screens.fill(screenRoot(), name, text);
		settle();
	}

	/** The system's picker hands the file back to the screen that asked for a picture. */
	public void image(String path) throws Exception {
		Screens.pickImage(mScreen, mAsked, new File(path));
		mAsked = null;
		settle();
		follow();
	}

	private View screenRoot() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that shows and is not the input method's own window takes the place of the
		// screen.
		return d != null && (ime == null || d != ime.getWindow()) && d.isShowing() ? d.getWindow().getDecorView() : mScreen.getWindow().getDecorView();
	}

	/**
	 * The texts the screen (or its open dialog) shows, in layout order; a ticked box or radio as
	 * [x] TEXT, an unticked one as [ ] TEXT, an image with an id of the app's as (NAME).
	 */
	public List<String> screenTexts() {
		List<String> out = new ArrayList<String>();
		mMark = "";
		collect(screenRoot(), out, null);
		return out;
	}

	private View collect(View v, List<String> out, String find) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getParent() instanceof AdapterView && v instanceof ViewGroup) {
			// a list row whose box has no text of its own: the mark goes before the row's text
			mMark = checkMark(v);
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String t = ((TextView) v).getText().toString();
			// In find mode the first text equal to find, in layout order, ends the walk; texts
			// before it still go to out.
			if (find != null && t.equals(find)) {
				return v;
			}
			// A box with its own text carries its own mark. Any other text takes the row's pending
			// mark, which is then cleared.
			String mark = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : mMark;
			out.add(mark + t);
			mMark = "";
		} else if (v instanceof ImageView && v.getId() > 0 && v.getResources().getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())) {
			out.add("(" + v.getResources().getResourceEntryName(v.getId()) + ")");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View hit = collect(g.getChildAt(i), out, find);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the view showing this text, or the list item holding it, scrolling the list until it
	 * shows; follows a started activity.
	 */
	public void click(final String text) throws Exception {
		View v = Screens.scrollTo(screenRoot(), new Function<View, View>() {
			@Override
			public View apply(View root) {
				return find(root, text);
			}
		});
		if (v == null) {
			throw new IllegalArgumentException("nothing shows " + text);
		}
		clickView(v);
		follow();
	}

	private View find(View root, String text) {
		mMark = "";
		return collect(root, new ArrayList<String>(), text);
	}

	private static String checkMark(View v) {
		// A box with text of its own is marked in collect, not here. Otherwise the first shown box
		// in the row, depth first, gives the mark.
		if (v instanceof Checkable && !(v instanceof TextView && ((TextView) v).getText().length() > 0)) {
			return ((Checkable) v).isChecked() ? "[x] " : "[ ] ";
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View child = ((ViewGroup) v).getChildAt(i);
			String mark = child.getVisibility() == View.VISIBLE ? checkMark(child) : "";
			if (!mark.isEmpty()) {
				return mark;
			}
		}
		return "";
	}

	private void clickView(View v) {
		View item = v;
		// Climbs to the nearest clickable view, or stops at a list row or at the root.
		while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView) && !item.isClickable()) {
			item = (View) item.getParent();
		}
		// A list row is clicked through the list, so its item listener gets the position and id.
		if (item.getParent() instanceof ListView) {
			ListView list = (ListView) item.getParent();
			int pos = list.getPositionForView(item);
			list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
		} else {
			item.performClick();
		}
		settle();
	}
}
