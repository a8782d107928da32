/*
 * Drives the input method's popup panel. The panel is a paged grid of symbols or emoji, with a
 * category list on the left and a bar of page, lock, back and delete buttons, and the same
 * PopupWindow also shows help pages. A show method sets the content view and size, then the chosen
 * category's strings are loaded. prepareDataForDropDownCandates packs them into lines whose column
 * spans sum to at most mCol, and renderDataToVerticalView groups every mRow lines into one
 * OneVerticalPageView inside a new VerticalPager. Category taps rebuild the pages, and symbol taps
 * are mapped from page and cell back to a list index and committed through ComposingCandidatesMgr.
 * Because mSelectedIndex, the symbol lists, mEveryLineSymbolsList and mDropdownSymbolsView are
 * shared across these steps, columns must be computed before lines are built, and pages must exist
 * before the page buttons are updated.
 */
package com.selberio.ime;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selberio.candidates.CandidateViewContainer;
import com.selberio.candidates.DrawToolForCandidates;
import com.selberio.candidates.EmojiParser;
import com.selberio.candidates.MeasureTool;
import com.selberio.candidates.OneVerticalPageView;
import com.selberio.candidates.PinyinListAdapter;
import com.selberio.candidates.VerticalPager;
import com.selberio.component.AutoResizeTextView;
import com.selberio.helppage.HelpPageAdvanced1;
import com.selberio.helppage.HelpPageAdvanced2;
import com.selberio.helppage.HelpPageAdvanced3;
import com.selberio.helppage.HelpPageNormal;
import com.selberio.helppage.HelpPageTips0;
import com.selberio.helppage.HelpPageTips1;
import com.selberio.helppage.HelpPageTips2;
import com.selberio.helppage.HelpPageTips3;
import com.selberio.helppage.HelpPageTips4;
import com.selberio.helppage.HelpPageTips5;
import com.selberio.helppage.HorizontalPager;
import com.selberio.helppage.PageControlView;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.skin.SkinContext;
import com.selberio.skin.SkinObject;
import com.selberio.util.CandidateUtils;
import com.selberio.util.CompatibilityUtils;
import com.selberio.util.KeyboardParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the callback target for three collaborators: the left category adapters call onClick,
 * each OneVerticalPageView calls onCandidatesClick, and the candidate view container interface is
 * met by updatePageUpDownStatus. These callbacks read views and lists that the show and update
 * methods build, such as mLeftListView's adapter and mDropdownSymbolsView.
 */
public class PopupWindowContainer implements PinyinListAdapter.ListItemClickHelp,
        OneVerticalPageView.IDropdownCandidatesClickListener,CandidateViewContainer.UpdateBtnStatus {
    /**
     * Each *_STRING constant below is a tab-separated list. getArraySymbols splits one of them on
     * tabs to fill a symbol category, and each resulting item becomes one cell whose column span
     * is measured by getSymbolWidth.
     */
    public static final String ENGLISH_PUNCTUATIONS_STRING = ",\t.\t~\t`\t?\t!\t\u2026\t;\t:"
            + "\t@\t*\t^\t\"\t'\t-\t_\t()\t<>\t[]\t{}\t%\t&\t#\t$\t\\\t/\t(\t)\t<\t>\t[\t]\t{\t}";
    private static final String CHINESE_PUNCTUATIONS_STRING = "\uff0c\t\u3002\t\uff1f\t\uff01\t\u2026\t\u3001\t\uff1a\t\uff1b\t\u201c\u201d\t\u2018\u2019\t\uff08\uff09\t\u300a\u300b\t=\t\uffe5\t@\t#\t&\t|\t<\t>\t\u00b7\t\u2014\u2014\t-\t_\t<>\t\u3010\u3011\t\u300c\u300d\t\u300e\u300f\t{}\t^_^\t\u201c\t\u201d\t\u2018\t\u2019\t\uff08\t\uff09\t\u300a\t\u300b\t\u300c\t\u300d\t\u300e\t\u300f\t{\t}";

    private static final String WEB_PUNCTUATIONS_STRING = "@\t/\t.\t_\thttp://\twww.\t.com\t.cn\tbbs.\twap"
            + ".\t.net\t.org\t:\t?\t=\t&\t#\t+\t-\tblog.\tnews.\tftp://\t.com.cn\thttps://\t@gmail.com"
            + "\t@163.com\t@hotmail.com\t@outlook.com\t@live.cn";

    private static final String EMOTIONAL_PUNCTUATIONS_STRING = ":)\t:(\t: )\t: (\t:-)\t;-)\t:-(\t:'(\t:-o\t:-S\t:-D\t:P\t; )\t:-!\t:-\\\t:-/\t^_^\t^_~\t^\ufe4f^\t~_~\t^o^\t^\u25bd^\t\u2229_\u2229\t\u00ac_\u00ac\t@_@\tU_U\tO_O\t*_*\tT_T\t\u25d1\u02cd\u25d0\t\u25d1 3\u25d0\t\u25cf\u02cd\u25cf\t\u2267\u02cd\u2266\t\u2267\u25bd\u2266\t\u02c7\u02cd\u02c7\t=_=\t(\u0ca5 _ \u0ca5)\t\u256f\u02cd\u2570\t\u256f 3\u2570\t\u256f\u25b3\u2570\t\uffe3\u25bd\uffe3\t\ufe36\ufe3f\ufe36\t( \u02d8 \u00b3\u02d8)\t(-_-#)\t(\u2192_\u2192)\t(\u2190_\u2190)\t\uffe3 3\uffe3\t\uffe3\u25bd\uffe3\t(-_-\u30e1)\t(;\u00ac_\u00ac)\t(\u02da\u3000\u02da)\t\u2299 3\u2299\t\u222a\u02cd\u222a\t\uff0b\u02cd\uff0b\t\uff0b\u25bd\uff0b\t\u02cb\u02cd\u02ca\t\u02cb\ufe4f\u02ca\t\uff1e\ufe4f\uff1c\t::>_<:: \t(;\u00ac_\u00ac)\t\u256f\ufe3f\u2570\t<(\u2035^\u2032)>\t\u2299\u02cd\u2299\t\u2229\u02cd\u2229\t\u02cb\u25bd\u02ca\t\uff1e\u02cd\uff1c\t(\u0ca5 _ \u0ca5)\t( \u2022\u0300 .\u032b \u2022\u0301 )\u2727\t\uff1e\u25bd\uff1c\t`(*\u2229_\u2229*)\u2032\to(\u2229_\u2229)o\t\u266a(\u00b4\u25bd\uff40) \t(\u261e'\u03c9')\u261e\t( \ufe41 \ufe41 ) ~\u2192\t(\uffe3\u3001\uffe3)\t(\u266f\uff40\u2227\u00b4)\t(\u25ce\ufe4f\u25ce)\t(\u0e51\uffeb\u072b\uffe9)\t(\uffe3\uff4f\uffe3)\t(\uff03\uff0d.\uff0d)\t\u2299\ufe4f\u2299\u2225\t(-__-)b\t(\u2267\u03c9\u2266)\t( \uff1e\u03c9\uff1c)\t(-\u03c9- )\t( \u00b4 \u25bd ` )\uff89\td=(\u00b4\u25bd\uff40)=b\t(\u273f\u25d5\u203f\u25d5\u273f)\t\u266a(\u00b4\u25bd\uff40)\t,,\u053e\u2038\u053e,,\t(\uff03\uffe3\u25bd\uffe3\uff03)\t\\(\uffe3\ufe36\uffe3)/\t\u256e(\u256f\u25bd\u2570)\u256d\t(\u2299o\u2299)\uff1f\t\u30fe(\u2267\u3078\u2266)\u3003\to(\u256f\u25a1\u2570)o\t\u250f (\u309c\u03c9\u309c)=\u261e\t\u311f(\u2267\u25c7\u2266)\u310f\t(\uffe3o\uffe3) . z Z\t\u3002(=\uffe3\u03c9\uffe3=)\u3002\t(~\uffe3\u25bd\uffe3)\u5f61_\u2606\t\uff08\ufe36\ufe3f\ufe36\uff09\uff1d\u51f8\to(#\uffe3\u25bd\uffe3)==O))\uffe30\uffe3\")\to<(\u309c\u309c )>\u5fc3(\u3002\u3002)>\u795e<(\u309c\u309c )>\u4e0d(\u3002\u3002)>\u5b81";
    private static final String PINYIN_PUNCTUATION_STRING = "\u0101\t\u00e1\t\u01ce\t\u00e0\t\u0113\t\u00e9\t\u011b\t\u00e8\t\u012b\t\u00ed\t\u01d0\t\u00ec\t\u014d\t\u00f3\t\u01d2\t\u00f2\t\u016b\t\u00fa\t\u01d4\t\u00f9\t\u01d6\t\u01d8\t\u01da\t\u01dc";

    private static final String NUMBER_PUNCTUATION_STRING = "\u2160\t\u2161\t\u2162\t\u2163\t\u2164\t\u2165\t\u2166\t\u2167\t\u2168\t\u2169\t\u216a\t\u216b\t\u2460\t\u2461\t\u2462\t\u2463\t\u2464\t\u2465\t\u2466\t\u2467\t\u2468\t\u2469\t\u58f9\t\u8d30\t\u53c1\t\u8086\t\u4f0d\t\u9646\t\u67d2\t\u634c\t\u7396\t\u62fe";

    private static final String ZHUYIN_PUNCTUATION_STRING = "\u3105\t\u3106\t\u3107\t\u3108\t\u3109\t\u310a\t\u310b\t\u310c\t\u310d\t\u310e\t\u310f\t\u3110\t\u3111\t\u3112\t\u3113\t\u3114\t\u3115\t\u3116\t\u3117\t\u3118\t\u3119\t\u311a\t\u311b\t\u311c\t\u311d\t\u311e\t\u311f\t\u3120\t\u3121\t\u3122\t\u3123\t\u3124\t\u3125\t\u3126\t\u3127\t\u3128\t\u3129\t\u02d9\t\u02ca\t\u02c7";


    private static final String MATH_PUNCTUATIONS_STRING = "+\t-\t*\t\u00f7\t=\t%\t\u2030\t\uff0e\t/\t\\\t\u2248\t\u03b1\t\u03b2\t\u03b3\t\u00b1\t\u2261\t\u2260\t|\t\u2208\t\u2235\t\u2234\t\u2227\t\u2228\t\u222a\t\u2229\t\u221a\t\u00d7\t\u2237\t\u2264\t\u2265\t\u226e\t\u226f\t\u2211\t\u220f\t\u22a5\t\u2225\t\u2220\t\u2312\t\u2299\t\u224c\t\u223d\t\u33d1\t\u222b\t\u222e\t\u2103\t\u2109\t\u22bf\t\u203b \t\u5350 \t\u221e\t\ufa0c";

    private static final String SPECIAL_PUNCTUATION_STRING = "\u56cd\t\u3231\t\u32a3\t\u2640\t\u2642\t\u00b7\t\u2299\t\u25ce\t\u0398\t\u2299\t\u25cf\t\u25cb\t\u00a4\t\u25a0\t\u25a1\t\u2605\t\u2606\t\u25c6\t\u25c7\t\u25e3\t\u25e2\t \u25e4\t\u25e5\t\u25b2\t\u25b3\t\u25bc\t\u25bd\t\u22bf\t\u2582\t\u2583\t\u2584\t\u2585\t\u2586\t\u2587\t\u2588\t\u2589\t\u258f\t\u25a0\t\u2593\t\u56de\t\u25a1\t\u3013\t\u2261\t\u2507\t\u2505\t\u2016\t\u203b\t\u534d\t\u5350\t\u03a8\t\u00a7\t\u222e\t\u2116\t\u2312\t*\t\u25aa\t\u25ab\t\u25c6\t\u25c7\t\u25c8\t\u25ce\t\u25cf\t\u25d0\t\u25d1\t\u260e\t\u260f\t\u261c\t\u261e\t\u263a\t\u2660\t\u2661\t\u2662\t\u2663\t\u2664\t\u2665\t\u2666\t\u2668\t\u2669\t\u266a\t\u266b\t\u266c\t\u266d\t\u266f";

    private static final String KOREA_PUNCTUATION_STRING = "\u3131\t\u3132\t\u3133\t\u3134\t\u3135\t\u3136\t\u3137\t\u3138\t\u3139\t\u313a\t\u313b\t\u313c\t\u313d\t\u313e\t\u313f\t\u3140\t\u3141\t\u3142\t\u3143\t\u3144\t\u3145\t\u3146\t\u3147\t\u3148\t\u3149\t\u314a\t\u314b\t\u314c\t\u314d\t\u314e\t\u314f\t\u3150\t\u3151\t\u3152\t\u3153\t\u3154\t\u3155\t\u3156\t\u3157\t\u3158\t\u3159\t\u315a\t\u315b\t\u315c\t\u315d\t\u315e\t\u315f\t\u3160\t\u3161\t\u3162\t\u3165\t\u3166\t\u3167\t\u3168\t\u3169\t\u316a\t\u316b\t\u316c\t\u316d\t\u316e\t\u316f\t\u3170\t\u3171\t\u3172\t\u3173\t\u3174\t\u3175\t\u3176\t\u3177\t\u3178\t\u3179\t\u317a\t\u317b\t\u317c\t\u317d\t\u317e\t\u317f\t\u3183\t\u3180\t\u3182\t\u3184\t\u3185\t\u3186\t\u3187\t\u3188\t\u3189";
    private static final String RUSSIA_PUNCTUATION_STRING = "\u0430\t\u0431\t\u0432\t\u0433\t\u0434\t\u0435\t\u0451\t\u0436\t\u0437\t\u0438\t\u0439\t\u043a\t\u043b\t\u043c\t\u043d\t\u043e\t\u043f\t\u0440\t\u0441\t\u0442\t\u0443\t\u0444\t\u0445\t\u0446\t\u0447\t\u0448\t\u0449\t\u044a\t\u044b\t\u044c\t\u044d\t\u044e\t\u044f";

    private static final String ARROW_PUNCTUATION_STRING = "\u2191\t\u2193\t\u2192\t\u2190\t\u2196\t\u2197\t\u2198\t\u2199\t\u2640\t\u2642";

    private static final String GREEK_PUNCTUATION_STRING = "\u03b1\t\u03b2\t\u03b3\t\u03b4\t\u03b5\t\u03b6\t\u03b7\t\u03b8\t\u03b9\t\u03ba\t\u03bb\t\u03bc\t\u03bd\t\u03be\t\u03bf\t\u03c0\t\u03c1\t\u03c3\t\u03c4\t\u03c5\t\u03c6\t\u03c7\t\u03c8\t\u03c9";

    private static final String PIANJIA_PUNCTUATION_STRING = "\u30a1\t\u30a3\t\u30a5\t\u30f4\t\u30a7\t\u30a9\t\u30ab\t\u30f5\t\u30ad\t\u30af\t\u30b1\t\u30f6\t\u30b3\t\u30b5\t\u30b7\t\u30b9\t\u30bb\t\u30bd\t\u30bf\t\u30c1\t\u30c4\t\u30c3\t\u30c6\t\u30c8\t\u30f0\t\u30f3\t\u30ca\t\u30cb\t\u30cc\t\u30cd\t\u30ce\t\u30cf\t\u30d2\t\u30d5\t\u30d8\t\t\u30f1\t\u30de\t\u30df\t\u30e0\t\u30e1\t\u30e2\t\u30e3\t\u30e5\t\u30e7\t\u30ee\t\u30f2";

    private static final String PINGJIA_PUNCTUATION_STRING = "\u3041\t\u3043\t\u3045\t\u3047\t\u3049\t\u304b\t\u304d\t\u304f\t\u3051\t\u3053\t\u3093\t\u3055\t\u3057\t\u3059\t\u305b\t\u305d\t\u305f\t\u3061\t\u3064\t\u3063\t\u3066\t\u3068\t\u3090\t\u306a\t\u306b\t\u306c\t\u306d\t\u306e\t\u306f\t\u3072\t\u3075\t\u3078\t\u307b\t\u3091\t\u307e\t\u307f\t\u3080\t\u3081\t\u3082\t\u3083\t\u3085\t\u3087\t\u308e\t\u3092";

    /**
     * Panel ids passed to the list adapters and page views and handed back in onClick and
     * onCandidatesClick. There they choose whether a click refers to mSymbolsList or mSoftBankList
     * and which rebuild path runs.
     */
    private final int SYMBOLKEYBOARD = 0;
    private final int EMOJIKEYBOARD = 1;

    /**
     * Text colour for unselected left-list labels; mRecommandColor below colours the selected one.
     * Both are filled from the skin in updateInfoForSkin and stay 0 until it runs.
     */
    private int mNormalColor;
    private int mRecommandColor;
    /**
     * Background colour given to the highlighted left-list item in onClick, read from the skin in
     * updateAllBtnBackgroundDrawable.
     */
    private int pressItemBackground;
    private static final int DELAY_TIME2 = 1100;
    private ArrayList<String> mEmojiNameList;

    /**
     * While true, picking a symbol leaves the popup open; while false, the pick also closes it.
     * showEmojiKeyboard resets it to true, showSymbolsKeyboard keeps the previous value, and the
     * lock button flips it.
     */
    private boolean mIsLocked = true;
    /**
     * Set once any help page has been shown. The keyboard show methods then restore the skin's
     * popup background, because the help pages replace it with a dark translucent one.
     */
    private boolean mHasUsedHelpPage = false;
    /**
     * Position of the chosen category in the left list. For the symbol panel it is also the id
     * passed to getArraySymbols, so the Nth left-list word selects the Nth category there.
     */
    public int mSelectedIndex = 0;
    private static final int MSG_SHOW_HELPPAGE = 1;

    /**
     * Owns positioning, showing and dismissing of mPopupWindow for both the keyboard and the help
     * pages.
     */
    private SymbolsKeyboardController mSymbolsKeyboardController = new SymbolsKeyboardController();
    /**
     * Refreshed from ImeContext on every show; computeRowAndColumnForSymbolsKeyboard also reads it
     * the first time it runs.
     */
    private int mPopupWindowWidth;
    private int mPopupWindowHeight;
    private PopupWindow mPopupWindow;
    private RelativeLayout mSymbolsKeyboardContainer;
    private LinearLayout mBolowFunctionBarLayout;
    private LinearLayout mSymbolsViewLayout;
    private LinearLayout mHelpPagesContainer;
    private LayoutInflater mInflater;
    private ListView mLeftListView;
    private Context mContext;
    private CandidateViewContainer mParentView;
    private ComposingCandidatesMgr mComposingCandidatesMgr;
    private KeyboardManager mKeyboardManager;

    private ImageButton mPageDownBtn;
    private ImageButton mPageUpBtn;
    private ImageButton mLockBtn;
    private ImageButton mBackBtn;
    private ImageButton mEnterBtn;
    // add help page
    private Button mCloseButton;
    private Button mAdvancedButton;
    private Button mHelpPageButton;
    private LinearLayout mPagesLayout;
    private PageControlView mPageControlView;
    private HorizontalPager mHorizontalPager;
    private int mindexHelpPageTips;

    private PinyinListAdapter mPinyinListAdapter;
    private PinyinListAdapter mEmojiListAdapter;
    private List<String> mLeftFunctionBarWord;
    private List<String> mEmojiLeftFunctionBarWord;
    /**
     * Replaced by a new VerticalPager on every render. The page buttons and the click-to-index
     * mapping always work on the current instance.
     */
    private VerticalPager mDropdownSymbolsView;
    private DrawToolForCandidates mDrawToolForCandidates;
    /**
     * Number of columns per line: 6 in full-screen mode, 4 otherwise. A packed line's column spans
     * add up to at most this value, and mRow below is the number of lines per page.
     */
    private int mCol;
    private int mRow = 4;
    private MeasureTool mMeasureTool;
    /**
     * Holds the items of NEEDMOVECURSORSTRING. onCandidatesClick commits these with offset -1
     * instead of 1.
     */
    private List<String> mNeedMoveCursorString;
    /**
     * Pixel width of the symbol area. A value of 0 means it has not been computed yet; once it is
     * set, computeRowAndColumnForSymbolsKeyboard skips all of its work, so mCol is fixed from then
     * on as well.
     */
    private int mRightSymbolsWidth;
    private static final String NEEDMOVECURSORSTRING = "()\t{}\t[]\t<>\t\uff08\uff09\t\u300a\u300b\t\u201c\u201d\t\u2018\u2019\t\"\"\t''\t\u3010\u3011\t\u300c\u300d\t\u300e\u300f";
    /**
     * Repeats backspace every 120 ms while mEnterBtn (the button showing the backspace icon) stays
     * pressed. It stops rescheduling itself the first time isPressed is false.
     */
    private final Runnable mBackspaceLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEnterBtn != null && mEnterBtn.isPressed()) {
                if (mComposingCandidatesMgr != null) {
                    mComposingCandidatesMgr.onBackspace();
                }
                mEnterBtn.postDelayed(this, 120);
            }
        }
    };

    /**
     * Last left-list view given the highlight background; onClick clears it before highlighting
     * the new one.
     */
    private View beforeView;
    private SymbolsDict mSymbolsDict;
    private List<String> mSymbolsList;
    /**
     * Output of prepareDataForDropDownCandates and input of renderDataToVerticalView and
     * getStartIndexOfCurrentPage. Each inner list is one display line of (symbol, column span)
     * pairs.
     */
    private List<List<Pair<String, Integer>>> mEveryLineSymbolsList = new ArrayList<>();
    /**
     * Counter kept in 0..mMaxUseSymbolsCount-1 with wrap-around. cancelShowSymbolsKeyboard
     * increments it after a swipe-capable pick, and the handler decrements it when the tip is not
     * shown.
     */
    private int mUseSymbolsCount = 0;
    private int mMaxUseSymbolsCount = 10;
    Timer timer = new Timer();

    @SuppressLint("HandlerLeak")
    Handler handlerTrigger = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SHOW_HELPPAGE:
                    // 时间段之内全名API检测 false表示已经弹出过提示信息
                    if (mComposingCandidatesMgr.getmMainEngine().isMatchWatingTime() && mComposingCandidatesMgr.getmMainEngine().isMatchWatingDate()) {
                        // Both engine checks must pass. Clearing the date flag right after showing
                        // the tips makes later triggers take the else branch until something sets
                        // it again.
                        showHelpPagesTips(mindexHelpPageTips);
                        //弹出过提示信息
                        mComposingCandidatesMgr.getmMainEngine().setMatchWatingDate(false);
                        break;
                    }else{
                        // Steps the counter back by one with wrap-around. Adding
                        // mMaxUseSymbolsCount before the modulo keeps the result non-negative: a
                        // count of 0 becomes (0 - 1 + 10) % 10 = 9.
                        mUseSymbolsCount = (mUseSymbolsCount - 1 + mMaxUseSymbolsCount) % mMaxUseSymbolsCount;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the Timer's own thread, so it only sends MSG_SHOW_HELPPAGE to handlerTrigger and
     * leaves all view work to the handler.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = MSG_SHOW_HELPPAGE;
            handlerTrigger.sendMessage(message);
        }
    };
    /**
     * Order matters here. The PopupWindow exists before any layout is built, and
     * initilizeLayoutAndBtn stores mInflater before initilizeLayoutForHelpPages uses it. Turning
     * clipping off lets the window extend past the screen edges, and INPUT_METHOD_NOT_NEEDED keeps
     * the popup from interacting with the input method.
     */
    public PopupWindowContainer(Context context,
                                ComposingCandidatesMgr composingCandidatesMgr,
                                CandidateViewContainer parentView,
                                KeyboardManager keyboardManager) {
        mContext = context;
        mComposingCandidatesMgr = composingCandidatesMgr;
        mKeyboardManager = keyboardManager;
        mDrawToolForCandidates = DrawToolForCandidates.getInstance(context);
        mMeasureTool = MeasureTool.getInstance(mContext);
        mParentView = parentView;
        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Created before the layout is built, because loadEmoji and loadYanTextList clear this list
        // and expect it to be non-null.
        mSoftBankList = new ArrayList<String>();
        // If SymbolsDict throws IOException, only the stack trace is printed and mSymbolsDict
        // stays null. getArraySymbols(0) and onCandidatesClick both read this field.
        try {
            mSymbolsDict = new SymbolsDict(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        initilizeLayoutAndBtn(context);
        initilizeLayoutForHelpPages();
    }

    /**
     * Opens the emoji panel as a drop-down below the given view with the given height, with the
     * lock reset to on. It loads no data itself; the content comes from updateEmojiKeyboard or the
     * padding methods.
     */
    public void showEmojiKeyboard(View view,int height) {
        mSelectedIndex = 0;
        mIsLocked = true;
        if (mHasUsedHelpPage) {
            setBackgroundForPopupWindow();
        }
        // Must run before any lines are prepared, because getSymbolWidth divides by mCol and
        // compares against mRightSymbolsWidth.
        computeRowAndColumnForSymbolsKeyboard();
        setCustumBackground(mSymbolsKeyboardContainer);
        mPopupWindow.setContentView(mSymbolsKeyboardContainer);
        mSymbolsKeyboardController.showSymbolsKeyboard(view,height);

    }

    /**
     * Opens the symbol panel at full root-layout size over the parent view. The left list is bound
     * first so it shows mSelectedIndex, then the pages for that category are built, and the page
     * buttons are updated last.
     */
    public void showSymbolsKeyboard() {
        mSelectedIndex = 0;
        if (mHasUsedHelpPage) {
            setBackgroundForPopupWindow();
        }
        computeRowAndColumnForSymbolsKeyboard();
        setCustumBackground(mSymbolsKeyboardContainer);
        mPopupWindow.setContentView(mSymbolsKeyboardContainer);
        mSymbolsKeyboardController.showSymbolsKeyboard();
        initilizeListViewData();
        updateSymbolsKeyboard();
    }

    /**
     * Re-inflates the normal help layout so its pager area starts empty before the single normal
     * page is added, then shows it with the translucent background.
     */
    public void showHelpPages() {
        mHasUsedHelpPage = true;
        initilizeLayoutForHelpPages();
        mPopupWindow.setContentView(mHelpPagesContainer);
        setBackgroundForHelpPages();
        bulidHorizontalPagerNormal();
        mSymbolsKeyboardController.showSymbolsKeyboard();
    }

    /**
     * Acts only when the current keyboard is ID_QWERTY_ZH or ID_QWERTY_EN. For any other keyboard
     * nothing happens and mHasUsedHelpPage is left unchanged.
     */
    public void showHelpPagesTips(int index) {
        if(mKeyboardManager.getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH ||mKeyboardManager.getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_EN) {
            mHasUsedHelpPage = true;
            initilizeLayoutForHelpPagesTips();
            mPopupWindow.setContentView(mHelpPagesContainer);
            setBackgroundForHelpPages();
            buildHorizontalPagerTips(index);
            mSymbolsKeyboardController.showSymbolsKeyboard();
        }
    }

    /**
     * Dismisses only if the window is showing. Unlike cancelShowSymbolsKeyboard, it neither
     * restores the function bar nor touches mUseSymbolsCount.
     */
    public void dismissSymbolPopWindow(){
        if (mPopupWindow.isShowing())
            mPopupWindow.dismiss();
    }
    /**
     * Each call inflates a fresh container and repoints mPagesLayout and mPageControlView at it,
     * so pages added earlier go away with the old container.
     */
    public void initilizeLayoutForHelpPagesTips() {
        mHelpPagesContainer = (LinearLayout) mInflater.inflate(R.layout.help_page_tips_layout, null);
        mPagesLayout = mHelpPagesContainer.findViewById(R.id.horizontal_pager);
        mPageControlView = mHelpPagesContainer.findViewById(R.id.page_control);
    }

    public void initilizeLayoutForHelpPages() {
        mHelpPagesContainer = (LinearLayout) mInflater.inflate(R.layout.help_page_normal_layout, null);
        mPagesLayout = mHelpPagesContainer.findViewById(R.id.horizontal_pager);
        mPageControlView = mHelpPagesContainer.findViewById(R.id.page_control);
    }

    /**
     * Reports whether the window is showing, whatever its content is: symbol panel, emoji panel or
     * a help page.
     */
    public boolean isShowingPopupWindow() {
        return mSymbolsKeyboardController.isShowing();
    }

    /**
     * Closes the popup through the controller with the pick-count flag off, which also restores
     * the candidate function bar.
     */
    public void onFinish() {
        mSymbolsKeyboardController.cancelShowSymbolsKeyboard(false);
    }

    /**
     * Inflates the symbol keyboard once and caches its parts. mInflater is kept for every later
     * help-page inflation.
     */
    private void initilizeLayoutAndBtn(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mSymbolsKeyboardContainer=(RelativeLayout) mInflater
                .inflate(R.layout.symbols_keyboard, null);
        mSymbolsViewLayout = mSymbolsKeyboardContainer.findViewById(R.id.symbols_keyboard_candidates);
        mBolowFunctionBarLayout = mSymbolsKeyboardContainer.findViewById(R.id.symbols_keyboard_below_functionbar);
        mLeftListView = mSymbolsKeyboardContainer.findViewById(R.id.symbols_keyboard_left_listview);
        initilizeAllBtn(mBolowFunctionBarLayout);
        initilizeElements();
    }

    /**
     * All five buttons share one click listener, which tells them apart by identity. mEnterBtn
     * also gets a long-click handler for repeated backspace.
     */
    private void initilizeAllBtn(LinearLayout linearLayout) {
        mPageDownBtn = linearLayout.findViewById(R.id.symbols_candidates_pagedown);
        mPageUpBtn = linearLayout.findViewById(R.id.symbols_candidates_pageup);
        mLockBtn = linearLayout.findViewById(R.id.symbols_candidates_lock);
        mBackBtn = linearLayout.findViewById(R.id.symbols_candidates_back);
        mEnterBtn = linearLayout.findViewById(R.id.symbols_candidates_enter);
        mPageDownBtn.setOnClickListener(mSymbolsBolowFunctionBtnClickListener);
        mPageUpBtn.setOnClickListener(mSymbolsBolowFunctionBtnClickListener);
        mLockBtn.setOnClickListener(mSymbolsBolowFunctionBtnClickListener);
        mBackBtn.setOnClickListener(mSymbolsBolowFunctionBtnClickListener);
        mEnterBtn.setOnClickListener(mSymbolsBolowFunctionBtnClickListener);
        mEnterBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mComposingCandidatesMgr != null) {
                    mComposingCandidatesMgr.onBackspace();
                    // The first backspace happens immediately on the long press; the runnable
                    // takes over after 120 ms. Returning true consumes the event, so no extra
                    // click is delivered after a long press.
                    mEnterBtn.postDelayed(mBackspaceLongPressRunnable, 120);
                }
                return true;
            }
        });
    }

    private void initilizeElements() {
        // Left-list labels come from a space-separated string resource. The word at position N
        // labels the category that getArraySymbols(N) returns, because the list position is used
        // as that id.
        String word = mContext.getResources().getString(R.string.symbols_introduce);
        String[] result = getSplitString(word," ");
        mLeftFunctionBarWord = new ArrayList<String>();
        mEmojiLeftFunctionBarWord = new ArrayList<String>();
        // The emoji side has two fixed entries: position 0 reloads the parsed emoji and position 1
        // loads getArraySymbols(3), as onClick shows.
        mEmojiLeftFunctionBarWord.add("表情");
        mEmojiLeftFunctionBarWord.add("^_^");
        for(int i = 0; i < result.length; i++) {
            mLeftFunctionBarWord.add(result[i]);
        }
        mNeedMoveCursorString = new ArrayList<String>();
        String[] needMoveCursorStrings = NEEDMOVECURSORSTRING.split("\t");
        for (String string: needMoveCursorStrings) {
            mNeedMoveCursorString.add(string);
        }
    }


    /**
     * 根据皮肤，设置按钮图标
     */
    private void updateBtnDrawable() {
        // mEnterBtn gets the backspace icon, matching its click and long-click actions, both of
        // which delete.
        mBackBtn.setImageDrawable(mDrawToolForCandidates.mBackDrawable);
        mEnterBtn.setImageDrawable(mDrawToolForCandidates.mBackspaceDrawable);
        mPageDownBtn.setImageDrawable(mDrawToolForCandidates.mPagedownBtnDrawable);
        mPageUpBtn.setImageDrawable(mDrawToolForCandidates.mPageupBtnDrawable);
        mLockBtn.setImageDrawable(mDrawToolForCandidates.mLockDrawable);
    }

    /**
     * 根据皮肤特征，设置按钮背景
     */
    private void updateAllBtnBackgroundDrawable() {
        // newDrawable gives each button its own drawable instance with its own pressed state. A
        // single Drawable set on several views would share that state between them.
        StateListDrawable drawable = mDrawToolForCandidates.mFunctionBarStateDrawable;
        mBackBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        mEnterBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        mPageDownBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        mPageUpBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        mLockBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        // The skin's selectShiftKey colour is reused as the highlight background for the chosen
        // left-list item.
        pressItemBackground = SkinContext.getInstance().getKeyboardSkinInfo().selectShiftKey;
    }

    /**
     * 根据当前皮肤更新文字颜色，设置相关背景
     */
    public void updateInfoForSkin(DrawToolForCandidates drawToolForCandidates) {
        mRecommandColor = drawToolForCandidates.mImeCandidateSkinInfo.selectPyFirstTextCL;
        mNormalColor = drawToolForCandidates.mImeCandidateSkinInfo.selectPyTextCL;
        setBackgroundForPopupWindow();
        setBackgroundForPinyinView();
        setBackgroundForToolsView();
        updateBtnDrawable();
        updateAllBtnBackgroundDrawable();
    }

    /**
     * 根据皮肤设置弹出窗口背景
     */
    private void setBackgroundForPopupWindow() {
        int popupWindowColor = mDrawToolForCandidates.mPopupWindowBackground;
        // The window background comes from the candidate draw tool. showEmojiKeyboard and
        // showSymbolsKeyboard reapply it after a help page has been shown.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(popupWindowColor));
    }

    /**
     * 根据皮肤设置按钮区域背景
     */
    private void setBackgroundForToolsView() {
        int backgroundColor = mDrawToolForCandidates.mPopupWindowToolsBackground;
        mBolowFunctionBarLayout.setBackgroundColor(backgroundColor);
    }

    /**
     * 根据皮肤设置左侧功能按钮文字信息背景区域特征
     */
    private void setBackgroundForPinyinView() {
        int backgroundColor = mDrawToolForCandidates.mPinyinViewBackground;
        mLeftListView.setBackgroundColor(backgroundColor);
        InsetDrawable listDividerDrawable = mDrawToolForCandidates.mListDividerDrawable;
        mLeftListView.setDivider(listDividerDrawable);
        // Uses a 1-pixel divider and zero padding so the list items fill the whole column.
        mLeftListView.setDividerHeight(1);
        mLeftListView.setPadding(0,0,0,0);
    }

    private void setBackgroundForHelpPages() {
        // 0xd2000000 is ARGB black with alpha 0xd2 (210 of 255), a mostly opaque dark overlay. It
        // stays until a keyboard show method restores the skin background through
        // mHasUsedHelpPage.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xd2000000));
    }

    /**
     * Indexes 0 to 5 each add exactly one tip page directly to mPagesLayout; any other index adds
     * no page, though the close button is still wired. Page height is the parent's measured
     * height, which is 0 if the parent has not been measured yet.
     */
    private void buildHorizontalPagerTips(int index) {
        int parentViewHeight = mParentView.getMeasuredHeight();
        mHorizontalPager = new HorizontalPager(mContext);
        switch (index) {
            case 0:
                HelpPageTips0 helpPageTips0 = new HelpPageTips0(mContext,parentViewHeight,mKeyboardManager);
                mPagesLayout.addView(helpPageTips0);
                break;
            case 1:
                HelpPageTips1 helpPageTips1 = new HelpPageTips1(mContext,parentViewHeight,mKeyboardManager);
                mPagesLayout.addView(helpPageTips1);
                break;
            case 2:
                HelpPageTips2 helpPageTips2 = new HelpPageTips2(mContext,parentViewHeight,mKeyboardManager);
                mPagesLayout.addView(helpPageTips2);
                break;
            case 3:
                HelpPageTips3 helpPageTips3 = new HelpPageTips3(mContext,parentViewHeight,mKeyboardManager);
                mPagesLayout.addView(helpPageTips3);
                break;
            case 4:
                HelpPageTips4 helpPageTips4 = new HelpPageTips4(mContext,parentViewHeight,mKeyboardManager);
                mPagesLayout.addView(helpPageTips4);
                break;
            case 5:
                HelpPageTips5 helpPageTips5 = new HelpPageTips5(mContext,parentViewHeight,mKeyboardManager);
                mPagesLayout.addView(helpPageTips5);
                break;
            default:
                break;
        }
        mCloseButton = mHelpPagesContainer.findViewById(R.id.help_pages_close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the candidate function bar is not restored on this path.
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Builds the single normal help page, with a close button and an advanced button that swaps
     * the window over to the three advanced pages.
     */
    private void bulidHorizontalPagerNormal() {
        int parentViewHeight = mParentView.getMeasuredHeight();
        mHorizontalPager = new HorizontalPager(mContext);
        HelpPageNormal helpPageNormal = new HelpPageNormal(mContext,parentViewHeight,mKeyboardManager);
        mCloseButton = mHelpPagesContainer.findViewById(R.id.help_pages_close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        mAdvancedButton = mHelpPagesContainer.findViewById(R.id.help_pages_advanced_button);
        mAdvancedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConvertToHorizontalPagerAdvanced();

            }
        });
        mPagesLayout.addView(helpPageNormal);
    }
    private void ConvertToHorizontalPagerAdvanced(){
        // Dismisses first because PopupWindow.setContentView has no effect while the window is
        // showing. After the swap, showSymbolsKeyboard finds the window hidden and calls
        // showAtLocation with the new content.
        mPopupWindow.dismiss();
        LinearLayout advancedLayout = (LinearLayout) mInflater.inflate(R.layout.help_page_advanced_layout, null);
        mPopupWindow.setContentView(advancedLayout);
        bulidHorizontalPagerAdvanced(advancedLayout);
        mSymbolsKeyboardController.showSymbolsKeyboard();
    }

    private void ConvertToHorizontalPagerTips(){
        // Same dismiss, swap and show sequence as ConvertToHorizontalPagerAdvanced, applied to the
        // three-page tips set.
        mPopupWindow.dismiss();
        LinearLayout tipsLayout = (LinearLayout) mInflater.inflate(R.layout.help_page_tips_layout, null);
        mPopupWindow.setContentView(tipsLayout);
        bulidHorizontalPagerTips(tipsLayout);
        mSymbolsKeyboardController.showSymbolsKeyboard();
    }

    /**
     * Puts the three advanced pages into one HorizontalPager and binds the page control so its
     * indicator follows scrolling. mPagesLayout and mPageControlView are repointed at the newly
     * inflated layout.
     */
    private void bulidHorizontalPagerAdvanced(LinearLayout advancedLayout) {
        int parentViewHeight = mParentView.getMeasuredHeight();
        mHorizontalPager = new HorizontalPager(mContext);
        mPagesLayout = advancedLayout.findViewById(R.id.horizontal_pager);
        mPageControlView = advancedLayout.findViewById(R.id.page_control);
        HelpPageAdvanced1 helpPageAdvanced1 = new HelpPageAdvanced1(mContext,parentViewHeight);
        HelpPageAdvanced2 helpPageAdvanced2 = new HelpPageAdvanced2(mContext,parentViewHeight);
        HelpPageAdvanced3 helpPageAdvanced3 = new HelpPageAdvanced3(mContext,parentViewHeight);
        mCloseButton = advancedLayout.findViewById(R.id.help_pages_close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                mPopupWindow.dismiss();
            }
        });
        mHorizontalPager.addView(helpPageAdvanced1);
        mHorizontalPager.addView(helpPageAdvanced2);
        mHorizontalPager.addView(helpPageAdvanced3);

        mPageControlView.bindScrollViewGroup(mHorizontalPager);
        mPagesLayout.addView(mHorizontalPager);
    }

    private void bulidHorizontalPagerTips(LinearLayout tipsLayout) {
        int parentViewHeight = mParentView.getMeasuredHeight();
        mHorizontalPager = new HorizontalPager(mContext);
        mPagesLayout = tipsLayout.findViewById(R.id.horizontal_pager);
        mPageControlView = tipsLayout.findViewById(R.id.page_control);
        HelpPageTips1 helpPageTips1 = new HelpPageTips1(mContext,parentViewHeight);
        HelpPageTips2 helpPageTips2 = new HelpPageTips2(mContext,parentViewHeight,mKeyboardManager);
        HelpPageTips3 helpPageTips3 = new HelpPageTips3(mContext,parentViewHeight,mKeyboardManager);
        mCloseButton = tipsLayout.findViewById(R.id.help_pages_close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs onFinish first, so the controller's cancel path restores the function bar
                // before the final dismiss.
                onFinish();
                mPopupWindow.dismiss();
            }
        });
        mHorizontalPager.addView(helpPageTips1);
        mHorizontalPager.addView(helpPageTips2);
        mHorizontalPager.addView(helpPageTips3);
        mPageControlView.bindScrollViewGroup(mHorizontalPager);
        mPagesLayout.addView(mHorizontalPager);
    }

    /**
     * 得到符号列表，分行后填充到翻页视图
     */
    public void updateSymbolsKeyboard() {
        // Steps run in data-flow order. Load the category, pack it into lines, group lines into
        // pages, then update the buttons, which read the new pager.
        loadSymbolsList();
        prepareDataForDropDownCandates(mSymbolsList);
        renderDataToVerticalView(SYMBOLKEYBOARD);
        updateBolowBtnStatus();
    }
    //更新表情列表
    public void updateEmojiKeyboard() {
        // Same pipeline as updateSymbolsKeyboard, fed with the parsed emoji list and rendered as
        // the emoji panel.
        loadEmoji();
        prepareDataForDropDownCandates(mSoftBankList);
        renderDataToVerticalView(EMOJIKEYBOARD);
        updateBolowBtnStatus();
    }

    public void updateKeyboard(int position){
        // Only reloads mSoftBankList (through loadEmoji) and mSymbolsList for mSelectedIndex; no
        // pages are rebuilt.
        loadSymbolsList();
    }
    /**
     * 每 mRow 行组成一页，把各页填充到纵向翻页视图
     * @param panelId 键盘类型
     */
    private void renderDataToVerticalView(int panelId) {
        // A page is flushed whenever index reaches a non-zero multiple of mRow. With 9 lines and
        // mRow 4, flushes happen at i = 4 and i = 8, giving pages of 4 and 4 lines, and the table
        // after the loop holds the last line. The table after the loop is always added, so there
        // is at least one page.
        mDropdownSymbolsView = new VerticalPager(mContext, this);

        int index = 0;
        List<List<Pair<String, Integer>>> pageLines = new ArrayList<List<Pair<String, Integer>>>();
        for (int i = 0; i < mEveryLineSymbolsList.size(); i++) {
            if (index != 0 && index % mRow == 0) {
                // pageLines is cleared and reused below, so each page gets its own copy of the lines.
                List<List<Pair<String, Integer>>> copyList = new ArrayList<List<Pair<String, Integer>>>();
                copyList.addAll(pageLines);
                OneVerticalPageView table = new OneVerticalPageView(mContext, copyList, this, mCol, mRow,panelId);
                // The indicator is set on a page only while the first category (position 0) is
                // selected.
                if (mSelectedIndex == 0)
                    table.setGiveIndicates();
                mDropdownSymbolsView.addView(table);
                pageLines.clear();
                pageLines.add(mEveryLineSymbolsList.get(i));
            } else {
                pageLines.add(mEveryLineSymbolsList.get(i));
            }

            index++;
        }

        OneVerticalPageView table = new OneVerticalPageView(mContext, pageLines, this, mCol, mRow, panelId);
        if (mSelectedIndex == 0)
            table.setGiveIndicates();
        mDropdownSymbolsView.addView(table);
        // Clears the old pager out so the layout holds only the new one.
        mSymbolsViewLayout.removeAllViews();
        mSymbolsViewLayout.addView(mDropdownSymbolsView);
    }

    /**
     * 按显示宽度把候选符号分成若干行，每项记录符号与所占列数
     *
     * @param candidateList 候选列表
     */
    private void prepareDataForDropDownCandates(List<String> candidateList) {

        // Greedy packing with mCol = 4 and item spans 1, 2, 2: the running total goes 1, then 3,
        // and both items fit. Adding the third gives 5 > 4, so the line [1, 2] is padded to [2, 2]
        // and closed, and the third item starts the next line.
        mEveryLineSymbolsList.clear();
        int measuredWidth = 0;
        List<Pair<String, Integer>> oneLineList = new ArrayList<Pair<String, Integer>>();
        for (int i = 0; i < candidateList.size(); i++) {
            int symbolsWidth = getSymbolWidth(candidateList.get(i));
            measuredWidth += symbolsWidth;
            if (measuredWidth <= mCol) {
                oneLineList.add(new Pair<String, Integer>(candidateList.get(i), symbolsWidth));
            } else {
                // Resetting to 0 and then adding symbolsWidth makes the new line's running total
                // start with this item's span, not the overflowed sum.
                measuredWidth = 0;
                padShortLine(oneLineList);
                List<Pair<String, Integer>> copyList = new ArrayList<Pair<String, Integer>>();
                copyList.addAll(oneLineList);
                mEveryLineSymbolsList.add(copyList);
                oneLineList.clear();
                measuredWidth += symbolsWidth;
                oneLineList.add(new Pair<String, Integer>(candidateList.get(i), symbolsWidth));
            }
        }

        // The last line is added as it stands, without padding; an empty candidateList yields a
        // single empty line.
        mEveryLineSymbolsList.add(oneLineList);
    }

    /**
     * 一行未占满时，把剩余的列数补给最短的一项
     *
     * @param oneLineList 一行的符号
     */
    private void padShortLine(List<Pair<String, Integer>> oneLineList) {
        // Gives the line's spare columns to its shortest item. With mCol 4 and spans [1, 2], the
        // sum is 3, and the span-1 item becomes 4 - 3 + 1 = 2, giving [2, 2].
        if (oneLineList == null || oneLineList.size() == 0) {
            return;
        }

        int sumWidth = 0;
        for(int i = 0; i < oneLineList.size(); i++) {
            sumWidth += oneLineList.get(i).second;
        }
        // Only lines with at least one free column are changed; a line whose spans already sum to
        // mCol is left as is.
        if (sumWidth <= mCol - 1) {
            int minLength = mCol - 1;
            int minIndex = 0;
            for (int i = 0; i < oneLineList.size(); i++) {
                int length = oneLineList.get(i).second;
                // Using <= makes ties go to the last of the equally short items.
                if (length <= minLength) {
                    minLength = length;
                    minIndex = i;
                }
            }
            // Pair is immutable, so the entry is replaced by inserting a new pair at minIndex and
            // removing the old one, which has shifted to minIndex + 1.
            oneLineList.add(minIndex
                    , new Pair<String, Integer>(oneLineList.get(minIndex).first
                            , mCol - sumWidth + minLength));
            oneLineList.remove(minIndex + 1);
        }
    }


    /**
     * 初始化左侧符号分类列表
     */
    private void initilizeListViewData() {
        // The adapter is created once and reused. Its list and selected index are reapplied on
        // every call, and setAdapter rebinds the left list.
        if (mPinyinListAdapter == null) {
            mPinyinListAdapter = new PinyinListAdapter(mContext, this,
                    R.layout.dropdown_pinyin_textview, R.id.pinyin_text,SYMBOLKEYBOARD);
        }
        mPinyinListAdapter.setPinyinList(mLeftFunctionBarWord);
        mPinyinListAdapter.setSelectedIndex(mSelectedIndex);
        mLeftListView.setAdapter(mPinyinListAdapter);
    }
    //初始化表情的左边一个ListViewData
    private void initilizeEmojiListViewData() {
        // Emoji counterpart of initilizeListViewData: it uses the two fixed emoji labels and the
        // EMOJIKEYBOARD panel id.
        if (mEmojiListAdapter == null) {
            mEmojiListAdapter = new PinyinListAdapter(mContext, this,
                    R.layout.dropdown_pinyin_textview, R.id.pinyin_text,EMOJIKEYBOARD);
        }
        mEmojiListAdapter.setPinyinList(mEmojiLeftFunctionBarWord);
        mEmojiListAdapter.setSelectedIndex(mSelectedIndex);
        mLeftListView.setAdapter(mEmojiListAdapter);
    }
    private void loadSymbolsList() {
        // Also refreshes mSoftBankList through loadEmoji. mSymbolsList is then rebuilt as a new
        // list from the array for the current mSelectedIndex.
        loadEmoji();
        String[] symbolsArray = getArraySymbols(mSelectedIndex);
        mSymbolsList = new ArrayList<String>();
        for (int i = 0; i < symbolsArray.length; i++) {
            mSymbolsList.add(symbolsArray[i]);
        }
    }

    //把颜文字装载到 mSoftBankList
    private void loadYanTextList(){
        // Fills mSoftBankList with the items of getArraySymbols(3), which also sends that id's
        // instrumentation event on each call.
        mSoftBankList.clear();
        String[] emojiArray = getArraySymbols(3);
        for (int i = 0; i < emojiArray.length; i++) {
            mSoftBankList.add(emojiArray[i]);
        }
    }

    private ArrayList<String> mSoftBankList;
    //用表情解析器加载表情列表
    private void loadEmoji(){
        // Clearing empties the old list object, and the field then points at the list EmojiParser
        // returns. Any other holder of the old reference therefore sees it empty.
        mSoftBankList.clear();
        mSoftBankList  = EmojiParser.parserXml(mContext);
    }

    private void computeRowAndColumnForSymbolsKeyboard() {
        // Runs its body once, while mRightSymbolsWidth is still 0. If the resource holds 0.75 and
        // the root width is 1080, the symbol area becomes (int)(1080 * 0.75) = 810 px.
        if (mRightSymbolsWidth == 0) {
            mPopupWindowWidth = ImeContext.getInstance().getRootLayoutWidth();
            mCol = ImeContext.getInstance().isFullScreenMode() ? 6 : 4;
            TypedValue tempVal = new TypedValue();
            mContext.getResources().getValue(R.dimen.dropdown_candidates_percent , tempVal, true);
            float percentForSymbolsView = tempVal.getFloat();

            mRightSymbolsWidth = (int) (mPopupWindowWidth * percentForSymbolsView);
        }
    }

    @SuppressLint("NewApi")
    private void copy(CharSequence content) {
        // Before Honeycomb only the text-based android.text.ClipboardManager exists; from then on
        // a plain-text ClipData is set as the primary clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(content);
        } else {
            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // The first argument of newPlainText is the clip's label; the text is the second.
            ClipData clipData = ClipData.newPlainText("text/plain",content);
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    /**
     * Maps a category id to its items. Id 0 comes from the symbols dictionary, and ids 1 to 12
     * split a constant on tabs and send one instrumentation event per load. Any other id returns
     * null.
     */
    public String[] getArraySymbols(int selectedId) {
        String[] symbolsArray = null;
        switch (selectedId) {
            case 0:
                symbolsArray = mSymbolsDict.getSymbolsArray();
                break;

            case 1:
                symbolsArray = getSplitString(CHINESE_PUNCTUATIONS_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("chinesesymbol", "click");
                break;

            case 2:
                symbolsArray = getSplitString(ENGLISH_PUNCTUATIONS_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("englishsymbol", "click");
                break;

            case 3:
                symbolsArray = getSplitString(EMOTIONAL_PUNCTUATIONS_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("emotionalsymbol", "click");
                break;

            case 4:
                symbolsArray = getSplitString(WEB_PUNCTUATIONS_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("websymbol", "click");
                break;

            case 5:
                symbolsArray = getSplitString(MATH_PUNCTUATIONS_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("mathsymbol", "click");
                break;

            case 6:
                symbolsArray = getSplitString(NUMBER_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("numbersymbol", "click");
                break;
            case 7:
                symbolsArray = getSplitString(GREEK_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("greeksymbol", "click");
                break;
            case 8:
                symbolsArray = getSplitString(PINYIN_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("pinyinsymbol", "click");
                break;
            case 9:
                symbolsArray = getSplitString(RUSSIA_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("runssiasymbol", "click");
                break;
            case 10:
                symbolsArray = getSplitString(PINGJIA_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("pingjiasymbol", "click");
                break;
            case 11:
                symbolsArray = getSplitString(PIANJIA_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("piansymbol", "click");
                break;
            case 12:
                symbolsArray = getSplitString(KOREA_PUNCTUATION_STRING,"\t");
                Instrumentation.getInstance().sendActionInstr("koreasymbol", "click");
                break;
        }

        return symbolsArray;

    }
    //按分隔符把字符串拆成数组
    private String[] getSplitString(String str, String split) {
        return str.split(split);
    }

    //获取字符串的显示长度（所占列数）
    private int getSymbolWidth(String str) {
        String s = str.split("\u3181")[0];
        int index = mCol;
        for (int i = 1; i <= mCol; i++) {
            if (mMeasureTool.getWidthForNormalTextSize(s) <= mRightSymbolsWidth / mCol * i) {
                index = i;
                break;
            }
        }
        return index;
    }

    //前 currentPosition 行的符号总数，即当前页首项的索引
    private int getStartIndexOfCurrentPage(int currentPosition) {
        int size = 0;
        if (currentPosition <= mEveryLineSymbolsList.size()) {
            for (int i = 0; i < currentPosition; i++) {
                size += mEveryLineSymbolsList.get(i).size();
            }
        }
        return size;
    }

    /**
     * Needs mDropdownSymbolsView, so it must be called after renderDataToVerticalView.
     */
    public void updateBolowBtnStatus() {
        updatePageUpDownStatus();
        updateLockBtnImage();
    }

    /**
     * 点击符号候选
     *
     * @param index 符号在当前页中的序号
     * @param panelId 键盘类型
     */
    @Override
    public void onCandidatesClick(int index,int panelId) {
        List<String> keyboardList;
        if(panelId == SYMBOLKEYBOARD) {
            keyboardList = mSymbolsList;
        }else{
            keyboardList = mSoftBankList;
        }
        int currentPage = mDropdownSymbolsView.getCurrentPage();
        // Pages hold mRow lines, so the page's first item index is the item count of the lines
        // before it. On page 1 with mRow 4, the clicked item is at that count plus index.
        int startIndex = getStartIndexOfCurrentPage(mRow * currentPage);
        int addtionalIndex = index;
        boolean isNeedTrigger = false;
        // An index past the list end commits nothing, but the lock check below still runs and may
        // close the window.
        if (startIndex + addtionalIndex < keyboardList.size()) {
            String originalSymbol = keyboardList.get(startIndex + addtionalIndex);
            // Entries may carry extra parts after the separator character; the first part is what
            // gets committed or recorded as the symbol.
            String[] symbols = originalSymbol.split("\u3181");
            String symbol = symbols[0];
            // When the package check passes and the entry has extra parts, the third part is put
            // on the clipboard. After a 50 ms sleep on the calling thread, the editor is asked to
            // paste. An entry with fewer than three parts would throw here.
            if (CandidateUtils.isNeedPackage(mContext, "com.tencent.mm") && originalSymbol.indexOf("\u3181") > -1) {
                try {
                    copy(symbols[2]);
                    Thread.sleep(50);
                    mComposingCandidatesMgr.performAction(android.R.id.paste);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (mNeedMoveCursorString.contains(symbol)) {
                mComposingCandidatesMgr.commitSymbols(symbol, -1);
            } else {
                mComposingCandidatesMgr.commitSymbols(symbol, 1);
            }
            // Records the full original entry, extra parts included, in the symbols dictionary.
            mSymbolsDict.addUserSymbols(originalSymbol);
            isNeedTrigger = isSymbolCanSwipe(symbol);
        }
        if (!mIsLocked) {
            // The flag tells the controller whether to advance mUseSymbolsCount after dismissing.
            mSymbolsKeyboardController.cancelShowSymbolsKeyboard(isNeedTrigger);
        }
    }

    /*
    判断是否可以滑动切换底部的符号
     */
    public boolean isSymbolCanSwipe(String symbol) {
        // Uses a substring test, not per-character matching: a single character from prev returns
        // true, "()" also returns true because those two characters are adjacent in prev, and ":)"
        // returns false.
        String prev = "1234567890~!@#%&()?-_/:;'\\.,！（）？、：；“”，。";
        if (prev.indexOf(symbol) == -1) {
            return false;
        }
        return true;
    }

    //左侧分类列表的点击处理与选中状态
    @Override
    public void onClick(View item, ViewGroup widget, View self, int position, int id, int panelId) {
        // Reacts only to taps on the label view, and only when the tapped position differs from
        // the current selection.
        if (id == R.id.pinyin_text) {
            if (mSelectedIndex != position) {
                if (beforeView != null)
                    beforeView.setBackgroundDrawable(null);
                if (position != 0) {
                    // On leaving position 0, the view tagged "firstitem" also loses its
                    // background, since beforeView may not hold it.
                    TextView text = mLeftListView.findViewWithTag("firstitem");
                    if (text != null)
                        text.setBackgroundDrawable(null);
                }
                self.setBackgroundColor(pressItemBackground);
                beforeView = self;

                // The old selection must be recoloured before mSelectedIndex is overwritten,
                // because both lookups go through that field.
                AutoResizeTextView textView = ((RelativeLayout) getViewByPosition(mSelectedIndex, mLeftListView))
                        .findViewById(R.id.pinyin_text);
                textView.setTextColor(mNormalColor);
                mSelectedIndex = position;
                AutoResizeTextView needChangeColorView = ((RelativeLayout) getViewByPosition(mSelectedIndex, mLeftListView))
                        .findViewById(R.id.pinyin_text);
                needChangeColorView.setTextColor(mRecommandColor);
                if(panelId == SYMBOLKEYBOARD) {
                    mPinyinListAdapter.setSelectedIndex(mSelectedIndex);
                    updateSymbolsKeyboard();
                }else if(panelId == EMOJIKEYBOARD && position == 1) {
                    loadYanTextList();
                    prepareDataForDropDownCandates(mSoftBankList);
                    renderDataToVerticalView(EMOJIKEYBOARD);
                    updateBolowBtnStatus();
                }else if(panelId == EMOJIKEYBOARD) {
                    mEmojiListAdapter.setSelectedIndex(mSelectedIndex);
                    updateEmojiKeyboard();
                }
            }
        }

    }
    public void  paddingEmojiKeyboard() {
        // Rebuilds the emoji panel from the parsed list through the same pipeline as
        // updateEmojiKeyboard.
        updateEmojiKeyboard();
    }

    public void  paddingYanTextKeyboard(){
        // Same steps as the emoji position 1 branch of onClick: it fills the emoji panel from
        // getArraySymbols(3).
        loadYanTextList();
        prepareDataForDropDownCandates(mSoftBankList);
        renderDataToVerticalView(EMOJIKEYBOARD);
        updateBolowBtnStatus();
    }


    /**
     * Returns the on-screen child when the position is visible, and otherwise a view freshly built
     * by the adapter that is not attached to the list. With first visible 2 and 5 children,
     * positions 2 to 6 are visible, and position 4 is child 2.
     */
    public View getViewByPosition(int position, ListView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void changeLockStatus() {
        // Flips the lock and refreshes its icon immediately so the button matches mIsLocked.
        mIsLocked = !mIsLocked;
        updateLockBtnImage();
    }

    private  void  updateLockBtnImage(){
        if (mIsLocked) {
            mLockBtn.setImageDrawable(mDrawToolForCandidates.mLockDrawable);
        } else {
            mLockBtn.setImageDrawable(mDrawToolForCandidates.mUnLockDrawable);
        }
    }

    @Override
    public void updatePageUpDownStatus() {
        // Reads the current pager, so it must run after a render; each button's clickable flag and
        // look follow canPageDown and canPageUp.
        if (mDropdownSymbolsView.canPageDown()) {
            setButtonEnable(mPageDownBtn);
        } else {
            setButtonUnable(mPageDownBtn);
        }

        if (mDropdownSymbolsView.canPageUp()) {
            setButtonEnable(mPageUpBtn);
        } else {
            setButtonUnable(mPageUpBtn);
        }
    }

    /**
     * Makes a page button unclickable and styles it as disabled. Any button other than
     * mPageDownBtn gets the page-up styling.
     */
    private void setButtonUnable(ImageButton btn){
        btn.setClickable(false);
        if (btn == mPageDownBtn) {
            mDrawToolForCandidates.setUnableStateForPagedown(btn);
        } else {
            mDrawToolForCandidates.setUnableStateForPageup(btn);
        }
    }

    private void setButtonEnable(ImageButton btn){
        btn.setClickable(true);
        if (btn == mPageDownBtn) {
            mDrawToolForCandidates.setEnableStateForPagedown(btn);
        } else {
            mDrawToolForCandidates.setEnableStateForPageup(btn);
        }
    }


    /**
     * Both show variants first read the parent view's window location into mPosition and take the
     * width from ImeContext.
     */
    private class SymbolsKeyboardController {
        private int[] mPosition = new int[2];
        private boolean mIsFirstUse = true;

        public void showSymbolsKeyboard() {
            if (mParentView != null) {
                mParentView.getLocationInWindow(mPosition);
                mPopupWindowWidth = ImeContext.getInstance().getRootLayoutWidth();
                mPopupWindowHeight = ImeContext.getInstance().getRootLayoutHeight();
                mPopupWindow.setWidth(mPopupWindowWidth);
                mPopupWindow.setHeight(mPopupWindowHeight);
                if (!mPopupWindow.isShowing()) {
                    // First show places the window's top-left at the parent's window position; if
                    // it is already showing, update moves and resizes it in place.
                    mPopupWindow.showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, mPosition[0], mPosition[1]);
                } else {
                    mPopupWindow.update(mPosition[0], mPosition[1], mPopupWindow.getWidth(), mPopupWindow.getHeight());
                }
            }

        }

        /**
         * Opens the window as a drop-down under the given view with the given height, while
         * mPopupWindowHeight still records the root height. If the window is already showing,
         * update moves it to the parent's position instead of the anchor.
         */
        public void showSymbolsKeyboard(View view,int height) {
            if (mParentView != null) {
                mParentView.getLocationInWindow(mPosition);
                mPopupWindowWidth = ImeContext.getInstance().getRootLayoutWidth();
                mPopupWindowHeight = ImeContext.getInstance().getRootLayoutHeight();
                mPopupWindow.setWidth(mPopupWindowWidth);
                mPopupWindow.setHeight(height);
                if (!mPopupWindow.isShowing()) {
                    mPopupWindow.showAsDropDown(view);
                } else {
                    mPopupWindow.update(mPosition[0], mPosition[1], mPopupWindow.getWidth(), mPopupWindow.getHeight());
                }
            }

        }

        public boolean isShowing() {
            return (mPopupWindow != null && mPopupWindow.isShowing());
        }

        /**
         * Acts only while the window is showing. It dismisses, restores the candidate function
         * bar, and advances mUseSymbolsCount with wrap-around when asked. Exceptions are caught,
         * so a failure before the counter step leaves the count unchanged.
         */
        public void cancelShowSymbolsKeyboard(boolean isNeedTrigger) {
            if (mPopupWindow != null && mPopupWindow.isShowing())
            {
                try {
                    mPopupWindow.dismiss();
                    mComposingCandidatesMgr.getmCandidateViewContainer().restoreFunctionBar();
                    if(isNeedTrigger) {
                        mUseSymbolsCount = (mUseSymbolsCount + 1) % mMaxUseSymbolsCount;
                    }
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Field initialisers run before the constructor body, so this listener is already set when
     * initilizeAllBtn registers it. Page buttons refresh their enabled state after every page
     * turn, and back closes without counting a pick.
     */
    private OnClickListener mSymbolsBolowFunctionBtnClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBackBtn) {
                mSymbolsKeyboardController.cancelShowSymbolsKeyboard(false);
            } else if (v == mEnterBtn){
                mComposingCandidatesMgr.onBackspace();
            } else if (v == mPageUpBtn) {
                mDropdownSymbolsView.pageUp();
                updatePageUpDownStatus();
            } else if (v == mPageDownBtn) {
                mDropdownSymbolsView.pageDown();
                updatePageUpDownStatus();
            } else if (v == mLockBtn) {
                changeLockStatus();
            }
        }
    };

    /**
     * A custom skin supplies its own drawable; otherwise any old background is cleared and the
     * skin's popup colour is set.
     */
    private void setCustumBackground(View contentView) {
        SkinObject.SkinDrawObject skin = SkinContext.getInstance().getUsingSkin();
        if (skin.isCustom()) {
            CompatibilityUtils.callViewSetBackground(contentView, skin.getCustomDrawable(mContext.getResources()));
        } else {
            CompatibilityUtils.callViewSetBackground(contentView, null);
            contentView.setBackgroundColor(skin.getCandidateInfo().popupwindowBG);
        }
    }

    public final void onDestory() {
        // For a custom skin, detaches the skin drawable from the symbol keyboard container by
        // setting its background to null.
        SkinObject.SkinDrawObject skin = SkinContext.getInstance().getUsingSkin();
        if (skin.isCustom()) {
            CompatibilityUtils.callViewSetBackground(mSymbolsKeyboardContainer, null);
        }
    }
}
