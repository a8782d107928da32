/*
 * Converts screen-relative layout fractions into pixel sizes for the wizard screens, computed once
 * from the display metrics at construction. Height fractions scale heightPixels and width
 * fractions scale widthPixels, each rounded to the nearest pixel. The logo is then forced square,
 * and any width it loses is added to its left margin.
 */
package com.selberio.wizard;

import android.content.Context;
import android.util.DisplayMetrics;

public class LayoutHelper {
    /**
     * Each constant is a fraction of the screen. The *_HEIGHT constants and SECTION_MARGIN_Y scale
     * the height, and every other constant scales the width.
     */
    public static final float SECTION_MARGIN_Y  = 0.0265625F;
    public static final float STEP_INSID_MARGIN_X = 0.052778F;
    public static final float STEP_BUTTON_WIDTH = 0.302778F;
    public static final float ENALBE_IME_TITLE_HEIGHT = 0.078125F;
    public static final float GREEN_CHECK_MARGIN_LEFT = 0.0263889F;
    public static final float STEP_BUTTON_HEIGHT = 0.0671875F;
    public static final float GREEN_CHECK_HEIGHT = 0.0328125F;
    public static final float GREEN_CHECK_WIDTH = 0.075F;
    public static final float LOGO_HEIGHT = 0.0504375F;
    public static final float CHECKBOX_WIDTH = 0.07F;
    public static final float CHECKBOX_MARGIN_RIGHT = 0.013889F;
    public static final float LOGO_WIDTH = 0.097222F;
    public static final float LOGO_MARGIN_LEFT = 0.197222F;
    public static final float SECTION_MARGIN_X = 0.044444F;
    public static final float CHECKBOX_HEIGHT = 0.045F;
    public static final float LOGO_MARGIN_RIGHT = 0.052778F;
    public static final float FINISHALL_HEIGHT = 0.0671875F;
    public static final float FINISHIALL_WIDTH = 0.444444F;

    /**
     * These public pixel values are set only in the constructor and are not recomputed later.
     */
    public int checkboxMarginRight;
    public int checkboxHeight;
    public int stepButtonHeight;
    public int sectionMarginY;
    public int logoHeight;
    public int logoWidth;
    public int logoMarginLeft;
    public int enableLabelMarginLeft;
    public int stepInsideMargin;
    public int stepButtonWidth;
    public int titleHeight;
    public int sectionMarginX;
    public int greenCheckMarginLeft;
    public int finishallHeight;
    public int finishallWidth;
    public int greenCheckHeight;
    public int greenCheckWidth;
    public int checkboxWidth;

    public LayoutHelper(Context context) {
        DisplayMetrics displayMetrics = context
                .getResources()
                .getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative sizes. With
        // height 1280, 0.078125 × 1280 = 100.0, so titleHeight is 100.
        titleHeight = (int) (ENALBE_IME_TITLE_HEIGHT * height + 0.5f);
        sectionMarginY = (int) (SECTION_MARGIN_Y * height + 0.5f);
        logoHeight = (int) (LOGO_HEIGHT * height + 0.5f);
        stepButtonHeight = (int) (STEP_BUTTON_HEIGHT * height + 0.5f);
        greenCheckHeight = (int) (GREEN_CHECK_HEIGHT * height + 0.5f);
        checkboxHeight = (int) (CHECKBOX_HEIGHT * height + 0.5f);
        finishallHeight = (int) (FINISHALL_HEIGHT * height + 0.5f);
        sectionMarginX = (int) (SECTION_MARGIN_X * width + 0.5f);
        logoWidth = (int) (LOGO_WIDTH * width + 0.5f);
        logoMarginLeft = (int) (LOGO_MARGIN_LEFT * width + 0.5f);
        // Both margins use STEP_INSID_MARGIN_X, so they always hold the same value.
        enableLabelMarginLeft = (int) (STEP_INSID_MARGIN_X * width + 0.5f);
        stepInsideMargin = (int) (STEP_INSID_MARGIN_X * width + 0.5f);
        stepButtonWidth = (int) (STEP_BUTTON_WIDTH * width + 0.5f);
        greenCheckMarginLeft = (int) (GREEN_CHECK_MARGIN_LEFT * width + 0.5f);
        greenCheckWidth = (int) (GREEN_CHECK_WIDTH * width + 0.5f);
        checkboxWidth = (int) (CHECKBOX_WIDTH * width + 0.5f);
        checkboxMarginRight = (int) (CHECKBOX_MARGIN_RIGHT * width + 0.5f);
        finishallWidth = (int) (FINISHIALL_WIDTH * width + 0.5f);

        // Keep the logo square; the trimmed width goes into its left margin.
        if (logoWidth > logoHeight) {
            // On a 720 × 1280 screen, logoWidth rounds to 70, logoHeight to 65 and logoMarginLeft
            // to 142. The offset is 5, leaving a 65-pixel logo with a margin of 147.
            int offset = logoWidth - logoHeight;
            logoWidth = logoHeight;
            logoMarginLeft += offset;
        }
    }
}
