/*
 * Implements the input method service. onCreate starts the shared singletons, builds the root
 * layout with its keyboard view, and wires KeyboardManager and ComposingCandidatesMgr to it, so
 * those fields exist before later callbacks use them. The per-session callbacks pass editor state
 * to the keyboard manager, the candidate manager and the current main engine. The main engine
 * receives touches, swipes, text, and the enter and delete keys. The engine is swapped only
 * through checkUpdateCurrentMainEnging, and a weak static reference exposes the running service to
 * other code until onDestroy releases views and singletons.
 */
package com.selberio.ime;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selberio.candidates.CandidateViewContainer;
import com.selberio.debug.DebugLog;
import com.selberio.engines.IAssistEngine;
import com.selberio.engines.IMainEngine;
import com.selberio.module.BehaviourStatistics;
import com.selberio.module.ConnectivityObserver;
import com.selberio.module.DataManager;
import com.selberio.module.KeyActionFeedback;
import com.selberio.module.SingletonManager;
import com.selberio.module.TaskScheduler;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.cloud.CloudService;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.skin.DrawTool;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;
import com.selberio.util.CursorWindow;
import com.selberio.util.IntentActions;
import com.selberio.util.KeyboardParams;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelbeRio extends InputMethodService {
    private static final String LOG_TAG = SelbeRio.class.getSimpleName();

    /**
     * Weak, so the static field does not keep the service alive. It is set in onCreate and cleared
     * in onDestroy, so getImeInstance returns null outside that span or once the service is
     * collected.
     */
    private static WeakReference<SelbeRio> sInstance = null;

    /**
     * Told of the fullscreen state and resources from onInitializeInterface. The only listener
     * assigned here is ImeContext.
     */
    public interface InterfaceChangedListener {
        public void onInterfaceChanged(boolean isFullscreenMode, Resources res);
    }

    /**
     * We split the IME view to several parts:
     * RootView,  KeyboardView, CandidateContainer. A reference that point to the layout
     * that contains the ime views that inherit from RootView.
     */
    private RootLayout mRootLayout = null;

    private LatinKeyboardView mKeyboardView;

    private ComposingCandidatesMgr mComposingCandidatesMgr;

    private KeyboardManager mKeyboardManager;

    private LinearLayout mComposingViewContainer;

    private LinearLayout mCandidatePinyinViewContainer;

    private LinearLayout mCloudCandidateViewContainer;

    /**
     * Declared as View but cast to CandidateViewContainer in onKeyUp, so the inflated layout must
     * supply that type under this id.
     */
    private View mCandidateViewContainer;

    private InterfaceChangedListener mInterfaceChangedListener;

    /**
     * Null until checkUpdateCurrentMainEnging first receives a non-null engine. The touch, key and
     * swipe handlers call it without a null check, while onFinishInput checks it.
     */
    private IMainEngine mMainEngine;

    public static SelbeRio getImeInstance() {
        return (sInstance != null ? sInstance.get() : null);
    }

    public KeyboardManager getmKeyboardManager() {
        return mKeyboardManager;
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Resources are applied in dependency order: first ImeContext, then KeyboardParams, which
     * takes it, then the draw tool, keyboard manager, keyboard view and candidate manager. The
     * root height is set last. The root layout built once in onCreate is returned each time, not a
     * new view.
     */
    @Override
    public View onCreateInputView() {
        Resources res = getResources();

        ImeContext ic = ImeContext.getInstance();
        ic.applyResources(getAppContext(), res);
        KeyboardParams kp = KeyboardParams.getInstance();
        kp.applyResources(res, getAppContext(), ic);

        mKeyboardManager.clearData();

        SkinContext.getInstance().getDrawTool().applyResources(ic, res);

        mKeyboardManager.applyResources();
        mKeyboardView.applyResources();
        mComposingCandidatesMgr.applyResources(res);
        mKeyboardManager.onCreateInputView();
        updateRootLayoutParams(ic);

        return mRootLayout;
    }

    /**
     * When the layout has no params yet, this creates full-width params of ImeContext's root
     * height. Otherwise it changes only the height in place, which by itself requests no new
     * layout; onResize therefore calls requestLayout afterwards.
     */
    private void updateRootLayoutParams(ImeContext ic) {
        ViewGroup.LayoutParams lp = mRootLayout.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ic.getRootLayoutHeight());
            mRootLayout.setLayoutParams(lp);

        } else {
            lp.height = ic.getRootLayoutHeight();

        }
    }

    /**
     * Shift state is reset on the view first, and then the manager gets the view's unshifted
     * drawable, so both start unshifted. The editor info and input connection reach the candidate
     * manager before the main engine's onStartInput receives that manager.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        BehaviourStatistics.getInstance().onStartInputView();
        mKeyboardManager.onStartInputView(attribute);
        mKeyboardView.resetShiftState();
        mKeyboardManager.resetShiftState(mKeyboardView.getUnshiftStateDrawable());
        mComposingCandidatesMgr.resetToolbarPosition();
        mComposingCandidatesMgr.updateInputConnectionAndEditorInfo(getCurrentInputConnection(),
                attribute);
        mMainEngine.onStartInput(mComposingCandidatesMgr);
        Instrumentation.getInstance().sendActivePing();
        // Posted to the root layout's queue, so the track decoder reset runs after this callback
        // returns, and only if TwoStroke is enabled at that time.
        mRootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (TwoStroke.getInstance().isTwoStrokeEnable()) {
                    TwoStroke.getInstance().resetTrackDecoder();
                }
            }
        });

        // The first-run flag is consumed later through the UI queue, so it still reads as first
        // run for the rest of this call.
        if (SelbeRioWrapper.getInstance().isFirstRun() && TwoStroke.getInstance().isTwoStrokeEnable()) {
            mRootLayout.post(new Runnable() {
                @Override
                public void run() {
                    SelbeRioWrapper.getInstance().consumeFirstRunFlag();
                }
            });
        }
        // When the singletons have been released, no update check is made and only a debug message
        // is logged. Otherwise the HAP update check runs only when
        // getDailyInputViewDisplayCounter(false) returns exactly 1.
        if (SingletonManager.isInitialized()) {
            if (BehaviourStatistics.getInstance().getDailyInputViewDisplayCounter(false) == 1) {
                HAPUpdater.getInstance().checkHAPUpdate(null);
            }
        } else {
            DebugLog.e("IME in destroy flow");
        }
    }

    public LatinKeyboardView getKeyboardView() {
        return mKeyboardView;
    }

    /**
     * Inflated with no parent, so the root has no layout params until updateRootLayoutParams
     * creates them. Padding and background are cleared on the keyboard view, leaving drawing to
     * the keyboard code.
     */
    private void buildKeyboardRootLayout() {
        mRootLayout = (RootLayout) getLayoutInflater().inflate(R.layout.input, null);

        mRootLayout.setListener(ImeContext.getInstance());
        mKeyboardView = mRootLayout.findViewById(R.id.input_keyboard);
        mKeyboardView.setInitValue();
        mKeyboardView.setPadding(0, 0, 0, 0);
        mKeyboardView.setBackgroundDrawable(null);

        // Every touch on the keyboard view goes to the main engine, and its return value decides
        // whether the event is consumed.
        mKeyboardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mMainEngine.onTouch(event);
            }
        });

        mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
            }

            // Only newline and delete reach the engine through handleKey. Every other primary code
            // is ignored here.
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                switch (primaryCode) {
                    case '\n':
                    case Keyboard.KEYCODE_DELETE:
                        handleKey(primaryCode, keyCodes);
                        break;
                }
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void swipeUp() {
                mMainEngine.swipeUp();
            }

            @Override
            public void swipeRight() {
                mMainEngine.swipeRight();
            }

            @Override
            public void swipeLeft() {
                mMainEngine.swipeLeft();
            }

            @Override
            public void swipeDown() {
                mMainEngine.swipeDown();
            }

            @Override
            public void onText(CharSequence text) {
                mMainEngine.onText(text);
            }
        });


    }

    public ComposingCandidatesMgr getComposingCandidatesMgr() {
        return mComposingCandidatesMgr;
    }

    /**
     * Order matters for the fields. The root layout and keyboard view must exist before
     * KeyboardManager is built from them, and the candidate container is looked up in that layout
     * before ComposingCandidatesMgr is created and handed to the keyboard manager.
     */
    @Override
    public void onCreate() {
        DebugLog.printMethodName();
        super.onCreate();
        sInstance = new WeakReference<SelbeRio>(this);
        Context appContext = getApplicationContext();
        initializeService();
        ImeContext.getInstance().initData();
        mInterfaceChangedListener = ImeContext.getInstance();
        TwoStroke.getInstance().loadValuesAndAddChangedListeners();

        SkinContext.getInstance().initialization(appContext);

        // onResult only stores the new height fraction. onResize also pushes the new root height
        // through the layout params, keyboard params, keyboard manager, keyboard view, draw tool
        // and candidate manager, then requests a layout because the params were changed in place.
        ImeContext.getInstance().mKeyboardResizeListener = new ImeContext.KeyboardResizeListener() {
            @Override
            public void onResult(float fraction) {
                ImeContext.getInstance().setRootHeightFraction(fraction, getAppContext());
            }

            @Override
            public void onResize(float fraction) {
                ImeContext ic = ImeContext.getInstance();
                ic.setRootHeightFraction(fraction, getAppContext());
                updateRootLayoutParams(ic);
                Resources res = getResources();
                KeyboardParams.getInstance().onRootHeightChanged(ic, res);
                mKeyboardManager.onRootHeightChanged();
                mKeyboardView.onRootHeightChange();
                DrawTool.getInstance().onRootHeightChanged(ic);
                mComposingCandidatesMgr.onRootHeightChanged();
                mRootLayout.requestLayout();
            }

        };
        buildKeyboardRootLayout();
        mKeyboardManager = new KeyboardManager(appContext, mRootLayout, mKeyboardView);
        SkinContext.getInstance().registerSkinReloadListener(mKeyboardManager);
        mKeyboardManager.setChangedListener(ImeContext.getInstance());
        mCandidateViewContainer = mRootLayout.findViewById(R.id.candidateview_container);

        mComposingCandidatesMgr = new ComposingCandidatesMgr(appContext, mCandidateViewContainer);

        mKeyboardManager.setComposingCandidateMgr(mComposingCandidatesMgr);

        getWindow().getWindow().setBackgroundDrawable(null);
        if(SelbeRioWrapper.getInstance().isFirstRun()) {
            Instrumentation.getInstance().sendActivationLog();
        }
        SettingMgr.getInstance().versionChecker();
        setupScheduleTask(appContext);
    }

    /**
     * Synchronization is scheduled every 24*60*60*1000 = 86,400,000 ms, but only when an account
     * exists and SYNC_ENABLE parses as true; otherwise nothing is removed. The HAP check runs
     * every 3*60*60*1000 = 10,800,000 ms and is removed when HAP_ENABLE does not parse as true.
     * Boolean.parseBoolean returns false for null and for any string other than "true", ignoring
     * case.
     */
    private void setupScheduleTask(Context appContext) {
        if(AccountHelper.accountExists(appContext)) {
            String val = SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE);
            if (Boolean.parseBoolean(val)) {
                TaskScheduler.getInstance().setupTask(IntentActions.RUN_SCHEDULE_TASK.TASK_SYNCHRONIZATION,
                        24 * 60 * 60 * 1000L);
            }
        }

        if (Boolean.parseBoolean(SettingMgr.getInstance().getValue(SettingField.HAP_ENABLE))) {
            TaskScheduler.getInstance().setupTask(IntentActions.RUN_SCHEDULE_TASK.TASK_CHECK_HAP, 3 * 60 * 60 * 1000L);
        } else {
            TaskScheduler.getInstance().removeTask(IntentActions.RUN_SCHEDULE_TASK.TASK_CHECK_HAP);
        }
    }

    /**
     * Statistics and the keyboard language setting are saved before releaseInterface drops the
     * views. releaseService then disables BackgroundService and releases the singletons, after
     * which the isInitialized check in onStartInputView fails.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Instrumentation.getInstance().sendStatistics();
        mKeyboardManager.saveLanguageKeyboardSetting();

        releaseInterface();
        releaseService();
        if (sInstance != null) {
            sInstance.clear();
            sInstance = null;
        }
    }

    /**
     * While candidate popups are showing, Back closes them and consumes the key instead of passing
     * it to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && ((CandidateViewContainer)mCandidateViewContainer).isPopupWindowShowing()) {
            ((CandidateViewContainer)mCandidateViewContainer).closeAllPopupWindow();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    public KeyboardManager getKeyboardManager() {
        return mKeyboardManager;
    }

    public void handleKey(int primaryCode, int[] keyCodes) {
        mMainEngine.onKey(primaryCode, keyCodes);
    }

    /**
     * Switches to the given main engine if it differs from the current one.
     */
    public void checkUpdateCurrentMainEnging(IMainEngine mainEngine,List<IAssistEngine> assistEngines) {
        if (mMainEngine != mainEngine && mainEngine != null) {
            if (mMainEngine != null) {
                mMainEngine.onSuspend();
            }
            mMainEngine = mainEngine;
            mMainEngine.onResume();
            mMainEngine.onStartInput(mComposingCandidatesMgr);
            mComposingCandidatesMgr.updateEngines(mMainEngine, assistEngines);
        }
    }

    /**
     * Returns null, so the service shows no separate candidates view; the three inflated
     * containers are handed to ComposingCandidatesMgr instead.
     */
    @Override
    public View onCreateCandidatesView() {
        mComposingViewContainer = (LinearLayout) getLayoutInflater().inflate(
                R.layout.composing_container,
                null);

        mCandidatePinyinViewContainer = (LinearLayout) getLayoutInflater().inflate(
                R.layout.candidates_pinyin_container,
                null);

        mCloudCandidateViewContainer = (LinearLayout) getLayoutInflater().inflate(
                R.layout.cloud_candidate_container,
                null);

        mComposingCandidatesMgr.createComposingCandidateView(mKeyboardManager,
                mComposingViewContainer, mCandidatePinyinViewContainer,
                mCloudCandidateViewContainer);

        return null;
    }
    
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // The editor's imeOptions are stored on the view and also applied through the keyboard
        // manager with the current resources.
        mKeyboardView.saveImeOptions(attribute.imeOptions);
        mKeyboardManager.setImeOptions(mKeyboardView, getResources(), attribute.imeOptions);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Composing state is cleared only when all views are ready, so a configuration change
        // before the candidate views exist skips this step.
        if (mComposingCandidatesMgr.isAllViewReady()) {
            mComposingCandidatesMgr.clearComposingAndCandidates();
            mComposingCandidatesMgr.clearComposingViewText();
            mComposingCandidatesMgr.onFinishInput();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFinishInput() {
        mComposingCandidatesMgr.onFinishInput();
        if (mMainEngine != null) {
            mMainEngine.onFinishInput();
        }
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
        super.onFinishInput();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        BehaviourStatistics.getInstance().onFinishInputView();
        mComposingCandidatesMgr.onFinishInput();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        // A collapsed selection both before and after, with no composing span, counts as a cursor
        // move. For example, 3,3 to 5,5 with candidates -1,-1 qualifies, but 3,3 to 3,8 does not.
        if (oldSelStart == oldSelEnd && newSelStart == newSelEnd && candidatesStart == candidatesEnd) {
            mComposingCandidatesMgr.onMoveingCursor();
        }

        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);
        // CursorWindow.hasSelection is static shared state: true for a non-empty new range such as
        // 2 to 7, false for 4 to 4.
        if (newSelStart != newSelEnd) {
            CursorWindow.hasSelection = true;
        } else {
            CursorWindow.hasSelection = false;
        }
    }

    public void updateKeyboardViewFenciState(boolean usFenci) {
        mKeyboardView.setFenciState(usFenci);
    }

    @Override
    public void onInitializeInterface() {
        // The listener, which is ImeContext from onCreate, gets the current fullscreen state and
        // resources each time the framework initializes the interface.
        if (mInterfaceChangedListener != null) {
            mInterfaceChangedListener.onInterfaceChanged(
                    isFullscreenMode(), getResources());
        }
    }


    /**
     * Each container is emptied and its reference dropped. The null checks let this run even when
     * onCreateCandidatesView never ran.
     */
    private void releaseInterface() {
        DebugLog.printMethodName();
        if (mComposingViewContainer != null) {
            mComposingViewContainer.removeAllViews();
            mComposingViewContainer = null;
        }

        if (mCandidatePinyinViewContainer != null) {
            mCandidatePinyinViewContainer.removeAllViews();
            mCandidatePinyinViewContainer = null;
        }

        if (mCloudCandidateViewContainer != null) {
            mCloudCandidateViewContainer.removeAllViews();
            mCloudCandidateViewContainer = null;
        }

        if (mRootLayout != null) {
            mRootLayout.removeAllViews();
            mRootLayout = null;
        }
        DebugLog.printMethodName();
    }

    private void doSomethingForCompatibility(Context appContext) {
        CompatibilityUtils.cleanOldVersionAccount(appContext);
        CompatibilityUtils.disableOldConnectivityReceiver(appContext);
    }

    /**
     * Turns logging output and debug mode on, runs the compatibility cleanup, then initializes the
     * singletons. BackgroundService is enabled only after all of them, so intents it handles
     * earlier are dropped.
     */
    private void initializeService() {
        DebugLog.printMethodName();
        Logger.setLogOutput(true);
        LoggerInfo.setDebugMode(true);

        Logger.i(LOG_TAG, "initializeService");
        Context appContext = getApplicationContext();

        doSomethingForCompatibility(appContext);

        SingletonManager.getInstance();
        SelbeRioWrapper.initialize(this);
        SettingMgr.initialize(appContext);
        Instrumentation.initialize(appContext);
        DataManager.initialize(appContext);
        ConnectivityObserver.initialize(appContext);
        TaskScheduler.initialize(appContext);
        KeyActionFeedback.initialize(appContext);
        HAPUpdater.initialize(appContext);
        CloudService.initialize(appContext);

        BehaviourStatistics.getInstance();
        
        BackgroundService.setEnable(true);
        DebugLog.printMethodName();
    }

    /**
     * BackgroundService is disabled before the singletons are released, so intents it handles
     * afterwards return early.
     */
    private void releaseService() {
        DebugLog.printMethodName();
        BackgroundService.setEnable(false);
        SingletonManager.releaseInstance();
        DebugLog.printMethodName();
    }
}
