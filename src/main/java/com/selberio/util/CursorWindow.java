/*
 * Shows a popup keypad for moving the caret and editing text in the current input field. The
 * constructor inflates the layout and binds each key to one shared click listener; the arrow and
 * delete keys also get a long-click listener. It then loads icons and starts in unselect mode.
 * Each key press becomes a simulated key event or an editor action on a ComposingCandidatesMgr,
 * which must be set before any key does anything. Select mode holds a simulated left shift down so
 * that caret moves extend a selection, and updateCursorWindowSkin recolors every key from skin
 * colors.
 */
package com.selberio.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.selberio.candidates.CandidateViewContainer;
import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.ime.R;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;

/**
 * The select-mode, selection and relayout flags are static, so every instance of this window reads
 * and writes the same values.
 */
public class CursorWindow extends PopupWindow {
    /*
     * for some keys(shift,cursor), key event need be split into two part:down
     * and up,otherwise some system application cannot handle the key event
     * correctly.
     */
    public static int KEYEVENT_TYPE_DOWN = 0x01;
    /**
     * Bit flags for simulateTypingKey: DOWN is 1 and UP is 2. Passing only DOWN or only UP lets
     * the shift key be held across several other key presses.
     */
    public static int KEYEVENT_TYPE_UP = 0x01 << 1;
    /**
     * 1 | 2 = 3, which asks for a complete press with both the down and the up event.
     */
    public static int KEYEVENT_TYPE_DOWN_AND_UP = KEYEVENT_TYPE_DOWN | KEYEVENT_TYPE_UP;
    /**
     * Copy and cut do nothing unless this is true; nothing in this class sets it.
     */
    public static boolean hasSelection = false;
    /* whether current mode is select mode */
    public static boolean mSelectMode;

    /**
     * Set on every show to the anchor view. The back key casts it to CandidateViewContainer, so
     * the anchor must be of that type.
     */
    private View mCandidateViewContainer;
    /* color list for cursor text */
    private ColorStateList mColorList;
    /**
     * Each direction key has a normal icon and a select-mode icon. buildBackground loads them, and
     * selectMode and unSelectMode choose between them.
     */
    private Drawable mNormalModeBackgroundLeft;
    private Drawable mSelectModeBackgroundLeft;
    private Drawable mNormalModeBackgroundRight;
    private Drawable mSelectModeBackgroundRight;
    private Drawable mNormalModeBackgroundUp;
    private Drawable mSelectModeBackgroundUp;
    private Drawable mNormalModeBackgroundDown;
    private Drawable mSelectModeBackgroundDown;
    private Drawable mHeadBackground;
    private Drawable mNormalModeBackgroundHead;
    private Drawable mNormalModeBackgroundTail;
    private Drawable mNormalModeBackgroundSpace;
    private Drawable mNormalModeBackgroundDelete;

    /**
     * Labels for the select key: mStartSelection is shown outside select mode and
     * mCompleteSelection inside it. Both are loaded by buildBackground.
     */
    private String mCompleteSelection;
    private String mStartSelection;
    private Button mCopy;
    private Button mPaste;
    private Button mCut;
    private Button mSelectAll;
    private ImageButton mUp;
    private ImageButton mDown;
    private ImageButton mLeft;
    private ImageButton mRight;
    private Button mBack;
    private Button mSelect;
    private ImageButton mDelete;
    private ImageButton mHead;
    private ImageButton mTail;
    private ImageButton mSpace;
    private RelativeLayout mBackgound;
    /**
     * Once set, the next show recomputes key sizes and margins and then clears the flag. Nothing
     * in this class sets it to true.
     */
    public static boolean relayoutFlag = false;
    /**
     * Last sizes computed by reLayout, in pixels. They stay 0 until the first relayout runs.
     */
    private int marginVertical;
    private int marginHorizontal;
    private int keyWidth;
    private int keyHeight;

    /**
     * The listener fields and the null manager field are initialized before this body runs, so
     * initViews can attach listeners that already exist.
     */
    public CursorWindow(Context context) {
        super(context);
        // The layout is inflated with no parent, so the popup holds the root view directly.
        ViewGroup mContentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cursor_input, null);
        initViews(mContentView, context);
        setContentView(mContentView);
        /*
         * By default, the showing and hiding of cursor window will play
         * animation, here we canel that animation
         */
        setAnimationStyle(0);
    }

    /**
     * Each icon is loaded only while its field is still null, so a second call keeps the existing
     * Drawable objects and any color filter already set on them. The two select-key labels are
     * read again on every call.
     */
    private void buildBackground(Resources res, ImeKeyBoardSkinInfo info) {
        if (null == mNormalModeBackgroundLeft) {
            mNormalModeBackgroundLeft = res.getDrawable(R.drawable.cursor_icon_left);
        }
        if (null == mSelectModeBackgroundLeft) {
            mSelectModeBackgroundLeft = res.getDrawable(R.drawable.cursor_icon_select_left);
        }
        if (null == mNormalModeBackgroundRight) {
            mNormalModeBackgroundRight = res.getDrawable(R.drawable.cursor_icon_right);
        }
        if (null == mSelectModeBackgroundRight) {
            mSelectModeBackgroundRight = res.getDrawable(R.drawable.cursor_icon_select_right);
        }
        if (null == mNormalModeBackgroundUp) {
            mNormalModeBackgroundUp = res.getDrawable(R.drawable.cursor_icon_up);
        }
        if (null == mSelectModeBackgroundUp) {
            mSelectModeBackgroundUp = res.getDrawable(R.drawable.cursor_icon_select_up);
        }
        if (null == mNormalModeBackgroundDown) {
            mNormalModeBackgroundDown = res.getDrawable(R.drawable.cursor_icon_down);
        }
        if (null == mSelectModeBackgroundDown) {
            mSelectModeBackgroundDown = res.getDrawable(R.drawable.cursor_icon_select_down);
        }
        if (null == mHeadBackground) {
            mHeadBackground = res.getDrawable(R.drawable.cursor_key_dark);
        }
        if (null == mNormalModeBackgroundHead) {
            mNormalModeBackgroundHead = res.getDrawable(R.drawable.cursor_icon_head);
        }
        if (null == mNormalModeBackgroundTail) {
            mNormalModeBackgroundTail = res.getDrawable(R.drawable.cursor_icon_tail);
        }
        if (null == mNormalModeBackgroundSpace) {
            mNormalModeBackgroundSpace = res.getDrawable(R.drawable.space);
        }
        if (null == mNormalModeBackgroundDelete) {
            mNormalModeBackgroundDelete = res.getDrawable(R.drawable.cursor_icon_delete);
        }
        mStartSelection = res.getString(R.string.cursor_start_selection);
        mCompleteSelection = res.getString(R.string.cursor_complete_selection);
    }

    /**
     * Returns false and changes nothing when the window is already in the requested mode.
     * Otherwise it stores the new mode in the static flag first and then redraws the keys, so
     * selectMode and unSelectMode see the updated flag.
     */
    public boolean changeUIForSelectMode(boolean toSelectMode) {
        if (mSelectMode == toSelectMode) {
            return false;
        }

        mSelectMode = toSelectMode;
        if (toSelectMode) {
            selectMode();
        } else {
            unSelectMode();
        }

        return true;
    }

    public void updateCursorWindowSkin(ImeKeyBoardSkinInfo info) {
        // The order matters because a StateListDrawable or ColorStateList uses the first matching
        // entry. The pressed entry comes first, and WILD_CARD matches every remaining state.
        int[][] states = new int[][] {
                new int[] {
                        android.R.attr.state_pressed
                }, StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                info.selectKeyBoardTextColor, info.lightKeyBoardTextColor
        };
        // Pressed text uses selectKeyBoardTextColor and every other state uses
        // lightKeyBoardTextColor. unSelectMode also reuses this list for the select key.
        mColorList = new ColorStateList(states, colors);

        // The action keys share one pressed/normal color pair: selectKeyBoardCenterColor when
        // pressed, deepKeyBoardCenterColor otherwise. The navigation keys use the
        // lightKeyBoardCenterColor pair below.
        Drawable.ConstantState msgIcons = getConstantState(info.selectKeyBoardCenterColor,
                                                           info.deepKeyBoardCenterColor);

        Drawable.ConstantState lightGround = (getConstantState(info.selectKeyBoardCenterColor,
                                                               info.lightKeyBoardCenterColor));

        mBackgound.setBackgroundColor(info.backGround);

        // Each key gets its own newDrawable from the shared ConstantState. A single Drawable
        // instance set on several views would share its bounds and state between them.
        mCopy.setBackgroundDrawable(msgIcons.newDrawable());
        mPaste.setBackgroundDrawable(msgIcons.newDrawable());
        mCut.setBackgroundDrawable(msgIcons.newDrawable());
        mDelete.setBackgroundDrawable(msgIcons.newDrawable());
        mSelectAll.setBackgroundDrawable(msgIcons.newDrawable());
        mSpace.setBackgroundDrawable(msgIcons.newDrawable());
        mBack.setBackgroundDrawable(msgIcons.newDrawable());

        mCopy.setTextColor(mColorList);
        mPaste.setTextColor(mColorList);
        mCut.setTextColor(mColorList);
        mSelectAll.setTextColor(mColorList);
        // The back key gets one flat text color, with no separate pressed color.
        mBack.setTextColor(info.selectShiftKey);

        mHead.setBackgroundDrawable(lightGround.newDrawable());
        mTail.setBackgroundDrawable(lightGround.newDrawable());
        mSelect.setBackgroundDrawable(lightGround.newDrawable());
        mUp.setBackgroundDrawable(lightGround.newDrawable());
        mDown.setBackgroundDrawable(lightGround.newDrawable());
        mLeft.setBackgroundDrawable(lightGround.newDrawable());
        mRight.setBackgroundDrawable(lightGround.newDrawable());

        // The tint comes from the skin that SkinContext currently holds, not from the info
        // argument. MULTIPLY scales each icon pixel by that color.
        int resColor = SkinContext.getInstance().getKeyboardSkinInfo().lightKeyBoardTextColor;
        /* tint the icons according to skin information */
        mNormalModeBackgroundHead.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);
        mNormalModeBackgroundTail.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);
        mNormalModeBackgroundSpace.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);
        mNormalModeBackgroundDelete.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);

        // The head, tail, space and delete icons are tinted Drawable instances that stay in these
        // fields. Because buildBackground never replaces them, a later skin change recolors the
        // same objects.
        mHead.setImageDrawable(mNormalModeBackgroundHead);
        mTail.setImageDrawable(mNormalModeBackgroundTail);
        mSpace.setImageDrawable(mNormalModeBackgroundSpace);
        mDelete.setImageDrawable(mNormalModeBackgroundDelete);

        // Redraws the arrow keys and the select key in the unselect look with the new colors, but
        // leaves mSelectMode as it is.
        unSelectMode();

    }

    /**
     * Each arrow key gets a state list whose idle image is the select-mode icon and whose pressed
     * image is the normal icon. The select key switches to the "complete" label and a fixed text
     * color that does not follow the skin.
     */
    private void selectMode() {

        // The argument order here is idle first, then pressed.
        Drawable.ConstantState up = getConstantState(mSelectModeBackgroundUp,mNormalModeBackgroundUp);
        Drawable.ConstantState down = getConstantState(mSelectModeBackgroundDown,mNormalModeBackgroundDown);
        Drawable.ConstantState left = getConstantState(mSelectModeBackgroundLeft,mNormalModeBackgroundLeft);
        Drawable.ConstantState right = getConstantState(mSelectModeBackgroundRight,mNormalModeBackgroundRight);

        // newDrawable gives each key its own instance, built from the shared icon state.
        mUp.setImageDrawable(up.newDrawable());
        mLeft.setImageDrawable(left.newDrawable());
        mRight.setImageDrawable(right.newDrawable());
        mDown.setImageDrawable(down.newDrawable());

        mSelect.setText(mCompleteSelection);
        mSelect.setTextColor(Color.rgb(0, 114, 198));
    }

    /**
     * Arrow keys go back to the shared normal icons, tinted with the current skin's light text
     * color. The select key gets the skin's color list back and the "start" label.
     */
    private void unSelectMode() {

        int resColor = SkinContext.getInstance().getKeyboardSkinInfo().lightKeyBoardTextColor;
        /*for unselect mode, change the icons to 
         * normal state icons with right color*/
        mNormalModeBackgroundLeft.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);
        mNormalModeBackgroundUp.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);
        mNormalModeBackgroundDown.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);
        mNormalModeBackgroundRight.setColorFilter(resColor,PorterDuff.Mode.MULTIPLY);

        mUp.setImageDrawable(mNormalModeBackgroundUp);
        mDown.setImageDrawable(mNormalModeBackgroundDown);
        mLeft.setImageDrawable(mNormalModeBackgroundLeft);
        mRight.setImageDrawable(mNormalModeBackgroundRight);

        // This is null during construction, because initViews reaches this method before any skin
        // has been applied. In that case the text color from the layout is kept.
        if (null != mColorList) {
            mSelect.setTextColor(mColorList);
        }
        mSelect.setText(mStartSelection);
    }

    /**
     * Builds a two-color background: pressColor while the view is pressed, normalColor in every
     * other state. Callers keep the returned ConstantState and create a separate drawable for each
     * view from it.
     */
    private Drawable.ConstantState getConstantState(int pressColor, int normalColor) {
        StateListDrawable states = new StateListDrawable();

        ColorDrawable pressD = new ColorDrawable(pressColor);
        ColorDrawable normalD = new ColorDrawable(normalColor);
        states.addState(new int[] {
            android.R.attr.state_pressed
        }, pressD);
        states.addState(StateSet.WILD_CARD, normalD);
        // Returning a ConstantState instead of a Drawable lets the caller stamp out independent
        // copies.
        return states.getConstantState();
    }

    /* pressed state shows pressed, every other state shows idle */
    private Drawable.ConstantState getConstantState(Drawable idle, Drawable pressed) {
        // This overload differs from the color version: the first argument is the idle image and
        // the second is the pressed image.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {
            android.R.attr.state_pressed
        }, pressed);
        // WILD_CARD is added last so it only catches states that are not pressed.
        states.addState(StateSet.WILD_CARD, idle);
        return states.getConstantState();
    }

    /**
     * Init all cursor key views
     */
    private void initViews(ViewGroup mContentView, Context context) {

        // Only up, down, left, right and delete get the long-click listener, which matches the
        // keys handled by the repeat loop in mLongPress.
        mUp = mContentView.findViewById(R.id.cursor_up);
        mUp.setOnClickListener(mListener);
        mUp.setOnLongClickListener(mLongClickListener);

        // This container view receives the skin's background color in updateCursorWindowSkin.
        mBackgound = mContentView.findViewById(R.id.cursor_rl);

        mDelete = mContentView.findViewById(R.id.cursor_delete);
        mDelete.setOnClickListener(mListener);
        mDelete.setOnLongClickListener(mLongClickListener);

        mTail = mContentView.findViewById(R.id.cursor_tail);
        mTail.setOnClickListener(mListener);

        mHead = mContentView.findViewById(R.id.cursor_head);
        mHead.setOnClickListener(mListener);

        mSelectAll = mContentView.findViewById(R.id.cursor_select_all);
        mSelectAll.setOnClickListener(mListener);

        mSelect = mContentView.findViewById(R.id.cursor_select);
        mSelect.setOnClickListener(mListener);

        mPaste = mContentView.findViewById(R.id.cursor_paste);
        mPaste.setOnClickListener(mListener);

        mCopy = mContentView.findViewById(R.id.cursor_copy);
        mCopy.setOnClickListener(mListener);

        mCut = mContentView.findViewById(R.id.cursor_cut);
        mCut.setOnClickListener(mListener);

        mRight = mContentView.findViewById(R.id.cursor_right);
        mRight.setOnClickListener(mListener);
        mRight.setOnLongClickListener(mLongClickListener);

        mLeft = mContentView.findViewById(R.id.cursor_left);
        mLeft.setOnClickListener(mListener);
        mLeft.setOnLongClickListener(mLongClickListener);

        mDown = mContentView.findViewById(R.id.cursor_down);
        mDown.setOnClickListener(mListener);
        mDown.setOnLongClickListener(mLongClickListener);

        mSpace = mContentView.findViewById(R.id.cursor_space);
        mSpace.setOnClickListener(mListener);

        mBack = mContentView.findViewById(R.id.cursor_back);
        mBack.setOnClickListener(mListener);

        // Must run before the mode switch below, because unSelectMode sets color filters on the
        // normal icons that this call loads.
        buildBackground(context.getResources(),
                        SkinContext.getInstance().getKeyboardSkinInfo());

        // Setting the static flag to true first makes changeUIForSelectMode(false) see a real
        // change, so unSelectMode actually runs. This also resets any select state left by an
        // earlier instance.
        mSelectMode = true;
        /*
         * force a switch from select mode so that the cursor window's UI is
         * initialized in unselect mode
         */
        changeUIForSelectMode(false);
    }

    /**
     * While this is null, every click, long click and repeat tick returns without acting.
     */
    private ComposingCandidatesMgr mComposingCandidatesMgr = null;

    /**
     * Set ComposingCandidatesMgr
     */
    public void setComposingCandidateMgr(ComposingCandidatesMgr candidateMgr) {
        mComposingCandidatesMgr = candidateMgr;
    }

    /**
     * After this, any key still being held stops repeating at the next mLongPress tick.
     */
    public void removeComposingCandidateMgr() {
        mComposingCandidatesMgr = null;
    }

    /**
     * Show cursor window at the dropdown position of parent.
     *
     * @param parent
     * @param height
     * @param width
     */
    public void show(View parent, int height, int width, Resources res) {

        // Layout params are resized before showAsDropDown, so the first layout pass of the shown
        // popup already uses the new sizes.
        if (relayoutFlag) {
            reLayout(height, width, res);
            relayoutFlag = false;
        }
        mCandidateViewContainer = parent;

        // Color 0 has zero alpha, which gives the popup a transparent frame, so only the content
        // view's own background is visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(width);
        setHeight(height);
        // The popup opens anchored directly below the parent view.
        showAsDropDown(parent);

    }

    /**
     * Each size is a resource fraction of the popup height or width. For example, with a 10%
     * vertical-margin fraction and height 400, getFraction returns 40. Both base arguments are the
     * same, so plain and parent-relative fractions give the same result.
     */
    private void reLayout(int height, int width, Resources res) {

        marginVertical = (int) res.getFraction(R.fraction.cursor_key_margin_vertical, height,
                                               height);
        marginHorizontal = (int) res.getFraction(R.fraction.cursor_key_margin_horizontal, width,
                                                 width);
        keyHeight = (int) res.getFraction(R.fraction.curson_key_height, height,
                height);
        // The "curson" spelling is part of the resource names and has to be kept as it is.
        keyWidth = (int) res.getFraction(R.fraction.curson_key_width, width, width);

        // Re-init some values that are changed according to the window size
        // Cursor left
        RelativeLayout.LayoutParams cParamsLeft = (RelativeLayout.LayoutParams) mLeft
                .getLayoutParams();
        // Only the fields set here change; every rule and any margin not assigned keeps its value
        // from the layout XML.
        cParamsLeft.width = keyWidth;
        cParamsLeft.height = keyHeight;
        cParamsLeft.leftMargin = marginHorizontal;
        // With marginVertical 10 and keyHeight 60, this gives 10*2+60 = 80, which clears one key
        // plus the margins above and below it.
        cParamsLeft.topMargin = marginVertical * 2 + keyHeight;

        // Cursor select
        RelativeLayout.LayoutParams cParamsSelect = (RelativeLayout.LayoutParams) mSelect
                .getLayoutParams();
        cParamsSelect.width = keyWidth;
        cParamsSelect.height = keyHeight;
        cParamsSelect.leftMargin = marginHorizontal;

        // Cursor right
        RelativeLayout.LayoutParams cParamsRight = (RelativeLayout.LayoutParams) mRight
                .getLayoutParams();
        cParamsRight.width = keyWidth;
        cParamsRight.height = keyHeight;
        cParamsRight.leftMargin = marginHorizontal;

        // Cursor paste
        RelativeLayout.LayoutParams cParamsPaste = (RelativeLayout.LayoutParams) mPaste
                .getLayoutParams();
        cParamsPaste.width = keyWidth;
        cParamsPaste.height = keyHeight;
        cParamsPaste.leftMargin = marginHorizontal;

        // Cursor up
        RelativeLayout.LayoutParams cParamsUp = (RelativeLayout.LayoutParams) mUp.getLayoutParams();
        // Up, down, cut, head and tail get a single vertical margin at the top; copy gets its
        // margin at the bottom instead.
        cParamsUp.width = keyWidth;
        cParamsUp.height = keyHeight;
        cParamsUp.topMargin = marginVertical;

        // Cursor copy
        RelativeLayout.LayoutParams cParamsCopy = (RelativeLayout.LayoutParams) mCopy
                .getLayoutParams();
        cParamsCopy.width = keyWidth;
        cParamsCopy.height = keyHeight;
        cParamsCopy.bottomMargin = marginVertical;

        // Cursor down
        RelativeLayout.LayoutParams cParamsDown = (RelativeLayout.LayoutParams) mDown
                .getLayoutParams();
        cParamsDown.width = keyWidth;
        cParamsDown.height = keyHeight;
        cParamsDown.topMargin = marginVertical;

        // Cursor cut
        RelativeLayout.LayoutParams cParamsCut = (RelativeLayout.LayoutParams) mCut
                .getLayoutParams();
        cParamsCut.width = keyWidth;
        cParamsCut.height = keyHeight;
        cParamsCut.topMargin = marginVertical;

        // Cursor head
        RelativeLayout.LayoutParams cParamsHead = (RelativeLayout.LayoutParams) mHead
                .getLayoutParams();
        cParamsHead.width = keyWidth;
        cParamsHead.height = keyHeight;
        cParamsHead.topMargin = marginVertical;
        cParamsHead.leftMargin = marginHorizontal;

        // Cursor select all
        RelativeLayout.LayoutParams cParamsSelectAll = (RelativeLayout.LayoutParams) mSelectAll
                .getLayoutParams();
        cParamsSelectAll.width = keyWidth;
        cParamsSelectAll.height = keyHeight;
        // Uses the same two-margins-plus-one-key offset as the left key, so the two line up
        // vertically.
        cParamsSelectAll.topMargin = marginVertical * 2 + keyHeight;

        // Cursor tail
        RelativeLayout.LayoutParams cParamsTail = (RelativeLayout.LayoutParams) mTail
                .getLayoutParams();
        cParamsTail.width = keyWidth;
        cParamsTail.height = keyHeight;
        cParamsTail.topMargin = marginVertical;

        // Cursor delete
        RelativeLayout.LayoutParams cParamsDelete = (RelativeLayout.LayoutParams) mDelete
                .getLayoutParams();
        // Delete and space get only a size here; their position comes entirely from the layout
        // XML.
        cParamsDelete.width = keyWidth;
        cParamsDelete.height = keyHeight;

        // Cursor space
        RelativeLayout.LayoutParams cParamsSpace = (RelativeLayout.LayoutParams) mSpace
                .getLayoutParams();
        cParamsSpace.width = keyWidth;
        cParamsSpace.height = keyHeight;

        // Cursor back
        RelativeLayout.LayoutParams cParamsBack = (RelativeLayout.LayoutParams) mBack
                .getLayoutParams();
        cParamsBack.width = keyWidth;
        cParamsBack.height = keyHeight;
        cParamsBack.topMargin = marginVertical;
    }

    /**
     * Long press handler
     */
    private final Runnable mLongPress = new Runnable() {
        // Runs once per CURSOR_KEY_LONG_PRESS_INTERVAL while a long press continues. On each tick
        // it sends one full key press for every repeatable key that is still pressed.
        public void run() {
            // The loop ends when the manager has been cleared while a key is held.
            if (mComposingCandidatesMgr == null) {
                return;
            }
            // Stays false once the finger has lifted, because no key reports isPressed; the loop
            // then stops by not posting itself again.
            boolean repeat = false;
            // These are separate ifs rather than else-ifs, so if several keys are pressed at once,
            // each one sends its key in the same tick.
            if (mDelete.isPressed()) {
                mComposingCandidatesMgr.simulateTypingKey(
                                                          KeyEvent.KEYCODE_DEL,
                                                          KEYEVENT_TYPE_DOWN_AND_UP);
                repeat = true;
            }
            if (mLeft.isPressed()) {
                mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_LEFT,
                                                          KEYEVENT_TYPE_DOWN_AND_UP);
                repeat = true;
            }
            if (mRight.isPressed()) {
                mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_RIGHT,
                                                          KEYEVENT_TYPE_DOWN_AND_UP);
                repeat = true;
            }
            if (mUp.isPressed()) {
                mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_UP,
                                                          KEYEVENT_TYPE_DOWN_AND_UP);
                repeat = true;
            }
            if (mDown.isPressed()) {
                mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_DOWN,
                                                          KEYEVENT_TYPE_DOWN_AND_UP);
                repeat = true;
            }
            if (repeat) {
                // Later ticks are always posted on mDelete, whichever key started the loop. This
                // only matters for where the handler posts, since the checks above cover every
                // key.
                mDelete.postDelayed(this, CandidateViewContainer.CURSOR_KEY_LONG_PRESS_INTERVAL);
            }

        }
    };

    /**
     * Long click listener for cursor keys.
     */
    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

        // Sends one key immediately on the long click and then starts the mLongPress repeat loop
        // after one interval. Returning true consumes the long click.
        public boolean onLongClick(View v) {
            // Returning false here lets the normal click handling run for this press.
            if (mComposingCandidatesMgr == null) {
                return false;
            }

            // The switch covers only the views that have this listener, so keyCode stays 0 only if
            // it is attached to some other view.
            int keyCode = 0;
            switch (v.getId()) {
                case R.id.cursor_up:
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    break;
                case R.id.cursor_right:
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                case R.id.cursor_left:
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case R.id.cursor_down:
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    break;
                case R.id.cursor_delete:
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;
            }

            mComposingCandidatesMgr.simulateTypingKey(keyCode, KEYEVENT_TYPE_DOWN_AND_UP);

            // Removing any pending tick first means a second long press cannot start a second,
            // parallel repeat loop.
            v.removeCallbacks(mLongPress);
            v.postDelayed(mLongPress, CandidateViewContainer.CURSOR_KEY_LONG_PRESS_INTERVAL);
            return true;
        }
    };

    /**
     * onClick listener for cursor keys.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {

        // Dispatches each key by view id. Arrow, space and delete keys send a full simulated key
        // press. Editor actions go through performAction. Select, paste, cut, delete and
        // select-all also end select mode by releasing the held shift.
        public void onClick(View v) {

            if (mComposingCandidatesMgr == null) {
                return;
            }

            switch (v.getId()) {
                // Back only closes popups, and only while the anchor container reports one
                // showing. It sends no key.
                case R.id.cursor_back:

                    if (((CandidateViewContainer) mCandidateViewContainer).isPopupWindowShowing()) {
                        ((CandidateViewContainer) mCandidateViewContainer).closeAllPopupWindow();
                    }

                    break;
                case R.id.cursor_up:
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_UP,
                                                              KEYEVENT_TYPE_DOWN_AND_UP);
                    Instrumentation.getInstance().sendActionInstr("cursorup", "click");
                    break;
                case R.id.cursor_down:
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_DOWN,
                                                              KEYEVENT_TYPE_DOWN_AND_UP);
                    Instrumentation.getInstance().sendActionInstr("cursordown", "click");
                    break;
                case R.id.cursor_left:
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_LEFT,
                                                              KEYEVENT_TYPE_DOWN_AND_UP);
                    Instrumentation.getInstance().sendActionInstr("cursorleft", "click");
                    break;
                case R.id.cursor_right:
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DPAD_RIGHT,
                                                              KEYEVENT_TYPE_DOWN_AND_UP);
                    Instrumentation.getInstance().sendActionInstr("cursorright", "click");
                    break;
                // Copy acts only when hasSelection is set. It stays in select mode, so shift
                // remains held.
                case R.id.cursor_copy:
                    if (hasSelection == true) {
                        Instrumentation.getInstance().sendActionInstr("cursorcopy", "click");
                        mComposingCandidatesMgr.performAction(android.R.id.copy);
                    }
                    break;
                // Paste runs whether or not there is a selection. Afterwards, if select mode was
                // on, it releases shift and resets the UI so the next arrow press moves the caret
                // instead of extending a selection.
                case R.id.cursor_paste:
                    Instrumentation.getInstance().sendActionInstr("cursorpast", "click");
                    mComposingCandidatesMgr.performAction(android.R.id.paste);
                    if (mSelectMode == true) {
                        mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_SHIFT_LEFT,
                                                                  KEYEVENT_TYPE_UP);
                        changeUIForSelectMode(false);
                    }
                    break;
                // Cut requires a selection. After the cut it ends select mode the same way paste
                // does.
                case R.id.cursor_cut:
                    if (hasSelection == true) {
                        Instrumentation.getInstance().sendActionInstr("cursorcut", "click");
                        mComposingCandidatesMgr.performAction(android.R.id.cut);
                        if (mSelectMode == true) {
                            mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_SHIFT_LEFT,
                                                                      KEYEVENT_TYPE_UP);
                            changeUIForSelectMode(false);
                        }
                    }
                    break;
                // Shift is released before the select-all action runs, so the selection created by
                // select-all is not changed by a later shift up.
                case R.id.cursor_select_all:
                    if (mSelectMode == true) {
                        mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_SHIFT_LEFT,
                                                                  KEYEVENT_TYPE_UP);
                        Instrumentation.getInstance().sendActionInstr("cursorselectall", "click");
                        changeUIForSelectMode(false);
                    }
                    mComposingCandidatesMgr.performAction(android.R.id.selectAll);
                    break;
                // true moves the caret to the head of the text and false to the tail; select mode
                // is not changed either way.
                case R.id.cursor_head:
                    mComposingCandidatesMgr.moveCursorToHeadOrTail(true);
                    Instrumentation.getInstance().sendActionInstr("cursorhead", "click");
                    break;
                case R.id.cursor_tail:
                    mComposingCandidatesMgr.moveCursorToHeadOrTail(false);
                    Instrumentation.getInstance().sendActionInstr("cursortail", "click");
                    break;
                // Toggles select mode. Entering it sends only a shift down, so shift stays held
                // for the following arrow keys; leaving it sends only the matching shift up.
                case R.id.cursor_select:
                    // The event type is chosen from the mode before the toggle. For example, when
                    // mSelectMode is false it sends DOWN (1), and the UI then switches into select
                    // mode.
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_SHIFT_LEFT,
                                                              mSelectMode == true ? KEYEVENT_TYPE_UP
                                                                      : KEYEVENT_TYPE_DOWN);
                    Instrumentation.getInstance().sendActionInstr("cursorselect", "click");
                    changeUIForSelectMode(!mSelectMode);// change UI according
                                                        // to mSelectMode
                    break;
                // Space is a single full press and leaves select mode as it is.
                case R.id.cursor_space:
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_SPACE,
                                                              KEYEVENT_TYPE_DOWN_AND_UP);
                    break;
                // Delete sends its key first, while shift may still be held. If select mode was
                // on, it then releases shift and returns to unselect mode.
                case R.id.cursor_delete:
                    mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_DEL,
                                                              KEYEVENT_TYPE_DOWN_AND_UP);
                    if (mSelectMode == true) {
                        mComposingCandidatesMgr.simulateTypingKey(KeyEvent.KEYCODE_SHIFT_LEFT,
                                                                  KEYEVENT_TYPE_UP);
                        changeUIForSelectMode(false);
                    }
                    break;
            }
        }
    };
}
