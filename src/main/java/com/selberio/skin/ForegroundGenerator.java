/*
 * Builds key background drawables from three color groups and positions them for each key.
 * getForegroundDrawable returns a StateListDrawable with a pressed child and a default child.
 * Depending on the stroking flag, each child is either a two-layer raised style or a single filled
 * rectangle with a border. setKeybackgroundBounds then selects the state for a key and sizes the
 * current child, so it must receive a drawable built with the same stroking flag.
 */
package com.selberio.skin;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.selberio.ime.KeyCodes;
import com.selberio.ime.LatinKeyboard;
import com.selberio.util.KeyboardParams;

public class ForegroundGenerator {

    /**
     * Colors for one key state: top and bottom feed the gradient or the border, and overall is the
     * flat fill.
     */
    public static class ForegroundColorGroup {
        public int topColor;
        public int overallColor;
        public int bottomColor;

        public ForegroundColorGroup(int top, int overall, int bottom) {
            this.topColor = top;
            this.overallColor = overall;
            this.bottomColor = bottom;
        }
    }

    // 按键在普通、按下和深色状态下的前景色
    public ForegroundColorGroup normalStateColors = null;
    public ForegroundColorGroup pressedStateColors = null;
    public ForegroundColorGroup normalDarkColors = null;

    /**
     * Border width in pixels for stroke style; it is raised to 1 when stroke style is requested
     * with 0.
     */
    public int strokeWidth = 0;

    private static final int[] PRESSED_STATE = new int[] { android.R.attr.state_pressed };

    public static void setKeybackgroundBounds(
        LatinKeyboard.LatinKey key, StateListDrawable foreground, int paddingLeft, int paddingTop, int tbBorderWidth, boolean stroking, int skinId) {
        if (key.pressed) {
            // A pressed Android L space key keeps the default state so that its background does
            // not change.
            if ((skinId == KeyboardParams.ANDROID_L_SKIN_ID) && (key.codes[0] == KeyCodes.KEYCODE_SPACE)) {
                foreground.setState(StateSet.WILD_CARD);
            } else {
                foreground.setState(PRESSED_STATE);
            }
        } else {
            foreground.setState(StateSet.WILD_CARD);
        }

        // Layer 1, the flat fill, is inset by the top and bottom border width so the gradient in
        // layer 0 shows as strips. For y 0, height 100 and border 3, the fill spans 3 to 97.
        if (!stroking) {
            LayerDrawable layer = (LayerDrawable) foreground.getCurrent();
            layer.getDrawable(1).setBounds(
                key.x + paddingLeft,
                key.y + paddingTop + tbBorderWidth,
                key.x + paddingLeft + key.width,
                key.y + paddingTop + key.height + 0 - tbBorderWidth);
            layer.getDrawable(0).setBounds(
                key.x + paddingLeft,
                key.y + paddingTop,
                key.x + paddingLeft + key.width,
                key.y + paddingTop + key.height + 0);
        } else {
            // The cast requires a drawable built with stroking set to true.
            GradientDrawable gd = (GradientDrawable) foreground.getCurrent();
            gd.setBounds(
                key.x + paddingLeft,
                key.y + paddingTop,
                key.x + paddingLeft + key.width,
                key.y + paddingTop + key.height + 0);
        }
    }

    public StateListDrawable getForegroundDrawable(boolean isNormalStageDark, boolean stroking, int angle) {
        Drawable drawableOrdinary = null;
        Drawable drawablePressed = null;

        if (!stroking) {
            drawableOrdinary = this.getStereoDrawable(false, isNormalStageDark, angle);
            drawablePressed = this.getStereoDrawable(true, isNormalStageDark, angle);
        } else {
            if (this.strokeWidth == 0) {
                this.strokeWidth = 1;
            }

            drawableOrdinary = this.getStrokeDrawable(false, isNormalStageDark, angle);
            drawablePressed = this.getStrokeDrawable(true, isNormalStageDark, angle);
        }

        StateListDrawable sd = new StateListDrawable();
        // The pressed state must be added before the wildcard, because the first matching entry
        // wins and the wildcard matches every state.
        sd.addState(PRESSED_STATE, drawablePressed);
        sd.addState(StateSet.WILD_CARD, drawableOrdinary);

        return sd;
    }

    private GradientDrawable getStrokeDrawable(boolean isPressedState, boolean isNormalStageDark, int angle) {
        GradientDrawable gd = new GradientDrawable();
        ForegroundColorGroup fcg;

        // Pressed colors take priority over dark ones, so dark and normal keys share one pressed
        // look. The color groups must be assigned before this is called.
        if (isPressedState) {
            fcg = this.pressedStateColors;
        } else if (isNormalStageDark) {
            fcg = this.normalDarkColors;
        } else {
            fcg = this.normalStateColors;
        }

        // topColor doubles as the border color.
        gd.setColor(fcg.overallColor);
        gd.setStroke(this.strokeWidth, fcg.topColor);
        gd.setCornerRadius(angle);

        return gd;
    }

    private LayerDrawable getStereoDrawable(boolean isPressedState, boolean isNormalStageDark, int angle) {
        ForegroundColorGroup fcg = null;

        if (isPressedState) {
            fcg = this.pressedStateColors;
        } else if (isNormalStageDark) {
            fcg = this.normalDarkColors;
        } else {
            fcg = this.normalStateColors;
        }

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { fcg.topColor, fcg.bottomColor });
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(angle);

        GradientDrawable normalGD = new GradientDrawable();
        normalGD.setColor(fcg.overallColor);
        normalGD.setShape(GradientDrawable.RECTANGLE);
        normalGD.setCornerRadius(angle);

        // The gradient is the lower layer and the flat fill is drawn over it.
        return new LayerDrawable(new Drawable[] { gd, normalGD });
    }

}
