package com.selberio.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.selberio.module.SingletonManager;

/**
 * Singleton holding keyboard size, screen state and current keyboard and language, updated through
 * the listener callbacks it implements.
 */
public class ImeContext implements SingletonManager.SingletonInterface,
    // Listeners
    RootLayout.RootLayoutChangedListener, KeyboardManager.KeyboardChangedListener,
    SelbeRio.InterfaceChangedListener {

    // For controlling keyboard's behavior
    // cached height fraction of rootlayout for keyboard view
    private float mCurrentRootHeightFraction;

    //  default height of rootlayoyt for keyboard view
    private int mRootHeightDefault;

    // current height of rootlayout for keyboard view
    private int mCurrentRootHeight;

    // max height of rootlayout for keyboard view
    private float mRootHeightMax;

    // width of rootlayout for keyboard view
    private int mCurrentRootWidth;

    // min height of rootlayout for keyboard view
    private float mRootHeightMin;

    //key of shared preference for save height setting
    private static final String SHARED_PREF_HEIGHT_SETTING = "sp_height_setting";

    //key of shared preference for save height setting
    private static final String SHARED_PREF_HEIGHT_PORT_KEY = "sp_height_port";

    //key of shared preference for save height setting
    private static final String SHARED_PREF_HEIGHT_LAND_KEY = "sp_height_land";

    private boolean mIsPortrait;

    public interface KeyboardResizeListener {

        void onResize(float heightFraction);

        void onResult(float heightFraction);
    }

    public KeyboardResizeListener mKeyboardResizeListener;

    // for singleton management
    public static ImeContext getInstance() {
        // Created lazily on first access, so it never returns null.
        ImeContext imeContext = (ImeContext) SingletonManager.getInstance().
                getSingletonInstance(ImeContext.class);
        if (imeContext == null) {
            imeContext = new ImeContext();
            SingletonManager.getInstance().registerSingletonInstance(ImeContext.class, imeContext);
        }
        return imeContext;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    @Override
    public void releaseSingleton() {
    }

    /**
     * store the changed rootlayout's width
     */
    @Override
    public void onLayoutChanged(int rootViewHeight, int rootViewWidth) {
        mCurrentRootWidth = rootViewWidth;
    }

    @Override
    public void onMeasureChanged(int rootViewMeasuredHeight, int rootViewMeasuredWidth) {

    }

    public void setRootHeightFraction(float fraction, Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREF_HEIGHT_SETTING, 0);
        SharedPreferences.Editor editor = settings.edit();
        mCurrentRootHeightFraction = fraction;
        // mScreenHeight must already be set by onInterfaceChanged, or the height comes out as 0.
        mCurrentRootHeight = (int) (fraction * mScreenHeight);
        // Stored per orientation, so the portrait and landscape heights are kept separately.
        editor.putFloat(mIsPortrait ? SHARED_PREF_HEIGHT_PORT_KEY : SHARED_PREF_HEIGHT_LAND_KEY,
                fraction);
        editor.apply();
    }

    private void loadCurrentViewHeight(Context ctx) {
        String prefKey = mIsPortrait ? SHARED_PREF_HEIGHT_PORT_KEY : SHARED_PREF_HEIGHT_LAND_KEY;
        SharedPreferences sharedPref = ctx.getSharedPreferences(SHARED_PREF_HEIGHT_SETTING, 0);
        // The value -1.0f marks "never saved". The resource default is then stored, so later reads
        // find a value.
        mCurrentRootHeightFraction = sharedPref.getFloat(prefKey, -1.0f);
        if (mCurrentRootHeightFraction == -1.0f) {
            mCurrentRootHeightFraction = ctx.getResources().getFraction(
                        R.fraction.root_layout_height, 1, 1);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(prefKey, mCurrentRootHeightFraction);
            editor.apply();
        }
        // For example, a fraction of 0.4 on a 1920-pixel screen gives 768 pixels.
        mCurrentRootHeight = (int) (mCurrentRootHeightFraction * mScreenHeight);
    }

    public void applyResources(Context ctx, Resources res) {
        // Passing mScreenHeight as both base and parent base yields pixels directly rather than a
        // fraction.
        mRootHeightDefault = (int) res.getFraction(R.fraction.root_layout_height, mScreenHeight,
                                mScreenHeight);
        mRootHeightMax = res.getFraction(R.fraction.root_height_max, 1, 1);
        mRootHeightMin = res.getFraction(R.fraction.root_height_min, 1, 1);
        // Must come after updateScreenConfig, since both heights scale with mScreenHeight.
        loadCurrentViewHeight(ctx);
    }

    public float getMaxRootHeight() {
        return mRootHeightMax;
    }

    public float getMinRootHeight() {
        return mRootHeightMin;
    }

    public void initData() {
        mRootHeightDefault = 0;
        mCurrentRootWidth = 0;
        mCurrentRootHeight = 0;
    }

    /**
     * get the ratio of the current height to the default height
     */
    public float getHeightScaleFactor() {
        // Returns Infinity or NaN while mRootHeightDefault is 0, e.g. after initData and before
        // applyResources.
        return mCurrentRootHeight / (1.0f * mRootHeightDefault);
    }

    /**
     * get the current height
     */
    public int getRootLayoutHeight() {
        return mCurrentRootHeight;
    }

    public int getRootLayoutWidth() {
        return mCurrentRootWidth;
    }

    // screen sizes and status
    private int mScreenHeight;
    private int mScreenWidth;
    private boolean mIsFullScreenMode;

    @Override
    public void onInterfaceChanged(boolean isFullScreenMode, Resources res) {
        mIsFullScreenMode = isFullScreenMode;
        // Refreshes the screen size and orientation, which the height calculations and preference
        // keys depend on.
        updateScreenConfig(res);
    }

    private void updateScreenConfig(Resources res) {
        // update screen size when interface is changed
        DisplayMetrics dm = res.getDisplayMetrics();
        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;
        mIsPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public boolean isFullScreenMode() {
        return mIsFullScreenMode;
    }

    // Keyboard information of IME
    // while those two parameters are initialized, make sure they have valid values
    private int mCurrentKeyboardId = -1;
    private KeyboardManager.Language mCurrentLanguage = KeyboardManager.Language.LANG_ZH;

    @Override
    public void onLanguageChanaged(KeyboardManager.Language language) {
        mCurrentLanguage = language;
    }

    @Override
    public void onKeyboardChanged(int newKeyboard) {
        mCurrentKeyboardId = newKeyboard;
    }

    public int getCurrentKeyboardId() {
        return mCurrentKeyboardId;
    }

    public KeyboardManager.Language getCurrentLanguage() {
        return mCurrentLanguage;
    }

    public boolean isUsingChinese() {
        return mCurrentLanguage == KeyboardManager.Language.LANG_ZH;
    }
}
