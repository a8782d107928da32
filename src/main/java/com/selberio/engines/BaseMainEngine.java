/*
 * Abstract base for the input engines: it turns raw touches into key actions, routes key codes to
 * the composing/candidates manager and keyboard manager, and times help-tip prompts. onTouch feeds
 * every event to a gesture detector whose onScroll fills mScrollPoints and sets mHasScrolled
 * before the DOWN/MOVE/UP branches read them. On UP, the gesture shape (downward from letter rows,
 * upward from '.', or a level swipe starting on delete) decides whether the key's smallKeyCode is
 * committed, the composing text is cleared, or onKey handles the press. onStartInput must run
 * before any path that touches mComposingCandidatesMgr, and most interface methods here are empty
 * defaults that subclasses override.
 */
package com.selberio.engines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.MotionEvent;

import com.selberio.candidates.ICandidate;
import com.selberio.ime.SelbeRio;
import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.ime.KeyCodes;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.TwoStroke;
import com.selberio.keyboard.KeyPreviewMgr;
import com.selberio.module.KeyActionFeedback;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.twoStroke.MyGestureDetector;
import com.selberio.util.KeyboardParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseMainEngine implements IMainEngine {
	public static final int ID_ENGINE_NONE = 0;
	public static final int ID_ENGINE_EN_QWERTY = 1;    // English QWERTY
	public static final int ID_ENGINE_EN_NINEGRID = 2;  // English nine-grid
	public static final int ID_ENGINE_ZH_QWERTY = 3;    // Chinese QWERTY
	public static final int ID_ENGINE_ZH_NINEGRID = 4;  // Chinese nine-grid
	/**
	 * Radius, in touch coordinates, within which a move still counts as the same spot; it is
	 * compared squared (2500) so no square root is needed.
	 */
	private static final int NEAR_KEY_RANGE = 50;
	public static final int LONG_PRESS_DELAY = 340;
	private static final long LONG_PRESS_DELAY_TIME = 340; 
	
	protected ComposingCandidatesMgr mComposingCandidatesMgr;	
	protected Context mAppContext;
	protected KeyboardManager mKeyboardManager;
	protected boolean mIsNinegrid = false;
	protected int mEngineId = ID_ENGINE_NONE;
	protected boolean mHasScrolled = false;
	protected boolean mIsNeedTrackDecoder = false;
	/**
	 * Set by onScroll when the scroll began on the delete key and cleared on UP; it makes UP test
	 * for a left swipe instead of committing a small code.
	 */
	private boolean mHasScolledonBackspace = false;
	/**
	 * Scroll trail for the current touch: the first onScroll adds the down position, then each
	 * call appends the current position; it is cleared on UP.
	 */
	private List<Point> mScrollPoints = new ArrayList<Point>();
	private Point mStartPoint = new Point();
	
	private long mDownTime;
	/**
	 * Key shown in the preview popup for the current touch, or null.
	 */
	private LatinKeyboard.LatinKey mCurrentPressKey;
	/**
	 * Gates the small-text preview so it is shown at most once per touch.
	 */
	private boolean mIsShowNormalText;
	/**
	 * Cleared when a move away from the key has shown the small-text preview; onKey then ignores
	 * the press and UP commits smallKeyCode instead.
	 */
	protected boolean mNeedHandleOnKey = true;
	
	private MyGestureDetector mMyGestureDetector;
	//对于连续输入时间的控制
	public static final int MSG_SHOW_HELPPAGE = 1;
	public static final int DELAY_TIME = 1000;
	/**
	 * Delay before the digit help-tip timer posts message 2.
	 */
	public static final int DELAY_TIME2 = 1100;
	/**
	 * Re-armed when enough days have passed (see the Fibonacci check on DOWN) and cleared once the
	 * digit tip is shown.
	 */
	protected boolean mIsMatchWaitingDate = true;
	/**
	 * True only after an idle period following the last touch; every DOWN and MOVE clears it.
	 */
	protected boolean mIsMatchWaitingTime;
	private boolean mIsTyping;
	/**
	 * Time of the last date re-arm, the base for the day count on DOWN.
	 */
	private long mTimePrev;
	private static final long MOVE_DELAY_TIME = 200;
	private long mMoveTime;
	private static final int ONE_DAY_IN_MILLISECONDS = 86400000;
	/**
	 * Day thresholds between re-arms of the date flag; the index walks forward and stops at the
	 * last entry, 34.
	 */
	public static final int[] FIBONACCI_ARRAY = {1, 1, 2, 3, 5, 8, 13, 21, 34};
	private int mIndexOfFIB = 0;
	public boolean ismIsMatchWaitingDate() {
		return mIsMatchWaitingDate;
	}

	public void setmIsMatchWaitingDate(boolean mIsMatchWaitingDate) {
		this.mIsMatchWaitingDate = mIsMatchWaitingDate;
	}
	public boolean ismIsMatchWaitingTime() {
		return mIsMatchWaitingTime;
	}

	public void setmIsMatchWaitingTime(boolean mIsMatchWaitingTime) {
		this.mIsMatchWaitingTime = mIsMatchWaitingTime;
	}

	public boolean ismIsTyping() {
		return mIsTyping;
	}

	public void setmIsTyping(boolean mIsTyping) {
		this.mIsTyping = mIsTyping;
	}
	
	private boolean isNearPrePoint(int x, int y, int preX, int preY) {
		
		// Strict test: dx=30, dy=40 gives 900+1600=2500, which is not below 2500, so it is not
		// near.
		return ((x - preX) * (x - preX) + (y - preY) * (y - preY) < NEAR_KEY_RANGE * NEAR_KEY_RANGE);
	}
	
	private boolean isTimeMatchDelayTime(long startTime, long endTime, long delayTime) {
		// Inclusive: a move exactly 340 ms after down already counts as a long press.
		return (endTime - startTime >= delayTime);
	}
	
	private boolean isInQwerty() {
		int id = mKeyboardManager.getCurrentKeyboardId();
		return id == KeyboardParams.ID_QWERTY_ZH || id == KeyboardParams.ID_QWERTY_EN;
	}
	
	@SuppressLint("HandlerLeak")
	public BaseMainEngine(Context context, KeyboardManager keyboardManager) {
		mAppContext = context.getApplicationContext();
		mKeyboardManager = keyboardManager;
		mMyGestureDetector =initializeGestureDetector(mAppContext);
		mTimePrev = System.currentTimeMillis();

		// The no-argument Handler binds to the Looper of the thread that builds the engine; the
		// timer task posts to it from its own thread.
		handlerTrigger = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				 case MSG_SHOW_HELPPAGE:
					 // Marks the idle message as delivered so the next DOWN has nothing to remove.
					 mHasProcessedMsg = true; 
					 // Idle only counts if no new touch started; DOWN and MOVE set mIsTyping.
					 if(!mIsTyping){
							mIsMatchWaitingTime = true;
						}
				  break;
				 
				 // Sent by the digit timer; the tip shows only when both isMatchWatingDate and
				 // isMatchWatingTime pass, and the date flag is then cleared until the next
				 // re-arm.
				 case 2:
					 //满足日期和时间条件时，进行弹框提示
					 if (isMatchWatingDate() && isMatchWatingTime()) {
						 	mComposingCandidatesMgr.showHelpPagesTips(2);
					   		setmIsMatchWaitingDate(false);
					   	} else {
							// Steps the counter back so the next single-digit call schedules
							// again: from 0 it becomes (0-1+10)%10 = 9, and the next increment
							// wraps to 0.
							mDigitCount = (mDigitCount - 1 + mMaxDigitCount) % mMaxDigitCount;
					  }
					  break;
				 default:				
				   break;   
				}
			}

		};
	}
	
	/**
	 * A completed left swipe on delete discards the whole composing state: the backspace counter,
	 * composing text, candidates, and composing view.
	 */
	private void handleLeftSwipeOnBackspace() {

		mComposingCandidatesMgr.setmOnceUseBackspaceCount(0);
		mComposingCandidatesMgr.clearComposingAndCandidates();
		mComposingCandidatesMgr.clearComposingViewText();
	}
	
	/**
	 * Resets per-touch preview state; called on every DOWN.
	 */
	private void initialVariableForPreview() {
		mIsShowNormalText = true;
		mNeedHandleOnKey = true;
		mCurrentPressKey = null;
	}
	
	private void dismissKeyPreview() {
		// The popup is only shown or hidden when key tips are enabled in KeyActionFeedback.
		if (KeyActionFeedback.getInstance().isTipEnabled()) {
			KeyPreviewMgr.getInstance().dismiss();
		}
	}
	
	private void showKeyPreview(boolean isShowNormalText) {
		if (KeyActionFeedback.getInstance().isTipEnabled()) {
			// The popup is placed using the keyboard view's left padding and shows the key's
			// normal or small text according to the flag and the shift state.
			KeyPreviewMgr
				.getInstance()
				.show(mCurrentPressKey, SelbeRio
						.getImeInstance().getmKeyboardManager()
						.getLatinKeyboardView().getPaddingLeft(),isShowNormalText,isShifted());
		}
	}
	
	private void handlePreviewOnTouchUp() {
		dismissKeyPreview();
	}
	
	/**
	 * Looks up the key under the down point and shows its normal text only for QWERTY keys that
	 * have normalText and allow a preview.
	 */
	private void handlePreviewOnTouchDown() {
		LatinKeyboard.LatinKey key = mKeyboardManager.getLatinKeyboardView()
				.getCurrentPressKeyForEngine(mStartPoint.x, mStartPoint.y);
		if (key != null && key.normalText != null && key.showPreview  && isInQwerty()) {
			mCurrentPressKey = key;
			showKeyPreview(true);
		}	
	}
	
	private void handlePreviewOnTouchMove(boolean isNearPrePoint) {
		// While a tracked swipe is in progress on QWERTY, any popup is hidden so it does not
		// follow the trail.
		if (mIsNeedTrackDecoder && isInQwerty()) {			
			if (KeyPreviewMgr.getInstance().isShowing()) {
				dismissKeyPreview();
			}
		} else {
			mCurrentPressKey = mKeyboardManager.getCurrentPressKey();
			// The small-text preview appears once, on a key with smallText, when the finger is
			// held near the start for at least 340 ms or has moved away in a downward scroll.
			if (mCurrentPressKey != null &&  mCurrentPressKey.smallText != null 
					&& ((isTimeMatchDelayTime(mDownTime, mMoveTime, LONG_PRESS_DELAY_TIME) && isNearPrePoint)
					|| (!isNearPrePoint && isScrollDown())) && mIsShowNormalText) { 
				// Only the move-away case takes over the key; a long press in place still leaves
				// onKey to handle the press.
				if (!isNearPrePoint) {
					mNeedHandleOnKey = false;
				}
				showKeyPreview(false);
				mIsShowNormalText = false;
			}
		}
	}
	
	@Override
	public boolean onTouch(MotionEvent event) {	
		/*处理预览，非预览模式会在up中直接commitSmallCode */
		mMyGestureDetector.onTouchEvent(event);
		// The gesture detector was fed first, so mScrollPoints and mHasScrolled already include
		// this event.
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			
			// Each DOWN starts a fresh gesture: preview state, scroll flag, tracking latch and
			// start point are reset.
			initialVariableForPreview();	
			mHasScrolled = false;
			mIsNeedTrackDecoder =false;
			mStartPoint.x = (int)event.getX();
			mStartPoint.y = (int)event.getY();
			mDownTime = System.currentTimeMillis();
			
			mIsTyping=true;
			mIsMatchWaitingTime = false;
			long eventTime = mDownTime;
			// Whole days since mTimePrev must exceed the current threshold; at index 0 (threshold
			// 1) integer division needs at least 2 full days, and the index then advances, capped
			// at 8.
			if (((eventTime - mTimePrev) / ONE_DAY_IN_MILLISECONDS) > FIBONACCI_ARRAY[mIndexOfFIB]) {
				mTimePrev = eventTime;
				mIsMatchWaitingDate = true;
				mIndexOfFIB++;
				mIndexOfFIB =  Math.min(8, mIndexOfFIB);
			}
			// Drops a pending idle message so only the quiet time after the latest UP counts.
			if(!mHasProcessedMsg){
				handlerTrigger.removeMessages(MSG_SHOW_HELPPAGE); 
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int newX = (int) event.getX();
			int newY = (int) event.getY();
			mMoveTime = System.currentTimeMillis();
			// Distance is measured from the down point, not from the previous move.
			boolean isNearPrePoint = isNearPrePoint(mStartPoint.x, mStartPoint.y, newX, newY);
			handlePreviewOnTouchMove(isNearPrePoint);
			// Latches true once the trail stops matching the three special shapes, and stays true
			// until the next DOWN.
			if (!mIsNeedTrackDecoder && isNeedTrackDecoder()) {
				mIsNeedTrackDecoder = true;
			}
			mIsTyping = true;
			mIsMatchWaitingTime =false;
			break;
			
		case MotionEvent.ACTION_UP:
			// A swipe that began on delete never commits a small code; it clears composing only if
			// it passes the left-swipe test.
			if(mHasScolledonBackspace){
				if (isLeftSwipeOnBackspace()) {
					handleLeftSwipeOnBackspace();
				}				
			} else {
				if (mHasScrolled) {
					// For example, a downward scroll from 'a' on QWERTY matches no tracked shape,
					// so the key's small code is committed.
					if (!mIsNeedTrackDecoder && !isNeedTrackDecoder()) {
						commitSmallCode();
					} else {
						// For a tracked swipe, the small code is committed only off QWERTY, and
						// only if the move handler took over the key.
						if (!mNeedHandleOnKey && !isInQwerty()) {
							commitSmallCode();
						}
					}
				} else {
					// Without any scroll, the small code is committed only when the move handler
					// has taken over the key.
					if (!mNeedHandleOnKey) {
						commitSmallCode();
					}
				}
			}

			// Clears the per-touch state, then starts the idle countdown; mHasProcessedMsg is
			// false until that message arrives.
			initializeVariable();
			handlerTrigger.sendEmptyMessageDelayed(MSG_SHOW_HELPPAGE, DELAY_TIME);	
			mHasProcessedMsg = false;
			break;
		}
		// Always returns false, whatever the action.
		return false;
	}
	
	private void commitSmallCode() {
		// Uses the key the keyboard manager reports as pressed; a smallKeyCode of 0 means the key
		// has no secondary code.
		LatinKeyboard.LatinKey key = mKeyboardManager.getCurrentPressKey();
		if (key != null && key.smallKeyCode != 0) {
			onNormalKeyPressing(key.smallKeyCode);
		}
	}
	
	/**
	 * Returns false for the three recognised shapes (down from the q–p row, down from the a–m
	 * rows, up from '.'); any other trail returns true.
	 */
	private boolean isNeedTrackDecoder() {
		boolean ret = true;
		if ((isScrollFromTop(mStartPoint) && isScrollDown())  //从第一行向下滑
				||(isScrollFromBottom(mStartPoint) && isScrollDown())//从第二、三行向下滑
				||(isScrollFromSymbol(mStartPoint) && isScrollUp())) {//从'.'键向上滑
			ret = false;
		}
		return ret;
	}
	
	private void initializeVariable() {
		mHasScolledonBackspace = false;
		mScrollPoints.clear();
		mIsTyping = false;
	}
	
	private boolean hasTouchBackspaceRegion(MotionEvent e) {
		boolean result = false;
		int tapX = (int) e.getX();
		int tapY = (int) e.getY();
		int keyIndex = mKeyboardManager.getKeyIndicesFromPosition(tapX, tapY);
		// A key index of -1 means no key lies under the touch.
		if (keyIndex != -1) {
			int keycode = mKeyboardManager.getKeycodeFromIndex(keyIndex);
			if (keycode == Keyboard.KEYCODE_DELETE) { //backspace
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Needs at least one trail point; it is reached only when onScroll flagged delete, and that
	 * call also filled mScrollPoints.
	 */
	protected boolean isLeftSwipeOnBackspace() {
		boolean ret = true;
		Point fromPoint = mScrollPoints.get(0);
		Point toPoint = null;
		int size = mScrollPoints.size();
		for (int i = 1; i < size; ++i) {
			toPoint = mScrollPoints.get(i);
			double slope = getSlopeForTwoPoints(fromPoint, toPoint);
			// Each segment must be within 45 degrees of horizontal, so |slope| must not exceed 1.
			if (slope > 1 || slope < -1) {
				ret = false;
				break;
			}
			fromPoint = toPoint;
		}
		if (size > 1) {
			// The overall span must reach 100; for example, (300,50)→(250,60)→(180,70) has slopes
			// -0.2 and about -0.14 and spans about 121.7, so it passes.
			if (getDistanceOfPoints(mScrollPoints.get(0), mScrollPoints.get(size - 1)) < 100) {
				ret = false;
			}
		}
		return ret;
	}
	
	protected double getDistanceOfPoints(Point p0, Point p1) {
		return Math.sqrt( Math.pow((p1.x - p0.x), 2) + Math.pow((p1.y - p0.y), 2) );
	}
	
	protected double getSlopeForTwoPoints(Point p0, Point p1) {
		double ret = 0;
		if (p0.x == p1.x) {
			// A vertical segment gets 90.0, which is above 1, so the steepness test rejects it.
			ret = 90.0; 
		} else {
			ret = (double) (p1.y - p0.y) / (double) (p1.x - p0.x);
		}
		return ret;
	}
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		//handle key only when it is not taken over by a swipe
		if ( mNeedHandleOnKey && (mIsNeedTrackDecoder || !mHasScrolled)) {
			onNormalKeyPressing(primaryCode);
		}		
	}
	
	@Override
	public void onText(CharSequence text) {
		if (mComposingCandidatesMgr != null) {
			mComposingCandidatesMgr.batchEdit(text);
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}
	
	@Override
	public void onStartInput(ComposingCandidatesMgr composingCandidatesMgr) {
		// Stores the manager first, because onResume and every key path use it.
		mComposingCandidatesMgr = composingCandidatesMgr;
		onResume();
	}
	
	@Override
	public void onFinishInput() {
		// do something like clear up correlative data.
		mComposingCandidatesMgr.clearComposingAndCandidates();
	}
	
	@Override
	public String getAppendCandidate() {
		return "";
	}

	@Override
	public void appendNewTyping(char typing) {
	}
	
	@Override
	public void appendNewString(String typing, Pair<List<String>,List<Integer>> pinyinFreq) {
	}
	
	/*
	 * Remove typing ending char.
	 */
	@Override
	public void removeEndingChar() {
	}
	
	@Override
	public void removeEndingString(int componentLength){
	}
	
	@Override
	public abstract boolean isValidTyping(String typing);

	@Override
	public void setLeftComposing(String selectedComposing, List<List<String>> allPinyinList,List<List<Integer>> selectedPinyinFreqList, boolean isRequireFullCandidate) {
	}

	@Override
	public String getLeftComposing(){
		return null;
	}
	
	@Override
	public void addUserPhrase(List<Pair<String, short[] >> userPhrase){
		
	}
	
	@Override
	public void updateReranking(List<Pair<String, short[] >> userPhrase) {
	}
	
	@Override
	public void startTyping(){
		
	}
	
	@Override
	public abstract String getNewComposing(StringBuilder origComposing,
			StringBuilder remainingTyping);
	
	@Override
	public abstract String onSelectCandidate(String origComposing,
			List<String> origTyping, ICandidate candidate);

	@Override
	public void setKeyboardType(boolean isNinegrid) {
		mIsNinegrid = isNinegrid;
	}
	
	@Override
	public boolean isNinegridMode() {
		return mIsNinegrid;
	}

	@Override
	public abstract List<ICandidate> getCandidates(String composing, boolean[] ifUpperCase);

	@Override
	public List<ICandidate> getFullCandidates() {
		return null;
	}
	
	@Override
	public abstract boolean getCorrectionEnglish();

	@Override
	public List<String> getReadingList() {
		return null;
	}
	
	@Override
	public void readingSelected(int index){
	}

	@Override
	public void onSuspend() {
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public void addPrediction(String typing, String selected) {
	}
	
	@Override
	public List<ICandidate> getPredictions(String composing, int limit){
		return null;
	}
	
	@Override
	public boolean candidatesEnabled(boolean settingStatus) {
		return true;
	}
	
	@Override
	public boolean isShifted() {
		return mKeyboardManager.isShifted();
	}

	@Override
	public void setReadingFilter(List<String> key, List<List<String>> allPinyinList,
			List<List<Integer>> pinyinFreq, boolean isRequireFullCandidate) {
	}
	
	@Override
	public boolean showComposing(){
		return true;
	}
	
	@Override
	public int getEngineId() {
		return mEngineId;
	}
	
	@Override
	public void appendSeparator(){
	}
	
	@Override
	public boolean ifSeparatorSupported(){
		return false;
	}

	@Override
	public boolean ifCaplockSupported(){
		return false;
	}

	@Override
	public boolean needCloud() {
		return false;
	}

	@Override
	public String mapUpperCase(String comp, boolean[] ifUpperCase) {
		// With a null string or mask, the input is returned unchanged.
		if(comp == null || ifUpperCase == null){
			return comp;
		}
		
		StringBuilder newComp = new StringBuilder();
		int i = 0;
		// Case is set only where the mask reaches; for example, "abc" with {true,false} becomes
		// "Ab", and the unmasked tail "c" is appended as is, giving "Abc".
		for(; i < comp.length() && i < ifUpperCase.length; ++i){
			char ch = comp.charAt(i);
			newComp.append(ifUpperCase[i] ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
		}

		if(i < comp.length()){
			newComp.append(comp.substring(i));
		}
		
		return newComp.toString();
	}
	
	public void setEngineId(int id) {
		mEngineId = id;
	}
	
	/**
	 * mDigitCount cycles from 0 to 9; mHasProcessedMsg tells DOWN whether an idle message is still
	 * pending.
	 */
	private int mMaxDigitCount = 10;  
	private int mDigitCount = 0;
	private boolean mHasProcessedMsg = true;

	Timer timerDigit = new Timer();
	Handler handlerTrigger = null;
	/**
	 * Runs on the Timer's thread and only posts message 2, so the tip logic runs on the handler's
	 * thread.
	 */
	TimerTask taskDigit = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 2;
			handlerTrigger.sendMessage(message);
		}
	};
	
	public void triggerDigitHelppage() {
		int digitCount = mComposingCandidatesMgr.getDigitCount();
		// Counts only calls where the manager reports exactly one digit; starting from 0, the
		// tenth such call wraps the counter to 0 and schedules the tip check.
		if ( digitCount == 1) {
			mDigitCount = (mDigitCount + 1) % mMaxDigitCount;
			if (mDigitCount < 1) {
				// A cancelled java.util.Timer cannot schedule again, so a new Timer and task
				// replace the old ones.
				timerDigit.cancel();
				timerDigit.purge();

				timerDigit = new Timer();
				if (taskDigit != null) {
					taskDigit.cancel();
				}
				taskDigit = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 2;
						handlerTrigger.sendMessage(message);
					}
				};
				// Fires once after 1100 ms; the handler then shows the tip or steps the counter
				// back.
				timerDigit.schedule(taskDigit, DELAY_TIME2);
			}
	    }
		// The manager's digit count is reset on every call, whether or not anything was scheduled.
		mComposingCandidatesMgr.setDigitCount(0);
	}
	
	/*Keyboard only*/
	protected void onNormalKeyPressing(int primaryCode) {
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE: // delete
			mComposingCandidatesMgr.onBackspace();
			break;
		// Return-symbol key is deliberately a no-op here.
		case KeyCodes.KEYCODE_SYMBOL_RETURN:
			break;  
		case Keyboard.KEYCODE_CANCEL: // hide keyboard
			mComposingCandidatesMgr.clearComposingAndCandidates();
			mComposingCandidatesMgr.clearComposingViewText();
			// Hiding the keyboard first discards composing text and candidates, so nothing is left
			// pending.
			SelbeRio.getImeInstance().requestHideSelf(0);
			mKeyboardManager.closingKeyboardView();
			break;
		case KeyCodes.KEYCODE_DELETE_ALL: // delete all
			Instrumentation.getInstance().sendActionInstr("deleteall", "Click");
			mComposingCandidatesMgr.clearComposingAndCandidates();
			break;
		case KeyCodes.KEYCODE_SYMBOL_SWITCH: // symbol keyboard
			Instrumentation.getInstance().sendActionInstr("SymbolSwitch", "Click");
			mKeyboardManager.showSymbolKeyboard();	
			break;
		case KeyCodes.KEYCODE_ATNUM_SWITCH: // number keyboard
			Instrumentation.getInstance().sendActionInstr("NumberSwitch", "Click");
			mComposingCandidatesMgr.clearCandidateAndComposingContent();
			mKeyboardManager.getCurrentKeyboard().showSymbolKeyboard();
			break;
		case KeyCodes.KEYCODE_LANGUANGE_SWITCH: // language switch
			Instrumentation.getInstance().sendActionInstr("BottomENCHSSwitch", "Click");
			mKeyboardManager.onLanguageSwitch();
			break;
			
		case KeyCodes.KEYCODE_EMOJI_SWITCH: // emoji keyboard
			Instrumentation.getInstance().sendActionInstr("EmojiSwitch", "Click");
			mKeyboardManager.showEmojiKeyboard();
			break;
			
		case KeyCodes.KEYCODE_SYMBOL_ATNUM_BACK: // atnum first page
			mKeyboardManager.showAtnumFirstPage();
			break;
		case KeyCodes.KEYCODE_SYMBOL_ATNUM_NEXT: // atnum second page
			mKeyboardManager.showAtnumSecondPage();
			break;
		case KeyCodes.KEYCODE_ATNUM_NUMBER_RETURN: // return from atnum
			mKeyboardManager.returnFromAtnumNumberKeyboard();
			// Leaving the number page counts as idle right away, without waiting for the UP timer.
			this.setmIsTyping(false);
			mIsMatchWaitingTime = true;	
			break;
		case KeyCodes.KEYCODE_DOTCOM: // atnum ".com"
			mComposingCandidatesMgr.commitSymbols(".com", 1);
			break;
		case KeyCodes.KEYCODE_SPACE: // space
			mComposingCandidatesMgr.onSpace();
			break;
		case KeyCodes.KEYCODE_ENTER:
			mComposingCandidatesMgr.onEnter();
			break;
		default:
			// Any other code is treated as a letter typed by key, not by touch pinyin, and may
			// send the keyboard back from the number page.
			mComposingCandidatesMgr.setmIsTouchPinyin(false);
			mComposingCandidatesMgr.handleSingleLetter(primaryCode);
			// try return from atnum.
			mKeyboardManager.tryReturnFromAtnumOnKeyup();
			break;
		}
	}
	
	/*Keyboard only*/
	private MyGestureDetector initializeGestureDetector(final Context context) {
		return new MyGestureDetector(context, new MyGestureDetector.MyGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if(hasTouchBackspaceRegion(e1)){
					mHasScolledonBackspace = true;
				}
				mHasScrolled = true;
				int x2 = (int) e2.getX();
				int y2 = (int) e2.getY();
				// The first scroll callback also seeds the trail with the down position, so the
				// trail starts where the finger landed.
				if(mScrollPoints.isEmpty()) {
					int x1 = (int) e1.getX();
					int y1 = (int) e1.getY();
					mScrollPoints.add(new Point(x1, y1));
				}
				mScrollPoints.add(new Point(x2, y2));
				return false;
			}

			@Override
			public boolean onSingleTapup(MotionEvent e) {
				return false;
			}
		});
	}
	
	/*Keyboard only*/
	private boolean isScrollFromSymbol(Point point) {
		boolean result = false;
		int tapX = point.x;
		int tapY = point.y;
		int keyIndex = mKeyboardManager.getKeyIndicesFromPosition(tapX, tapY);
		if (keyIndex != -1) {
			int keycode = mKeyboardManager.getKeycodeFromIndex(keyIndex);
			// Key codes are compared as characters, so only a key whose code is '.' matches.
			char ch = (char) keycode;
			if (ch == '.') {
				result = true;
			}
		}
		return result;
	}
	
	/*Keyboard only*/
	private boolean isScrollFromTop(Point point) {
		boolean result = false;
		int tapX = point.x;
		int tapY = point.y;
		int keyIndex = mKeyboardManager.getKeyIndicesFromPosition(tapX, tapY);
		if (keyIndex != -1) {
			int keycode = mKeyboardManager.getKeycodeFromIndex(keyIndex);
			char ch = (char) keycode;
			if (ch == 'q' || ch == 'w' || ch == 'e' || ch == 'r'
					|| ch == 't' || ch == 'y' || ch == 'u' || ch == 'i'
					|| ch == 'o' || ch == 'p') {
				result = true;
			}
		}
		return result;
	}
	
	/*Keyboard only*/
	private boolean isScrollUp(){
		// Every point after the first must lie upward from the down point (screen y grows
		// downward); with fewer than two points the loop is skipped and true is returned.
		int n =  mScrollPoints.size();
		for (int i = 0; i < n - 1; ++i) {
			if (  ! isAngleOk(mScrollPoints.get(i), mScrollPoints.get(i + 1), new Point(0, -1)) ) {
				return false;
			}
		}
		return true;
	}
	
	/*Keyboard only*/
	private boolean isScrollFromBottom(Point point) {
		boolean result = false;
		int tapX = point.x;
		int tapY = point.y;
		int keyIndex = mKeyboardManager.getKeyIndicesFromPosition(tapX, tapY);
		if (keyIndex != -1) {
			int keycode = mKeyboardManager.getKeycodeFromIndex(keyIndex);
			char ch = (char) keycode;
			if (ch == 'a' || ch == 's' || ch == 'd' || ch == 'f'
					|| ch == 'g' || ch == 'h' || ch == 'j' || ch == 'k'
					|| ch == 'l' || ch == 'z' || ch == 'x' || ch == 'c'
					|| ch == 'v' || ch == 'b' || ch == 'n' || ch == 'm') {
				result = true;
			}
		}
		return result;
	}
	
	/*Keyboard only*/
	private boolean isScrollDown() {
		int n =  mScrollPoints.size();
		// Off QWERTY, a trail shorter than two points is not a downward scroll; on QWERTY it
		// passes because the loop is skipped.
		if (!isInQwerty() && n < 2) {
			return false;
		}
		for (int i = 0; i < n - 1; ++i) {
			if (  ! isAngleOk(mScrollPoints.get(i), mScrollPoints.get(i + 1), new Point(0, 1)) ) {
				return false;
			}
		}
		return true;
	}
	/*Keyboard only*/
	private boolean isAngleOk(Point fromPoint, Point toPoint, Point orientation) {
		
		if (mStartPoint == null) {
			return false;
		}
		
		int keyIndex = mKeyboardManager.getKeyIndicesFromPosition(mStartPoint.x, mStartPoint.y);
		int keycode = mKeyboardManager.getKeycodeFromIndex(keyIndex);
		char ch = (char) keycode;
		// The angle is taken from the down point to toPoint, not along the segment, so fromPoint
		// does not affect the result.
		Point swipePoint = new Point(toPoint.x - mStartPoint.x, toPoint.y - mStartPoint.y);
		double lenP = Math.sqrt((swipePoint.x * swipePoint.x + swipePoint.y * swipePoint.y) * 1.0);
		// This is the cosine between the swipe and the unit direction; for example, from (100,100)
		// to (120,150) the vector (20,50) gives 50/53.85 ≈ 0.93, which passes the 30-degree limit
		// (0.866).
		double angle = (double) (swipePoint.x * orientation.x + swipePoint.y* orientation.y) * 1.0 / lenP;
		
		double standardAngle = 30;
		// English QWERTY accepts a wider 45-degree cone (cosine 0.707).
		if (mKeyboardManager.getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_EN) {
			standardAngle = 45;
		}
		
		if (angle < Math.cos(Math.toRadians(standardAngle))) {
			return false;
		}
		
		//With two-stroke enabled, a leftward swipe starting on "w" needs a tighter angle.
		if (ch == 'w' && swipePoint.x < 0 && TwoStroke.getInstance().isTwoStrokeEnable()) {
			if (angle < Math.cos(Math.toRadians(15))) {
				return false;
			}
		}
		
		return true;
	}

}
