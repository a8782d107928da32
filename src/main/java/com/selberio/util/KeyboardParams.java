/*
 * Holds the shared size and layout values for the keyboard, the candidate container and the
 * ninegrid list in one instance kept in SingletonManager. applyResources derives the width-based
 * margins and the candidate height cap from the screen size, then calls onRootHeightChanged to
 * split the root layout height into candidate height, keyboard height and vertical margins.
 * updateVerticalData later fills the ninegrid bottom-left button fields from the current keyboard,
 * and applyResources sets them back to -1. updateListChar supplies the side-list characters.
 */
package com.selberio.util;

import android.content.Context;
import android.content.res.Resources;

import com.selberio.ime.ImeContext;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages parameters about keyboard object sizes of the whole Dagger.
 * For example, size of the floating keyboard, size of each key, ninegrid keyboard,
 * container of candidate view, etc.
 */
@SuppressWarnings("unused")
public final class KeyboardParams implements SingletonManager.SingletonInterface {
    public static final int ID_QWERTY_EN = 0;
    public static final int ID_QWERTY_ZH = 1;
    public static final int ID_NUMBER = 2;
    public static final int ID_NINEGRID_EN = 3;
    public static final int ID_NINEGRID_ZH = 4;
    public static final int ID_SYMBOL = 5;
    public static final int ID_SYMBOL_ATNUM_FIRST_EN = 6;
    public static final int ID_SYMBOL_ATNUM_SECOND_EN = 7;
    public static final int ID_SYMBOL_ATNUM_FIRST_ZH = 8;
    public static final int ID_SYMBOL_ATNUM_SECOND_ZH = 9;
    public static final int KEYBOARD_ROW_NUMBER = 4;
    public static final int KEYBOARD_BITMAP_BUFFER_NUM = 2;
    public static final int KEYBOARD_TYPE_NUMBER = 10;

    public static final int MAX_KEY_NUMBER = 40;
    public static final int SHIFT_STATE_UNSHIFT = 0;
    public static final int SHIFT_STATE_UNLOCK = 1;
    public static final int SHIFT_STATE_LOCK = 2;

    // max interval of two shift taps
    public static final int SHIFT_TAP_TO_LOCK_MAX_INVERTAL = 500;

    // the custom skin's id on android L
    public static final int ANDROID_L_SKIN_ID = 8;

    public final String[] NUMBER_KEYBOARD_LIST_CHAR = new String[] {
            "-", "#", ":", "+", "*", "/", "=", "%"
    };

    /**
     * Same seven positions as NINEGRID_EN_CHAR_LIST, written as Unicode escapes; the second entry
     * carries two leading spaces.
     */
    public final String[] NINEGRID_ZH_CHAR_LIST = new String[] {
            "\uFF0C", "  \u3002", "\uFF1F", "\uFF01", "~", "@", "\uFF1A"
    };

    public final String[] NINEGRID_EN_CHAR_LIST = new String[] {
            ",", ".", "?", "!", "~", "@", ":"
    };

    // the longer this is, the longer the divider line will be
    public int listViewDividerPadding = 5;

    // the vertical margin space above/below the keyboard
    public int keyboardVerticalMargin = -1;
    public int ninegridKeyboardMarginRight = -1;
    public int ninegridListViewMarginLeft = -1;
    /**
     * -1 means not yet known: applyResources sets these two to -1, and only updateVerticalData
     * fills them, from a keyboard that has an enter key.
     */
    public int ninegridBLBtnMarginTop = -1;
    public int ninegridBLBtnMarginLeft = -1;
    public int ninegridBLBtnHeight = -1;

    /**
     * Last list built by updateListChar; null before the first matching call and after
     * releaseSingleton.
     */
    private List<String> listCharData = null;

    /**
     * Upper bound for candidateContainerViewHeight, taken from the screen height in
     * applyResources; it is 0 until then.
     */
    private int mCandidateContainerViewMaxHeight;// initialized when context
    // resources applied

    public int keyboardHeight = 0;// keyboard height, calculated when dagger
    // resources applied
    public int candidateContainerViewHeight = 0;// candidateContainer height,
    // calculated when dagger
    // resources applied

    public static KeyboardParams getInstance() {
        KeyboardParams instance = (KeyboardParams) SingletonManager.getInstance().getSingletonInstance(
                KeyboardParams.class);
        // Creates and registers the instance on first use, so later calls get the same object back
        // from SingletonManager.
        if (instance == null) {
            instance = new KeyboardParams();

            SingletonManager.getInstance().registerSingletonInstance(KeyboardParams.class, instance);
        }

        return instance;
    }

    private KeyboardParams() {
        // private construction
    }

    @Override
    public void releaseSingleton() {
        // Only the cached character list is dropped; the size fields keep their values.
        listCharData = null;
    }

    public void updateVerticalData(LatinKeyboard currentKeyboard){
        // Leaves both fields unchanged when there is no keyboard or it has no enter key.
        if(currentKeyboard != null
                && currentKeyboard.enterKey != null){
            ninegridBLBtnHeight = currentKeyboard.enterKey.height;
            ninegridBLBtnMarginTop = currentKeyboard.verticalGap;
        }
    }

    // candidate/keyboard height calculate
    public void onRootHeightChanged(ImeContext ic, Resources resources) {
        int height = ic.getRootLayoutHeight();
        // Both base arguments are the root height, so the fraction is scaled by it whichever base
        // the resource uses.
        keyboardVerticalMargin = (int) resources.getFraction(R.fraction.keyboard_view_vertical_margin,
                height, height);

        int candidateContainerHeight = (int) resources.getFraction(
                        R.fraction.candidate_container_height,
                height,
                height);

        // Caps the candidate height: with a root height of 800, a computed 120 and a cap of 100,
        // the candidate container gets 100.
        candidateContainerViewHeight = candidateContainerHeight > mCandidateContainerViewMaxHeight ?
                mCandidateContainerViewMaxHeight : candidateContainerHeight;

        // The keyboard gets what remains after the candidate container and one margin above and
        // one below; with a margin of 10 this is 800 - 100 - 20 = 680.
        keyboardHeight = height
                - candidateContainerViewHeight
                - keyboardVerticalMargin * 2;
    }

    public void applyResources(Resources resources, Context context, ImeContext ic) {
        int screenWidth = ic.getScreenWidth();
        int screenHeight = ic.getScreenHeight();

        // Must be set before onRootHeightChanged runs below, because that method caps the
        // candidate height with it.
        mCandidateContainerViewMaxHeight = (int) resources.getFraction(
                R.fraction.candidate_container_max_height,
                screenHeight,
                screenHeight);

        // Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating.
        listViewDividerPadding = (int) (resources.getFraction(R.fraction.ninegrid_listview_margine,
                screenWidth, screenWidth) + 0.5f);

        ninegridKeyboardMarginRight = (int)resources.getFraction(R.fraction.ninegrid_padding_x, screenWidth, screenWidth);
        ninegridListViewMarginLeft = ninegridKeyboardMarginRight;
        ninegridBLBtnMarginLeft = ninegridKeyboardMarginRight;
        onRootHeightChanged(ic, resources);
        // Reset to -1 on every resource pass; they hold real values again only after
        // updateVerticalData runs.
        ninegridBLBtnMarginTop = -1;
        ninegridBLBtnHeight = -1;
    }

    /**
     * Builds a fresh list for ID_NUMBER, ID_NINEGRID_EN and ID_NINEGRID_ZH. Any other ID returns
     * the previous list unchanged, which is null if none has been built yet. The returned list is
     * the cached field itself, so changes a caller makes persist until the next rebuild.
     */
    public List<String> updateListChar(int keyboard_id){
        if(keyboard_id == KeyboardParams.ID_NUMBER){
            listCharData = new ArrayList<String>(NUMBER_KEYBOARD_LIST_CHAR.length);
            for(String character:NUMBER_KEYBOARD_LIST_CHAR){
                listCharData.add(character);
            }
        }else if(keyboard_id == KeyboardParams.ID_NINEGRID_EN){
            listCharData = new ArrayList<String>(NINEGRID_EN_CHAR_LIST.length);
            for(String character:NINEGRID_EN_CHAR_LIST){
                listCharData.add(character);
            }
        }else if(keyboard_id == KeyboardParams.ID_NINEGRID_ZH){
            listCharData = new ArrayList<String>(NINEGRID_ZH_CHAR_LIST.length);
            for(String character:NINEGRID_ZH_CHAR_LIST){
                listCharData.add(character);
            }
        }

        return listCharData;
    }
}
