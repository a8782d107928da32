/*
 * Holds keyboard skin values, which DrawTool reads on reload and while drawing keys.
 */
package com.selberio.skin;

public class ImeKeyBoardSkinInfo {
    /**
     * Compared with KeyboardParams.ANDROID_L_SKIN_ID to enable the Android L space bar.
     */
    public int id;

    public int backGround; // 键盘的背景

    public int lightKeyBoardTextColor;
    public int lightKeyBoardTopColor;
    public int lightKeyBoardCenterColor;
    public int lightKeyBoardBottomColor;

    public int selectKeyBoardTextColor;
    public int selectKeyBoardTopColor;
    public int selectKeyBoardCenterColor;
    public int selectKeyBoardBottomColor;

    public int deepKeyBoardTextColor;
    public int deepKeyBoardTopColor;
    public int deepKeyBoardCenterColor;
    public int deepKeyBoardBottomColor;

    public int prekeyBG;

    /**
     * A non-zero value switches DrawTool to stroke style and becomes the border width.
     */
    public int keyBoardLeftAndRightBorderWidth; // 键盘边界线宽
    /**
     * Used as the inset of the flat fill in raised style.
     */
    public int keyBoardTopAndBottomBorderWidth;
    public int isCustomSkin;

    public float keyBoardListAngle; // 键盘四角的角度
    /**
     * Passed as the corner radius of every key background.
     */
    public int keyBoardKeyAngle; // 键盘按键角度

    public int keyModeTextColor;
    public int keyModeBackgroud;

    public int selectedModeBackground;
    public int unselectedModeBackground;
    public int CEunselectcolor;
    public int preKeyTextColor;
    public int smallText;

    public int longPressHintBG;
    public int longPressHintSymbolColor;
    public int longPressHintKeyColor;

    public int ninePatchBackground; // 九宫格背景
    public int ninePatchPressBackground; // 九宫格选中背景
    public int ninePatchItemColor; // 九宫格文字颜色
    public int ninePatchPressTextColor; // 九宫格选中的文字颜色
    public int ninePatchDividerColor; // 九宫格分割线的颜色

    /**
     * The only field with a non-zero default; it colors the label of the
     * KEYCODE_ATNUM_NUMBER_RETURN key.
     */
    public int highlightTextColor = 0xFF0072C6; // 高亮字体颜色
    public int selectShiftKey;
}
