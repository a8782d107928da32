/*
 * Renders the keys of a soft keyboard onto a Canvas. It is a process-wide singleton that also
 * listens for skin reloads. applyResources loads unscaled text sizes and onRootHeightChanged
 * scales them. onReload copies skin colors and builds the two shared key background
 * StateListDrawables, so it must have run before draw or drawKey is called. For each key, drawKey
 * draws the background, the large label or language switch indicator, the small label and then the
 * icon, all through one shared Paint whose size and color are set before each step.
 */
package com.selberio.skin;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;

import com.selberio.ime.ImeContext;
import com.selberio.ime.KeyCodes;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.util.KeyboardParams;

/**
 * 画图工具，包括键盘中大小号文字的绘制，背景图片的绘制，以及画图变量的设置
 */
public class DrawTool implements SingletonManager.SingletonInterface, SkinContext.SkinEventListener {

    /**
     * Holds text sizes and layout values for drawing. Each Backup field keeps the unscaled
     * resource dimension, and its live counterpart is that value times the scaler picked in
     * onRootHeightChanged.
     */
    public static class DrawProperty {
        public float normalTextSize;
        public float smallTextSize;
        public float labelSize;
        public float indicatorLabelSize;
        public float fraction;

        /**
         * Chooses which half of the language switch label is drawn in the current color. Any value
         * other than LANG_EN, including null, draws the Chinese half as the selected one.
         */
        public KeyboardManager.Language language;

        /**
         * Offsets added to every key's x and y so that backgrounds, labels and icons line up with
         * the view padding.
         */
        public int paddingLeft;
        public int paddingTop;
        /**
         * Color for the unselected half of the language switch label, taken from the skin on
         * reload.
         */
        public int unSelectedColor;

        public float normalTextSizeBackup;
        public float smallTextSizeBackup;
        public float labelSizeBackup;
        public float indicatorLabelSizeBackup;
        public float fractionBackup;

    }

    /**
     * A single Paint shared by every text step. drawKey sets its size and color before each use,
     * so text drawn later inherits whatever the previous step left unless it sets them again.
     */
    private Paint mTextPaint = null;
    /**
     * Read at draw time: any value other than SHIFT_STATE_UNSHIFT upper-cases lowercase labels and
     * tints an active shift key icon with mShiftedColor.
     */
    private int mShiftState = KeyboardParams.SHIFT_STATE_UNSHIFT;
    private ForegroundGenerator mForegroundGenerator = null; // 按键图像的绘图类
    private DrawProperty mDrawProperty = null;

    private int mShiftedColor = 0;
    private int mSmallTextColor = 0;
    private int mSkinId = 0;
    private int mNormalTextColor = 0;
    /**
     * Set in onReload from the skin's left and right border width. It also decides whether
     * setKeybackgroundBounds treats the current background child as a GradientDrawable or a
     * LayerDrawable.
     */
    private boolean mIsStroking = false; // 是否为描边绘图方式

    /**
     * Keyboard id. In portrait, the nine-grid English, nine-grid Chinese and number keyboards size
     * the language switch label with labelSize instead of indicatorLabelSize.
     */
    private int mCurrentKeyboard = 0;

    private boolean mIsPortrait = false;
    /**
     * Background drawables built in onReload; keys flagged isColorSpecial use the dark one. Both
     * stay null until the first reload.
     */
    private StateListDrawable mDarkForeground = null;
    private StateListDrawable mForeground = null;
    /**
     * Font metrics cached from the first small-label draw after a size change. onRootHeightChanged
     * clears them so the next draw measures with the new size.
     */
    private Paint.FontMetrics mSmallKeyFM = null;

    /**
     * Metrics of the paint right after the last language switch key was drawn. The Android L space
     * key sizes its bar from them.
     */
    private Paint.FontMetrics languagesWitchKeyFM = null;

    /**
     * 获取DrawTool的单例
     *
     * @return DrawTool的单例指针
     */
    public static DrawTool getInstance() {
        // Looks the instance up in SingletonManager and creates and registers one on first use, so
        // later calls return the same object.
        DrawTool ins = (DrawTool) SingletonManager.getInstance().getSingletonInstance(DrawTool.class);
        if (ins == null) {
            ins = new DrawTool();
            SingletonManager.getInstance().registerSingletonInstance(DrawTool.class, ins);
        }
        return ins;
    }

    /**
     * 构造一个画图工具
     */
    private DrawTool() {
        this.mForegroundGenerator = new ForegroundGenerator();

        this.mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mTextPaint.setTypeface(Typeface.DEFAULT);
        this.mTextPaint.setDither(true);
        // Center alignment makes every drawText x coordinate below the horizontal middle of the
        // text rather than its left edge.
        this.mTextPaint.setTextAlign(Paint.Align.CENTER);

        this.mDrawProperty = new DrawProperty();
        this.mDrawProperty.language = null;
        this.mDrawProperty.paddingLeft = 0;
        this.mDrawProperty.paddingTop = 0;
        this.mDrawProperty.unSelectedColor = 0;

        // Registering here means onReload will deliver skin colors; until it does, the backgrounds
        // and colors are unset.
        SkinContext.getInstance().registerSkinReloadListener(this);
    }

    /**
     * 应用相关的资源到绘图工具上
     *
     * @param resources 与键盘相关的资源，其中包括配置信息和文字大小等信息
     */
    public void applyResources(ImeContext ic, Resources resources) {
        // Stores raw dimensions in the backup fields only; the live sizes are derived by the
        // onRootHeightChanged call at the end.
        this.mDrawProperty.normalTextSizeBackup = resources.getDimension(R.dimen.key_text_size);
        this.mDrawProperty.smallTextSizeBackup = resources.getDimension(R.dimen.key_small_text_size);
        this.mDrawProperty.labelSizeBackup = resources.getDimension(R.dimen.key_label_size);
        this.mDrawProperty.indicatorLabelSizeBackup = resources.getDimension(R.dimen.indicator_label_size);
        this.mDrawProperty.fractionBackup = resources.getDimension(R.dimen.key_custom_icon_percentage);
        this.mIsPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        this.onRootHeightChanged(ic);
    }

    /**
     * Rescales every text size from its backup. A height scale factor above 1.0 gives 1.05 and
     * anything else gives 0.95, so a 40 px key text becomes 42 or 38. applyResources must have
     * filled the backups first, or all sizes come out 0.
     */
    public void onRootHeightChanged(ImeContext ic) {
        float scaler = 0.95f;
        if (ic.getHeightScaleFactor() > 1.0f) {
            scaler = 1.05f;
        }

        this.mDrawProperty.normalTextSize = this.mDrawProperty.normalTextSizeBackup * scaler;
        this.mDrawProperty.smallTextSize = this.mDrawProperty.smallTextSizeBackup * scaler;
        this.mDrawProperty.labelSize = this.mDrawProperty.labelSizeBackup * scaler;
        this.mDrawProperty.indicatorLabelSize = this.mDrawProperty.indicatorLabelSizeBackup * scaler;
        this.mDrawProperty.fraction = this.mDrawProperty.fractionBackup * scaler;

        // Dropping the cached small-text metrics forces drawKey to remeasure with the new small
        // size.
        this.mSmallKeyFM = null;
    }

    @Override
    public void releaseSingleton() {
    }

    /**
     * 设置按键的padding值
     *
     * @param paddingLeft 左边距
     * @param paddingTop  上边距
     */
    public void setPadding(int paddingLeft, int paddingTop) {
        this.mDrawProperty.paddingLeft = paddingLeft;
        this.mDrawProperty.paddingTop = paddingTop;
    }

    /**
     * 获取背景图片对应的Drawable
     *
     * @param darkForeground 是否是深色背景
     * @param cornerRadius   圆弧半径
     * @return 按键背景的StateListDrawable
     */
    public StateListDrawable getBackgroundForBLButton(boolean darkForeground, int cornerRadius) {
        // Builds a new drawable from the current skin colors and stroke mode on each call instead
        // of returning the cached mForeground.
        return this.mForegroundGenerator.getForegroundDrawable(darkForeground, this.mIsStroking, cornerRadius);
    }

    /**
     * 设置键盘参数
     *
     * @param language 文本的语言（中文或者英文）
     * @param keybordId 键盘的ID，其中2、3、4按九宫格方式处理语言切换键
     */
    public void setKeyboardParams(KeyboardManager.Language language, int keybordId) {
        this.mDrawProperty.language = language;
        this.mCurrentKeyboard = keybordId;
    }

    /**
     * 绘制自定义图片
     *
     * @param key 键盘按键点
     * @param canvas 需要进行绘制的Canvas对象指针
     * @param textColorNormar 按下状态的字体颜色（未按下时为0）
     * @param textColorSelected 高亮颜色
     */
    private void drawCustomKeyIcon(LatinKeyboard.LatinKey key, Canvas canvas, int textColorNormar, int textColorSelected) {
        // Keys without an icon draw nothing here.
        if (key.keyIcon == null) {
            return;
        }

        // Must run before the trims are computed, because it may replace keyIcon and the trims
        // read the new icon's intrinsic size.
        this.setSpaceKeyIcon(key);

        // Centers the icon at its intrinsic size. A 100 px wide key with a 60 px icon gets 20 px
        // on each side. An icon wider than the key gives 0 and is stretched to the key width.
        int horizontalTrim = Math.max((key.width - key.keyIcon.getIntrinsicWidth()) / 2, 0);
        int verticalTrim = Math.max((key.height - key.keyIcon.getIntrinsicHeight()) / 2, 0);

        this.setCustomIconBounds(key, horizontalTrim, verticalTrim, textColorNormar, textColorSelected);

        key.keyIcon.draw(canvas);
    }

    /**
     * 设置键盘中的空格键
     *
     * @param key 键盘按键点
     */
    private void setSpaceKeyIcon(LatinKeyboard.LatinKey key) {
        // On the Android L skin, the space key icon becomes a flat white bar at alpha 76 of 255.
        // On other skins, the space key reloads its own icon.
        if (this.isAndroidLSkinAndSpaceKey(key)) {
            key.keyIcon = new ColorDrawable(Color.argb(76, 255, 255, 255));
        } else if (key.codes[0] == KeyCodes.KEYCODE_SPACE) {
            key.keyIcon = key.reLoadSpaceKey();
        }
    }

    /**
     * 设置自定义键盘的Bounds
     *
     * @param key 键盘按键点
     * @param horizontalTrim 水平偏移值
     * @param verticalTrim 垂直偏移值
     * @param textColorNormar 按下状态的字体颜色（未按下时为0）
     * @param textColorSelected 高亮颜色
     */
    private void setCustomIconBounds(LatinKeyboard.LatinKey key, int horizontalTrim, int verticalTrim, int textColorNormar, int textColorSelected) {
        // Android L皮肤空格键使用特殊绘制
        if (this.isAndroidLSkinAndSpaceKey(key)) {
            // Falls back to the current paint metrics if no language switch key was drawn before
            // this space key, because languagesWitchKeyFM is only set in drawKey.
            Paint.FontMetrics fm = this.languagesWitchKeyFM != null ? this.languagesWitchKeyFM : this.mTextPaint.getFontMetrics();
            // Bar height is the label line height, centered vertically across the full key width.
            // For example, a 120 px key with a 50 px line height puts the bar 35 px below the key
            // top.
            float hight = fm.bottom - fm.top;

            key.keyIcon.setBounds(key.x + this.mDrawProperty.paddingLeft,
                    key.y + this.mDrawProperty.paddingTop + (key.height - (int) hight) / 2,
                    key.x + this.mDrawProperty.paddingLeft + key.width,
                    key.y + this.mDrawProperty.paddingTop + (int) hight + (key.height - (int) hight) / 2);

            this.setCustomKeyIconColor(key, Color.BLUE, textColorSelected);
        } else {
            key.keyIcon.setBounds(key.x + horizontalTrim + this.mDrawProperty.paddingLeft,
                    key.y + verticalTrim + this.mDrawProperty.paddingTop,
                    key.x + key.width - horizontalTrim + this.mDrawProperty.paddingLeft,
                    key.y + key.height - verticalTrim + this.mDrawProperty.paddingTop);

            this.setCustomKeyIconColor(key, textColorNormar, textColorSelected);
        }
    }

    /**
     * 设置自定义键显色
     *
     * @param key 键盘按键点
     * @param textColorNormar 按下状态的字体颜色
     * @param textColorSelected 高亮颜色
     */
    private void setCustomKeyIconColor(LatinKeyboard.LatinKey key, int textColorNormar, int textColorSelected) {
        // Priority order: an enter key with a backup icon always gets the selected tint, then a
        // pressed key gets the pressed tint, then an active shift key gets the shifted tint, and
        // anything else gets the normal tint. MULTIPLY mode multiplies icon pixels by the color,
        // so white areas take the color exactly.
        if (key.codes[0] == KeyCodes.KEYCODE_ENTER && key.keyIconBackUp != null) {
            key.keyIcon.setColorFilter(textColorSelected, Mode.MULTIPLY);
        } else if (key.pressed) {
            // The Android L space bar is a ColorDrawable, so pressing repaints it with the pressed
            // background color instead of filtering it.
            if (this.isAndroidLSkinAndSpaceKey(key)) {
                ((ColorDrawable) key.keyIcon).setColor(this.mForegroundGenerator.pressedStateColors.overallColor);
            } else {
                key.keyIcon.setColorFilter(textColorNormar, Mode.MULTIPLY);
            }
        } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT && this.mShiftState != KeyboardParams.SHIFT_STATE_UNSHIFT) {
            key.keyIcon.setColorFilter(this.mShiftedColor, Mode.MULTIPLY);
        } else {
            key.keyIcon.setColorFilter(this.mNormalTextColor, Mode.MULTIPLY);
        }
    }

    /**
     * 当前皮肤是否为Android L皮肤，并且按键为空格的时候为true
     *
     * @param key 键盘按键点
     * @return 是否为Android L皮肤的空格键
     */
    private boolean isAndroidLSkinAndSpaceKey(LatinKeyboard.LatinKey key) {
        return ((this.mSkinId == KeyboardParams.ANDROID_L_SKIN_ID) && (key.codes[0] == KeyCodes.KEYCODE_SPACE));
    }

    /**
     * 设置按键的大小写状态
     *
     * @param state 
     *              (1)0表示回复小写状态，由绑定字母有高亮色到无高亮色
     *              (2)否则，表示切换到大写状态，有无高亮变为高亮
     */
    public void setShift(int state) {
        // Only stores the state; it takes effect on the next draw.
        this.mShiftState = state;
    }

    /**
     * 绘制小字符
     *
     * @param fontMetrics 字体样式
     * @param canvas 需要进行绘制的Canvas对象指针
     * @param key 键盘按键点
     */
    private void drawSmallText(Paint.FontMetrics fontMetrics, Canvas canvas, LatinKeyboard.LatinKey key) {
        if (key.smallText == null) {
            return;
        }

        // The margin centers the text line within a quarter of the key height, and the baseline
        // sits at one third of the height minus that margin and the descent. For y 0, height 120,
        // line height 20 and bottom 4, the margin is (30 - 20) / 2 = 5 and the baseline is 40 - 5
        // - 4 = 31.
        float textAreaValicalLength = fontMetrics.bottom - fontMetrics.top;
        float marginHeight = (((float) ((key.height / 4)) - textAreaValicalLength) / 2.0f);

        float baseLine = (float) (key.y + (key.height / 3)) - marginHeight - fontMetrics.bottom;
        String text = "" + key.smallText;
        // A non-zero smallTextOffsetX shifts the text right by width / offset, for example 100 / 4
        // = 25 px; zero keeps it centered. smallTextOffsetY is a fraction of the key height added
        // to the baseline.
        int xPos = key.x + (key.width / 2) + this.mDrawProperty.paddingLeft
            + ((key.smallTextOffsetX == 0) ? 0 : (key.width / key.smallTextOffsetX));

        canvas.drawText(text, (float) xPos, baseLine + this.mDrawProperty.paddingTop + key.smallTextOffsetY * key.height, this.mTextPaint);
    }

    /**
     * 绘制大字符
     *
     * @param canvas 需要进行绘制的Canvas对象指针
     * @param key 键盘按键点
     * @param isSingleShift 为true时小写字母按大写绘制
     */
    @SuppressLint("DefaultLocale")
    private void drawNormalText(Canvas canvas, LatinKeyboard.LatinKey key, boolean isSingleShift) {
        // 大字符：绘制
        if (key.normalText != null) {
            String text = key.normalText;

            // The whole label is upper-cased only when its first character is lowercase, so "abc"
            // becomes "ABC" while "1a" stays as it is.
            if ((this.mShiftState != KeyboardParams.SHIFT_STATE_UNSHIFT) || isSingleShift) {
                if (text.length() >= 1 && Character.isLowerCase(text.charAt(0))) {
                    text = text.toUpperCase();
                }
            }

            // The baseline is the key center plus half of (text size minus descent). For y 0,
            // height 100, size 40 and descent 10 it is 50 + 15 = 65, before padding and the
            // normalTextOffsetY fraction of the height are added.
            canvas.drawText(
                text,
                (float) (key.x + key.width / 2) + this.mDrawProperty.paddingLeft,
                (float) (key.y + key.height / 2) + (this.mTextPaint.getTextSize() - this.mTextPaint.descent()) / 2.0f + this.mDrawProperty.paddingTop + key.height * key.normalTextOffsetY,
                this.mTextPaint);
        }
    }

    /**
     * 绘制键盘
     *
     * @param canvas 需要进行绘制的Canvas对象指针
     * @param keys 需要绘制的键盘和Canvas的相关联的数据
     * @param isSingleShift 为true时小写字母按大写绘制
     * @param cache 是否为缓存绘制，是则所有按键按未按下状态绘制
     */
    public void draw(Canvas canvas, LatinKeyboard.LatinKey[] keys, boolean isSingleShift, boolean cache) {
        int count = keys.length;

        for (int i = 0; i < count; i++) {
            LatinKeyboard.LatinKey key = keys[i];

            // Cache drawing clears pressed on the key objects themselves, so the flag stays false
            // after this call.
            if (cache) {
                key.pressed = false;
            }

            // Resets non-shift icon tints to the normal text color before drawKey applies the tint
            // for the key's state.
            if (key.keyIcon != null && key.codes[0] != Keyboard.KEYCODE_SHIFT) {
                this.shiftColorTransform(key, false);
            }

            this.drawKey(canvas, key, isSingleShift);
        }
    }

    /**
     * Requires onReload to have run, because the chosen background drawable is used without a null
     * check. Drawing order is background, large label, small label, then icon.
     */
    public void drawKey(Canvas canvas, LatinKeyboard.LatinKey key, boolean isSingleShift) {
        ImeKeyBoardSkinInfo skin = SkinContext.getInstance().getKeyboardSkinInfo();

        StateListDrawable keysBackground = this.mForeground;
        if (key.isColorSpecial)
            keysBackground = this.mDarkForeground;

        ForegroundGenerator.setKeybackgroundBounds(key, keysBackground, this.mDrawProperty.paddingLeft,
            this.mDrawProperty.paddingTop, skin.keyBoardTopAndBottomBorderWidth, this.mIsStroking, this.mSkinId);

        keysBackground.draw(canvas);

        int textColorSelected = skin.selectKeyBoardTextColor;

        // 如果有大字符
        if (key.normalText != null) {
            float normalTextSize = this.mDrawProperty.normalTextSize;

            // 如果是有多个字符（如ABC）并且是竖屏，则使用缩小字体
            if ((key.normalText.length() > 1) && this.mIsPortrait) {
                // In portrait, multi-character labels shrink. Codes from KEYCODE_NINEGRID_8 to
                // KEYCODE_NINEGRID_1 lose 4 px, the enter key uses labelSize minus 6, and other
                // keys use labelSize.
                if ((key.codes[0] <= KeyCodes.KEYCODE_NINEGRID_1) && (key.codes[0] >= KeyCodes.KEYCODE_NINEGRID_8)) {
                    normalTextSize -= 4.0f;
                } else if (key.codes[0] != KeyCodes.KEYCODE_ENTER) {
                    normalTextSize = this.mDrawProperty.labelSize;
                } else {
                    normalTextSize = this.mDrawProperty.labelSize - 6.0f;
                }
            }

            this.mTextPaint.setTextSize(normalTextSize);

            // 处理字体颜色（点中、高亮键、回车键、普通）
            if (key.pressed) {
                this.mTextPaint.setColor(textColorSelected);
            } else if (key.codes[0] == KeyCodes.KEYCODE_ATNUM_NUMBER_RETURN) {
                this.mTextPaint.setColor(skin.highlightTextColor);
            } else if (key.codes[0] == KeyCodes.KEYCODE_ENTER && key.keyIconBackUp != null) {
                if (key.normalText != null) {
                    this.mTextPaint.setColor(skin.selectShiftKey);
                }
            } else {
                this.mTextPaint.setColor(this.mNormalTextColor);
            }

            // 如果不是切换语言键，则负责绘制大字符
            if (key.codes[0] != KeyCodes.KEYCODE_LANGUANGE_SWITCH) {
                this.drawNormalText(canvas, key, isSingleShift);
            } else {
                // 是否为九宫格键盘
                boolean baseNineGrid = (this.mCurrentKeyboard == KeyboardParams.ID_NINEGRID_EN) || (this.mCurrentKeyboard == KeyboardParams.ID_NINEGRID_ZH) || (this.mCurrentKeyboard == KeyboardParams.ID_NUMBER);

                // 设置语言切换键的字体大小
                float normalTextSize1 = this.mDrawProperty.normalTextSize;
                if (this.mIsPortrait) {
                    normalTextSize1 = baseNineGrid ? this.mDrawProperty.labelSize : this.mDrawProperty.indicatorLabelSize; 
                }
                this.mTextPaint.setTextSize(normalTextSize1);

                // The switch key is drawn as a two-language indicator instead of plain text. Its
                // metrics are saved afterwards for the Android L space bar, so that bar only
                // matches when the switch key comes earlier in the keys array.
                this.drawLanguageIndicator(null, canvas, key);
                this.languagesWitchKeyFM = this.mTextPaint.getFontMetrics();
            }
        }

        // 大字符：绘制完成

        // 小字符：绘制
        if (!key.pressed) {
            // From here on, textColorSelected is 0 for unpressed keys. The small label then falls
            // back to mSmallTextColor, and the value is passed to the icon as its pressed tint.
            textColorSelected = 0;
        }

        if (key.smallText != null) {
            this.mTextPaint.setTextSize(this.mDrawProperty.smallTextSize);
            int smallTextColor = textColorSelected == 0 ? this.mSmallTextColor : textColorSelected;
            this.mTextPaint.setColor(smallTextColor);

            // Metrics are cached once and reused for every key until onRootHeightChanged clears
            // them.
            if (this.mSmallKeyFM == null) {
                this.mSmallKeyFM = this.mTextPaint.getFontMetrics();
            }

            this.drawSmallText(this.mSmallKeyFM, canvas, key);
        }
        // 小字符：绘制完成

        // 自定义图片：绘制
        if (key.keyIcon != null) {
            // Icons go last so they sit above the text. skin.selectShiftKey is the tint used for
            // enter keys with a backup icon.
            this.drawCustomKeyIcon(key, canvas, textColorSelected, skin.selectShiftKey);
        }
        // 自定义图片：绘制完成
    }

    /**
     * 画键盘切换键
     *
     * @param fontMetrics 字体样式
     * @param canvas 需要进行绘制的Canvas对象指针
     * @param key 键盘按键点
     */
    private void drawLanguageIndicator(Paint.FontMetrics fontMetrics, Canvas canvas, LatinKeyboard.LatinKey key) {
        // 标签文字的baseLine
        float labelBaseLine = (float) (key.y + key.height / 2) + (this.mTextPaint.getTextSize() - this.mTextPaint.descent()) / 2.0f + this.mDrawProperty.paddingTop;

        // 标签文字中心的X坐标
        float labelCenterX = (float) (key.x + key.width / 2) + this.mDrawProperty.paddingLeft;

        // 汉字语言切换键专用
        String strLangCH = key.normalText.substring(0, 1);
        // normalText must have at least three characters: characters 0 and 2 are the two language
        // marks and character 1 is drawn in the middle. Shorter labels make substring throw.
        String strLangEN = key.normalText.substring(2, 3);

        // 字都可以画下去
        if ((float) key.width >= this.mTextPaint.measureText(key.normalText) + 6.0f) {
           // When the whole label plus 6 px fits, both marks share the baseline a quarter of the
           // width left and right of center; a 120 px key puts them 30 px to each side. The active
           // language is drawn first in the current paint color, and the other in unSelectedColor.
           if (this.mDrawProperty.language == KeyboardManager.Language.LANG_EN) {
                canvas.drawText(strLangEN, labelCenterX + (float) (key.width / 4), labelBaseLine, this.mTextPaint);

                this.mTextPaint.setColor(this.mDrawProperty.unSelectedColor);
                canvas.drawText(strLangCH, labelCenterX - (float) (key.width / 4), labelBaseLine, this.mTextPaint);
            } else {
                canvas.drawText(strLangCH, labelCenterX - (float) (key.width / 4), labelBaseLine, this.mTextPaint);

                this.mTextPaint.setColor(this.mDrawProperty.unSelectedColor);
                canvas.drawText(strLangEN, labelCenterX + (float) (key.width / 4), labelBaseLine, this.mTextPaint);
            }
        } else {
           // 字不能横向画下去
         if (this.mDrawProperty.language == KeyboardManager.Language.LANG_EN) {
                // When the label does not fit, the marks are placed diagonally: the Chinese mark a
                // quarter height up and to the left, the English mark a quarter height down and to
                // the right.
                canvas.drawText(strLangEN, labelCenterX + (float) (key.width / 4), labelBaseLine + (float) (key.height / 4), this.mTextPaint);
                
                this.mTextPaint.setColor(this.mDrawProperty.unSelectedColor);
                canvas.drawText(strLangCH, labelCenterX - (float) (key.width / 4), labelBaseLine - (float) (key.height / 4), this.mTextPaint);
            } else {
                canvas.drawText(strLangCH, labelCenterX - (float) (key.width / 4), labelBaseLine - (float) (key.height / 4), this.mTextPaint);
                
                this.mTextPaint.setColor(this.mDrawProperty.unSelectedColor);
                canvas.drawText(strLangEN, labelCenterX + (float) (key.width / 4), labelBaseLine + (float) (key.height / 4), this.mTextPaint);
            }
        }

        // The middle character is drawn last, so it uses the unSelectedColor left by the branch
        // above, and the paint keeps that color afterwards.
        canvas.drawText(
            key.normalText.substring(1, 2),
            labelCenterX,
            labelBaseLine,
            this.mTextPaint);
    }

    /**
     * 按键大小写的显示效果和当前大小写状态一致
     *
     * @param key 键盘按键点
     * @param isShift 是否使用大写状态的颜色
     */
    public void shiftColorTransform(LatinKeyboard.LatinKey key, boolean isShift) {
        // Does nothing for keys without an icon; otherwise tints the icon with mShiftedColor or
        // mNormalTextColor.
        if (key.keyIcon != null) {
            if (isShift) {
                key.keyIcon.setColorFilter(this.mShiftedColor, Mode.MULTIPLY);
            } else {
                key.keyIcon.setColorFilter(this.mNormalTextColor, Mode.MULTIPLY);
            }
        }
    }

    /**
     * 设置键盘字体
     *
     * @param typeface 字体对应的Typeface对象指针
     */
    public void setFont(Typeface typeface) {
        // Only the shared paint changes; text drawn after this call uses the new typeface.
        this.mTextPaint.setTypeface(typeface);
    }

    @Override
    public void onReload() {
        ImeKeyBoardSkinInfo skin = SkinContext.getInstance().getKeyboardSkinInfo();

        // 字体颜色
        this.mNormalTextColor = skin.lightKeyBoardTextColor;
        this.mSmallTextColor = skin.smallText;
        this.mSkinId = skin.id;

        // The three groups map the skin's light, select and deep top, center and bottom colors
        // onto the normal, pressed and dark states. They must be set before the drawables below
        // are built.
        this.mForegroundGenerator.normalStateColors = new ForegroundGenerator.ForegroundColorGroup(skin.lightKeyBoardTopColor, skin.lightKeyBoardCenterColor, skin.lightKeyBoardBottomColor);
        this.mForegroundGenerator.pressedStateColors = new ForegroundGenerator.ForegroundColorGroup(skin.selectKeyBoardTopColor, skin.selectKeyBoardCenterColor, skin.selectKeyBoardBottomColor);
        this.mForegroundGenerator.normalDarkColors = new ForegroundGenerator.ForegroundColorGroup(skin.deepKeyBoardTopColor, skin.deepKeyBoardCenterColor, skin.deepKeyBoardBottomColor);

        // 是否为描边绘制方式
        this.mIsStroking = skin.keyBoardLeftAndRightBorderWidth != 0;
        if (this.mIsStroking) {
            this.mForegroundGenerator.strokeWidth = skin.keyBoardLeftAndRightBorderWidth;
        } else {
            this.mForegroundGenerator.strokeWidth = 0;
        }

        // Rebuilding replaces the cached backgrounds, so keys drawn after a reload use the new
        // corner radius and colors.
        this.mForeground = this.mForegroundGenerator.getForegroundDrawable(false, this.mIsStroking, skin.keyBoardKeyAngle);
        this.mDarkForeground = this.mForegroundGenerator.getForegroundDrawable(true, this.mIsStroking, skin.keyBoardKeyAngle);

        this.mDrawProperty.unSelectedColor = skin.CEunselectcolor;
        this.mShiftedColor = skin.selectShiftKey;
    }

    @Override
    public void onReleaseResource() {
    }

}
