/*
 * Describes each stored setting as an enum constant holding a string resource id, a flag saying
 * whether it takes part in syncing, a default value kept as text, and the Java type that text
 * stands for. The typed constructor overloads turn a literal default into its string form and
 * record the matching primitive class, then pass both to one shared constructor. That shared
 * constructor rejects an empty default before storing all four values, which stay fixed
 * afterwards.
 */
package com.selberio.module.setting;

import android.text.TextUtils;

import com.selberio.ime.R;

import java.security.InvalidParameterException;

public enum SettingField {

    /**
     * A long literal such as 0L selects the long constructor, so the default is stored as "0" with
     * long.class.
     */
    LAST_ACTIVE_PING(R.string.rec_last_active_ping, false, 0L),
    FUZZY_ENABLE(R.string.prefs_id_fuzzy_pinyin, true, /* default= */false),
    DUPLEX_ENABLE(R.string.prefs_id_duplex, true, /* default= */false),
    TWO_STROKE_ENABLE(R.string.prefs_id_two_stroke, true, /* default= */true),
    DFR_ENABLE(R.string.prefs_id_dfr, true, /* default= */true),
    LEARN_USER_PHRASE_ENABLE(R.string.prefs_id_learn_user_phrase, true, /* default= */true),
    ERROR_CORRECTION(R.string.prefs_id_error_correction, true, /* default= */true),
    CHINESE_ASSOCIATION(R.string.prefs_id_chinese_association, true, /* default= */true),
    /**
     * Given as a String, so the type recorded is String.class rather than a number; "1" must be
     * parsed by any reader that wants it as a number.
     */
    CLOUD_CANDIDATE(R.string.prefs_id_cloud_candidate, true, /* default= */"1"),

    ENGLISH_CANDIDATE(R.string.prefs_id_english_candidate, true, /* default= */true),
    AUTO_APPEND_SPACE(R.string.prefs_id_auto_append_space, true, true),
    ENGLISH_ASSOCIATION(R.string.prefs_id_english_association, true, true),

    /* 多种按键反馈配置*/
    SOUND_FEEDBACK_ENABLE(R.string.prefs_id_key_tone, true, /* default= */false),
    VIBRATE_FEEDBACK_ENABLE(R.string.prefs_id_key_vibrate, true, /* default= */false),
    TIP_FEEDBACK_ENABLE(R.string.prefs_id_key_tip, true, /* default= */true),
    /**
     * Float.toString turns 0.9f into "0.9" and the type becomes float.class.
     */
    SOUND_FEEDBACK_VOLUME(R.string.prefs_id_key_tone_value, true, /* default= */0.9f),
    SOUND_FEEDBACK_TYPE(R.string.prefs_id_key_tone_type, true, "1"),

    /* 屏幕键盘设置 */
    KEYBOARD_ADJUSTMENT(R.string.prefs_id_keyboard_adjustment, true, "1"),
    /**
     * Stored as "-1.0" with float.class.
     */
    KEYBOARD_HEIGHT_PORTRAIT(R.string.rec_keyboard_height_portrait, true, /* default= */-1.0f),
    KEYBOARD_HEIGHT_LANDSCAPE(R.string.rec_keyboard_height_landscape, true, /* default= */-1.0f),

    /* 两面输入法设置 */
    DUPLEX_INPUT_MODE(R.string.prefs_id_duplex_setting, true, /* default= */"0"),

    /* 模糊音设置 */
    FUZZY_Z_ZH(R.string.prefs_id_fuzzy_z_zh, true, /* default= */true),
    FUZZY_C_CH(R.string.prefs_id_fuzzy_c_ch, true, /* default= */true),
    FUZZY_S_SH(R.string.prefs_id_fuzzy_s_sh, true, /* default= */true),
    FUZZY_AN_ANG(R.string.prefs_id_fuzzy_an_ang, true, /* default= */true),
    FUZZY_EN_ENG(R.string.prefs_id_fuzzy_en_eng, true, /* default= */true),
    FUZZY_IN_ING(R.string.prefs_id_fuzzy_in_ing, true, /* default= */true),
    FUZZY_L_N(R.string.prefs_id_fuzzy_l_n, true, /* default= */false),
    FUZZY_F_H(R.string.prefs_id_fuzzy_f_h, true, /* default= */false),
    FUZZY_R_L(R.string.prefs_id_fuzzy_r_l, true, /* default= */false),
    FUZZY_IAN_IANG(R.string.prefs_id_fuzzy_ian_iang, true, /* default= */false),
    FUZZY_UAN_UANG(R.string.prefs_id_fuzzy_uan_uang, true, /* default= */false),

    /* 云同步设置 */
    LAST_SYNC_TIME(R.string.rec_last_sync_time, /* need_sync= */false, 0L),
    SYNC_ENABLE(R.string.prefs_id_sync_enable, /* need_sync= */false, /* default= */false),
    USE_CONTACT_DICT(R.string.prefs_id_use_contact, false, false),
    HAP_ENABLE(R.string.prefs_id_dict_update, /* need_sync= */true, /* default= */true),
    UPDATE_NOTIFICATION(R.string.prefs_id_dict_update_notification, true, /* default= */true),
    SEND_USER_LOG(R.string.prefs_id_send_user_log, false, true),

    /* 最近配置记录 */
    KEYBOARD_ZH(R.string.rec_keyboard_zh, true, /* default= */-1),
    KEYBOARD_EN(R.string.rec_keyboard_en, true, /* default= */-1),
    HOT_WORDS_VERSION(R.string.rec_hot_words, false, "n/a"),
    LAST_VERSION(R.string.rec_version, /* need_sync= */false, "n/a"),
    LAST_SETTINGS_MODIFIED(R.string.rec_last_settings_modified, false, 0L),
    ;

    /**
     * Holds a string resource id; the shown code only returns it and never resolves it to text.
     */
    private final int mId;
    private final boolean mNeedSync;
    /**
     * 存放的默认值会转变成字符串。
     */
    private final String mDefaultValue;
    /**
     * Holds a primitive class such as boolean.class rather than its boxed type, or String.class
     * for text defaults.
     */
    private final Class<?> mValueType;

    SettingField(int id, boolean needSync, float defaultValue) {
        this(id, needSync, Float.toString(defaultValue), float.class);
    }

    SettingField(int id, boolean needSync, long defaultValue) {
        this(id, needSync, Long.toString(defaultValue), long.class);
    }

    SettingField(int id, boolean needSync, int defaultValue) {
        this(id, needSync, Integer.toString(defaultValue), int.class);
    }

    SettingField(int id, boolean needSync, boolean defaultValue) {
        this(id, needSync, Boolean.toString(defaultValue), boolean.class);
    }

    SettingField(int id, boolean needSync, String defaultValue) {
        this(id, needSync, defaultValue, String.class);
    }

    /**
     * Every other constructor ends here. Typed overloads always produce non-empty text, so the
     * check can only fail for a String default that is null or empty. Such a constant would throw
     * while the enum is being initialised, and every later use of the enum would then fail.
     */
    SettingField(int id, boolean needSync, String defaultValue, Class<?> valueType) {
        if (TextUtils.isEmpty(defaultValue)) {
            throw new InvalidParameterException("Default value should be a string."); // NOSONAR
        }

        this.mId = id;
        this.mNeedSync = needSync;
        this.mDefaultValue = defaultValue;
        this.mValueType = valueType;
    }

    public int getId() {
        return mId;
    }

    public boolean isNeedSync() {
        return mNeedSync;
    }

    /**
     * Returns the text form, for example "true" for FUZZY_Z_ZH or "0.9" for SOUND_FEEDBACK_VOLUME;
     * use getValueType to know how to parse it.
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    public Class<?> getValueType() {
        return mValueType;
    }
}
