/*
 * Shows a keyboard key's label as centered text whose colors and background come from the current
 * skin. Construction and each skin reload read colors and a state-list background from
 * SkinContext. setKeyProperty later sets the key code and label. Every call rebuilds a two-entry
 * color list: pressed, and everything else.
 */
package com.selberio.ime;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;

public class KeyButtonTextView extends TextView implements SkinContext.SkinEventListener {

    private int mKeyCode = 0;
    private int mHighlightColor;
    private Resources mResources;
    private String mCurrentLabel = null;

    private static final int[] PRESSED_STATE = new int[] {android.R.attr.state_pressed};
    /**
     * ColorStateList takes the first entry that matches, so PRESSED_STATE must precede the
     * WILD_CARD catch-all, which matches any state.
     */
    private static final int mStates[][] = new int[][] {
        PRESSED_STATE,
        StateSet.WILD_CARD,
    };
    /**
     * A static scratch array shared by every instance. buildTextColor fills it and then passes a
     * clone, so each view's ColorStateList keeps its own two values.
     */
    private static final int mColors[] = new int[2];

    private int mPressedColor;
    private int mNormalColor;

    public KeyButtonTextView(Context context) {
        super(context);
        init(context);
    }

    public KeyButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyButtonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mResources = context.getResources();
        setGravity(Gravity.CENTER);
        applySkin();
    }

    public void setKeyProperty(int keyCode, String keyLabel) {
        mKeyCode = keyCode;
        // The label and size are only reset when the text changes, but the color is
        // always rebuilt because the key code may have changed.
        if (mCurrentLabel == null || !mCurrentLabel.equals(keyLabel)) {
            this.setText(keyLabel);
            // Labels longer than one character use key_label_size, and single characters use
            // key_text_size. For example, a three-letter label takes the label size.
            if (keyLabel.length() > 1) {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                 mResources.getDimension(R.dimen.key_label_size));
            } else {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                 mResources.getDimension(R.dimen.key_text_size));
            }
            mCurrentLabel = keyLabel;
        }

        buildTextColor();
    }

    private void buildTextColor() {
        mColors[0] = mPressedColor;
        // The KEYCODE_ATNUM_NUMBER_RETURN key shows the skin's highlight color when not pressed.
        mColors[1] = mKeyCode == KeyCodes.KEYCODE_ATNUM_NUMBER_RETURN
                     ? mHighlightColor : mNormalColor;

        ColorStateList list = new ColorStateList(mStates, mColors.clone());
        this.setTextColor(list);
    }

    public int getKeyCode() {
        return mKeyCode;
    }

    @Override
    public void onReload() {
        // Rereads colors and background from the current skin. mKeyCode is kept, so the highlight
        // color still applies to the return key.
        applySkin();
    }

    @Override
    public void onReleaseResource() {

    }

    private void applySkin() {
        ImeKeyBoardSkinInfo skinKeyInfo = SkinContext.getInstance().getKeyboardSkinInfo();
        mPressedColor = skinKeyInfo.selectKeyBoardTextColor;
        mHighlightColor = skinKeyInfo.selectShiftKey;
        mNormalColor = skinKeyInfo.lightKeyBoardTextColor;

        buildTextColor();

        StateListDrawable drawable = SkinContext.getInstance().getDrawTool().
                                     getBackgroundForBLButton(true, 0);

        int padding = skinKeyInfo.keyBoardTopAndBottomBorderWidth;
        boolean enabledLeftAndRight = skinKeyInfo.keyBoardLeftAndRightBorderWidth != 0;
        // With no left/right border, layer 1 of both state drawables is inset top and bottom by
        // the top/bottom border width, with no horizontal inset. A width of 2 leaves 2 units above
        // and below.
        if (!enabledLeftAndRight) {
            //only select the selected state for layer list which is set the bounds
            drawable.setState(PRESSED_STATE);
            // Selecting the pressed state first makes getCurrent return that state's
            // LayerDrawable, which the cast requires.
            LayerDrawable layerDrawable = (LayerDrawable) drawable.getCurrent();
            layerDrawable.setLayerInset(1, 0, padding, 0, padding);
            //only select the normal state for layer list which is set the bounds
            drawable.setState(StateSet.WILD_CARD);
            // Switching to WILD_CARD selects the normal-state layer list. This also leaves the
            // drawable in its normal state before it becomes the background.
            layerDrawable = (LayerDrawable) drawable.getCurrent();
            layerDrawable.setLayerInset(1, 0, padding, 0, padding);
        }

        CompatibilityUtils.callViewSetBackground(this, drawable);
    }
}
