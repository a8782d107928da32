package com.selberio.engines;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selberio.candidates.ICandidate;
import com.selberio.host.ImeHost;
import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.ime.LatinKeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The input method in an editor (ImeHost), with what the engine tests also need: keys given as
 * characters, taps beside a key's centre, the candidates once the background lookups are done.
 */
public class EnginesTestSupport extends ImeHost {
	/** Also waits for the main dictionary, which loads in the background. */
	@Override
	public ImeHost start(int inputType, int imeOptions) {
		super.start(inputType, imeOptions);
		// Waits at most 100 settles for the main engine to answer; if it still returns null, start
		// goes on anyway.
		for (int i = 0; i < 100 && ccm().getmMainEngine().getCandidates("", null) == null; i++) {
			settle();
		}
		return this;
	}

	/**
	 * Letters, ' ' and '\n' are tapped on their keys, digits 2-9 on the nine-grid keys; any other
	 * character is sent as the symbol keyboards send it.
	 */
	public void keys(String keys) {
		for (char c : keys.toCharArray()) {
			// The space and enter keys are found by their codes, 32 and 10.
			String name = c == ' ' ? "32" : c == '\n' ? "10" : String.valueOf(c);
			if (key(name) == null && c >= '2' && c <= '9') {
				// '2' becomes key -1005, '5' becomes -1008 and '9' becomes -1012.
				name = String.valueOf(-1005 - (c - '2'));
			}
			if (key(name) != null) {
				tap(name);
			} else {
				// A character with no key is handed to the input method with itself as the only
				// code.
				ime.handleKey(c, new int[] { c });
				settle();
			}
		}
	}

	/** Taps each letter's key at offset times the key width right of its centre. */
	public void tapBeside(String letters, float offset) {
		for (char c : letters.toCharArray()) {
			LatinKeyboard.LatinKey key = key(String.valueOf(c));
			Point p = keyboards().getKeyCenter(key);
			// On a 100 px wide key an offset of 0.3 lands 30 px right of centre; the cast
			// truncates.
			touch(MotionEvent.ACTION_DOWN, (int) (p.x + offset * key.width), p.y);
			touch(MotionEvent.ACTION_UP, (int) (p.x + offset * key.width), p.y);
			settle();
		}
	}

	/** A touch through the given points. */
	public void track(List<Point> points) {
		for (int i = 0; i < points.size(); i++) {
			// The first point is a down, the last an up and the rest are moves; a single point
			// gives only a down.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(action, points.get(i).x, points.get(i).y);
			idle(16);
		}
		settle();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		ime.getKeyboardView().dispatchTouchEvent(e);
		// The event is recycled once dispatched, so nothing may keep it.
		e.recycle();
	}

	public ComposingCandidatesMgr ccm() {
		return ime.getComposingCandidatesMgr();
	}

	/** The candidates shown, once two reads in a row agree. */
	public List<ICandidate> shown() {
		List<ICandidate> shown = new ArrayList<ICandidate>();
		String last = null;
		// Ends after three equal reads, which is two agreements in a row; after 30 reads the last
		// one is returned whether or not it settled.
		for (int i = 0, same = 0; i < 30 && same < 2; i++) {
			settle();
			List<ICandidate> now = ccm().getmCandidateViewContainer().getCandidateView().getCandidates();
			shown = now == null ? new ArrayList<ICandidate>() : new ArrayList<ICandidate>(now);
			same = values(shown).toString().equals(last) ? same + 1 : 0;
			last = values(shown).toString();
		}
		return shown;
	}

	/** Values of the candidates shown. */
	public List<String> values() {
		return values(shown());
	}

	private static List<String> values(List<ICandidate> candidates) {
		List<String> values = new ArrayList<String>();
		for (ICandidate c : candidates) {
			values.add(c.getCandidateValue());
		}
		return values;
	}

	public void pick(String value) {
		// Positions are one-based; a value not shown gives indexOf -1, so pick(0).
		pick(values().indexOf(value) + 1);
	}
}
