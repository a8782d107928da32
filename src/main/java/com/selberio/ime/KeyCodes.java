package com.selberio.ime;

public final class KeyCodes {

    /**
     * Positive codes are character values: 0x0a is newline, 0x20 space, 0x27 apostrophe.
     */
    public final static int KEYCODE_ENTER = 0x0a;

    public final static int KEYCODE_FENCI = 0x27;

    public final static int KEYCODE_SPACE = 0x20; //space

    /**
     * Negative codes are IME functions and must not collide with each other or with character
     * codes.
     */
    public final static int KEYCODE_SET_CANDIDATE = -1015;

    public final static int KEYCODE_OPTIONS = -100; //toggle option menu

    public final static int KEYCODE_ATNUM_SWITCH = -1001;

    public final static int KEYCODE_ATNUM_NUMBER_RETURN = -1002;

    public final static int KEYCODE_SYMBOL_SWITCH = -1003;

    public final static int KEYCODE_SYMBOL_RETURN = -1004;

    public final static int KEYCODE_LANGUANGE_SWITCH = -1000; //switch language such EN to zh

    public final static int KEYCODE_SYMBOL_ATNUM_NEXT = -1017; //switch to next symbol layout in zh

    public final static int KEYCODE_SYMBOL_ATNUM_BACK = -1018; //switch to previous symbol layout in zh

    public final static int KEYCODE_SYMBOL_ATNUM_LOCK = -1019; //switch to lock layout in zh

    public final static int KEYCODE_EMOJI_SWITCH = -1016;

    public final static int KEYCODE_DELETE_ALL = -1014;

    public final static int KEYCODE_DOTCOM = -1013;

    /**
     * The nine-grid keys use the contiguous range -1005 to -1012.
     */
    public final static int KEYCODE_NINEGRID_1 = -1005;

    public final static int KEYCODE_NINEGRID_2 = -1006;

    public final static int KEYCODE_NINEGRID_3 = -1007;

    public final static int KEYCODE_NINEGRID_4 = -1008;

    public final static int KEYCODE_NINEGRID_5 = -1009;

    public final static int KEYCODE_NINEGRID_6 = -1010;

    public final static int KEYCODE_NINEGRID_7 = -1011;

    public final static int KEYCODE_NINEGRID_8 = -1012;

}
