package com.selberio.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Scales fractions of the screen size into pixels.
 */
public final class LayoutFixedHelper {

    /**
     * -1 means the size has not been read yet. It is read only once; later calls reuse it.
     */
    private static int sScreenWidth = -1;
    private static int sScreenHeight = -1;

    // get current screen pixels
    private static void readScreenSize(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sScreenWidth = dm.widthPixels;
        sScreenHeight = dm.heightPixels;
    }

    /**
     * Resolves references and reads the resource as a float scale factor.
     */
    private static float getFloatValue(Context context, int resId) {

        final Resources resources = context.getApplicationContext().getResources();
        TypedValue value = new TypedValue();
        resources.getValue(resId, value, true);
        return value.getFloat();
    }

    public static int getFixedWidth(Context context, int resId) {

        float scaleValue = getFloatValue(context, resId);
        return getFixedWidth(context, scaleValue);
    }

    public static int getFixedHeight(Context context, int resId) {

        float scaleValue = getFloatValue(context, resId);
        return getFixedHeight(context, scaleValue);
    }

    /**
     * first get the width of current phone screen,then caculate the pixels we need to be set in
     * layout according the logical pixels factor
     *
     * @param context The Context of current Application' Context
     * @param scale Screen width Scale Factor
     * @return the Screen fixed width pixels
     */
    public static int getFixedWidth(Context context, float scale) {

        if (sScreenWidth == -1 || sScreenHeight == -1) {
            readScreenSize(context);
        }
        // Example: width 1080 and scale 0.25 give 270.5, and truncation leaves 270; the 0.5 rounds
        // non-negative values to the nearest pixel.
        return (int) (sScreenWidth * scale + 0.5f);
    }

    /**
     * as same as above method
     *
     * @param scale Screen height Scale factor
     * @param context The Context used to read the screen size
     * @return the Screen fixed height pixels
     */
    public static int getFixedHeight(Context context, float scale) {

        // Either size still -1 means neither has been read, because both are set together.
        if (sScreenWidth == -1 || sScreenHeight == -1) {
            readScreenSize(context);
        }
        return (int) (sScreenHeight * scale + 0.5f);
    }

}
