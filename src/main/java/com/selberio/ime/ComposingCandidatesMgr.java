/*
 * Keeps the composing pinyin, the chosen characters and the candidate list for a Chinese and
 * English keyboard, and turns key events into text committed through the editor's InputConnection.
 * Key handlers append components to mComposing and to parallel lists, then pass them to the main
 * engine, sometimes on a worker thread. updateCandidates then runs a QueryCandidatesTask that
 * waits for that thread, queries the engine and shows the results merged with assist-engine
 * candidates. Picking a candidate consumes a prefix of mComposing into mCharacter; once nothing is
 * left the text is committed and predictions are shown. Three popups show the composing text,
 * alternative pinyin and an optional cloud candidate. createComposingCandidateView and
 * updateEngines must run before updateInputConnectionAndEditorInfo, because its final clear
 * dereferences mComposingView and mMainEngine.
 */
package com.selberio.ime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selberio.candidates.AssistCandidate;
import com.selberio.candidates.CandidateView;
import com.selberio.candidates.CandidateViewContainer;
import com.selberio.candidates.CloudCandidate;
import com.selberio.candidates.CloudCandidateView;
import com.selberio.candidates.ComposingView;
import com.selberio.candidates.ICandidate;
import com.selberio.engines.BaseMainEngine;
import com.selberio.engines.DuplexEngine;
import com.selberio.engines.IAssistEngine;
import com.selberio.engines.IMainEngine;
import com.selberio.engines.ReadingManager;
import com.selberio.engines.UrlEngine;
import com.selberio.module.BehaviourStatistics;
import com.selberio.module.ConnectivityObserver;
import com.selberio.module.cloud.CloudService;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.skin.ImeCandidateSkinInfo;
import com.selberio.track.TrackDecoder;
import com.selberio.util.BoundedLinkedList;
import com.selberio.util.CursorWindow;
import com.selberio.util.KeyboardParams;
import com.selberio.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ComposingCandidatesMgr {
	
	
	/**
	 * Set by createComposingCandidateView; PinyinListShowController null-checks it before pushing
	 * pinyin lists to the keyboard.
	 */
	private KeyboardManager mKeyboardManager;
	/**
	 * Character offset into the undecoded composing where the selected pinyin starts, recomputed
	 * by showCandidatePinyinInWindow in single-pinyin mode.
	 */
	private int mIndexForGetPinyinList=0;
	
	
	private static final String LOG_TAG = ComposingCandidatesMgr.class.getSimpleName();
	private Context mAppContext;
	private CandidateViewContainer mCandidateViewContainer;
	
	private LinearLayout mComposingViewContainer=null;
	private LinearLayout mCandidatePinyinViewContainer=null;
	private LinearLayout mCloudCandidateViewContainer=null;
	private ComposingView mComposingView;
	private CloudCandidate mCloudCandidate =null;
	private CloudCandidateView mCloudCandidateView;
	private TrackDecoder mTrackDecoder;
	private ComposingViewShownController mComposingViewShownController;
	private PinyinListShowController mPinyinListShowController;
	private DuplexEngine mDuplexEngine=null;
	private InputTextContext mPrecedingTexts;
	private IMainEngine mMainEngine;
	private List<IAssistEngine> mAssistEngines;
	private CandidateView mCandidateView;
	/**
	 * Reset to true by each updateCandidates and cleared when the undecoded composing holds
	 * anything other than a letter or apostrophe; the pinyin and cloud popups check it before
	 * showing.
	 */
	private boolean mNeedShowCandidatePinyin=true;
	/**
	 * Index into mComposingViewComponentList and mStrokeList of the pinyin the user touched;
	 * reInputAllHistroty and the pinyin popup's click handler remove or replace the entry at this
	 * index.
	 */
	private int mSelectPinyinIndex;
	private boolean mIsReplaceSelectedPinyin=false;
	private boolean mIsTouchPinyin=false;
	private List<String> mCandidatePinyinList=new ArrayList<String>();
	private EditorInfo mEditorInfo;
	private InputConnection mCurrentInputConnection;
	private String mCurrentScenario;
	/**
	 * Timestamp taken when the first component of a composing is added; sendLog reports the
	 * elapsed time since it as "Input time".
	 */
	private long mStartInputTime;
	private int mEngineId = BaseMainEngine.ID_ENGINE_NONE;
	/**
	 * Text of every candidate picked during the current composing, in order; it is committed to
	 * the editor only once the whole composing has been consumed.
	 */
	private StringBuilder mCharacter = new StringBuilder();
	/**
	 * Raw typed text that no selection has consumed yet; picking a candidate deletes the consumed
	 * prefix, and undoing a pick puts the pinyin back in front.
	 */
	private StringBuilder mComposing = new StringBuilder();
	/**
	 * Shift state for each position of mComposing, capped at 128 entries; the engine uses it to
	 * restore upper case in candidates and in the shown composing.
	 */
	private boolean[] mIfUpperCase = new boolean[128];
	/**
	 * Every component typed, plus a "[B<n>]" marker for each backspace; sendLog reports this
	 * string instead of the shown composing once a marker is present.
	 */
	private StringBuilder mStringForBackspace = new StringBuilder();
	/**
	 * One entry per pick, holding the picked text and the composing it consumed; getCharacter,
	 * getCharacterLength and backspace undo read it, and commitToCharacter keeps it the same
	 * length as the next two lists.
	 */
	private List<Pair<String, String>> mCharacterPinyinList = new ArrayList<Pair<String, String>>();
	private List<Pair<String,String>> mCharacterFullPinyinList = new ArrayList<Pair<String, String>>();
	private List<Pair<String,short[]>> mCharacterReadingList = new ArrayList<Pair<String, short[]>>();
	/**
	 * One list of alternative pinyin per swipe component, with frequencies in mStrokeListFreq at
	 * the same index; an entry is added only when onNewComposing receives a non-null
	 * pinyinFrequency.
	 */
	private List<List<String>> mStrokeList       = new ArrayList<List<String>>();
	private List<List<Integer>> mStrokeListFreq       = new ArrayList<List<Integer>>();
	/**
	 * Stack of component groups, one per pick that left composing behind; undoing a pick pops the
	 * last group back into mComposingComponentList, and getSumOfDecoderPinyin counts their
	 * non-apostrophe entries.
	 */
	private List<List<String>> mHaveDecoderPinyin       = new ArrayList<List<String>>();
	/**
	 * Components of the part of mComposing that is still undecoded; a linked list because
	 * removePrefixFromComposing removes from the front.
	 */
	private List<String> mComposingComponentList = new LinkedList<String>();
	/**
	 * Every component typed since the last clear, consumed or not; it drives backspace lengths,
	 * help-page checks, tap or swipe logging and the replay in reInputAllHistroty.
	 */
	private List<String> mComposingViewComponentList = new ArrayList<String>(20);
	/**
	 * Per-pinyin reserve spellings and their frequencies, exposed through getters and setters;
	 * reInputAllHistroty removes the entry at the selected index from both lists together.
	 */
	private List<StringBuilder> mReservePinyinList = new ArrayList<StringBuilder>();
	private List<Pair<List<String>, List<Integer>>> mReservePinyinFrequencyList = new ArrayList<Pair<List<String>, List<Integer>>>();

	private boolean mIsDeleteSelectPinyin=false;
	private boolean mIsInsertPinyin=false;
	/**
	 * False right after predictions are shown, so the first onMoveingCursor only arms it and the
	 * second cursor move clears the predictions.
	 */
	private boolean mIfCleanPrediction = false;
	/**
	 * Current candidate list, null when there is none; query results, predictions, assist
	 * candidates and dedup each replace or extend it.
	 */
	private List<ICandidate> mCandidates = null;
	/**
	 * Set by setInputType; the main engine makes the final call in candidatesEnabled.
	 */
	private boolean mCandidatesEnabled = true;
	/**
	 * True once a component has been added and false after clearComposingAndCandidates, and each
	 * change is pushed to the keyboard view through SelbeRio.
	 */
	private boolean isFenciEnabled = false;
	/**
	 * Wrapping counters for the help-page tips; the handler's first message type steps the counter
	 * chosen by mindexHelpPageTips back by one, modulo its maximum.
	 */
	private int mMaxFlickCount=10;
	private int mMaxLongCount=10;
	private int mMaxNAndNGCount=10;
	private int mUseFlickCount=0;
	private int mUseLongCount=0;
	private int mUseNAndNGCount=0;
	/**
	 * Tip index for the handler's first message type; 0, 1 and 4 select which usage counter is
	 * rolled back when the tip is not shown.
	 */
	private int mindexHelpPageTips;
	
	private int mTapCount=0;
	private int mSwipeCount=0;
	private int mDigitCount=0;
	
	/**
	 * Backspaces in the current run; calBackspaceCountTrigger counts runs of four or more in
	 * mUseBackspaceCount, which wraps at mMaxUseBackspaceCount.
	 */
	private int mOnceUseBackspaceCount=0;
	private int mUseBackspaceCount=0;
	private int mMaxUseBackspaceCount=10;
	/**
	 * Runs the delayed backspace help-page task; it is replaced by a new Timer before each
	 * schedule because a cancelled Timer accepts no more tasks.
	 */
	Timer timer = new Timer();
	/**
	 * Delay in milliseconds before the backspace help-page message is posted.
	 */
	private static final int DELAY_TIME2 = 1100;
	/**
	 * Tab-separated punctuation used to find where the current sentence starts before the cursor;
	 * the lookup tests one char at a time, so only single-character entries can match.
	 */
	private static final String COMMON_PUNCTUATIONS_STRING = "，\t。\t？\t！\t；\t……\t、\t,\t.\t?\t!\t;\t…\t@\t^_^\t（）\t《》\t：\t/\t_\t\\\t:\t~\t+\t-\t*\t=\t%\t&";
	private static final int MSG_SHOW_HELPPAGE_BACKSPACE = 2;
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs this manager, so
	 * messages posted from the Timer thread are handled there.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerTrigger = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					System.out.println("isMatchWatingTime: " + mMainEngine.isMatchWatingTime() + ", isMatchWatingDate: " + mMainEngine.isMatchWatingDate());
					// Shows the tip only when the engine reports both its time and date
					// conditions, then clears the date flag so the tip does not repeat until the
					// engine sets it again.
					if(mMainEngine.isMatchWatingTime() && mMainEngine.isMatchWatingDate()){
						showHelpPagesTips(mindexHelpPageTips);
						mMainEngine.setMatchWatingDate(false);
					}
					else{
						// When the tip is not shown, steps the chosen counter back one; for
						// example mUseFlickCount 0 with a maximum of 10 becomes (0 - 1 + 10) % 10
						// = 9.
						switch (mindexHelpPageTips) {
						case 0:
							mUseFlickCount=(mUseFlickCount-1+mMaxFlickCount)%mMaxFlickCount;
							break;
						case 1:
							mUseLongCount=(mUseLongCount-1+mMaxLongCount)%mMaxLongCount;
							break;
						case 4:
							mUseNAndNGCount=(mUseNAndNGCount-1+mMaxNAndNGCount)%mMaxNAndNGCount;
							break;

						default:
							break;
						}
					}
					break;

				// Posted by the backspace timer task; it shows tip 3 under the same engine time
				// and date conditions.
				case MSG_SHOW_HELPPAGE_BACKSPACE:
					System.out.println("isMatchWatingTime: " + mMainEngine.isMatchWatingTime() + ", isMatchWatingDate: " + mMainEngine.isMatchWatingDate());
					if(mMainEngine.isMatchWatingTime() && mMainEngine.isMatchWatingDate()){
						showHelpPagesTips(3);
						mMainEngine.setMatchWatingDate(false);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	TimerTask mNormalHelppageTask;
	/**
	 * First backspace task instance; calBackspaceCountTrigger cancels it and builds a new one each
	 * time, since a TimerTask cannot be scheduled twice.
	 */
	TimerTask mBackspaceHelppageTask = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_SHOW_HELPPAGE_BACKSPACE;
			handlerTrigger.sendMessage(message);
		}
	};

	/**
	 * An AsyncTask runs only once, so every execute below is followed by creating a fresh task in
	 * this field.
	 */
	private QueryCandidatesTask mShowCandTask = new QueryCandidatesTask();

	public boolean ismIsReplaceSelectedPinyin() {
		return mIsReplaceSelectedPinyin;
	}

	public void setmIsReplaceSelectedPinyin(boolean mIsReplaceSelectedPinyin) {
		this.mIsReplaceSelectedPinyin = mIsReplaceSelectedPinyin;
	}

	public boolean ismIsTouchPinyin() {
		return mIsTouchPinyin;
	}

	public void restoreFunctionBar(){
		this.mCandidateViewContainer.restoreFunctionBar();
	}

	/**
	 * Touching a pinyin also blocks cloud results from showing until the touch state is cleared.
	 */
	public void setmIsTouchPinyin(boolean mIsTouchPinyin) {
		this.mIsTouchPinyin = mIsTouchPinyin;
		forbiddenDisplayCloudCandidateResult(mIsTouchPinyin);
	}



	public int getmIndexForGetPinyinList() {
		return mIndexForGetPinyinList;
	}

	public int getmSelectPinyinIndex() {
		return mSelectPinyinIndex;
	}


	/**
	 * Marks the cursor window for relayout and drops cached key centers, so the track decoder
	 * recomputes them for the new height.
	 */
	public void onRootHeightChanged(){
		CursorWindow.relayoutFlag=true;
		mTrackDecoder.invalidateKeyCenters();
		mCandidateViewContainer.onRootHeightChanged();
	}

	public void setmSelectPinyinIndex(int mSelectPinyinindex) {
		this.mSelectPinyinIndex = mSelectPinyinindex;
	}

	public boolean ismNeedShowCandidatePinyin() {
		return mNeedShowCandidatePinyin;
	}

	public void setmNeedShowCandidatePinyin(boolean mNeedShowCandidatePinyin) {
		this.mNeedShowCandidatePinyin = mNeedShowCandidatePinyin;
	}

	public CandidateViewContainer getmCandidateViewContainer(){
		return this.mCandidateViewContainer;
	}
	public ComposingView getmComposingView(){
		return this.mComposingView;
	}
	public IMainEngine getmMainEngine() {
		return mMainEngine;
	}
	public PinyinListShowController getmPinyinListShowController() {
		return mPinyinListShowController;
	}
	public ComposingViewShownController getmComposingViewShownController() {
		return mComposingViewShownController;
	}
	public StringBuilder getmComposing() {
		return mComposing;
	}
	public List<List<String>> getmStrokeList() {
		return mStrokeList;
	}
	public List<List<Integer>> getmStrokeListFreq(){
		return mStrokeListFreq;
	}
	public List<String> getmComposingComponentList() {
		return mComposingComponentList;
	}
	public List<String> getmComposingViewComponentList() {
		return mComposingViewComponentList;
	}
	public List<StringBuilder> getmReservePinyinList() {
		return mReservePinyinList;
	}
	public void setmReservePinyinList(List<StringBuilder> mReservePinyinList) {
		this.mReservePinyinList = mReservePinyinList;
	}
	public List<Pair<List<String>, List<Integer>>> getmReservePinyinFrequencyList() {
		return mReservePinyinFrequencyList;
	}
	public void setmReservePinyinFrequencyList(
			List<Pair<List<String>, List<Integer>>> mReservePinyinFrequencyList) {
		this.mReservePinyinFrequencyList = mReservePinyinFrequencyList;
	}
	public boolean ismIsInsertPinyin() {
		return mIsInsertPinyin;
	}
	public void setmIsInsertPinyin(boolean mIsInsertPinyin) {
		this.mIsInsertPinyin = mIsInsertPinyin;
	}

	public int getmOnceUseBackspaceCount() {
		return mOnceUseBackspaceCount;
	}

	public void setmOnceUseBackspaceCount(int mUseBackspaceCount) {
		this.mOnceUseBackspaceCount = mUseBackspaceCount;
	}

	/**
	 * The container view must be a CandidateViewContainer, since it is cast without a check; error
	 * correction starts from the setting, where any value other than "true" (ignoring case), null
	 * included, parses as false.
	 */
	public ComposingCandidatesMgr(Context appContext, View candidateViewContainer) {
		mAppContext = appContext;
		mCandidateViewContainer = (CandidateViewContainer) candidateViewContainer;
		mTrackDecoder=TrackDecoder.getInstance();
		mPinyinListShowController=new PinyinListShowController();
		mComposingViewShownController = new ComposingViewShownController();
		mDuplexEngine = new DuplexEngine(appContext.getApplicationContext(), this);

		initCloudCandidate();
		// updateCandidates later overwrites this flag with the engine's own correction setting
		// through setIfErrorCorrection.
		String isErrorCorrection = SettingMgr.getInstance().getValue(SettingField.ERROR_CORRECTION);
		this.mIfErrorCorrection = Boolean.parseBoolean(isErrorCorrection);
	}

	public void applyResources(Resources res) {
		// Rebuild the key center map after the configuration change.
		mTrackDecoder.invalidateKeyCenters();
		mCandidateViewContainer.applyResources(res);
	}

	/**
	 * Only dismisses popups and clears the view's composing; the composing buffers stay until the
	 * next clear.
	 */
	public void onFinishInput() {
		if(mComposingView != null)
			mComposingView.clearComposingForView();
		if (mCandidateViewContainer != null) {
			mCandidateViewContainer.closeAllPopupWindow();
			mCandidateViewContainer.restoreFunctionBar();
		}
		if(mComposingViewShownController != null){
			mComposingViewShownController.closeCandidatePinyinViewInWindow();
			mComposingViewShownController.closeCloudCandidateViewInWindow();
			mComposingViewShownController.closeComposingViewInWindow();
		}
	}

	/**
	 * The value is matched exactly, so email, URI and password variations disable candidates only
	 * when passed without class bits; a value such as TYPE_CLASS_TEXT |
	 * TYPE_TEXT_VARIATION_PASSWORD goes to the default case.
	 */
	public void setInputType(int inputType) {
		switch (inputType) {
		case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
		case InputType.TYPE_TEXT_VARIATION_URI:
		case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
			mCandidatesEnabled = false;
			break;
		case InputType.TYPE_TEXT_VARIATION_PASSWORD:
		case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
		case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
			mCandidatesEnabled = false;
			break;
		default:
			mCandidatesEnabled = true;
			break;
		}
	}
	
	/**
	 * Views must be LinearLayouts holding the composing and cloud candidate views by id; it must
	 * run before any clear, since clearing uses mComposingView.
	 */
	public void createComposingCandidateView(KeyboardManager keyboardManager, View composingViewContainer, View candidatePinyinViewContainer, View cloudCandidateViewContainer){
		mKeyboardManager=keyboardManager;
		mComposingViewContainer = (LinearLayout)composingViewContainer;
		mCandidatePinyinViewContainer = (LinearLayout)candidatePinyinViewContainer;
		mCloudCandidateViewContainer = (LinearLayout)cloudCandidateViewContainer;

		mComposingView=mComposingViewContainer.findViewById(R.id.composing_view);
		mComposingView.setComponent(this);

		mCandidateViewContainer.setComponents(mKeyboardManager, this);
		mCandidateViewContainer.initialize();
		mCandidateView = mCandidateViewContainer.getCandidateView();
		mCandidateView.updateCompoisngCandidateMgr(this);

		mCloudCandidateView = mCloudCandidateViewContainer.findViewById(R.id.cloud_candidate_view);
		mCloudCandidateView.setComponent(this);

	}

	public void reloadKeyCentersForTrackDecoder(){
	    if(TwoStroke.getInstance().isTwoStrokeEnable())
	    	mTrackDecoder.getKeyAll();
	}
	
	/**
	 * Commits whatever is composed, without the engine's append text, before the new language
	 * takes effect.
	 */
	public void onLanguageSwitch(KeyboardManager.Language lan) {
		mCandidateViewContainer.updateLanguageImageBtn(lan);
		commitComposingAndClearContext(false);
	}

	public boolean isAllViewReady() {
		return (mCandidateViewContainer != null) && (mCandidateView != null) && mComposingView != null;
	}
	public void needShowHelpPages() {
		mCandidateViewContainer.showHelpPages();
	}
	public void needShowHelpPagesTips(int index) {
		mCandidateViewContainer.showHelpPagesTips(index);
	}

	/**
	 * Starts a new preceding-text context and scenario; the scenario is the package name with dots
	 * turned into underscores, so "a.b.c" becomes "a_b_c".
	 */
	public void updateInputConnectionAndEditorInfo(InputConnection inputConnection, EditorInfo info) {
		mPrecedingTexts = new InputTextContext();
		mCurrentScenario = info.packageName.replace('.', '_');
		mCurrentInputConnection = inputConnection;
		mEditorInfo = info;
		
		if(mCurrentInputConnection!=null){
			String textBeforeCursor = "";
			// Reads up to 32 chars before the cursor to seed the preceding-text context.
			CharSequence cs = mCurrentInputConnection.getTextBeforeCursor(32, 0);
			if (cs != null && cs.length() > 0) {
				textBeforeCursor = cs.toString();
			}
			String[] punctuationStrings =  COMMON_PUNCTUATIONS_STRING.split("\t");
			List<String> punctuations = Arrays.asList(punctuationStrings);
			
			if (!TextUtils.isEmpty(textBeforeCursor)) {
				// Scans back from the last char and stops at the first punctuation; the test i - 1
				// > 0 ends the loop at index 2, so the first two chars are never examined.
				for (int i = textBeforeCursor.length() - 1; i - 1 > 0; i--) {
					char ch = textBeforeCursor.charAt(i);
					if (punctuations.contains(String.valueOf(ch))) {
						// Pushes only the text after the punctuation: for "你好。世界" the mark is at
						// index 2 and "世界" is pushed; if the punctuation is the last char nothing
						// is pushed.
						if((i+1)<textBeforeCursor.length()){
							textBeforeCursor=textBeforeCursor.substring(i+1);
							mPrecedingTexts.pushPrecedingText(textBeforeCursor);
						}
						break;
					}
				}
			}
		}
		// Requires mMainEngine and mComposingView, which this clear dereferences.
		clearComposingAndCandidates();
	}


	public void updateEngines(IMainEngine currentEngine, List<IAssistEngine> assistEngines) {
		mMainEngine = currentEngine;
		mEngineId = currentEngine.getEngineId();
		mAssistEngines = assistEngines;
	}

	/**
	 * Joins the picked values in order; it matches mCharacter as long as mCharacter is only
	 * changed through commitToCharacter.
	 */
	public String getCharacter() {

		int size = mCharacterPinyinList.size();
		if (size == 0) {
			return "";
		}

		StringBuilder character = new StringBuilder();
		for (int i = 0; i < size; ++i) {
			character.append(mCharacterPinyinList.get(i).first);
		}

		return character.toString();
	}

	public String getPinyin() {
		return mComposing.toString();
	}

	/**
	 * The second element is the composing consumed by the last pick, which is null for picks
	 * recorded through prediction or raw commit paths.
	 */
	public String getLastCharacterPinyin() {
		return mCharacterPinyinList.size() == 0 ? "" : mCharacterPinyinList.get(mCharacterPinyinList.size() - 1).second;
	}

	public int getCharacterLength() {
		int sumCharacterLength = 0;
		int size = mCharacterPinyinList.size();
		for (int i = 0; i < size; ++i) {
			sumCharacterLength += mCharacterPinyinList.get(i).first.length();
		}
		return sumCharacterLength;
	}

	public List<Pair<String, String>> getAllCharacterPinyin() {
		return mCharacterPinyinList;
	}

	public int getCharacterComposingLength() {
		return mComposing.length();
	}

	/**
	 * Returns null instead of throwing when the index is out of range or the list changes during
	 * the read.
	 */
	private ICandidate getCandidateFromIndex(int index) {
		ICandidate cand = null;
		if (getCandidatesCount() > index) {
			try {
				cand = mCandidates.get(index);
			} catch(ConcurrentModificationException e) {
			} catch(IndexOutOfBoundsException e) {
			}
		}
		return cand;
	}

	/**
	 * Drops every run of apostrophes from the shown composing, so "我ni'hao" becomes "我nihao".
	 */
	public String getCommitCharacterComposing() {
		return getShownComposing().replaceAll("'+", "");
	}

	/**
	 * Outside nine-grid mode returns mComposing; in nine-grid mode the digits need letters, so it
	 * takes the first candidate's prefix of the same length, e.g. composing "64" and candidate
	 * "nihao" give "ni", or falls back to UdfToAlpha when the candidate is shorter.
	 */
	String convertComposing(String firstCand) {
		String str = null;

		if (!mMainEngine.isNinegridMode()) {
			str = mComposing.toString();
		} else {
			int composingLength = mComposing.length();
			// Compares lengths first, since substring would throw if the candidate were shorter
			// than the composing.
			if (firstCand.length() >= composingLength) {
				str = firstCand.substring(0, composingLength);
			} else {
				str = ReadingManager.UdfToAlpha(mComposing.toString());
			}
		}

		return str;
	}

	/**
	 * Builds picked characters plus the top candidate's display reading, which is the engine's
	 * spelling of the input; GetCorrectedLetterPosition compares it against getShownComposing.
	 */
	public String getCorrectedComposing() {
		String str = "";
		if (mComposing == null || mComposing.length() == 0) {
			return str;
		}

		StringBuilder selected = new StringBuilder(getCharacter());
		ICandidate cand = getCandidateFromIndex(0);

		// Falls back to the picked characters alone when there is no engine, no candidate, or the
		// top candidate is an assist candidate with a fixed position.
		if (mMainEngine == null || cand == null || cand.getRequiredPosition() != -1) {
			str = selected.toString();
		} else {
			String convertedComposing = cand.getDispReading();
			if (convertedComposing == null) {
				str = convertComposing(cand.getCandidateValue());
			} else {
				String[] shownCompingArray = getShownComposing().split("'");
				int last = shownCompingArray.length - 1;
				int shownCompingLen = shownCompingArray[last].length();

				String[] correctedCompingArray = convertedComposing.split("'");
				last = correctedCompingArray.length - 1;
				int correctedShownLen = correctedCompingArray[last].length();
				
				if (mComposingComponentList.size() > 0) {
					//input big string then correct
					int lastComposingPinyinSize = mComposingComponentList.get(mComposingComponentList.size()-1).length();
					// When the last component is one tapped letter and the reading's last syllable
					// is longer, the extra letters are cut: shown "ni'ha" and reading "ni'hao"
					// give 6 - 1 - (3 - 2) = 4, so "ni'h".
					if (lastComposingPinyinSize == 1 && correctedShownLen > shownCompingLen) {
						convertedComposing = convertedComposing.substring(0, convertedComposing.length() - 1 - (correctedShownLen - shownCompingLen));
					}
				}
				str = selected.append(convertedComposing).toString();
			}
		}

		return str;
	}

	/**
	 * Returns the picked characters followed by the undecoded composing, with apostrophes inserted
	 * where the top candidate's reading splits syllables; it returns "" when mComposing is empty.
	 */
	public String getShownComposing() {
		String str = "";
		if (mComposing == null || mComposing.length() == 0) {
			return str;
		}

		String selected = getCharacter();
		ICandidate cand = getCandidateFromIndex(0);
		// An assist candidate at the top, or none at all, means the raw composing is shown,
		// converted to letters in nine-grid mode.
		if (mMainEngine == null || cand == null || cand.getRequiredPosition() != -1) {
			str = selectedConvertComposing(selected, mComposing.toString());
		} else {
			String convertedComposing = cand.getDispReading();
			if (convertedComposing == null) {
				str = convertComposing(cand.getCandidateValue());
			} else {
				if (!mMainEngine.isNinegridMode()) {
					int compPos = 0;
					int candPos = 0;
					StringBuilder composing = new StringBuilder();

					// Walks the components while keeping two cursors: compPos into mComposing and
					// candPos into the reading, which also contains apostrophes.
					for (String component : mComposingComponentList) {
						if (component.length() > 1) {
							// candPos should point to the beginning of apostrophe or the end of composing.
							while (candPos < convertedComposing.length() && convertedComposing.charAt(candPos) != '\'') {
								++candPos;
							}
							//compPos should be comPos + component.length().
							if (TwoStroke.getInstance().isTwoStrokeEnable() && composing.length() > 0
									&& composing.charAt(composing.length() - 1) != '\'') {
								composing.append('\'');
							}
							composing.append(component);
							compPos += component.length();
						} else {
							// For tapped letters, an apostrophe is copied from the reading at the
							// aligned spot: "nihao" with reading "ni'hao" gets one before 'h',
							// giving "ni'hao"; duplicates are skipped when the last output char or
							// the composing char is already an apostrophe.
							if (candPos < convertedComposing.length() &&
								convertedComposing.charAt(candPos) == '\'' &&
								composing.charAt(composing.length() - 1) != '\'' &&
								mComposing.charAt(compPos) != '\'') {
								composing.append('\'');
								++candPos;
							}
							composing.append(mComposing.charAt(compPos));
							++compPos;
							++candPos;
						}
					}
					
					str = selectedConvertComposing(selected, composing.toString());
				} else {
					// Nine-grid readings are already letters, so the reading is cut to composing
					// length plus its separators: "64426" with reading "ni'hao" gives min(6, 5 +
					// 1) = 6 chars, "ni'hao".
					int separators = 0;
					for (int i = 0; i < convertedComposing.length(); ++i) {
						separators += (convertedComposing.charAt(i) == '\'' ? 1 : 0);
					}
					str = selected + convertedComposing.substring(0, Math.min(convertedComposing.length(), mComposing.length() + separators));
				}
			}
		}

		return str;
	}

	/**
	 * Prefixes picked characters, if any, to the composing, converting nine-grid digits to letters
	 * first.
	 */
	private String selectedConvertComposing(String selected, String composing) {
		String str = mMainEngine.isNinegridMode() ? ReadingManager.UdfToAlpha(composing.toString()) : composing.toString();
		if (null != selected && selected.length() != 0) {
			str = selected + str;
		}
		return str;
	}

	public int getCandidatesCount() {
		int count = 0;
		try {
			count = (mCandidates != null) ? mCandidates.size() : 0;
		} catch (ConcurrentModificationException e) {
		}

		return count;
	}

	public void showSymbolsKeyboard() {
		mCandidateViewContainer.showSymbolsFullKeyboardFunctionbar();
	}
	
	public void showEmojiKeyboard() {
		mCandidateViewContainer.showEmojiWindow();
	}
	
	/**
	 * True for the letter pairs h-a, b-a, y-a, d-e, h-e and l-e, compared as whole component
	 * strings.
	 */
	public boolean isMatchTargetStrFlick(String s1, String s2){
		if((s2.equals("a")&&(s1.equals("h")||s1.equals("b")||s1.equals("y")))
				||(s2.equals("e")&&(s1.equals("d")||s1.equals("h")||s1.equals("l")))){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Checks each adjacent pair of typed components for the help-page flick heuristic.
	 */
	public boolean isFlickNotSwipe(){
		int size=mComposingViewComponentList.size();
		for(int i=0;i<size-1;i++){
			if(isMatchTargetStrFlick(mComposingViewComponentList.get(i), mComposingViewComponentList.get(i+1))){
				return true;
			}
		}
		return false;
	}
	
	public boolean isMatchTargetStrLong(String s1, String s2, String s3){
		if(s1.equals("x")&&s2.equals("i")&&s3.equals("a")){
			return true;
		}else{
			return false;
		}
	}
	public boolean isMatchTargetStrLong(String s1, String s2, String s3, String s4){
		if(s1.equals("x")&&s2.equals("i")&&s3.equals("a")&&s4.equals("o")){
			return true;
		}else{
			return false;
		}
	}
	public boolean isMatchTargetStrLong(String s1, String s2, String s3, String s4, String s5){
		if(s1.equals("x")&&s2.equals("i")&&s3.equals("a")&&s4.equals("n")&&s5.equals("g")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Slides windows of three, four and five components over the typed list and reports whether
	 * any matches the letter sequences defined by the isMatchTargetStrLong overloads.
	 */
	public boolean isLongNotShortSwipe(){
		int size=mComposingViewComponentList.size();
		for(int i=0;i<size-2;i++){
			if(isMatchTargetStrLong(mComposingViewComponentList.get(i), mComposingViewComponentList.get(i+1),mComposingViewComponentList.get(i+2))){
				return true;
			}
		}
		for(int i=0;i<size-3;i++){
			if(isMatchTargetStrLong(mComposingViewComponentList.get(i), mComposingViewComponentList.get(i+1),mComposingViewComponentList.get(i+2), mComposingViewComponentList.get(i+3))){
				return true;
			}
		}
		for(int i=0;i<size-4;i++){
			if(isMatchTargetStrLong(mComposingViewComponentList.get(i), mComposingViewComponentList.get(i+1),mComposingViewComponentList.get(i+2), mComposingViewComponentList.get(i+3), mComposingViewComponentList.get(i+4))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds to running totals: one-letter components count as taps and longer ones as swipes; the
	 * totals are not reset here.
	 */
	public void calTapAndSwipeCount(){
		int size=mComposingViewComponentList.size();
		for(int i=0;i<size;i++){
			if (mComposingViewComponentList.get(i).length() == 1) {
				mTapCount++;
			}else{
				mSwipeCount++;
			}
		}
	}
	
	public boolean isMatchTargetStrNAndNG(String s1, String s2, String s3){
		if((s1.equals("h")&&s2.equals("e")&&s3.equals("n"))
				||(s1.equals("f")&&s2.equals("a")&&s3.equals("n"))){
			return true;
		}else{
			return false;
		}
	}
	public boolean isMatchTargetStrNAndNG(String s1, String s2, String s3, String s4, String s5){
		if((s1.equals("s")&&s2.equals("h")&&s3.equals("a")&&s4.equals("n")&&s5.equals("g"))
				){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Looks for the tapped sequences h-e-n and f-a-n in three-component windows and s-h-a-n-g in
	 * five-component windows.
	 */
	public boolean isNAndNG(){
		int size=mComposingViewComponentList.size();
		for(int i=0;i<size-2;i++){
			if(isMatchTargetStrNAndNG(mComposingViewComponentList.get(i), mComposingViewComponentList.get(i+1),mComposingViewComponentList.get(i+2))){
				return true;
			}
		}
		//add "shang"
		for(int i=0;i<size-4;i++){
			if(isMatchTargetStrNAndNG(mComposingViewComponentList.get(i), mComposingViewComponentList.get(i+1),mComposingViewComponentList.get(i+2),
					mComposingViewComponentList.get(i+3),mComposingViewComponentList.get(i+4))){
				return true;
			}
		}
		return false;
	}
	
	public void showHelpPagesTips(int index) {
		mCandidateViewContainer.showHelpPagesTips(index);
	}	

	/**
	 * Resets the whole composing session; the pending cloud request is cancelled first so its
	 * result cannot land on a new composing, and startTyping at the end needs a non-null
	 * mMainEngine.
	 */
	public void clearComposingAndCandidates() {
		
		CloudService.getInstance().cancelCloudTask();
		mComposing.setLength(0);
		mStringForBackspace.setLength(0);
		// On the Chinese QWERTY keyboard the correction mark is hidden when the duplex engine is
		// on and shown when error correction is on; every other case hides it.
		if (mDuplexEngine.mDuplexEnabled 
				&& ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH){
			mDuplexEngine.clear();
			mComposingView.setNeedShowCorrectFlag(false);
		}else if(mIfErrorCorrection && ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH){
			mComposingView.setNeedShowCorrectFlag(true);
		}else {
			mComposingView.setNeedShowCorrectFlag(false);
		}
		mComposingComponentList.clear();
		mComposingViewComponentList.clear();
		mHaveDecoderPinyin.clear();
		mStrokeList.clear();
		mStrokeListFreq.clear();
		isFenciEnabled = false;
		SelbeRio imeInstance = SelbeRio.getImeInstance();
		if(imeInstance != null){
			imeInstance.updateKeyboardViewFenciState(isFenciEnabled);
		}
		// Setting the list to null makes setCandsInCandidateView below clear the candidate view.
		mCandidates = null;
		if (mCandidateView != null) {
			mCandidateView.clearCandidates();
		}
		mCloudCandidate = null;
		mCharacter.setLength(0);
		clearCharacterPinyinList();
		mTrackDecoder.clear(); // should be invoked no matter whether two stroke is enable
		setCandsInCandidateView();
		mCandidateViewContainer.updateCandidateViewContainer();
		mComposingViewShownController.closeComposingViewInWindow();
		mComposingViewShownController.closeCloudCandidateViewInWindow();
		mPinyinListShowController.closePinyinList();
		mReservePinyinFrequencyList.clear();
		mReservePinyinList.clear();
		// Starts a new engine typing session once local state is empty.
		mMainEngine.startTyping();
	}
	
	/**
	 * Resets the buffers and engine without touching views or popups; mCharacter and
	 * mHaveDecoderPinyin are left as they are.
	 */
	public void clearWithoutInvalidateView(){
		mComposing.setLength(0);
		mStringForBackspace.setLength(0);
		mComposingComponentList.clear();
		if (mDuplexEngine.mDuplexEnabled 
				&& ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH){
			mDuplexEngine.clear();
		}
		mComposingViewComponentList.clear();
		mStrokeList.clear();
		mStrokeListFreq.clear();
		mCandidates = null;
		mCloudCandidate = null;
		clearCharacterPinyinList();
		mMainEngine.startTyping();
	} 
	
	/**
	 * With composing present, commits the raw text (picked characters plus composing without
	 * apostrophes), not a candidate; otherwise runs the editor's action or sends an Enter key.
	 */
	public void onEnter() {
		if (mComposing != null && mComposing.length() > 0) {
			saveFinalizedComposing();
			sendLog("", "click", -1, "enter", "finalize", null);
			commitComposingAndClearContext(false);
			return;
		} 
		clearComposingAndCandidates();
		clearComposingViewText();
		sendLog("", "click", -1, "backspace", "default", null);
		if (mEditorInfo == null) {
			simulateTypingKey(KeyEvent.KEYCODE_ENTER);
			return;
		}

		// The mask keeps IME_FLAG_NO_ENTER_ACTION, so when that flag is set the value matches no
		// case and a plain Enter key is sent instead of the action.
		final int action = mEditorInfo.imeOptions & (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION);
		switch (action) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
			if (mCurrentInputConnection != null) {
				mCurrentInputConnection.performEditorAction(action);
			}
			break;
		default:
			simulateTypingKey(KeyEvent.KEYCODE_ENTER);
			break;
		}
		
	}

	/**
	 * With composing, picks the first candidate and adds the engine's append text, or commits the
	 * raw composing when there are no candidates; with no composing, clears any predictions and
	 * types a space.
	 */
	public void onSpace() {
		if (mComposing != null && mComposing.length() > 0) {
			if (getCandidatesCount() > 0) {
				pickCandidatesManually(0, false);
				sendLog("", "click", -1, "space", "pickcandidate", null);
			} else {
				saveFinalizedComposing();
				sendLog("", "click", -1, "space", "finalize", null);
				commitComposingAndClearContext(true);
			}
		} else {
			clearComposingAndCandidates();
			clearComposingViewText();
			commitSingleChar(' ');
			sendLog("", "click", -1, "space", "input", null);
		}
	}

	public void clearCandidateAndComposingContent() {
		if (mComposing != null && mComposing.length() > 0) {
			if (getCandidatesCount() > 0) {
				pickCandidatesManually(0, false);
				clearComposingAndCandidates();
			} else {
				saveFinalizedComposing();
				commitComposingAndClearContext(true);
				clearComposingAndCandidates();
			}
		}
	}

	/**
	 * Gives each assist engine the raw composing before it is committed; mAssistEngines must
	 * already have been set, since the loop dereferences it.
	 */
	private void saveFinalizedComposing() {
		for (IAssistEngine engine : mAssistEngines) {
			engine.finalizeComposing(mComposing.toString());
		}
	}

	private void appendNewString(String newTyping, Pair<List<String>, List<Integer>> pinyinFrequency) {
		if (candidatesEnabled()) {
			mMainEngine.appendNewString(newTyping, pinyinFrequency);
		}
	}

	/**
	 * Single slot handed to the append thread, so each new letter overwrites the one before it.
	 */
	private char mAppendLetter;
	/**
	 * Hands the letter to the engine on a worker thread; checkThreadStatus decides whether a fresh
	 * thread exists, and only a thread still in state NEW is started.
	 */
	private void appendNewTyping(char newTyping) {
		if (candidatesEnabled()) {
			mAppendLetter = newTyping;

			// Append the typed character in a separate thread.
			this.checkThreadStatus();

			// After the BLOCKED branch of checkThreadStatus the old thread is kept, is not NEW,
			// and so nothing is started for this letter.
			if (mAppendThread.getState() == Thread.State.NEW) {
				mAppendThread.start();
			}
		}
	}

	/**
	 * Undoes the newest component: with composing "nihao" and view components ["ni", "hao"], three
	 * chars are cut, leaving "ni", and the last entries of the stroke and component lists go as
	 * well.
	 */
	public void removeLastComposingComponent() {
		int composingLength = mComposing.length();
		int length = 0;
		int listSize = mComposingViewComponentList.size();
		if (listSize > 0) {
			length = mComposingViewComponentList.get(listSize-1).length();
		}
		// Deletes only when the composing is long enough; with an empty view list the length is 0
		// and nothing is deleted.
		if (composingLength >= length) {
			mComposing.delete(composingLength - length, composingLength);
		}
		if (listSize > 0) {
			mComposingViewComponentList.remove(listSize-1);
		}
		if(mStrokeList.size()>0){
			mStrokeList.remove(mStrokeList.size()-1);
		}
		if(mStrokeListFreq.size()>0){
			mStrokeListFreq.remove(mStrokeListFreq.size()-1);
		}
		if (mComposingComponentList.size() > 0) {
			mComposingComponentList.remove(mComposingComponentList.size()-1);
		}
		if (mDuplexEngine.mDuplexEnabled 
				&& ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH){
			mDuplexEngine.removeLastChar() ;
		}

	}

	private Thread mAppendThread = null;
	/**
	 * Decides the next append thread from the state of the last one.
	 */
	private void checkThreadStatus() {
		if (mAppendThread == null || mAppendThread.getState() == Thread.State.TERMINATED) {
			mAppendThread = new Thread(appendNewLetter);
		} else if (mAppendThread.getState() == Thread.State.BLOCKED) {
			this.removeLastComposingComponent();
		} else {
			Logger.e(LOG_TAG, "Last append thread is still running.");
			try {
				Thread origin = mAppendThread;
				mAppendThread = new Thread(appendNewLetter);
				origin.join(1500); // wait for 1.5s
			} catch (Exception e1) {
				Logger.e(LOG_TAG, "Exception while waiting for append thread exist.", e1);
			}
		}
	}

	/**
	 * Engine append step run off the calling thread; an IllegalArgumentException from the engine
	 * ends it quietly.
	 */
	final Runnable appendNewLetter = new Runnable() {

		@Override
		public void run() {
			try {
				mMainEngine.appendNewTyping(mAppendLetter);
			} catch (IllegalArgumentException e) {
				return;
			}
		}

	};

	private char adjustLetterCase(int primaryCode, boolean ifUpperCase) {
		char adjustedCode = (char) primaryCode;
		if (ifUpperCase) {
			adjustedCode = Character.toUpperCase(adjustedCode);
		}
		return adjustedCode;
	}

	/**
	 * The engine combines its own rules with the input-type flag from setInputType.
	 */
	private boolean candidatesEnabled() {
		return mMainEngine.candidatesEnabled(mCandidatesEnabled);
	}

	private void handleKeyboardLetter(int primaryCode) {
		commitSingleChar(primaryCode);
	}
	
	public void resetToolbarPosition(){
		mCandidateViewContainer.resetToolbarPosition();
	}
	
	/**
	 * Routes a single key code: direct commit when candidates are off or shifted without caps-lock
	 * support, nine-grid digits and separators into the composing, letters and URL chars into the
	 * composing, and anything else commits the first candidate before being typed.
	 */
	public void handleSingleLetter(int primaryCode) {
		// add for statistics
		BehaviourStatistics.getInstance().onTyping();

		final boolean isShifted = mMainEngine.isShifted();
		// In this path the composing is committed first, then the key is typed as a plain char.
		if (!candidatesEnabled() || (isShifted && !mMainEngine.ifCaplockSupported())) {
			char adjustedCode;
			// Nine-grid key codes run downward from KEYCODE_NINEGRID_1, which maps to '2'; a code
			// three below it maps to '5'.
			if (primaryCode <= KeyCodes.KEYCODE_NINEGRID_1 && primaryCode >= KeyCodes.KEYCODE_NINEGRID_8) {
				char tempCode = (char) (KeyCodes.KEYCODE_NINEGRID_1 - primaryCode + '2');
				adjustedCode = tempCode;
			} else {
				adjustedCode = adjustLetterCase(primaryCode, isShifted);
			}
			commitComposingAndClearContext(false);
			handleKeyboardLetter(adjustedCode);
			return;
		}
		
		// In nine-grid mode each digit is composed and appended in the background, then candidates
		// are queried.
		if (mMainEngine.isNinegridMode()) {
			if (primaryCode <= KeyCodes.KEYCODE_NINEGRID_1 && primaryCode >= KeyCodes.KEYCODE_NINEGRID_8) {
				char adjustedCode = (char) (KeyCodes.KEYCODE_NINEGRID_1 - primaryCode + '2');

				if (mComposing.length() == 0) {
					mMainEngine.startTyping();
				}
				addNewComposingComponent(String.valueOf(adjustedCode));
				appendNewTyping(adjustedCode);
				updateCandidates();
			} else if (primaryCode == '\'' && mMainEngine.ifSeparatorSupported()) {
				// Apostrophes are not repeated, and one cannot start a composing in this mode.
				if (mComposing.length() > 0 && mComposing.charAt(mComposing.length() - 1) != '\'') {
					char adjustedCode = (char) primaryCode;
					addNewComposingComponent(String.valueOf(adjustedCode));
					mMainEngine.appendSeparator();
					updateCandidates();
				}
			} else {
				commitFirstCandAndClearContext(false);
				handleKeyboardLetter(primaryCode);
			}
		} else {
			// Letters always start or extend a composing, while URL chars such as digits only
			// extend one that has already started.
			char adjustedCode = adjustLetterCase(primaryCode, isShifted);
			boolean composingStarted = (mComposing.length() > 0);
			// The query task waits for the append thread, so calling updateCandidates straight
			// after the append is safe.
			if (UrlEngine.isABC(adjustedCode) || composingStarted && UrlEngine.isUrlElement(adjustedCode)) {
				if (!composingStarted) {
					mMainEngine.startTyping();
				}

				addNewComposingComponent(String.valueOf(adjustedCode));
				appendNewTyping(adjustedCode);
				updateCandidates();
			} else if (primaryCode == '\'' && mDuplexEngine.mDuplexEnabled 
					&& ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH) {
				// In duplex mode on the Chinese QWERTY keyboard an apostrophe asks the engine to
				// recompose the last input with ","; a null or empty result changes nothing.
				String caseString = mDuplexEngine.recomposeLast(",");
				if (null != caseString && caseString != "") {
					updateCompAndCand(caseString, null);
				}	
			} else if (primaryCode == '\'' && mMainEngine.ifSeparatorSupported()) {
				// Separators are never added at the start of a composing or straight after another
				// apostrophe.
				int length = mComposing.length();
				if (length == 0 || mComposing.charAt(length - 1) == '\'') {
					;
				} else {
					addNewComposingComponent(String.valueOf(adjustedCode));
					mMainEngine.appendSeparator();
					updateCandidates();
				}
			} else {
				commitFirstCandAndClearContext(false);
				handleKeyboardLetter(adjustedCode);
			}

		}
	}
	
	public List<String> getReadingListForNineGrid() {
		return mMainEngine.getReadingList();
	}

	/**
	 * A single letter or URL char with cursor position 1 joins the composing like a key press;
	 * anything else first commits the first candidate and then inserts the text.
	 */
	public void commitSymbols(String str, int newCursorPosition) {
		int len = str.length();
		if (len == 0) {
			return;
		}

		char ch = str.charAt(0);
		if (len != 1 || !UrlEngine.isABC(ch) && !UrlEngine.isUrlElement(ch) || newCursorPosition != 1) {
			commitFirstCandAndClearContext(false);
			commitText(str, 1);

			// Commits an empty string with the requested position, so InputConnection moves the
			// cursor relative to the text just inserted.
			if (newCursorPosition != 1) {
				commitText("", newCursorPosition);
			}
		} else {
			handleSingleLetter(ch);
		}
	}

	/**
	 * Newline and digits go out as key events, so a digit d maps to KEYCODE_0 + d, e.g. '5' to
	 * KEYCODE_5; other chars are committed as text.
	 */
	private void commitSingleChar(int primaryCode) {
		if (primaryCode == '\n') {
			simulateTypingKey(KeyEvent.KEYCODE_ENTER);
		} else if (primaryCode >= '0' && primaryCode <= '9') {
			mDigitCount++;
			simulateTypingKey(primaryCode - '0' + KeyEvent.KEYCODE_0);
		} else {
			commitText(String.valueOf((char) primaryCode), 1);
		}
	}

	/**
	 * Returns false when there is no connection or text is null; the text is recorded as preceding
	 * context before the editor sees it.
	 */
	private boolean commitText(CharSequence text, int newCursorPosition) {
		boolean result = false;
		if (mCurrentInputConnection != null && (text != null)) {
			mPrecedingTexts.pushPrecedingText(text.toString());
			try {
				BehaviourStatistics.getInstance().onCommitText(text.length());
				result = mCurrentInputConnection.commitText(text, newCursorPosition);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void commitComposing(boolean commitAppend) {
		String characterComposing = this.getCommitCharacterComposing();
		// The shown composing already begins with the picked characters, so mCharacter is emptied
		// to keep them from being committed twice.
		if (characterComposing != null && characterComposing.length() > 0) {
			commitText(characterComposing, 1);
			mCharacter.setLength(0);
		} else {
			commitToCharacter(mComposing.toString(), null, null, null);
		}

		// Only the append text, if requested, is left in mCharacter for the final commit in that
		// case.
		if (commitAppend) {
			String append = mMainEngine.getAppendCandidate();
			mCharacter.append(append);
		}
		// Commits whatever is in mCharacter: the append text after the first branch, or the raw
		// composing plus append text after the second.
		commitText(mCharacter, 1);
	}

	private void commitComposingAndClearContext(boolean commitAppend) {
		this.commitComposing(commitAppend);
		this.clearComposingAndCandidates();
		clearComposingViewText();
	}

	/**
	 * Uses the list the candidate view shows rather than mCandidates; with candidates present the
	 * first is picked without the append text, otherwise the raw composing is committed.
	 */
	private void commitFirstCandAndClearContext(boolean commitAppend) {
		List<ICandidate> candidates = mCandidateView.getCandidates();
		if (candidates != null && candidates.size() > 0) {
			this.pickCandidatesManually(0, true);
		} else {
			commitComposing(commitAppend);
		}
		this.clearComposingAndCandidates();
		clearComposingViewText();
	}

	public void onNewShownComposing(StringBuilder newTyping, List<String> components) {
		Logger.i("2stroke", newTyping.toString());
	
		
		mComposingView.appendComposingForView(newTyping.toString());
		mComposingViewShownController.showComposingViewInWindow();
	}
	
	public String getDuplexShowComposing(){
		return mDuplexEngine.GetDuplexShowComposing();
	}
	
	/**
	 * Entry point for whole-string input such as a swipe: it adds one component and the optional
	 * pinyin alternatives, then queries candidates.
	 */
	public void onNewComposing(StringBuilder newTyping, Pair<List<String>, List<Integer>> pinyinFrequency){
		if (newTyping == null || newTyping.length() == 0) {
			return;
		}

		// add for statistics
		BehaviourStatistics.getInstance().onTyping();

		if (!candidatesEnabled()) {
			commitText(newTyping, 1);
			return;
		}

		if (mComposing.length() == 0) {
			mMainEngine.startTyping();
		}
		
		// The engine may rewrite the typed string against the current composing; the returned
		// string is what gets composed.
		String caseString = mMainEngine.getNewComposing(mComposing, newTyping);
		// Shifted whole-string input is not composed: the current composing is committed and the
		// typed text follows in upper case.
		if (mMainEngine.isShifted()) {
			commitComposingAndClearContext(false);
			commitText(newTyping.toString().toUpperCase(Locale.US), 1);
			return;
		}
		
		// In duplex mode on the Chinese QWERTY keyboard the engine's string is recomposed once
		// more before it is used.
		if (mDuplexEngine.mDuplexEnabled 
				&& (ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH)){
			caseString = mDuplexEngine.recomposeLast(caseString) ;
		}
		updateCompAndCand(caseString, pinyinFrequency);
	}

	private void updateCompAndCand(String caseString, Pair<List<String>, List<Integer>> pinyinFrequency) {
		addNewComposingComponent(caseString);
		appendNewString(caseString, pinyinFrequency);
		addNewSelectablePinyinList(pinyinFrequency);
		updateCandidates();
	}
	
	/**
	 * Flag 1 ends a run of backspaces, and any other flag adds one to it; a run that reaches four
	 * on the ending call steps mUseBackspaceCount modulo 10.
	 */
	public void calBackspaceCountTrigger(int flag) {
		if(flag == 1){
			mOnceUseBackspaceCount++;
			// With a start of 0, the tenth qualifying run wraps the count back to 0 and schedules
			// the tip 1100 ms later.
			if(mOnceUseBackspaceCount >= 4){
				mUseBackspaceCount=(mUseBackspaceCount+1)%mMaxUseBackspaceCount;
				if(mUseBackspaceCount < 1){
					// Cancelling and purging the old Timer drops any pending tip, and a new Timer
					// is needed because a cancelled one accepts no tasks.
					timer.cancel();
					timer.purge();
					timer= new Timer();
					if (mBackspaceHelppageTask != null) {
						mBackspaceHelppageTask.cancel();
					}
					mBackspaceHelppageTask = new TimerTask() {
						@Override
						public void run() {
							Message message = new Message();
							message.what = MSG_SHOW_HELPPAGE_BACKSPACE;
							handlerTrigger.sendMessage(message);
						}
					};
					timer.schedule(mBackspaceHelppageTask, DELAY_TIME2);
				}
			}
			// The run counter starts again after each ending call, whether or not the run
			// qualified.
			mOnceUseBackspaceCount = 0;
		}else{
			mOnceUseBackspaceCount++;
		}
	}
	
	/**
	 * Deletes the touched pinyin by rebuilding the composing without it: reInputAllHistroty drops
	 * the entry at mSelectPinyinIndex, and each remaining item goes back through onNewComposing.
	 */
	public void deletePinyinSelected(){
 		mIsDeleteSelectPinyin = true;
 		mIsInsertPinyin = true;
		// Both flags must be set before this call, since reInputAllHistroty reads
		// mIsDeleteSelectPinyin to decide on removal.
		List<TypingHistoryItem> newItemList = reInputAllHistroty();
		setmIsTouchPinyin(false);
		setNewComposingTextToEngine(newItemList);
		updateCandidates();
		mIsDeleteSelectPinyin=false;
		mComposingView.setmNeedShowCursorLine(true);
		mComposingView.invalidate();
		setmIsReplaceSelectedPinyin(false);
		if (mIfErrorCorrection
				&& (ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH)
				&& !mDuplexEngine.mDuplexEnabled) {
			mComposingView.setNeedShowCorrectFlag(true);
		} else {
			mComposingView.setNeedShowCorrectFlag(true);
		}
	}

	
	/**
	 * Handles backspace in priority order: delete a touched pinyin, let the composing view drop a
	 * filter, undo the last pick, remove the last component, or with no composing clear
	 * predictions or send a delete key.
	 */
	public void onBackspace() {
		// delete the String composing, when get the composing, once get composing, the candidate view will be force rendered.

		if (mIsTouchPinyin) {//已经选择，选择后直接backspace
			deletePinyinSelected();
		} else {
			mIsInsertPinyin = false;
			// When the view removes a filtered pinyin, the engine's reading filter is rebuilt with
			// parsing ended.
			if (mComposingView.canBackSpace()) {
				mComposingView.onBackspace();
				this.setFilterForCandManager(true);
				updateCandidates();
			} else {
				int size = mCharacterPinyinList.size();
				// we should delete the last Character pinyin, we first setComposing the pinyin after select.
				// then set the characterPinyin last value into composing.
				// because we will change the composing, we should recaculate the composing view list.
				// to calculate the composing list, we should change the mComposingComponentList, mStroklelist.
				if (size > 0) {
					// Undoing a pick removes its text from the end of mCharacter and puts its
					// consumed composing back in front.
					Pair<String, String> lastComponent = mCharacterPinyinList.get(size - 1);
					String unselectValue = lastComponent.first;
					String unselectPinyin = lastComponent.second;
					int characteredLength = mCharacter.length();
					int unselectLength = unselectValue.length();
					if (characteredLength >= unselectLength) {
						mCharacter.delete(characteredLength - unselectLength, characteredLength);
					}

					mCharacterPinyinList.remove(lastComponent);
					mComposingView.onReleaseCandidates();

					// then we add the character's pinyin to comsoingcomponent.
					addPrefixComposingComponent(unselectPinyin);

					// set the left composing string.
					this.setFilterForCandManager(false);
					// The engine gets the restored composing on a background thread, and the query
					// task waits for that thread.
					this.setLeftComposingAfterSelection();

					this.updateCandidates();
				} else {
					// The engine drops a tapped letter, digit or apostrophe one char at a time;
					// for a longer component it drops the component's length without apostrophes
					// and hyphens, so "xi'an" drops 4.
					int composingLength = mComposing.length();
					if (composingLength >= 1) {
						int length = 0;
						int listSize = mComposingViewComponentList.size();
						if (listSize > 0) {
							length = mComposingViewComponentList.get(listSize - 1).length();
							if (length == 1) {
								char ch = mComposing.charAt(mComposing.length() - 1);
								if (UrlEngine.isABC(ch) || UrlEngine.is123(ch) || ch == '\'') {
									mMainEngine.removeEndingChar();
								}
							} else {
								int lastLeng = mComposingViewComponentList.get(listSize - 1).replace("'","").replace("-","").length();
								if(lastLeng > 0){
									mMainEngine.removeEndingString(lastLeng);
								}
							}
							buildStringForBackSpace(length);
						}
						this.removeLastComposingComponent();
						if (TwoStroke.getInstance().isTwoStrokeEnable())
						mTrackDecoder.onBackSpace();
					} else if (composingLength == 0) {
						// With an empty composing, any candidates are predictions, so the first
						// backspace clears them and the next one deletes text in the editor.
						if (getCandidatesCount() > 0) {
							clearComposingAndCandidates();
							clearComposingViewText();
							sendLog("", "click", -1, "backspace", "clear pre", null);
						} else {
							simulateTypingKey(KeyEvent.KEYCODE_DEL);
							sendLog("", "click", -1, "backspace", "remove char", null);
						}
					}

					this.updateCandidates();
				}
			}
		}

	}

	/**
	 * Starts a new left-composing thread; Thread.start throws IllegalThreadStateException, a
	 * subclass of IllegalArgumentException, if the thread was already started, and that case is
	 * caught here.
	 */
	private void setLeftComposingAfterSelection() {
		this.checkLeftComposingThreadStatus();

		if (mLeftComposingThread.getState() == Thread.State.NEW) {
			try {
				mLeftComposingThread.start();
			} catch (IllegalArgumentException e) {
				// in case of thread exceptions
				return;
			}
		}
	}

	private Thread mLeftComposingThread = null;
	/**
	 * Passes the remaining composing, its pinyin alternatives and whether the drop-down wants full
	 * candidates to the engine; any exception ends the thread quietly.
	 */
	Runnable setupLeftComposing = new Runnable() {
		@Override
		public void run() {
			try {
				mMainEngine.setLeftComposing(mComposing.toString(), 
						getCurrentPinyinList(0),getCurrentPinyinFreqList(0), ifNeedFullCandidates());
			} catch (Exception e) {
				//in case of thread exceptions
			}
		}
	};

	/**
	 * A thread still running is waited on for up to 1.5 s before being replaced; the replacement
	 * is made whether or not the old one finished.
	 */
	private void checkLeftComposingThreadStatus() {
		if (mLeftComposingThread == null || mLeftComposingThread.getState() == Thread.State.TERMINATED) {
			mLeftComposingThread = new Thread(setupLeftComposing);
		} else {
			Logger.e(LOG_TAG, "The last LeftComposingThread is still running.");
			try {
				mLeftComposingThread.join(1500); // wait for 1.5s
			} catch (Exception e1) {
				Logger.e(LOG_TAG, "Exception while waiting for LeftComposingThread exist.", e1);
			}
			mLeftComposingThread = new Thread(setupLeftComposing);
		}
	}
	/**
	 * Returns the alternatives for components not yet consumed, skipping frontLength more: with
	 * one consumed group ["ni", "'"] the sum is 1, so frontLength 2 starts at index 3.
	 */
	private List<List<String>> getCurrentPinyinList(int frontLength){
		List<List<String>> copyCurrentLest=new ArrayList<List<String>>();

		int startIndex=getSumOfDecoderPinyin()+frontLength;
		for(int i=startIndex;i<mStrokeList.size();i++){
			copyCurrentLest.add(mStrokeList.get(i));
		}

		return copyCurrentLest;
	}

	private List<List<Integer>> getCurrentPinyinFreqList(int frontLength){
		List<List<Integer>> copyCurrentFreqLest=new ArrayList<List<Integer>>();

		int startIndex=getSumOfDecoderPinyin()+frontLength;
		for(int i=startIndex;i<mStrokeListFreq.size();i++){
			copyCurrentFreqLest.add(mStrokeListFreq.get(i));
		}

		return copyCurrentFreqLest;
	}

	/**
	 * Counts consumed components across all picks, leaving out apostrophe entries.
	 */
	private int getSumOfDecoderPinyin(){
		int length=0;
		int listSize=mHaveDecoderPinyin.size();
		for(int i=0;i<listSize;i++){
			for(String s:mHaveDecoderPinyin.get(i)){
				if(!s.equals("'")){
					length++;
				}
			}
		}
		return length;

	}

	/**
	 * Picks a candidate by its index in the candidate view; with composing present a partial pick
	 * keeps the rest composing, and a full pick commits mCharacter, trains the engine and shows
	 * predictions.
	 */
	public void pickCandidatesManually(int index, boolean commitAppend) {
		boolean showPredicted = false;
		if (index < 0 || mCandidateView == null || mMainEngine == null) {
			Logger.e(LOG_TAG, "Failed to pick candidates manually.");
			return;
		}
		String removeComposing;
		List<ICandidate> candidates = mCandidateView.getCandidates();
		if (candidates != null && candidates.size() > index) {
			if (mComposing.length() != 0) {
				ICandidate cand = candidates.get(index);
				// When commitAppend is true, as in an automatic commit before another key, a
				// prediction candidate is never picked and the method returns at once.
				if(commitAppend && cand != null && cand.getCandidateType() == ICandidate.PHRASE_TYPE.Predict)
					return;

				removeComposing = null;
				// Assist candidates go to the engine at their engine id, which is used as an index
				// into mAssistEngines.
				if (isAssistCandidate(cand)) {
					int engineId = cand.getEngineId();
					if (engineId != -1) {
						removeComposing = mAssistEngines.get(engineId).onSelectCandidate(mComposing.toString(), mComposingComponentList, cand);
					} else {
						Logger.e(LOG_TAG, "Invalid Engine Id: "+engineId);
						removeComposing = mComposing.toString();
					}
				} else {
					// With no components left there is nothing to map, so the whole session is
					// cleared and removeComposing stays null.
					if (mComposingComponentList.size() == 0) {
						clearComposingAndCandidates();
						clearComposingViewText();
					} else {					
						removeComposing = mMainEngine.onSelectCandidate(mComposing.toString(), mComposingComponentList, cand);
					}
				}

				// When the engine does not say what it consumed, the consumed part is the
				// composing minus what the engine has left: "nihaoma" with "ma" left gives
				// "nihao".
				if (removeComposing == null || removeComposing.length() == 0) {
					// derive the consumed part from the left composing, or assume all of it has been consumed.
					String leftComposing = mMainEngine.getLeftComposing();
					if (leftComposing != null) {
						removeComposing = mComposing.substring(0, mComposing.length() - leftComposing.length());
					} else {
						removeComposing = mComposing.toString();
					}
				}
				// Composing left over means a partial pick: the prefix moves into
				// mHaveDecoderPinyin and the engine gets the rest.
				if (removeComposing.length() < mComposing.length()) {
					// still has composings
					removePrefixFromComposing(removeComposing);
					commitToCharacter(cand.getCandidateValue(), removeComposing, cand.getFullSpelling(), cand.getReading());
					mComposingView.onSelectCandidates(removeComposing);
					sendLog(cand.getCandidateValue(), "select", index, "localengine", "select cand", removeComposing);
					this.setFilterForCandManager(false);
					this.setLeftComposingAfterSelection();
				} else {
					
					// Earlier picks in this session mean the commit is a phrase made of several
					// picks, which is saved as a user phrase instead of just reranking.
					boolean userPhraseCandidate = false;
					if (mCharacter.length() > 0) {
						userPhraseCandidate = true;
					}
					commitToCharacter(cand.getCandidateValue(), removeComposing, cand.getFullSpelling(), cand.getReading());
					// A manual pick, commitAppend false, also commits the engine's append text.
					if (!commitAppend) {
						String append = mMainEngine.getAppendCandidate();
						mCharacter.append(append);
					}
					commitText(mCharacter, 1);
					sendLog(cand.getCandidateValue(), "select", index, "localengine", "finalize", removeComposing);
					if (userPhraseCandidate) {
						mMainEngine.addUserPhrase(mCharacterReadingList);
					} else {
						mMainEngine.updateReranking(mCharacterReadingList);
					}
					// mCharacter is copied before the clear so predictions can use it as history.
					this.addPrediction(mCharacterFullPinyinList);
					String history = mCharacter.toString();
					clearComposingAndCandidates();
					clearComposingViewText();
					showPrediction(history);
					showPredicted = true;
				}
			} else {
				// An empty composing means the list holds predictions; picking one commits it and
				// chains the next predictions.
				ICandidate cand = candidates.get(index);
				if(commitAppend && cand != null && cand.getCandidateType() == ICandidate.PHRASE_TYPE.Predict)
					return;

				commitToCharacter(cand.getCandidateValue(), null,null,null);
				if (!commitAppend) {
					String append = mMainEngine.getAppendCandidate();
					mCharacter.append(append);
				}
				commitText(mCharacter, 1);
				sendLog(cand.getCandidateValue(), "select", index, "pred", "finalize", null);
				String history = mCharacter.toString();
				clearComposingAndCandidates();
				clearComposingViewText();
				showPrediction(history);
				showPredicted = true;
			}
		} else {
			Logger.e(LOG_TAG, "Invalid candidate index.");
		}

		// Predictions already filled the candidate view; otherwise candidates are refreshed for
		// what is left.
		if (!showPredicted) {
			updateCandidates();
		}
	}
	
	/**
	 * Picks the stored cloud candidate and hides the cloud popup; nothing happens if none is
	 * stored.
	 */
	public void pickCloudCandidates() {
		if (mCloudCandidate == null) {
			Logger.e(LOG_TAG, "Failed to pick cloud candidates.");
			return;
		} else {	
			this.pickCandidate(mCloudCandidate, false);
			mComposingViewShownController.closeCloudCandidateViewInWindow();
		}
	}
	
	/**
	 * Same flow as pickCandidatesManually for a candidate object instead of an index, logged at
	 * position 1 with source "cloudengine".
	 */
	private void pickCandidate(ICandidate cand, boolean commitAppend) {
		boolean showPredicted = false;
		String removeComposing;
		if (mComposing.length() != 0) {
			if(commitAppend && cand != null && cand.getCandidateType() == ICandidate.PHRASE_TYPE.Predict)
				return;

			removeComposing = null;
			if (isAssistCandidate(cand)) {
				int engineId = cand.getEngineId();
				if (engineId != -1) {
					removeComposing = mAssistEngines.get(engineId).onSelectCandidate(mComposing.toString(), mComposingComponentList, cand);
				} else {
					Logger.e(LOG_TAG, "Invalid Engine Id: "+engineId);
					removeComposing = mComposing.toString();
				}
			} else {
				if (mComposingComponentList.size() == 0) {
					clearComposingAndCandidates();
					clearComposingViewText();
				} else {					
					removeComposing = mMainEngine.onSelectCandidate(mComposing.toString(), mComposingComponentList, cand);
				}
			}

			if (TextUtils.isEmpty(removeComposing)) {
				// derive the consumed part from the left composing, or assume all of it has been consumed.
				String leftComposing = mMainEngine.getLeftComposing();
				if (leftComposing != null) {
					removeComposing = mComposing.substring(0, mComposing.length() - leftComposing.length());
				} else {
					removeComposing = mComposing.toString();
				}
			}
			if (removeComposing.length() < mComposing.length()) {
				// still has composings
				removePrefixFromComposing(removeComposing);
				commitToCharacter(cand.getCandidateValue(), removeComposing, cand.getFullSpelling(), cand.getReading());
				mComposingView.onSelectCandidates(removeComposing);
				this.setFilterForCandManager(false);
				this.setLeftComposingAfterSelection();
			} else {
				boolean userPhraseCandidate = false;
				if (mCharacter.length() > 0) {
					userPhraseCandidate = true;
				}
				commitToCharacter(cand.getCandidateValue(), removeComposing, cand.getFullSpelling(), cand.getReading());
				if (!commitAppend) {
					String append = mMainEngine.getAppendCandidate();
					mCharacter.append(append);
				}
				commitText(mCharacter, 1);
				sendLog(cand.getCandidateValue(), "select", 1, "cloudengine", "finalize",null);
				if (userPhraseCandidate) {
					mMainEngine.addUserPhrase(mCharacterReadingList);
				} else {
					mMainEngine.updateReranking(mCharacterReadingList);
				}
				this.addPrediction(mCharacterFullPinyinList);
				String history = mCharacter.toString();
				clearComposingAndCandidates();
				clearComposingViewText();
				showPrediction(history);
				showPredicted = true;
			}
		} else {
			if(commitAppend && cand != null && cand.getCandidateType() == ICandidate.PHRASE_TYPE.Predict)
				return;

			commitToCharacter(cand.getCandidateValue(), null,null,null);
			if (!commitAppend) {
				String append = mMainEngine.getAppendCandidate();
				mCharacter.append(append);
			}
			commitText(mCharacter, 1);
			sendLog(cand.getCandidateValue(), "select", 1, "pred", "finalize", null);
			String history = mCharacter.toString();
			clearComposingAndCandidates();
			clearComposingViewText();
			showPrediction(history);
			showPredicted = true;
		}

		if (!showPredicted) {
			updateCandidates();
		}
	}
	
	/**
	 * Adds the chosen pinyin to the composing view's filter and rebuilds the engine's reading
	 * filter with parsing ended.
	 */
	public void pickPinyinManually(int index,String componentString) {
		mComposingView.addStringToFilter(componentString) ;
		this.setFilterForCandManager(true);
		updateCandidates();
	}


	/**
	 * The offset is the total char length of the filtered pinyin strings, so a background list
	 * ["ni", "hao"] gives 5, which is passed to getCurrentPinyinList as frontLength.
	 */
	public void setFilterForCandManager(boolean endParsing){
		List<String> backgroundList=mComposingView.getBackgroundList();
		int filterStringLength=0;
		Iterator iterator=backgroundList.iterator();
		String temp=null;
		while(iterator.hasNext()){
			temp=(String) iterator.next();
			filterStringLength+=temp.length();
		}
		
		mMainEngine.setReadingFilter(backgroundList,getCurrentPinyinList(filterStringLength),getCurrentPinyinFreqList(filterStringLength), endParsing);
	}

	/**
	 * Needs a live connection; the batch makes the editor apply both commits as one change.
	 */
	public void batchEdit(CharSequence composingText) {
		mCurrentInputConnection.beginBatchEdit();
		if (mComposing.length() > 0) {
			commitText(mComposing, 1);
		}

		// New cursor position 0 leaves the cursor in front of the inserted text, as
		// InputConnection.commitText defines it.
		mCurrentInputConnection.commitText(composingText, 0);
		mCurrentInputConnection.endBatchEdit();
	}

	/**
	 * Assist candidates are told apart from main-engine candidates by having a fixed required
	 * position.
	 */
	private boolean isAssistCandidate(ICandidate cand) {
		return ((cand != null) && (cand.getRequiredPosition() != -1));
	}

	/**
	 * Java assertions are normally disabled on Android, so the asserts here do not stop execution.
	 */
	@SuppressLint("Assert")
	private void removePrefixFromComposing(String removingPrefix) {
		int prefixLength = (removingPrefix != null) ? removingPrefix.length() : 0;
		if (prefixLength > 0) {
			assert(prefixLength <= mComposing.length());
			mComposing.delete(0, prefixLength);
			int length = 0;
			String listString = "";
			List<String> movePinyinList = new ArrayList<String>();
			// Takes whole components from the front until their lengths cover the prefix: ["ni",
			// "hao", "ma"] with "nihao" takes "ni" and "hao" and leaves ["ma"].
			while (length < prefixLength && mComposingComponentList.size() > 0) {
				String lastComponent = mComposingComponentList.get(0);
				length += lastComponent.length();

				listString = listString + lastComponent;
				String elecString = mComposingComponentList.get(0);
				movePinyinList.add(elecString);//仅仅把已经被选择的component保留下来
				mComposingComponentList.remove(0);
			}
			// The taken group is pushed even when it is empty, so the stack gets one entry per
			// call with a non-empty prefix.
			mHaveDecoderPinyin.add(movePinyinList);
			assert(length == prefixLength && removingPrefix.equals(listString));
		}
	}

	/**
	 * Teaches the engine the last picked segment after the earlier ones: [我, 们, 好] sends history
	 * "我们" and result "好"; with fewer than two segments nothing is sent.
	 */
	private void addPrediction(List<Pair<String, String>> commitedString) {
		int commitResultSize = commitedString.size();
		//try to predict string, according to the last one
		if(commitResultSize > 1){
			StringBuilder historyStr = new StringBuilder();
			for(int i=0; i<commitResultSize-1; i++){ //the last one need to be predicted
				historyStr.append(commitedString.get(i).first);
			}

			String  resultStr = commitedString.get(commitResultSize-1).first;
			mMainEngine.addPrediction(historyStr.toString(), resultStr);
		}

	}

	/**
	 * Asks for up to 127 predictions after the committed text and shows them; a new prediction set
	 * is kept through the next cursor move.
	 */
	private void showPrediction(String historyString){
		mCandidates = mMainEngine.getPredictions(historyString, 127);
		setCandsInCandidateView();
		mIfCleanPrediction = false;
	}

	/**
	 * Puts assist candidates into the list (given the letters in nine-grid mode), removes
	 * duplicates, clears the old cloud candidate, and may start a cloud request before drawing the
	 * composing and candidates.
	 */
	private void showResults() {
		if (mComposing.length() > 0) {
			// Nine-grid assist engines get the letter form of the composing, not the digits.
			if (mMainEngine.isNinegridMode()) {
				setAssistCandidates(getCommitCharacterComposing());
			} else {
				setAssistCandidates(mComposing.toString());
			}
			mCandidates = dedupCandidates();
			mCloudCandidate = null;
			this.initialFetchCloudCandidate();
		} else {
			mCandidates = null;
		}

		setComposingViewText(mComposing, 1, false);
		setCandsInCandidateView();
	}

	/**
	 * Refreshes the correction flag and pinyin popup state, then queries the engine in the
	 * background for a plain letter composing, shows assist-only results for any other composing,
	 * and clears everything when the composing is empty.
	 */
	private void updateCandidates() {
		
		setIfErrorCorrection(mMainEngine.getCorrectionEnglish());
		
		// Apostrophes and hyphens are removed before the query and before the letters-only test.
		String cleanShowString = mComposing.toString().replaceAll("'", "");
		cleanShowString = cleanShowString.replaceAll("-", "");
		
		setmNeedShowCandidatePinyin(true);
		mComposingViewShownController.closeCandidatePinyinViewInWindow();
		// Scans mComposing from the index equal to the picked-character count up to the stripped
		// length; any char that is not a letter or apostrophe hides the pinyin popup.
		for (int i = getCharacter().length(); i < cleanShowString.length(); i++){
			char ch=mComposing.charAt(i);
			if(!(UrlEngine.isABC(ch) || ch=='\''))
			{
				mNeedShowCandidatePinyin=false;
				break;
			}
		}
		
		
		int compLen = mComposing.length();
		if (compLen > 0 && mMainEngine != null) {
			// Nine-grid always queries; otherwise only letters-only text that is not in the URL
			// engine's exclusive mode does.
			if (mMainEngine.isNinegridMode() || (UrlEngine.containOnlyLetters(cleanShowString) && !UrlEngine.isExclusiveMode(cleanShowString))) {		
				boolean ifShowComposing = mMainEngine.showComposing();
				char firstLetter = mComposing.charAt(0);
				// A one-letter composing is shown at once, except when the letter is 'i', 'u' or
				// 'v'.
				if (ifShowComposing && compLen == 1
					&& firstLetter != 'i' && firstLetter != 'u' && firstLetter != 'v') {
					setComposingViewText(mComposing, 
							1, true);
				} 

				if (candidatesEnabled()) {
					// Results arrive in onPostExecute on the UI thread after the worker has waited
					// for the append and left-composing threads.
					mShowCandTask.execute(new String[] {cleanShowString});
					// an AsyncTask can be executed only once, so prepare the next one
					mShowCandTask = new QueryCandidatesTask();
				} else {
					// With candidates disabled, showResults still draws the composing, with only
					// assist candidates.
					mCandidates = null;
					showResults();
				}
			} else {
				mCandidates = null;
				showResults();
			} 
		} else if (mIsTouchPinyin) {
			// A touched pinyin with an empty composing still runs a query, so the list is rebuilt
			// after the pinyin is removed.
			mShowCandTask.execute(new String[] {cleanShowString});
			mShowCandTask = new QueryCandidatesTask();
		} else {
			// An empty composing with no touch state means nothing is left to show.
			clearComposingAndCandidates();
			clearComposingViewText();
		}
		mComposingView.setmNeedShowCursorLine(false);
	}

	/**
	 * Keeps the first of each value, ignoring case, among the first 32 candidates and appends the
	 * rest unchanged: ["Hello", "hello", "hi"] becomes ["Hello", "hi"].
	 */
	private List<ICandidate> dedupCandidates() {
		final int total = getCandidatesCount();
		if (total == 0) {
			return mCandidates;
		}

		// Only the first 32 are checked, so duplicates further down the list remain.
		final int len = Math.min(32, total);
		List<ICandidate> newList = new ArrayList<ICandidate>(total);
		HashSet<String> set = new HashSet<String>(len);
		for (int i = 0; i < len; i++) {
			ICandidate item = getCandidateFromIndex(i);
			if (item != null && set.add(item.getCandidateValue().toLowerCase(Locale.US))) {
				newList.add(item);
			}
		}

		if (len < total) {
			try {
				newList.addAll(mCandidates.subList(len, total));
			} catch (ConcurrentModificationException e) {
			}
		}

		return newList;
	}

	/**
	 * Asks every assist engine for candidates; those with required position -1 go to the end,
	 * others are inserted at that position clamped to the size: with 3 candidates a position of 5
	 * goes to index 3 and 0 goes to the front.
	 */
	private void setAssistCandidates(String str) {
		if (mAssistEngines == null) {
			return;
		}
		if (mCandidates == null) {
			mCandidates = new ArrayList<ICandidate>();
		}
		int candsSize = getCandidatesCount();
		for (IAssistEngine engine: mAssistEngines) {
			List<AssistCandidate> assistCands = engine.getCandidates(str);
			if((assistCands != null)) {
				for (AssistCandidate candItem: assistCands) {
					int requiredPos = candItem.getRequiredPosition();
					try {
						// The running size is tracked by hand so each clamp uses the size after
						// earlier insertions.
						if (requiredPos == -1) {
							mCandidates.add(candItem);
							++candsSize;
						} else {
							mCandidates.add(Math.min(candsSize, requiredPos), candItem);
							++candsSize;
						}
					} catch (ConcurrentModificationException e) {
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Builds one analytics record for the event and passes it to Instrumentation; the keyboard is
	 * logged as "qwerty" only for the two QWERTY layouts and as "ninekey" for any other.
	 */
	public void sendLog(String candidateValue, String eventName, int index, String source, String eventType, String removeComposing) {

		Map<String, String> logItemDataMap = new HashMap<String, String>();
		String output = candidateValue;
		long endInputTime = System.currentTimeMillis();
		String inputString = "";
		//if backspace, it's better using the backspace string
		if(mStringForBackspace.indexOf("[B") >= 0){
			inputString = mStringForBackspace.toString();
		}
		else{
			inputString = getShownComposing();
		}
		
		String lanString = "";
		if(ImeContext.getInstance().isUsingChinese()){
			lanString = "CH";
		}else{
			lanString = "EN";
		}
		// set the log key/value
		logItemDataMap.put("Name" , eventName);
		logItemDataMap.put("Input Item", inputString);
		if(ImeContext.getInstance().getCurrentKeyboardId() != KeyboardParams.ID_QWERTY_EN && ImeContext.getInstance().getCurrentKeyboardId() != KeyboardParams.ID_QWERTY_ZH){
			logItemDataMap.put("Keyboard", "ninekey");
		}else{
			logItemDataMap.put("Keyboard", "qwerty");
		}
		logItemDataMap.put("output item", output);
		logItemDataMap.put("Position", "" + index);
		logItemDataMap.put("Application", this.mCurrentScenario);
		logItemDataMap.put("Source", source);
		logItemDataMap.put("Input time", "" + (endInputTime - mStartInputTime));
		logItemDataMap.put("Event Name", eventType);
		logItemDataMap.put("Language", lanString);
		// The input type becomes "swipe" as soon as any component has more than one char.
		String inputTypeString = "tap";
		int componentSize = mComposingViewComponentList.size();
		for (int i = 0; i < componentSize; i++) {
			if (mComposingViewComponentList.get(i).length() > 1) {
				inputTypeString = "swipe";
				break;
			}
		}
		logItemDataMap.put("Input Type",inputTypeString);
		
		// With two-stroke on, the track decoder also logs the consumed composing when there is
		// one.
		if(TwoStroke.getInstance().isTwoStrokeEnable()){
			if(removeComposing != null){
				mTrackDecoder.sendLog(removeComposing);
			}
		}
		
		System.out.println(logItemDataMap);
		
		Instrumentation.getInstance().addLog(logItemDataMap);
		
	
	}

	/**
	 * Removes the newest component from the engine and local state without adding a backspace
	 * marker; reInputAllHistroty calls it once for each undecoded component.
	 */
	@SuppressLint("Assert")
	public void deleteLastElement() {
		int composingLength = mComposing.length();
		if (composingLength >= 1) {
			assert mComposingViewComponentList.size() > 0;
			int length = mComposingViewComponentList.get(mComposingViewComponentList.size() - 1).length();
			assert mComposing.length() >= length;
			if (length == 1) {
				char ch = mComposing.charAt(mComposing.length() - 1);
				if (UrlEngine.isABC(ch) || UrlEngine.is123(ch)) {
					mMainEngine.removeEndingChar();
				}
			} else {
				mMainEngine.removeEndingString(length);
			}
			this.removeLastComposingComponent();
			if (mDuplexEngine.mDuplexEnabled
					&& ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH){
				mDuplexEngine.removeLastChar();
			}
		}
	}

	/**
	 * Appends a marker with the deleted component length, so a three-letter swipe adds "[B3]".
	 */
	public void buildStringForBackSpace(int index) {
		mStringForBackspace.append("[B" + index + "]");
	}

	/**
	 * Runs before the new component is appended, so the clock restarts only when the composing
	 * holds at most one char.
	 */
	private void markStartInputTime() {
		if (getCharacterComposingLength() <= 1) {
			mStartInputTime = System.currentTimeMillis();
		}
	}

	/**
	 * Puts the consumed composing back in front and restores the last consumed component group in
	 * its original order, leaving the stack one group shorter.
	 */
	private void addPrefixComposingComponent(String newComponent) {
		mComposing.insert(0, newComponent);
		int size = mHaveDecoderPinyin.size();
		if (size > 0) {
			List<String> decoderPinyin = mHaveDecoderPinyin.get(size - 1);
			int decoderPinyinSize = decoderPinyin.size();
			// Walking the group backward while inserting at 0 keeps the original order: ["ni",
			// "hao"] goes back as "ni", "hao".
			for (int i = decoderPinyinSize - 1; i >= 0; i--) {
				mComposingComponentList.add(0, decoderPinyin.get(i));
			}
			mHaveDecoderPinyin.remove(size - 1);
		}
	}

	/**
	 * Background query whose result replaces mCandidates only when it is non-null; a null result
	 * leaves the previous list, and showResults runs either way.
	 */
	class QueryCandidatesTask extends AsyncTask<String, Integer, List<ICandidate>> {

		@Override
		protected List<ICandidate> doInBackground(String... params) {
			// Waits for pending append and left-composing work, so the engine is queried on the
			// latest input.
			joinAppendThread();
			joinLeftComposingThread();
			return mMainEngine.getCandidates(params[0], mIfUpperCase);
		}
		
		/**
		 * Keeps joining in 1.5 s steps until the append thread is NEW or TERMINATED, so the query
		 * never runs alongside an append.
		 */
		void joinAppendThread() {
			// wait for append thread to exit
			while (mAppendThread != null &&
				mAppendThread.getState() != Thread.State.NEW &&
				mAppendThread.getState() != Thread.State.TERMINATED) {
				try {
					Logger.e(LOG_TAG, "The thread for appendNewTyping is still running.");
					mAppendThread.join(1500);
				} catch (ConcurrentModificationException e) {
					Logger.e(LOG_TAG, "ConcurrentModificationException when trying to append character.", e);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Joins the left-composing thread once, for at most 1.5 s, and then queries whatever state
		 * the engine has.
		 */
		void joinLeftComposingThread() {
			if (mLeftComposingThread != null && mLeftComposingThread.getState() != Thread.State.NEW &&
				mLeftComposingThread.getState() != Thread.State.TERMINATED) {
				try {
					Logger.e(LOG_TAG, "The thread for LeftComposingThread is still running." +
							"\nThread state: " + mLeftComposingThread.getState());
					mLeftComposingThread.join(1500);
				} catch (ConcurrentModificationException e) {
					Logger.e(LOG_TAG, "ConcurrentModificationException when trying to set left composing.", e);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Runs on the UI thread; exceptions while showing are logged so a bad result cannot crash
		 * the keyboard.
		 */
		@Override
		protected void onPostExecute(List<ICandidate> result) {
			try {
				if (result != null) {
					mCandidates = result;
				}
				showResults();
			} catch(ConcurrentModificationException e) {
				Logger.e(LOG_TAG, "ConcurrentModificationException when trying to show the candidates.", e);
			} catch (Exception e) { // other block like NPE in case of showCandidates
				Logger.e(LOG_TAG, "Exception when trying to show the candidates.", e);
			}

		}

	}

	public void setCandidateEnabled(boolean enabled) {
	}

	/**
	 * Records a new component in mComposing, the backspace history and both component lists, and
	 * marks the session as having started.
	 */
	private void addNewComposingComponent(String newComponent) {
		if(!isFenciEnabled) {
			isFenciEnabled = true;
			SelbeRio imeInstance = SelbeRio.getImeInstance();
			if(imeInstance != null) {
				imeInstance.updateKeyboardViewFenciState(isFenciEnabled);
			}
		}
		markStartInputTime();

		final int composingLen = mComposing.length();
		final int newComponentLen = newComponent.length();
		// Only tapped single letters record shift state; with composing length 3 and shift on,
		// index 3 becomes true, while a four-letter swipe clears indices 3 to 6.
		if (composingLen + newComponentLen < mIfUpperCase.length) {
			boolean ifUpperCase = mMainEngine.isShifted();
			if (newComponent.length() == 1) {
				mIfUpperCase[composingLen] = ifUpperCase;
			} else {
				for (int i = composingLen; i < composingLen + newComponentLen; i++) {
					mIfUpperCase[i] = false;
				}
			}
		} else {
			// At or beyond 128 chars the remaining slots are cleared; a composing already longer
			// than the array changes nothing.
			for (int i = composingLen; i < mIfUpperCase.length; i++) {
				mIfUpperCase[i] = false;
			}
		}

		mComposing.append(newComponent);

		mStringForBackspace.append(newComponent);
		mComposingComponentList.add(newComponent);
		mComposingViewComponentList.add(newComponent);
	}

	/**
	 * Stores copies of the alternatives so later edits by the pinyin popup or replaceElements do
	 * not change the caller's lists.
	 */
	private void addNewSelectablePinyinList(Pair<List<String>, List<Integer>> pinyinFrequency) {

		if (pinyinFrequency != null) {
			List<String> copyStringList = new ArrayList<String>(pinyinFrequency.first);
			mStrokeList.add(copyStringList);
			
			List<Integer> copyIntegerList = new ArrayList<Integer>(pinyinFrequency.second);
			mStrokeListFreq.add(copyIntegerList);
		}

	}

	/**
	 * Shows the list when it is non-empty and otherwise clears the view; a list that changes
	 * during the update is skipped.
	 */
	private void setCandsInCandidateView() {


		boolean showCandidatesWindow = getCandidatesCount() > 0;
		if (showCandidatesWindow && mCandidateView != null) {
			try {
				mCandidateView.setCandidates(mCandidates, showCandidatesWindow);
				mCandidateViewContainer.updateCandidateViewContainer();
			} catch (ConcurrentModificationException e) {
			}
		} else if (mCandidateView != null) {
			mCandidateView.clearCandidates();
		}


	}
	public void setDigitCount(int digitCount) {
		mDigitCount = 0;
	}
	
	/**
	 * Sends delete key events only when a connection is attached.
	 */
	public void commitBackspace() {
		if (mCurrentInputConnection != null) {
			// Sends a delete key to the editor.
			simulateTypingKey(KeyEvent.KEYCODE_DEL);
		}
	}
	
	/**
	 * Forwards a context-menu id such as android.R.id.selectAll to the editor.
	 */
	public void performAction(int action) {
		if (mCurrentInputConnection != null) {
			mCurrentInputConnection.performContextMenuAction(action);
		}
	}

	/**
	 * Sends the down and/or up event chosen by the type bits, but skips a right key at the end of
	 * text, a left key at the start, and an up key in an empty field.
	 */
	public void simulateTypingKey(int keyEventCode, int type) {
		if (mCurrentInputConnection == null) {
			return;
		}
		String textAfterCursor = (String)mCurrentInputConnection.getTextAfterCursor(10, 0);
		String textBeforeCursor = (String)mCurrentInputConnection.getTextBeforeCursor(10, 0);
		String selected = (String)mCurrentInputConnection.getSelectedText(0);
		// Events are always sent when surrounding text cannot be read, select mode is on, or text
		// is selected, because the edge tests then do not apply.
		if (mCurrentInputConnection != null && (textAfterCursor == null || textBeforeCursor == null || CursorWindow.mSelectMode || selected != null ||
				((!(textAfterCursor.length() == 0 && keyEventCode == KeyEvent.KEYCODE_DPAD_RIGHT))
				&& !(textBeforeCursor.length() == 0 && keyEventCode == KeyEvent.KEYCODE_DPAD_LEFT)
				&& !(textAfterCursor.length() == 0 && textBeforeCursor.length() == 0 && keyEventCode == KeyEvent.KEYCODE_DPAD_UP)))) {
			if((CursorWindow.KEYEVENT_TYPE_DOWN&type) == CursorWindow.KEYEVENT_TYPE_DOWN)
				mCurrentInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
			if((CursorWindow.KEYEVENT_TYPE_UP&type) == CursorWindow.KEYEVENT_TYPE_UP)
				mCurrentInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
		}
	}
	
	
	/**
	 * Moves the cursor to the start or end of the field.
	 */
	public void moveCursorToHeadOrTail(boolean moveToHead){
		
		if (mCurrentInputConnection != null){
			// HONEYCOMB and later have MOVE_HOME and MOVE_END key codes; older versions set the
			// selection from the extracted text length.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (moveToHead) {
						simulateTypingKey(KeyEvent.KEYCODE_MOVE_HOME);
				} else {
						simulateTypingKey(KeyEvent.KEYCODE_MOVE_END);
				}
				
			}
			else {
				if(moveToHead)
					mCurrentInputConnection.setSelection(0, 0);
				else {
					CharSequence temp = mCurrentInputConnection.getExtractedText(new ExtractedTextRequest(),0).text;
					if (temp != null) {
						int len = temp.length();
						mCurrentInputConnection.setSelection(len, len);	
					}	
				}
		     }
		  }
					
	}
	public int getDigitCount() {
		return mDigitCount;
	}

	/**
	 * Appends to the three pick lists together so they stay aligned index by index, and adds the
	 * text to mCharacter.
	 */
	private void commitToCharacter(String ChineseCharacter, String Pinyin, String FullPinyin, short[] reading) {
		mCharacterPinyinList.add(new Pair<String, String>(ChineseCharacter, Pinyin));
		mCharacterFullPinyinList.add(new Pair<String, String>(ChineseCharacter, FullPinyin));	
		mCharacterReadingList.add(new Pair<String, short[]>(ChineseCharacter, reading));
		mCharacter.append(ChineseCharacter);
	}

	private void clearCharacterPinyinList() {
		mCharacterPinyinList.clear();
		mCharacterFullPinyinList.clear();
		mCharacterReadingList.clear();
	}

	/**
	 * Empties the composing display and ends insert mode.
	 */
	public void clearComposingViewText() {
		setComposingViewText(new StringBuilder(), 1, false);
		mIsInsertPinyin = false;
	}

	/**
	 * The first cursor move after predictions only arms the flag, and the next one clears the
	 * candidates.
	 */
	public void onMoveingCursor(){
		if (mIfCleanPrediction) {
			try {
				clearComposingAndCandidates();
			} catch (Exception e) {
			}
		} else {
			mIfCleanPrediction = true;
		}
	}
	
	/**
	 * Returns the indexes where the shown and corrected composing differ over their common length:
	 * "nihap" against "nihao" gives [4].
	 */
	public List<Integer> GetCorrectedLetterPosition(){
		List<Integer> letterPositionGetString = null;
		
		String str = getShownComposing();
		String correctedStr = getCorrectedComposing();
		
		if (str != null && correctedStr != null) {
			letterPositionGetString = new ArrayList<Integer>();
			int minLength = 0;
			if (str.length() < correctedStr.length()) {
				minLength = str.length();
			} else {
				minLength = correctedStr.length();
			}
 			for(int i = 0; i < minLength; i++) {
 				if (str.charAt(i) != correctedStr.charAt(i)) {
 					letterPositionGetString.add(i);
 				}
 			}
		}
		return letterPositionGetString;
	}
	/**
	 * Shows the composing in the popup when the shown composing is non-empty, otherwise writes
	 * comp inline into the editor.
	 */
	private void setComposingViewText(StringBuilder comp, int newCursorPosition, boolean noFPrediction) {
		if(mMainEngine==null){
			setComposingText(comp.toString());
		}
		else{
			String showString = getShownComposing();
			if (showString != null && showString.length() > 0) {
				showComposingForView(showString);//显示候选区域的拼写
				
			}  else {
				setComposingText(comp.toString());
			}
		}	
	}

	public boolean isNinegridMode() {
		return mMainEngine.isNinegridMode();
	}	
	
	/**
	 * Duplex mode on the Chinese QWERTY keyboard shows the duplex engine's own spelling; otherwise
	 * the case-mapped string is shown, then the popup and the pinyin list are refreshed.
	 */
	private void showComposingForView(String str) {
		String mapUuperCaseStr = mMainEngine.mapUpperCase(str, mIfUpperCase);
		if (mDuplexEngine.mDuplexEnabled 
				&& ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH) {
			mComposingView.setComposingForView(getDuplexShowComposing());
		}else {
			mComposingView.setComposingForView(mapUuperCaseStr);
		}
		mComposingViewShownController.showComposingViewInWindow();
		//show the list for the left pinyin
		mPinyinListShowController.showPinyinList();
	}
	
	
	/**
	 * Replaces the view component at the index, rebuilds mComposing from the undecoded components,
	 * and moves the chosen pinyin to the front of that slot's alternatives.
	 */
	public void replaceElements(String pinyin,int replaceElecmentIndex){
		int size = mComposingViewComponentList.size();
		if(replaceElecmentIndex<size){
			mComposingViewComponentList.remove(replaceElecmentIndex);
			mComposingViewComponentList.add(replaceElecmentIndex,pinyin);
			reCalculateComposing();
			
			List<String> stringList=mStrokeList.get(replaceElecmentIndex);
			stringList.remove(pinyin);
			stringList.add(0, pinyin);
		}
	}
	
	/**
	 * Rebuilds mComposing from view components after the consumed count: view ["ni", "hao", "ma"]
	 * with two consumed gives "ma".
	 */
	private void reCalculateComposing(){
		mComposing.setLength(0);
		int haveDecoderSzie=getSumOfDecoderPinyin();
		int totalSize=mComposingViewComponentList.size();
		for(int i=haveDecoderSzie;i<totalSize;i++){
			String string=mComposingViewComponentList.get(i);
			mComposing.append(string);
		}
	}
	
	/**
	 * Copies the list without apostrophe entries, so indexes line up with real pinyin components.
	 */
	private final List<String> getPurePinyinList(List<String> pinyinList) {
		List<String> purePinyinList = new ArrayList<String>(pinyinList);
		Iterator<String> iter = purePinyinList.iterator();
		while (iter.hasNext()) {			
			if (iter.next().equals("'")) {
				iter.remove();
			}
		}
		return purePinyinList;
	}

	/**
	 * One component to replay through onNewComposing, with its alternatives and frequencies or
	 * null when there were none.
	 */
	private static class TypingHistoryItem {
		String input;
		List<String> pinyin;
		List<Integer> freq;
	}
	
	/**
	 * Builds the components to replay: all of them when nothing has been picked, otherwise only
	 * the undecoded ones after they are removed from the engine and local state; in delete mode
	 * the selected entry is left out first.
	 */
	private List<TypingHistoryItem> reInputAllHistroty(){
		List<String> purePinyinList = getPurePinyinList(mComposingViewComponentList);
		List<List<String>> strokeList = new ArrayList<List<String>>(mStrokeList);
		List<List<Integer>> strokeListFreq = new ArrayList<List<Integer>>(mStrokeListFreq);
		List<TypingHistoryItem> newInputList = new ArrayList<TypingHistoryItem>(purePinyinList.size());
		int i;
		// Deletion works on copies of the stroke lists, while the reserve lists are changed in
		// place.
		if(mIsDeleteSelectPinyin){
			// In single-pinyin mode the removal repeats once per char of the selected background
			// string, each time at the same index, so that many entries go.
			if(mComposingView.ismIsSelectSinglePinyin()){//控制双拼情况下的。
				for (i = 0; i < mComposingView.getBackgroundString().length(); i++) {

					if(mSelectPinyinIndex>=0){
						if(purePinyinList.size()>mSelectPinyinIndex){
							purePinyinList.remove(mSelectPinyinIndex);
						}
						if(mReservePinyinList.size()>mSelectPinyinIndex){
							mReservePinyinFrequencyList.remove(mSelectPinyinIndex);
							mReservePinyinList.remove(mSelectPinyinIndex);
						}
						if(strokeList.size()>mSelectPinyinIndex){
							strokeList.remove(mSelectPinyinIndex);
							strokeListFreq.remove(mSelectPinyinIndex);
						}
					}
				}	

			}else{
				// Otherwise one entry goes: ["ni", "hao", "ma"] with index 1 leaves ["ni", "ma"].
				if(purePinyinList.size()>mSelectPinyinIndex){
					purePinyinList.remove(mSelectPinyinIndex);
				}
				if(mReservePinyinList.size()>mSelectPinyinIndex){
					mReservePinyinFrequencyList.remove(mSelectPinyinIndex);
					mReservePinyinList.remove(mSelectPinyinIndex);
				}
				if(strokeList.size()>mSelectPinyinIndex){
					strokeList.remove(mSelectPinyinIndex);
					strokeListFreq.remove(mSelectPinyinIndex);
				}
			}
			
		}

		// With no picks yet, every pure component is replayed, with alternatives where a stroke
		// entry exists at the same index.
		if(this.getCharacterLength()==0){
			for (i = 0; i < purePinyinList.size(); i++) {

				TypingHistoryItem item = new TypingHistoryItem();
				item.input = purePinyinList.get(i);
				if (i < strokeList.size()) {
					item.pinyin = strokeList.get(i);
					item.freq = strokeListFreq.get(i);
				} else {
					item.pinyin = null;
					item.freq = null;
				}
				newInputList.add(item);
			}
		}else{
			// Components up to the consumed count belong to picked characters and are not
			// replayed.
			int candidateStartIndex=this.getSumOfDecoderPinyin();
			int needDeleteLength=mComposingViewComponentList.size()-candidateStartIndex;
			// Removes the undecoded components through the engine so the replay starts from the
			// state right after the last pick.
			for(i=0;i<needDeleteLength;i++){
				deleteLastElement();
			}

			// The replay count shrinks by the number of deleted entries, since the pure list is
			// already shorter.
			if(mIsDeleteSelectPinyin){
				if(mComposingView.ismIsSelectSinglePinyin()){
					needDeleteLength=needDeleteLength-mComposingView.getBackgroundString().length();
				}else{
					needDeleteLength=needDeleteLength-1;
				}
			}

			// Skips indexes past the end of the pure list, so a shortened list cannot throw here.
			for(i=0;i<needDeleteLength;i++){


				if((candidateStartIndex+i)<purePinyinList.size()){
					TypingHistoryItem item = new TypingHistoryItem();
					item.input = purePinyinList.get(candidateStartIndex+i);
					if (candidateStartIndex + i < strokeList.size()) {
						item.pinyin = strokeList.get(candidateStartIndex + i);
						item.freq = strokeListFreq.get(candidateStartIndex + i);

					} else {
						item.pinyin = null;
						item.freq = null;
					}
					newInputList.add(item);

				}
			}
		}
		return newInputList;
	}
	
	/**
	 * Feeds each item to onNewComposing, which adds it to the composing and queries candidates
	 * item by item.
	 */
	private void setNewComposingTextToEngine(List<TypingHistoryItem> eleList){
		// With no picks this is a fresh start, so local state and the engine are reset first.
		if(this.getCharacterLength()==0){//新打汉字情况下查看mCharcter的长度，如果为0，相当于新启动。
			clearWithoutInvalidateView();
		}
		for (int i = 0; i < eleList.size(); i++) {
			TypingHistoryItem elem = eleList.get(i);
			StringBuilder newTyping = new StringBuilder(elem.input);

			Pair<List<String>, List<Integer>> pinyinFrequency = null;
			if (elem.pinyin != null && elem.freq != null) {
				pinyinFrequency = new Pair<List<String>, List<Integer>>(elem.pinyin, elem.freq);
			}
			this.onNewComposing(newTyping, pinyinFrequency);
		}
	}

	
	/**
	 * Writes the case-mapped composing inline into the editor; for engines other than the English
	 * ones it also hides the composing view, its popup and the pinyin list.
	 */
	private void setComposingText(String str) {
		if (mCurrentInputConnection != null && str != null) {
			String mapUuperCaseStr = mMainEngine.mapUpperCase(str, mIfUpperCase);
			int newCursorPosition = 1;
			mCurrentInputConnection.setComposingText(mapUuperCaseStr, newCursorPosition);
		}

		// The English engines keep the composing popup state unchanged.
		if (mEngineId != BaseMainEngine.ID_ENGINE_EN_NINEGRID && mEngineId != BaseMainEngine.ID_ENGINE_EN_QWERTY) { 
				mComposingView.clearComposingForView() ;
				mPinyinListShowController.closePinyinList();
				mComposingViewShownController.closeComposingViewInWindow();
				mPinyinListShowController.closePinyinList();
		}
	}


	private void simulateTypingKey(int primaryCode) {
		if (mCurrentInputConnection != null) {
			mCurrentInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
			mCurrentInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
		}
	}

	/**
	 * Returns (2, 0) for different lengths; otherwise the count of differing chars and the last
	 * differing index: "shi" and "sha" give (1, 2), "ab" and "ba" give (2, 1).
	 */
	public Pair<Integer,Integer> calDistanceBetweenPinyin(String pinyin1,String pinyin2){
		if(pinyin1.length()!=pinyin2.length()){
			return new Pair<Integer, Integer>(2, 0);
		}else{
			int diffenceCount=0;
			int differenceCharacterIndex=0;
			for(int i=0;i<pinyin1.length();i++){
				if(pinyin1.charAt(i)!=pinyin2.charAt(i)){
					diffenceCount++;
					differenceCharacterIndex=i;
				}
			}
			return new Pair<Integer, Integer>(diffenceCount, differenceCharacterIndex);
		}

	}
	
	/**
	 * The first composing component shown is after the view's filtered pinyin and after all
	 * components consumed by picks.
	 */
	public int calculateStartShowIndex() {
		int startIndex = mComposingView.getBackgorundListSize();
		int sumDecoderSize = getSumOfDecoderPinyin();
		startIndex += sumDecoderSize;
		return startIndex;
	}
	
	
	
	/**
	 * Returns a copy of the engine's reading list while composing is active, and an empty list
	 * otherwise.
	 */
	public List<String> getPinyinList(){
		List<String> pinyinList=new ArrayList<String>();

		List<String> pinyinCands=mMainEngine.getReadingList();
		if(mComposing.length()>0&&pinyinCands!=null&&!pinyinCands.isEmpty()){
			Log.i("open pinyin lsit",  "hha" );
			pinyinList.addAll(pinyinCands);
			return pinyinList;
		}
		return pinyinList;
	}
	
	public List<String> getPinyinListForSelect(){
		return mMainEngine.getReadingListForSelect();
	}


	/**
	 * Cloud mode from the setting: 0 off, 1 Wi-Fi only, 2 any connection; the listener below keeps
	 * it current.
	 */
	private int mCloudCandidateStatus;

	private static final int CLOUD_CANDIDATE_DISABLE = 0;
	private static final int CLOUD_CANDIDATE_WIFI = 1;
	private static final int CLOUD_CANDIDATE_ANYTIME = 2;
	/**
	 * A cloud request is sent only when the composing is longer than 8 chars and the top candidate
	 * has at least 3 chars, e.g. "zhongguoren" (11) with "中国人" (3).
	 */
	private static final int CLOUD_ENABLE_PINYIN_COUNT = 8;
	private static final int CLOUD_ENABLE_CHAR_COUNT = 3;
	
	/**
	 * Stores the new setting value as the cloud mode.
	 */
	private final SettingMgr.ValueChangedListener mCloudCandidateListener
		= new SettingMgr.ValueChangedListener() {
		@Override
		public void onValueChanged(Class<?> field, String oldValue, String newValue) {
			mCloudCandidateStatus = Integer.parseInt(newValue);
		}
	};

	private boolean mForbiddenDisplayCloudCandidateResult = false;
	/**
	 * False while pinyin touch blocks cloud results, for an out-of-range mode, for mode 0, with no
	 * connection, or in Wi-Fi mode without Wi-Fi; true otherwise.
	 */
	public final boolean isCloudEngineReady() {
		if (mForbiddenDisplayCloudCandidateResult) {
			return false;
		} else if ((mCloudCandidateStatus < CLOUD_CANDIDATE_DISABLE) || (mCloudCandidateStatus > CLOUD_CANDIDATE_ANYTIME)) {	
			return false;
		} else if (mCloudCandidateStatus == CLOUD_CANDIDATE_DISABLE || !ConnectivityObserver.isConnectionOkay()) {	
			return false;
		} else {
			if (mCloudCandidateStatus == CLOUD_CANDIDATE_WIFI) {
				if (!ConnectivityObserver.isWifiReady()) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Reads the current setting before registering for changes, so the mode is set before any
	 * update arrives.
	 */
	private void initCloudCandidate() {
		mCloudCandidateStatus = Integer.parseInt(SettingMgr.getInstance().getValue(SettingField.CLOUD_CANDIDATE));
		SettingMgr.getInstance().addListener(SettingField.CLOUD_CANDIDATE, mCloudCandidateListener);
	}

	private final void forbiddenDisplayCloudCandidateResult(boolean forbiddenDisplay) {
		mForbiddenDisplayCloudCandidateResult = forbiddenDisplay;
	}
	
	private final boolean hasCloudCandidateFetched() {
		return null != mCloudCandidate;
	}
	
	private final int getCurrentCharCount() {
		int ret = 0;
		// With no candidate list this returns 0.
		List<ICandidate> candidates = mCandidates;
		// Works on a local copy so a change to the field after the null check cannot affect the
		// lock or the read.
		if (null == candidates) {
			return ret;
		}
		synchronized (candidates) {
			if (candidates.size() > 0) {
				ret = candidates.get(0).getCandidateValue().length();
			}
		}
		return ret;
	}
	
	/**
	 * Locks the list and returns its first candidate, or null when it is empty.
	 */
	private final ICandidate getFirstCandidate() {
		ICandidate ret = null;
		synchronized (mCandidates) {
			if ((null != mCandidates) && (mCandidates.size() > 0)) {
				ret = mCandidates.get(0);
			}
		}
		return ret;
	}
	
	private long mCurrentRequestId;
	/**
	 * Cancels any earlier request and hides the cloud popup, then sends a request only when the
	 * engine wants cloud, the mode is not nine-grid, no cloud candidate is stored, and both length
	 * limits are met.
	 */
	private final void initialFetchCloudCandidate() {
		CloudService.getInstance().cancelCloudTask();
		this.mComposingViewShownController.closeCloudCandidateViewInWindow();

		if (mMainEngine.needCloud() && !mMainEngine.isNinegridMode() && !hasCloudCandidateFetched() 
				&& getCurrentCharCount() >= CLOUD_ENABLE_CHAR_COUNT && mComposing.length() > CLOUD_ENABLE_PINYIN_COUNT) {
			ICandidate firstCand = getFirstCandidate();

			CloudService.CloudRequestParameter cloudRequest = new CloudService.CloudRequestParameter(mCurrentScenario, 
					mComposing.toString(), firstCand.getCandidateValue(), mCharacter.toString(), null);
			// The request id is stored so only the result of the latest request is accepted.
			mCurrentRequestId = cloudRequest.getRequestId();
			CloudService.getInstance().invokeCloudTask(cloudRequest, mCloudResultHandler);
		}	
	}
	
	/**
	 * Receives cloud status and results for the current request.
	 */
	private CloudService.CloudStatusObserver mCloudResultHandler = new CloudService.CloudStatusObserver() {

		// Updates the composing view's status mark, and hides the cloud popup when results are
		// blocked or the request has not finished.
		@Override
		public void onStatusChanged(CloudService.CloudStatus status) {
			if (mComposingView != null) {
				mComposingView.setCloudCandidateStatus(status);
			}
			if (null != mComposingViewShownController && mForbiddenDisplayCloudCandidateResult) {
				mComposingViewShownController.closeCloudCandidateViewInWindow();
				return;
			}

			if (CloudService.CloudStatus.CC_FINISHED != status && mComposingViewShownController != null) {
				mComposingViewShownController.closeCloudCandidateViewInWindow();
			}
		}

		// Accepts a result only for the latest request id, only when it differs from the top local
		// candidate, and only while the composing popup is showing.
		@Override
		public void onResult(CloudService.CloudResult cloudResult) {
			if (null != cloudResult && mCurrentRequestId == cloudResult.getRequestId()) {
				ICandidate firstCand = getFirstCandidate();
				if (firstCand == null || !firstCand.getCandidateValue().equals(cloudResult.getWordSC())) {
					if (mComposingViewShownController.mPopupWindow.isShowing()) {
						mCloudCandidate = CloudCandidate.create(cloudResult);
						mCloudCandidateView.setCloudCandidate(mCloudCandidate.getCandidateValue());
						mComposingViewShownController.showCloudCandidateViewInWindow();
						sendLog(mCloudCandidate.getCandidateValue(), "service", 0, "cloudengine", "cloudshown", null);
					}
				}
			} 
		}

	};
	
	/**
	 * Keeps the last five committed texts as context for the current input.
	 */
	private static class InputTextContext {

		private static final int MAX_PRECEDING_QUEUE_SIZE = 5;

		private BoundedLinkedList<String> mPrecedingText = new BoundedLinkedList<String>(
				MAX_PRECEDING_QUEUE_SIZE);

		public void pushPrecedingText(String text) {
			mPrecedingText.add(text);
		}

		public String getPrecedingText() {
			return mPrecedingText.toString();
		}

		public boolean isEmpty() {
			return mPrecedingText.isEmpty();
		}
	}

	/**
	 * Pushes the engine's reading list to the keyboard, or hides the keyboard list when the
	 * reading list is empty.
	 */
	public class PinyinListShowController {
		private List<String> mCurrentShowList = new ArrayList<String>();

		/**
		 * Clearing empties the old list; the field is then replaced by the fresh copy from
		 * getPinyinList.
		 */
		public void showPinyinList() {
			mCurrentShowList.clear();
			mCurrentShowList = getPinyinList();
			if (mCurrentShowList.isEmpty()) {
				if (mKeyboardManager != null) {
					mKeyboardManager.showListData(null, false);
				}
			} else if (mKeyboardManager != null) {
				mKeyboardManager.showListData(mCurrentShowList, true);
			}
		}

		public void closePinyinList() {
			if (mKeyboardManager != null) {
				mKeyboardManager.showListData(null, false);
			}
		}
	}

	/**
	 * Owns three popups above the candidate bar: the composing text on the left, and alternative
	 * pinyin or the cloud candidate on the right at the same height.
	 */
	public class ComposingViewShownController {

		private Button button0;
		private Button button1;
		private Button button2;
		/**
		 * Window location of the candidate container, filled when the composing or cloud popup is
		 * shown; the pinyin popup reuses the last stored value.
		 */
		private int[] position = new int[2];
		private PopupWindow mPopupWindow;
		private PopupWindow mCandidatePinyinPopupWindow;
		private PopupWindow mCloudCandidatePopupWindow;

		/**
		 * Clipping is turned off so the popups can sit above the keyboard window, and they do not
		 * interact with the input method.
		 */
		public ComposingViewShownController() {
			mPopupWindow = new PopupWindow(mAppContext);
			mPopupWindow.setClippingEnabled(false);
			mPopupWindow.setBackgroundDrawable(null);
			mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			
			mCandidatePinyinPopupWindow = new PopupWindow(mAppContext);
			mCandidatePinyinPopupWindow.setClippingEnabled(false);
			mCandidatePinyinPopupWindow.setBackgroundDrawable(null);
			mCandidatePinyinPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			
			mCloudCandidatePopupWindow = new PopupWindow(mAppContext);
			mCloudCandidatePopupWindow.setClippingEnabled(false);
			mCloudCandidatePopupWindow.setBackgroundDrawable(null);
			mCloudCandidatePopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			
		}
		/**
		 * Shows up to three alternatives for the selected pinyin; a click replaces the selected
		 * component or components with the chosen spelling and replays the composing through the
		 * engine.
		 */
		public void showCandidatePinyinInWindow(){
		//先检查是否需要隐藏 比如真实的拼音中含有特殊字符的时候，我们要隐藏~
			if(!mNeedShowCandidatePinyin){
				closeCandidatePinyinViewInWindow();
			}else{
				
				closeCloudCandidateViewInWindow();
				// In single-pinyin mode the click removes as many components as the selected
				// string has chars, and otherwise one; the chosen spelling then goes in at the
				// same index with a one-item alternatives list.
				View.OnClickListener listener=new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button selectButton=(Button)(v);
						String replaceString=selectButton.getText().toString();
						List<String> tempStringList = new ArrayList<String>();
						String composingViewSelectString =mComposingView.getBackgroundString();
						int usefulRange=composingViewSelectString.length();
						if(!mComposingView.ismIsSelectSinglePinyin()){
							usefulRange=1;
						}
						for (int i=0 ;i<usefulRange; i++) {
							if(mSelectPinyinIndex<mComposingViewComponentList.size()){
								mComposingViewComponentList.remove(mSelectPinyinIndex);
							}
							if(mSelectPinyinIndex<mStrokeList.size()){
								mStrokeList.remove(mSelectPinyinIndex);
							}
						}
							mComposingViewComponentList.add(mSelectPinyinIndex, replaceString);
							
							tempStringList.add(0, replaceString);
							mStrokeList.add(mSelectPinyinIndex, tempStringList);
						List<TypingHistoryItem> newItemList = reInputAllHistroty();
						setmIsTouchPinyin(false);
						setNewComposingTextToEngine(newItemList);
						setmIsReplaceSelectedPinyin(false);
					}
				};
				button0=mCandidatePinyinViewContainer.findViewById(R.id.candidate_pinyin0);
				button1=mCandidatePinyinViewContainer.findViewById(R.id.candidate_pinyin1);
				button2=mCandidatePinyinViewContainer.findViewById(R.id.candidate_pinyin2);
				int textColor=ComposingView.getmPaint().getColor();
				button0.setTextColor(textColor);
				button1.setTextColor(textColor);
				button2.setTextColor(textColor);
				button0.setOnClickListener(listener);
				button1.setOnClickListener(listener);
				button2.setOnClickListener(listener);
				button0.setVisibility(View.VISIBLE);
				button1.setVisibility(View.VISIBLE);
				button2.setVisibility(View.VISIBLE);
				// When mStrokeList is empty no text is set, so the buttons keep whatever they
				// showed before.
				int copySize=0;
				if(!mStrokeList.isEmpty()){
					// The offset adds the lengths of the undecoded view components before the
					// selection: view ["wo", "ni", "hao"] with two undecoded and index 2 gives 2.
					if(mComposingView.ismIsSelectSinglePinyin()){
						mIndexForGetPinyinList=0;
						for(int i=mComposingViewComponentList.size()-mComposingComponentList.size();i<mSelectPinyinIndex;i++){
							mIndexForGetPinyinList+=mComposingViewComponentList.get(i).length();
						}	
						mCandidatePinyinList=getPinyinListForSelect();
					}else{
						mCandidatePinyinList=new ArrayList<String>(mStrokeList.get(mSelectPinyinIndex));
					}
					// The spelling already selected is removed from the choices, and an empty list
					// closes the popup instead of showing blank buttons.
					if(mCandidatePinyinList!=null){
						mCandidatePinyinList.remove(mComposingView.getBackgroundString());
						copySize=mCandidatePinyinList.size();
						if(copySize==0){
							closeCandidatePinyinViewInWindow();
							return;
						}else if(copySize>=3){
							button0.setText(mCandidatePinyinList.get(0));
							button1.setText(mCandidatePinyinList.get(1));
							button2.setText(mCandidatePinyinList.get(2));
						}else if(copySize==2){
							button0.setText(mCandidatePinyinList.get(0));
							button1.setText(mCandidatePinyinList.get(1));
							button2.setVisibility(View.GONE);
						}else{
							button0.setText(mCandidatePinyinList.get(0));
							button1.setVisibility(View.GONE);
							button2.setVisibility(View.GONE);
						}
					}
					
				}
					
					// Measured width fits the visible buttons, and the height matches the
					// composing container so both popups line up.
					mCandidatePinyinViewContainer.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					int width = mCandidatePinyinViewContainer.getMeasuredWidth();
					int height =mComposingViewContainer.getMeasuredHeight();

					mCandidatePinyinPopupWindow.setContentView(mCandidatePinyinViewContainer);
					mCandidatePinyinPopupWindow.setWidth(width);
					mCandidatePinyinPopupWindow.setHeight(height);
					if (!mCandidatePinyinPopupWindow.isShowing()) {
						mCandidatePinyinPopupWindow.showAtLocation(mCandidateViewContainer, Gravity.RIGHT | Gravity.TOP, position[0],
								position[1] - height);
					} else {
						mCandidatePinyinPopupWindow.update(position[0], position[1] - height,
								mCandidatePinyinPopupWindow.getWidth(), mCandidatePinyinPopupWindow.getHeight());
					}
				}

			}
		public void closeCandidatePinyinViewInWindow() {
			if (mCandidatePinyinPopupWindow != null && mCandidatePinyinPopupWindow.isShowing()) {
				mCandidatePinyinPopupWindow.dismiss();
			}
		} 
		/**
		 * Measures the composing container and places it so its bottom edge meets the top of the
		 * candidate bar, showing it or moving an existing popup.
		 */
		public void showComposingViewInWindow() {
			mPopupWindow.setContentView(mComposingViewContainer);

			mCandidateViewContainer.getLocationInWindow(position);
			mComposingViewContainer.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int width = mComposingViewContainer.getMeasuredWidth();
			int height = mComposingViewContainer.getMeasuredHeight();
			
			mPopupWindow.setWidth(width);
			mPopupWindow.setHeight(height);
			if (!mPopupWindow.isShowing()) {
				mPopupWindow.showAtLocation(mCandidateViewContainer, Gravity.LEFT | Gravity.TOP, position[0],
						position[1] - height);
			} else {
				mPopupWindow.update(position[0], position[1] - height, mPopupWindow.getWidth(), mPopupWindow.getHeight());
			}
		}


		/**
		 * Also closes the pinyin popup, which is placed relative to this one.
		 */
		public void closeComposingViewInWindow() {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}

			closeCandidatePinyinViewInWindow();
		}

		/**
		 * Uses the same placement as the pinyin popup; when mNeedShowCandidatePinyin is false it
		 * closes the pinyin popup and does not show the cloud one.
		 */
		public void showCloudCandidateViewInWindow() {
			
				if(!mNeedShowCandidatePinyin){
					closeCandidatePinyinViewInWindow();
				}else{
					mCloudCandidatePopupWindow.setContentView(mCloudCandidateViewContainer);

					mCandidateViewContainer.getLocationInWindow(position);
					mCloudCandidateViewContainer.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					int width = mCloudCandidateViewContainer.getMeasuredWidth();
					int height = mComposingViewContainer.getMeasuredHeight();

					mCloudCandidatePopupWindow.setWidth(width);
					mCloudCandidatePopupWindow.setHeight(height);
					if (!mCloudCandidatePopupWindow.isShowing()) {
						mCloudCandidatePopupWindow.showAtLocation(mCandidateViewContainer, Gravity.RIGHT | Gravity.TOP, position[0],
								position[1] - height);
					} else {
						mCloudCandidatePopupWindow.update(position[0], position[1] - height,
								mCloudCandidatePopupWindow.getWidth(), mCloudCandidatePopupWindow.getHeight());
					}
				}

		}

		public void closeCloudCandidateViewInWindow() {
			if (mCloudCandidatePopupWindow != null && mCloudCandidatePopupWindow.isShowing()) {
				mCloudCandidatePopupWindow.dismiss();
			}
		}
	}
		
	/**
	 * Starts from the setting, and every updateCandidates replaces it with the engine's value.
	 */
	private boolean mIfErrorCorrection = false;
	/**
	 * The correction mark shows only with error correction on, the Chinese QWERTY keyboard and
	 * duplex off.
	 */
	public void setIfErrorCorrection(boolean ifErrorCorrection) {
		mIfErrorCorrection = ifErrorCorrection;
		if (mIfErrorCorrection
				&& (ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH)
				&& !mDuplexEngine.mDuplexEnabled) {
			mComposingView.setNeedShowCorrectFlag(true);
		} else {
			mComposingView.setNeedShowCorrectFlag(false);
		}
		
	}
	
	/**
	 * Fetches the engine's full candidate list for the drop-down, keeping the current top
	 * candidate first and adding assist candidates again before dedup.
	 */
	class FetchFullCandidatesTask extends AsyncTask<String, Integer, List<ICandidate>> {

		@Override
		protected List<ICandidate> doInBackground(String... params) {
			return mMainEngine.getFullCandidates();
		}

		@Override
		protected void onPostExecute(List<ICandidate> result) {
			// Empty or null results leave the current list unchanged.
			try {
				if (result != null && !result.isEmpty()) {
					if (mCandidates != null && !mCandidates.isEmpty()) {
						result.add(0, mCandidates.get(0));
					}
					mCandidates = result;
					setAssistCandidates(mComposing.toString());
					mCandidates = dedupCandidates();
					setCandsInCandidateView();
				}
			} catch (ConcurrentModificationException e) {
				Logger.e(LOG_TAG, "ConcurrentModificationException when trying to show the candidates.", e);
			} catch (Exception e) { // other block like NPE in case of showCandidates
				Logger.e(LOG_TAG, "Exception when trying to show the candidates.", e);
			}

		}
	}

	/**
	 * Whether the drop-down is open, passed to the engine when it sets the left composing.
	 */
	private boolean ifNeedFullCandidates() {
		return mCandidateViewContainer.dropDownStatus();
	}

	/**
	 * Starts a new full-candidates task each call, since an AsyncTask runs only once.
	 */
	public void getFullCandidates() {
		FetchFullCandidatesTask getFullCandsTask = new FetchFullCandidatesTask();
		getFullCandsTask.execute(new String[]{mComposing.toString()});
	}
	/**
	 * Gives all three popup containers the skin's input background color.
	 */
	public void updateInfoForSkin(ImeCandidateSkinInfo candidateSkinInfo) {
		mComposingViewContainer.setBackgroundColor(candidateSkinInfo.inputBG);
		mCandidatePinyinViewContainer.setBackgroundColor(candidateSkinInfo.inputBG);
		mCloudCandidateViewContainer.setBackgroundColor(candidateSkinInfo.inputBG);
	}
}
