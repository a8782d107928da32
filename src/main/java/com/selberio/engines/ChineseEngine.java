/*
 * Turns keyboard taps, swipe tracks and typed characters into pinyin readings and feeds them to a
 * CandManager that builds Chinese candidates. The CandManager is built on a background thread, and
 * until it exists most speller methods restart the load and return null or do nothing. Touch
 * points and velocities are gathered by gesture detector callbacks into two parallel lists.
 * TrackDecoder reads those lists on moves, for a shown preview, and on release, for a ranked
 * pinyin list that goes into the composing manager. Settings for association, error correction,
 * duplex and fuzzy pinyin are read once at construction and kept current by listeners.
 */
package com.selberio.engines;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.selberio.candidates.ICandidate;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.TwoStroke;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.track.TrackDecoder;
import com.selberio.twoStroke.GetValidPinyin;
import com.selberio.twoStroke.MyGestureDetector;
import com.selberio.util.Logger;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

public class ChineseEngine extends BaseMainEngine {
    private static final String LOG_TAG = ChineseEngine.class.getSimpleName();
    /**
     * Passed as the second constructor argument when loadDict builds the CandManager.
     */
    private static final int MAX_CANDIDATE_NUMBER = 2500;
    /**
     * In two-stroke mode a drag is previewed each time a move event finds a nonzero multiple of
     * this many points. For example, a preview at 3 points is followed by clearing the lists, so
     * the next preview waits for 3 fresh points.
     */
    private static final int GAP_FOR_DECODER = 3; // this const values can be tune.

    /**
     * Stays null until the loader thread's loadDict finishes building it; most methods below test
     * it and call initialization when it is missing.
     */
    CandManager candmgr;
    private TrackDecoder mTrackDecoder;
    private MyGestureDetector mGestureDetector;
    private ChEnglishEngine mChEngEngine;
    private PredictionEngine mPredictionEngine;
    /**
     * Set true on each ACTION_DOWN and cleared once the decoder first yields pinyin for the
     * gesture.
     */
    private boolean mIsStartTrackInput = true;

    /**
     * Timestamp of the last ACTION_DOWN, used to give fingerTapUp the gesture duration in
     * milliseconds.
     */
    private long mStartTouchTime;
    /**
     * Parallel to mScrollVelocity: the velocity at index i belongs to the point at index i. Both
     * are filled by the gesture callbacks, read by the decoder and emptied together by
     * initializeVariable.
     */
    private List<Point> mScrollPoints = new ArrayList<Point>();
    private List<PointF> mScrollVelocity = new ArrayList<PointF>();
    /**
     * True from ACTION_DOWN until the first onScroll, which then records the down point before the
     * current point.
     */
    private boolean mHasUsedStartPoint;
    /**
     * When true, onSingleTapup records no tap point.
     */
    private boolean mIsMultiTouch;
    /**
     * Loader thread running initLexicon; checkThreadStatus replaces it only when it is null or has
     * terminated.
     */
    private Thread mThread;

    /**
     * Master switch for fuzzy pinyin; the per-pair flags below reach CandManager only while this
     * is true.
     */
    private boolean mFuzzy_Enabled = false;
    private boolean mFuzzy_Z_ZH = false;
    private boolean mFuzzy_C_CH = false;
    private boolean mFuzzy_S_SH = false;
    private boolean mFuzzy_AN_ANG = false;
    private boolean mFuzzy_EN_ENG = false;
    private boolean mFuzzy_IN_ING = false;
    private boolean mFuzzy_L_N = false;
    private boolean mFuzzy_F_H = false;
    private boolean mFuzzy_R_L = false;
    private boolean mFuzzy_IAN_IANG = false;
    private boolean mFuzzy_UAN_UANG = false;
    private boolean mIfPrediction = true;
    private boolean mIfErrorCorrection = true;
    private boolean mDuplexEnable = false;
    public boolean mFirstCandHasEnglish = false;
    /**
     * Copied from mIfErrorCorrection each time a released gesture is accepted in
     * handleActionUpEvent.
     */
    public boolean mCorrectionEnglish = false;

    public ChineseEngine(Context context, KeyboardManager keyboard) {
        super(context, keyboard);
        this.mKeyboardManager = keyboard;
        // Created only for what its constructor does; the reference is not kept.
        new GetValidPinyin(mAppContext);
        mTrackDecoder = TrackDecoder.getInstance();
        // TrackDecoder is a shared singleton, so it is given this engine's keyboard manager to map
        // touch positions to keys.
        mTrackDecoder.updateKeyboardManager(this.mKeyboardManager);
        this.mGestureDetector = initializeGestureDetector(mAppContext);
        mChEngEngine = new ChEnglishEngine(context, keyboard);
        // mChEngEngine must exist before this call, because the loader thread passes it to the
        // CandManager constructor.
        initialization();
        mPredictionEngine = new PredictionEngine(mAppContext, null);

        // Initialize fuzzy control
        initFuzzyStatus();

        SettingMgr.SettingMgrImpl setMgr = SettingMgr.getInstance();
        // Boolean.parseBoolean yields false for null or any text other than "true" (ignoring
        // case), so a missing setting reads as off.
        mIfPrediction = Boolean.parseBoolean(setMgr.getValue(SettingField.CHINESE_ASSOCIATION));
        mIfErrorCorrection = Boolean.parseBoolean(setMgr.getValue(SettingField.ERROR_CORRECTION));
        mDuplexEnable = Boolean.parseBoolean(setMgr.getValue(SettingField.DUPLEX_ENABLE));
        // Only a change reported with type boolean.class updates the flag; any other type is
        // logged and the old value kept.
        setMgr.addListener(SettingField.CHINESE_ASSOCIATION, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class)
                  mIfPrediction = Boolean.parseBoolean(newValue);
                else {
                  Logger.e(LOG_TAG, "Invalid parameter type for AUTO_APPEND_SPACE");
                }
            }
        });
        // The composing manager holds its own copy of this flag, so the new value is pushed to it
        // when that manager exists.
        setMgr.addListener(SettingField.ERROR_CORRECTION, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mIfErrorCorrection = Boolean.parseBoolean(newValue);
                    if (mComposingCandidatesMgr != null) {
                        mComposingCandidatesMgr.setIfErrorCorrection(mIfErrorCorrection);
                    }
                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for ERROR_CORRECTION");
                }
            }
        });
        // Read by appendNewString to decide whether pinyin frequencies are forwarded.
        setMgr.addListener(SettingField.DUPLEX_ENABLE, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mDuplexEnable = Boolean.parseBoolean(newValue);
                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for DUPLEX_ENABLE");
                }
            }
        });
    }

    /**
     * Starts loading only while candmgr is null. A thread already started and still alive is left
     * alone, since starting it twice would throw IllegalThreadStateException. For example, if the
     * CandManager constructor threw, candmgr stays null and the thread terminates, so the next
     * call builds a fresh thread and retries.
     */
    private void initialization() {
        if(candmgr == null)
        {
            checkThreadStatus();
            if(mThread.getState() == Thread.State.NEW)
                mThread.start();
        }
    }

    /**
     * Reuses a thread that is NEW or still running; otherwise makes a new one, so a finished load
     * can be retried.
     */
    private void checkThreadStatus() {
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(initLexicon);
        }
    }

    Runnable initLexicon = new Runnable() {
        @Override
        public void run() {
            loadDict();
        }
    };

    /**
     * Runs on the loader thread. The nine-grid mode known at load time is applied here, because
     * setKeyboardType cannot reach a CandManager that does not yet exist. Fuzzy patterns are
     * applied after that, then onResume. An exception is caught and dropped, and if it came from
     * the constructor, candmgr stays null.
     */
    private void loadDict() {
        try {
            candmgr = new CandManager(mAppContext, MAX_CANDIDATE_NUMBER, mChEngEngine);
            if (mIsNinegrid) {
                candmgr.setT9Mode();
            }
            updateFuzzyStatus();
            candmgr.onResume();
        }
        catch (Exception e) {
        }
    }

    /**
     * Called once from the constructor. It loads all twelve fuzzy flags, then registers one
     * listener per flag. Each listener stores its new value and calls updateFuzzyStatus, so any
     * single change rebuilds the whole pattern set.
     */
    void initFuzzyStatus() {
        SettingMgr.SettingMgrImpl setMgr = SettingMgr.getInstance();

        mFuzzy_Enabled = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_ENABLE));
        mFuzzy_Z_ZH = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_Z_ZH));
        mFuzzy_C_CH = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_C_CH));
        mFuzzy_S_SH = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_S_SH));
        mFuzzy_AN_ANG = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_AN_ANG));
        mFuzzy_EN_ENG = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_EN_ENG));
        mFuzzy_IN_ING = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_IN_ING));
        mFuzzy_L_N = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_L_N));
        mFuzzy_F_H = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_F_H));
        mFuzzy_R_L = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_R_L));
        mFuzzy_IAN_IANG = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_IAN_IANG));
        mFuzzy_UAN_UANG = Boolean.parseBoolean(setMgr.getValue(SettingField.FUZZY_UAN_UANG));

        // Turning the master switch on or off reapplies every pair, since updateFuzzyStatus reads
        // all flags each time.
        setMgr.addListener(SettingField.FUZZY_ENABLE, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_Enabled = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_ENABLE");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_Z_ZH, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_Z_ZH = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_Z_ZH");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_C_CH, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_C_CH = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_C_CH");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_S_SH, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_S_SH = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_S_SH");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_AN_ANG, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_AN_ANG = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_AN_ANG");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_EN_ENG, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_EN_ENG = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_EN_ENG");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_IN_ING, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_IN_ING = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_IN_ING");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_L_N, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_L_N = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_L_N");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_F_H, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_F_H = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_F_H");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_R_L, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_R_L = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_R_L");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_IAN_IANG, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_IAN_IANG = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_IAN_IANG");
                }
            }
        });

        setMgr.addListener(SettingField.FUZZY_UAN_UANG, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mFuzzy_UAN_UANG = Boolean.parseBoolean(newValue);
                    updateFuzzyStatus();
                }
                else {
                    Logger.e(LOG_TAG, "Invalid parameter type for FUZZY_UAN_UANG");
                }
            }
        });
    }

    /**
     * Does nothing while candmgr is null; loadDict calls it again once the manager exists.
     * Patterns are cleared first and then re-added for every enabled pair, so switching a pair off
     * removes it. For example, with the master on and only Z_ZH and L_N on, the patterns "z:zh"
     * and "l:n" are set, and events Fuzzy/Enable, Fuzzy_z_zh/Enable and Fuzzy_l_n/Enable are sent.
     */
    void updateFuzzyStatus() {
        if (candmgr != null) {
            candmgr.clearFuzzyPatterns();
            // With the master off, the patterns stay cleared while the per-pair flags keep their
            // values for when it is turned back on.
            if (!mFuzzy_Enabled) {
                Instrumentation.getInstance().sendActionInstr("Fuzzy", "disable");

            }
            else {
                Instrumentation.getInstance().sendActionInstr("Fuzzy", "Enable");

                if (mFuzzy_Z_ZH) {
                    candmgr.setFuzzyPattern("z:zh");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_z_zh", "Enable");

                }
                if (mFuzzy_C_CH) {
                    candmgr.setFuzzyPattern("c:ch");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_c_ch", "Enable");

                }
                if (mFuzzy_S_SH) {
                    candmgr.setFuzzyPattern("s:sh");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_s_sh", "Enable");

                }
                if (mFuzzy_AN_ANG) {
                    candmgr.setFuzzyPattern("an:ang");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_an_ang", "Enable");

                }
                if (mFuzzy_EN_ENG) {
                    candmgr.setFuzzyPattern("en:eng");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_en_eng", "Enable");

                }
                if (mFuzzy_IN_ING) {
                    candmgr.setFuzzyPattern("in:ing");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_in_ing", "Enable");

                }
                if (mFuzzy_L_N) {
                    candmgr.setFuzzyPattern("l:n");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_l_n", "Enable");

                }
                if (mFuzzy_F_H) {
                    candmgr.setFuzzyPattern("f:h");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_f_h", "Enable");

                }
                if (mFuzzy_R_L) {
                    candmgr.setFuzzyPattern("r:l");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_r_l", "Enable");

                }
                if (mFuzzy_IAN_IANG) {
                    candmgr.setFuzzyPattern("ian:iang");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_ian_iang", "Enable");

                }
                if (mFuzzy_UAN_UANG) {
                    candmgr.setFuzzyPattern("uan:uang");
                    Instrumentation.getInstance().sendActionInstr("Fuzzy_uan_uang", "Enable");

                }
            }
        }
    }

    /************************************TouchEvent Handle******************************START*****/
    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        // The base class sees each event first; the tracking below runs only when two-stroke input
        // or error correction is on, and the method returns false in every case.
        super.onTouch(motionEvent);
        if (TwoStroke.getInstance().isTwoStrokeEnable() || mIfErrorCorrection) {

            final int action = motionEvent.getAction();
            final int actionCode = motionEvent.getActionMasked();

            // With only error correction on, move events are withheld from the detector, so it
            // receives down, up and other actions but not the drag itself.
            if (TwoStroke.getInstance().isTwoStrokeEnable() || actionCode != MotionEvent.ACTION_MOVE) {
                // Pass the event to the gesture detector.
                mGestureDetector.onTouchEvent(motionEvent);
            }

            // actionCode is already the masked action, so the AND equals actionCode. For example,
            // a second finger going down gives action 0x105, masked 5, and 5 & 0x105 is 5, which
            // does not match ACTION_DOWN (0).
            if ((actionCode & action) == (MotionEvent.ACTION_DOWN)) {
                this.mStartTouchTime = System.currentTimeMillis();
                // Makes the next onScroll record the touch-down point ahead of the drag points.
                this.mHasUsedStartPoint = true;
                // start track input
                mIsStartTrackInput = true;
            }

            if (TwoStroke.getInstance().isTwoStrokeEnable() && (actionCode & action) == (MotionEvent.ACTION_MOVE)) {
                // The size test runs before the list is cleared below, so each preview covers only
                // the points added since the last one.
                if (mScrollPoints.size() > 0 && (mScrollPoints.size() % GAP_FOR_DECODER) == 0) {
                    mNeedHandleOnKey = false;
                    handleActionMoveEvent();
                    // Clearing here means the final ACTION_UP decode receives only the points
                    // gathered after the last preview.
                    initializeVariable();
                }
            }

            // The detector has already been given this event above, before the gesture is decoded
            // and the lists are emptied.
            if ((actionCode & action) == (MotionEvent.ACTION_UP)) {
                if (!this.mHasUsedStartPoint) {
                }
                // Assumes the composing manager exists by the time a touch is released.
                mComposingCandidatesMgr.setmIsTouchPinyin(false);
                handleActionUpEvent();
                initializeVariable();
            }
        }

        return false;
    }

    /**
     * Returns true only when the position maps to a key (index not -1) whose keycode is an upper-
     * or lower-case letter code point. For example, a key with code 'a' (97) counts, while a digit
     * or space key does not.
     */
    private boolean hasTouchLetterRegion(MotionEvent motionEvent) {
        boolean result = false;
        int tapX = (int) motionEvent.getX();
        int tapY = (int) motionEvent.getY();
        int keyIndex = this.mKeyboardManager.getKeyIndicesFromPosition(tapX, tapY);
        if (keyIndex != -1) {
            int keycode = this.mKeyboardManager.getKeycodeFromIndex(keyIndex);
            if (Character.isLowerCase(keycode) || Character.isUpperCase(keycode)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds one decoded syllable to the reserve lists and the composing view. Without insert mode
     * it is appended at the end. In insert mode it is placed at the cursor: the trailing reserved
     * elements are removed from the view, the new syllable is composed, and then those reserved
     * elements are composed again from the end of the reserve list. The pinyin list and the
     * frequency list must stay the same length and in the same order.
     */
    private void updateComposingAndCandidates(StringBuilder newTyping, Pair<List<String>, List<Integer>> pinyinFrequency) {
        if (newTyping != null && newTyping.length() > 0) {
            if (mComposingCandidatesMgr.ismIsReplaceSelectedPinyin()) {
                mComposingCandidatesMgr.deletePinyinSelected();
            }
            List<Point> copyPoints = new ArrayList<Point>();
            copyPoints.addAll(this.mScrollPoints);

            // Read before any change, so the counts reflect the composing state before this
            // syllable is added.
            int tempReserveLength = mComposingCandidatesMgr.getmComposingView().getmReserveLength();
            int tempListLength = (mComposingCandidatesMgr.getmComposingViewComponentList().size());

            if (mComposingCandidatesMgr.ismIsInsertPinyin()) {
                // When inserting a one-letter top result, both lists are trimmed to that single
                // entry by removing index 1 repeatedly. For example, ["a","ai","an"] loses two
                // entries and becomes ["a"], and the frequency list is trimmed to its first value
                // in the same way.
                if ((pinyinFrequency.first.get(0)).length() == 1) {
                    int loopRange = pinyinFrequency.first.size() - 1;
                    for (int i = 0; i < loopRange; i++) {
                        pinyinFrequency.first.remove(1);
                        pinyinFrequency.second.remove(1);
                    }
                }
            }

            if (!mComposingCandidatesMgr.ismIsInsertPinyin()) {
                mComposingCandidatesMgr.getmReservePinyinList().add(newTyping);
                mComposingCandidatesMgr.getmReservePinyinFrequencyList().add(pinyinFrequency);

            } else {
                // Insert position is the smaller of the reserve list size and the count of
                // components before the reserved tail. For example, with 5 components, 2 reserved
                // and a reserve list of 4, the new entry goes at index 3. A negative result skips
                // the insert.
                int pos = Math.min(
                        mComposingCandidatesMgr.getmReservePinyinList().size(),
                        tempListLength - tempReserveLength);
                if (pos >= 0) {
                    mComposingCandidatesMgr.getmReservePinyinList().add(pos,
                            newTyping);
                    mComposingCandidatesMgr.getmReservePinyinFrequencyList()
                            .add(pos, pinyinFrequency);
                }
            }
            if (mComposingCandidatesMgr.ismIsInsertPinyin()) {
                for (int i = 0; i < tempReserveLength; i++) {
                    mComposingCandidatesMgr.deleteLastElement();
                }
            }
            this.mComposingCandidatesMgr.onNewComposing(newTyping,
                    pinyinFrequency);

            // Read after onNewComposing, so the indices below point at the last tempReserveLength
            // reserve entries. For example, with size 5 and 2 reserved, these are indices 3 and 4.
            int tempSize = mComposingCandidatesMgr.getmReservePinyinList()
                    .size();
            if (mComposingCandidatesMgr.ismIsInsertPinyin()) {
                List<StringBuilder> copyReservePinyinList = mComposingCandidatesMgr
                        .getmReservePinyinList();
                List<Pair<List<String>, List<Integer>>> copyReservePinyinFrequencyPair = mComposingCandidatesMgr
                        .getmReservePinyinFrequencyList();
                for (int i = 0; i < tempReserveLength; i++) {
                    int getIndex = tempSize - tempReserveLength + i;
                    if (copyReservePinyinList.size() > getIndex) {
                        mComposingCandidatesMgr.onNewComposing(
                                copyReservePinyinList.get(getIndex),
                                copyReservePinyinFrequencyPair.get(getIndex));
                    }
                }
            }
        }
    }

    /**
     * Shows a preview of the decoded pinyin during a drag without touching the reserve lists.
     */
    private void updateShownComposing(StringBuilder newTyping, List<String> pinyinList) {
        if (newTyping != null && newTyping.length() > 0) {
            List<Point> copyPoints = new ArrayList<Point>();
            copyPoints.addAll(this.mScrollPoints);
            mComposingCandidatesMgr.onNewShownComposing(newTyping, pinyinList);
        }
    }

    private void handleActionMoveEvent() {
        // Decodes the points gathered so far into one pinyin string. Nothing is shown when the
        // result is empty or when the base class does not need track decoding.
        String singlePinyin = mTrackDecoder.appendPoint(mScrollPoints, mScrollVelocity);
        StringBuilder pinyin = new StringBuilder();
        if (singlePinyin != null && singlePinyin.length() != 0) {
            if (mIsNeedTrackDecoder) {
                if (this.mIsStartTrackInput) {
                    this.mIsStartTrackInput = false;
                }

                pinyin.append(singlePinyin);
                // The underline is turned off for the preview; handleActionUpEvent turns it back
                // on for committed input.
                mComposingCandidatesMgr.getmComposingView().setmNeedShowDownLine(false);
                updateShownComposing(pinyin, null);
            }
        }
    }

    private void handleActionUpEvent() {
        long now = System.currentTimeMillis();
        // The duration is the gap between release and the last ACTION_DOWN. For example, a down at
        // 1000 ms and a release at 1250 ms passes 250.
        Pair<List<String>, List<Integer>> pinyinFrequency = mTrackDecoder.fingerTapUp(mScrollPoints,
                mScrollVelocity, (int) (now - mStartTouchTime), true);

        StringBuilder pinyin = new StringBuilder();

        if (pinyinFrequency != null && pinyinFrequency.first != null && !pinyinFrequency.first.isEmpty()) {
            // Accepted when track decoding is needed or, failing that, when no scroll occurred, so
            // a plain tap can still compose.
            if (mIsNeedTrackDecoder || !mHasScrolled) {
                String pinyinPart;
                // Only the top result becomes the composing text; the full ranked list travels on
                // with pinyinFrequency.
                pinyinPart = pinyinFrequency.first.get(0);
                if (mIsStartTrackInput) {
                    this.mIsStartTrackInput = false;
                }
                pinyin.append(pinyinPart);
                mCorrectionEnglish = mIfErrorCorrection;

                mComposingCandidatesMgr.getmComposingView().setmNeedShowDownLine(true);
                // A syllable joined from a consonant stroke and this vowel stroke replaces the consonant.
                if (mTrackDecoder.isJoined()) {
                    mComposingCandidatesMgr.deleteLastElement();
                }
                updateComposingAndCandidates(pinyin, pinyinFrequency);
            }
        }
    }

    /**
     * Both lists are cleared together to keep them index-aligned.
     */
    private void initializeVariable() {
        mScrollPoints.clear();
        mScrollVelocity.clear();
    }

    /************************************TouchEvent Handle******************************END******/
    @Override
    public boolean getCorrectionEnglish() {
        // True only when error correction is on and the first candidate has no English; candmgr
        // must already exist.
        return (!(candmgr.firstCandHasEnglish)&mIfErrorCorrection);
    }
    /************************************Speller Engine******************************START******/
    @Override
    public boolean isValidTyping(String inputString) {
        // Accepts any string; characters are filtered later by appendNewTyping and
        // appendNewString.
        return true;
    }

    @Override
    public void appendNewTyping(char typing) {
        // While loading, the character is dropped and loading is retried; once loaded, only
        // characters accepted by UrlEngine.isABC or is123 are passed on, lower-cased.
        if(candmgr == null)
        {
            initialization();
            Log.e(LOG_TAG,"candmgr is null pointer");
        }
        else if(UrlEngine.isABC(typing) || UrlEngine.is123(typing)) {
            char toLowerCase = Character.toLowerCase(typing);
            candmgr.appendChar(toLowerCase);
        }
    }

    @Override
    public void appendNewString(String typing, Pair<List<String>, List<Integer>> pinyinFrequency) {
        if(candmgr == null)
        {
            initialization();
            Log.e(LOG_TAG,"candmgr is null pointer");
        }
        else {
            // Keeps only characters accepted by UrlEngine.isABC or is123, lower-cased. Nothing is
            // sent if none survive.
            int len = typing.length();
            char[] chars = typing.toCharArray();

            // keep only letters and digits, lower-cased
            StringBuilder caseString = new StringBuilder();
            for (int i = 0; i < len; i++) {
                char ch = chars[i];
                if (UrlEngine.isABC(ch) || UrlEngine.is123(ch)) {
                    char toLowerCase = Character.toLowerCase(ch);
                    caseString.append(toLowerCase);
                }
            }
            // Frequencies go with the string only when duplex is off and either two-stroke is on
            // with at least two kept characters, or error correction is on. For example, with
            // duplex off, two-stroke on and correction off, "Zh" sends "zh" with frequencies, but
            // "z" sends null.
            if(caseString.length() > 0)
                candmgr.appendString(caseString.toString().toCharArray() , (((!mDuplexEnable) && TwoStroke.getInstance().isTwoStrokeEnable() && caseString.length() >= 2)||(!mDuplexEnable && mIfErrorCorrection)) ? pinyinFrequency : null);
        }
    }

    @Override
    public void removeEndingChar() {
        if(candmgr == null)
        {
            initialization();
            Log.e(LOG_TAG,"candmgr is null pointer");
        }
        else {
            // Removes one character from CandManager's input; while loading, the deletion is
            // dropped.
            candmgr.deleteChar();
        }
    }

    @Override
    public void removeEndingString(int length) {
        if(candmgr == null)
        {
            initialization();
            Log.e(LOG_TAG,"candmgr is null pointer");
        }
        else {
            // Removes length characters from CandManager's input, or nothing while loading.
            candmgr.deleteString(length);
        }
    }

    @Override
    public List<ICandidate> getCandidates(String typing, boolean[] fixedPrefix) {
        // typing and fixedPrefix are not used. The list comes from CandManager's current state and
        // is null while loading or when building it throws.
        List<ICandidate> list = null;
        if(candmgr == null)
        {
            initialization();
        }
        else {
            try {
                list = candmgr.getCandList();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    @Override
    public List<String> getReadingList() {
        // Null while the CandManager is still loading.
        List<String> list = null;
        if(candmgr == null)
        {
            initialization();
        }
        else{
            list = candmgr.getReadingList();
        }

        return list;
    }

    @Override
    public String getNewComposing(StringBuilder oldComposing, StringBuilder newTyping) {
        // The new composing is just the new typing; the old composing is not used.
        return newTyping.toString();
    }

    @Override
    public String onSelectCandidate(String typedKeys, List<String> confirmedSpellings, ICandidate selectedCand) {
        // Resets CandManager with false before taking the spelling; startTyping resets with true
        // instead. candmgr must already exist here.
        this.candmgr.reset(false);
        return selectedCand.getSpelling(typedKeys);
    }

    @Override
    public void setLeftComposing(String inputComposing,List<List<String>> pinyinList,List<List<Integer>> pinyinFreq,boolean ifNeedFullCandList) {
        // Locale.US lower-casing keeps locale-specific case rules, such as Turkish dotted and
        // dotless i, from altering pinyin letters.
        candmgr.setReadingString(inputComposing.toLowerCase(Locale.US), pinyinList,pinyinFreq,ifNeedFullCandList);
    }

    @Override
    public String getLeftComposing() {
        return null;
    }

    @Override
    public void addUserPhrase(List<Pair<String, short[]>> selectedPhrase) {
        // Joins the phrase pieces into one word and one reading of at most 32 slots. Each piece's
        // reading starts at the word's current character length. For example, pieces ("AB",
        // [r1,r2]) and ("C", [r3]) give word "ABC" with readings in slots 0, 1 and 2. A null
        // piece, or any slot index reaching 32, returns without adding anything.
        StringBuilder word = new StringBuilder();
        short[] reading = new short[32];

        for (Pair<String, short[]> p : selectedPhrase) {
            if (p == null || p.first == null || p.second == null) {
                return;
            }
            int cur = word.length();
            for (int i = 0; i < p.second.length; ++i) {
                if (cur + i >= 32) {
                    return;
                }
                reading[cur + i] = p.second[i];
            }
            word.append(p.first);
        }

        // The key is derived from the filled reading array and stored with the phrase.
        char[] key = candmgr.getKey(reading);
        candmgr.addUserPhrase(word.toString(), reading, key);
    }

    /**
     * Builds the word and reading the same way as addUserPhrase, with the same 32-slot bound check.
     * An overflow past 32 aborts the reranking with nothing updated.
     */
    @Override
    public void updateReranking(List<Pair<String, short[]>> selectedPhrase) {
        StringBuilder word = new StringBuilder();
        short[] reading = new short[32];

        for (Pair<String, short[]> p : selectedPhrase) {
            if (p == null || p.first == null || p.second == null) {
                return;
            }
            int cur = word.length();
            for (int i = 0; i < p.second.length; ++i) {
                if (cur + i >= 32) {
                    return;
                }
                reading[cur + i] = p.second[i];
            }
            word.append(p.first);
        }
        // Same key derivation as addUserPhrase, but the result updates the reranking data instead
        // of adding a phrase.
        char[] key = candmgr.getKey(reading);
        candmgr.updateReranking(word.toString(), reading, key);
    }

    @Override
    public void startTyping() {
        if(candmgr == null)
        {
            initialization();
            Log.e(LOG_TAG,"candmgr is null pointer");
        }
        else {
            // Clears CandManager's input for a new typing session; while loading, only the load is
            // retried.
            this.candmgr.reset(true);
        }
    }

    @Override
    public void setKeyboardType(boolean isNinegrid) {
        super.setKeyboardType(isNinegrid);
        // While loading, the mode cannot be set here; loadDict sets T9 mode itself if mIsNinegrid
        // is true when it runs.
        if(candmgr == null)
        {
            initialization();
            Log.e(LOG_TAG,"candmgr is null pointer");
        }else {
            if (isNinegrid) {
                this.candmgr.setT9Mode();
            } else {
                this.candmgr.setQwertyMode();
            }
        }
    }

    @Override
    public void readingSelected(int index){
        // Both readingSelected and setReadingFilter assume candmgr already exists.
        this.candmgr.readingSelected(index);
    }

    @Override
    public void setReadingFilter(List<String> filter,List<List<String>> pinyinList,List<List<Integer>> pinyinFreq, boolean ifNeedFullCandList) {

        this.candmgr.setFilter(filter,pinyinList,pinyinFreq,ifNeedFullCandList);
    }

    /**
     * The callbacks fill mScrollPoints and mScrollVelocity, which onTouch later hands to the
     * decoder.
     */
    private MyGestureDetector initializeGestureDetector(Context context) {
        MyGestureDetector result = new MyGestureDetector(context, new MyGestureDetector.MyGestureListener() {

            @Override
            public boolean onSingleTapup(MotionEvent motionEvent) {
                // A tap replaces any gathered points with a single point at the tap, with zero
                // velocity, but only for a single touch, with small keys off and a tap on a letter
                // key.
                if (!mIsMultiTouch) {
                    initializeVariable();
                    if (!mKeyboardManager.isUsingSmallKey()) {
                        if (hasTouchLetterRegion(motionEvent)) {
                            int tapX = (int) motionEvent.getX();
                            int tapY = (int) motionEvent.getY();
                            mScrollPoints.add(new Point(tapX, tapY));
                            mScrollVelocity.add(new PointF(0, 0));
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning true on down lets the detector go on to report later scroll and tap
                // callbacks for the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float speedX, float speedY) {
                // Only drags that begin on a letter key are recorded. On the first scroll after a
                // down, the down point is added first and given the same velocity as the current
                // sample. For example, a down at (10,20) and a scroll to (15,22) add both points,
                // each with the same speed pair.
                if (hasTouchLetterRegion(e1)) {

                    int tapX = (int) e2.getX();
                    int tapY = (int) e2.getY();
                    if (mHasUsedStartPoint) { // For adding the touch down point.
                        int startTapX = (int) e1.getX();
                        int startTapY = (int) e1.getY();
                        mHasUsedStartPoint = false;

                        mScrollPoints.add(new Point(startTapX, startTapY));
                        mScrollVelocity.add(new PointF(speedX, speedY));
                    }
                    mScrollPoints.add(new Point(tapX, tapY));
                    mScrollVelocity.add(new PointF(speedX, speedY));
                }

                return true;
            }

        });

        return result;
    }

    /************************************Speller Engine********************************END******/


    /************************************Main Engine************************************START******/
    @Override
    public void onSuspend() {
        // The sub-engines are suspended before the base class.
        this.mPredictionEngine.onSuspend();
        this.mChEngEngine.onSuspend();
        super.onSuspend();
    }

    @Override
    public void onResume() {
        if(candmgr == null)
        {
            // A CandManager that is still missing is reloaded in the background while the rest of
            // resume goes on.
            initialization();
        }

        // An OutOfMemoryError while resuming either sub-engine suspends only that engine, so the
        // other one and the base class still resume.
        try {
            this.mPredictionEngine.onResume();
        }catch (OutOfMemoryError ex){
            this.mPredictionEngine.onSuspend();
        }
        try {
        this.mChEngEngine.onResume();
        }catch (OutOfMemoryError ex){
            this.mChEngEngine.onSuspend();
        }
        super.onResume();
    }

    @Override
    public void addPrediction(String key, String value) {
        // Stored even when association is off; the setting only affects getPredictions.
        mPredictionEngine.addPrediction(key, value);
    }

    @Override
    public List<ICandidate> getPredictions(String history, int maxCount) {
        // Returns null while Chinese association is turned off.
        return mIfPrediction ? mPredictionEngine.getPredictions(history, maxCount) : null;
    }
    /************************************Main Engine************************************END********/


    /************************************Phone Engine***********************************START******/
    @Override
    public void appendSeparator() {
        // Adds an apostrophe to the input as a syllable separator; it is dropped if CandManager
        // has not loaded.
        if (this.candmgr != null) {
            candmgr.appendChar('\'');
        }
    }

    @Override
    public boolean ifSeparatorSupported() {
        return true;
    }

    @Override
    public boolean isMatchWatingTime() {
        return this.mIsMatchWaitingTime;
    }

    @Override
    public boolean isMatchWatingDate() {
        return this.mIsMatchWaitingDate;
    }

    @Override
    public void setMatchWatingDate(boolean matchWatingDate) {
        this.mIsMatchWaitingDate = matchWatingDate;
    }
    /************************************Phone Engine***********************************END********/

    @Override
    public boolean needCloud() {
        return true;
    }
    /************************************BaseMainheEngine******************************START******/
    @Override
    public List<String> getReadingListForSelect() {
        List<String> list = null;
        if(candmgr == null)
        {
            initialization();
        }
        else {
            // The reading list is chosen by the index the composing manager currently holds.
            list = candmgr.getReadingListForSelect(mComposingCandidatesMgr.getmIndexForGetPinyinList());
        }
        return list;
    }

    @Override
    public List<ICandidate> getFullCandidates() {
        // Same pattern as getCandidates, for the full list: null while loading or when building it
        // throws.
        List<ICandidate> list = null;
        if(candmgr == null)
        {
            initialization();
        }
        else {
            try {
                list = candmgr.getFullCandList();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /************************************BaseMainEngine********************************END********/
}
