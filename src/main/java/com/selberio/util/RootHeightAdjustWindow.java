/*
 * Shows a popup over the input method's root layout in which the user drags a dashed line to pick
 * a new root height, or taps a centered button to give up. build must run before
 * setOnFinishListener and show, because both use the AdjustView it creates. show places the popup
 * so that its bottom meets the root layout's bottom and the line starts at the root's current top.
 * relayout, run on the first show and after applyResources, sets the window height and drag range
 * from the screen height and two configured fractions. On release, the line position is turned
 * back into a height fraction and passed to onFinishListener.
 */
package com.selberio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.selberio.ime.ImeContext;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.R;
import com.selberio.ime.RootLayout;
import com.selberio.module.instrumentation.Instrumentation;

public class RootHeightAdjustWindow extends PopupWindow{
    private static class AdjustView extends View {
        public onFinishListener onFinishListener;
        public int buttonHeight = 0;
        public int buttonWidth = 0;
        public int rectangleWidth = 0;
        public int rectangleHeight = 0;
        /**
         * Topmost allowed line position in window coordinates, equal to 10% of the screen height,
         * above the maximum root height.
         */
        public int offset = 0;

        public int windowHeight = 0;
        public int windowWidth = 0;
        /**
         * Current y of the dashed line in popup window coordinates, kept between offset and
         * lowest.
         */
        public int startPoint = 0;
        /**
         * Screen y at which the popup was shown; onDraw subtracts it from the view's own screen y
         * to get viewOffset.
         */
        public int windowYPos = 0;

        private int viewOffset = 0;
        public int lowest = 0;// the lowest position  user can drag the rectangle
        public float minFraction = 0.0f;
        public float maxFraction = 0.0f;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public float textSize = 0.0f;
        public float paintDescent = 0.0f;

        private float lastx;
        private float lasty;
        private PathEffect dashedPath = new DashPathEffect(new float[] {
                20, 10 }, 0);
        private boolean isButtonPressed = false;
        private boolean isMoving = false;// no moving, so no white area, no
                                         // red line

        private static final int LIGHT_BLUE = 0xff1e90ff;
        private static final int LIGHT_RED = 0xffff0000;
        private final int[] location = new int[2];

        public AdjustView(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:// press, to judge if button is
                                             // pressed,but not move lines
                    isMoving = true;
                    // Only a press inside the button's rectangle sets isButtonPressed, and only
                    // that rectangle is redrawn.
                    if (!isButtonPressed) {
                        isButtonPressed = checkButtonPressed(x, y);
                        if (isButtonPressed) {// if button pressed,redraw button
                            int left = (windowWidth - buttonWidth) / 2;
                            int top = startPoint + (windowHeight - startPoint - buttonHeight) / 2;
                            int right = left + buttonWidth;
                            int bottom = top + buttonHeight;
                            invalidate(left, top, right, bottom);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isMoving = false;
                    if (!isButtonPressed) {
                        isButtonPressed = false;
                        isMoving = false;
                        // startPoint runs from offset to lowest, and lowest - offset equals
                        // (maxFraction - minFraction) times the screen height, so the fraction
                        // falls linearly from maxFraction to minFraction. Example: screen height
                        // 2000 and fractions 0.5 and 0.3 give offset 200 and lowest 600, so a line
                        // at 400 gives 0.5 - 0.5 * 0.2 = 0.4.
                        if (onFinishListener != null) {
                            // calculate the dragging result by computing the
                            // proportion of two intervals.
                            float newFraction = maxFraction - ((float)(startPoint - offset)
                                    / (float)(lowest - offset) * (maxFraction - minFraction));
                            onFinishListener.onFinished(false, newFraction);
                        }
                        invalidate();
                    } else {
                        // A release after pressing the button reports a give-up with fraction 0.
                        // isButtonPressed stays true until reset() runs, on the next show or on a
                        // cancel.
                        if (onFinishListener != null) {
                            Instrumentation.getInstance().sendActionInstr("height", "reset");
                            onFinishListener.onFinished(true, 0.0f);
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isButtonPressed) {
                        float distanceX = x - lastx;// distance in x axis
                        float distanceY = y - lasty;// distance in y axis
                        // Only vertical movement counts, and each event's delta is truncated to
                        // whole pixels before it is added.
                        startPoint += (int) distanceY;
                        if (startPoint <= offset) {// beyond the up boundary
                            startPoint = offset;
                        }
                        if (startPoint >= lowest) {// beyond the lower boundary
                            startPoint = lowest;
                        }

                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:// unexpected movement,reset
                                               // status
                    reset();
                    break;
                default:
                    break;
            }
            // Stored after every event, so the first MOVE measures from the DOWN position.
            lastx = x;
            lasty = y;
            // Consuming every event, including DOWN, keeps the gesture's later MOVE and UP events
            // coming to this view.
            return true;
        }

        /*
         * A button is represented by one rectangle, and user can know if
         * it's pressed through the x and y position.
         */
        private boolean checkButtonPressed(float x, float y) {
            int posx = (int)x;
            int posy = (int)y;
            // The button is centered horizontally and centered vertically in the area between the
            // line and the window bottom, with its edges included. Example: window height 1200,
            // line at 400 and button height 100 give top 400 + 350 = 750.
            int left = (windowWidth - buttonWidth) / 2;
            int top = startPoint + (windowHeight - startPoint - buttonHeight) / 2;
            int right = left + buttonWidth;
            int bottom = top + buttonHeight;
            return posx >= left && posx <= right && posy >= top && posy <= bottom;
        }

        /*
         * Reset status and prepare for next event coming. Some status should
         * be reset
         */
        public void reset() {
            // reset needed, so set it as -1
            location[1] = -1;
            isButtonPressed = false;
            isMoving = false;
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (canvas != null) {
                if (location[1] == -1) {// must get the latest position
                    this.getLocationOnScreen(location);
                    // startPoint is in window coordinates, so all drawing is shifted up by
                    // viewOffset, the on-screen distance between the view's top and the window's
                    // top.
                    viewOffset = location[1] - windowYPos;
                }
                paint.setColor(0x90222222);
                // A translucent fill runs from the line down to the window bottom, which is the
                // height the released fraction stands for.
                canvas.drawRect(0, startPoint - viewOffset, windowWidth, windowHeight, paint);
                int left = (windowWidth - buttonWidth) / 2;
                int top = startPoint - viewOffset + (windowHeight - startPoint + viewOffset - buttonHeight) / 2;
                // if pressed, change color, but needn't change position
                paint.setColor(isButtonPressed ? 0xFF4169E1 : LIGHT_BLUE);
                canvas.drawRect(left, top, buttonWidth + left, buttonHeight + top, paint);
                // red line when dragged to a boundary
                if ((startPoint <= offset || startPoint >= lowest) && isMoving && !isButtonPressed) {
                    paint.setColor(LIGHT_RED);
                } else if (isButtonPressed) {
                    paint.setColor(LIGHT_BLUE);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
                paint.setPathEffect(dashedPath);
                canvas.drawLine(0, startPoint - viewOffset, windowWidth, startPoint - viewOffset, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);// if don't do it, the Dash effect
                                          // will
                                          // always exist
                left = (windowWidth - rectangleWidth) / 2;
                canvas.drawRect(left, startPoint - viewOffset, left
                        + rectangleWidth, startPoint - viewOffset + rectangleHeight, paint);
                paint.setColor(0xFFFFFFFF);
                // The label is centered on the button; adding (textSize - descent) / 2 to the
                // button's center places the baseline so the text sits vertically centered.
                canvas.drawText("确定", (windowWidth - buttonWidth) / 2 + buttonWidth / 2,
                        startPoint - viewOffset + (windowHeight - startPoint + viewOffset - buttonHeight) / 2 + buttonHeight / 2
                        + (textSize - paintDescent) / 2, paint);
            }
        }
    }

    public interface onFinishListener {
        void onFinished(boolean isGiveUp, float newFraction);
    }

    private AdjustView mContent = null;
    private final int[] mlocations = new int[2];
    /**
     * True until the first show and again after applyResources, so relayout reruns with the
     * current resources.
     */
    private boolean mRelayout = true;

    public RootHeightAdjustWindow(Context context){
        super(context);
    }

    /**
     * Creates the content view only once; later calls keep the existing view and its listener.
     */
    public void build(Context context) {
        if (mContent == null) {
            setBackgroundDrawable(null);
            mContent = new AdjustView(context);
            CompatibilityUtils.callViewSetBackground(mContent, null);
            mContent.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(mContent);
        }
    }

    public void setOnFinishListener(onFinishListener listener) {
        if (mContent != null) {
            mContent.onFinishListener = listener;
        }
    }

    public void show(Resources resources, KeyboardManager api, Context context) {
        RootLayout rootView = api.getRootLayout();
        int viewHeight = rootView.getHeight();
        if (mRelayout) {
            relayout(resources, rootView.getWidth(), context);
            mRelayout = false;
        }

        rootView.getLocationOnScreen(mlocations);
        // Places the window so its bottom lines up with the root layout's bottom, clamped at the
        // screen top. Example: root top 800, root height 1000 and window height 1200 give y = 600.
        int y = mlocations[1] - (mContent.windowHeight - viewHeight);
        y = y <= 0 ? 0 : y;
        mContent.windowWidth = rootView.getWidth();
        setWidth(mContent.windowWidth);
        // The line starts at the root layout's current top in window coordinates, which is 800 -
        // 600 = 200 in the example above.
        mContent.startPoint = mlocations[1] - y;
        mContent.windowYPos = y;
        // Clears the pressed state and makes onDraw re-read the view's screen position.
        mContent.reset();
        showAtLocation(rootView, Gravity.NO_GRAVITY, 0, y);
    }

    private void relayout(Resources resouces, int rootViewWidth, Context context) {
        float maxHeightFraction = resouces.getFraction(R.fraction.root_height_max, 1, 1);
        float minHeightFraction = resouces.getFraction(R.fraction.root_height_min, 1, 1);
        ImeContext context2 = ImeContext.getInstance();
        int screenHeight = context2.getScreenHeight();

        mContent.offset = (int)(screenHeight * 0.1f);
        // The window height covers the maximum root height plus the offset strip above it, e.g.
        // 200 + 2000 * 0.5 = 1200 on a 2000-pixel screen.
        int windowHeight = mContent.offset + (int)(screenHeight * maxHeightFraction);

        int lowest = (int)(screenHeight * minHeightFraction);
        setHeight(windowHeight);

        mContent.rectangleHeight = (int)resouces.getFraction(R.fraction.small_rectangle_height,
                screenHeight,
                screenHeight);
        mContent.rectangleWidth = (int)resouces.getFraction(R.fraction.small_rectangle_width,
                rootViewWidth,
                rootViewWidth);

        mContent.windowHeight = windowHeight;
        mContent.buttonHeight = (int)resouces.getDimension(R.dimen.finish_button_height);
        mContent.buttonWidth = (int)resouces.getDimension(R.dimen.finish_button_width);
        // lowest becomes the line position that leaves the minimum root height below it, e.g. 1200
        // - 600 = 600 with a 0.3 minimum.
        mContent.lowest = windowHeight - lowest;
        mContent.maxFraction = maxHeightFraction;
        mContent.minFraction = minHeightFraction;
        mContent.viewOffset = 0;
        mContent.textSize = resouces.getDimensionPixelOffset(R.dimen.finish_button_text_size);
        mContent.paint.setTextSize(mContent.textSize);
        mContent.paintDescent = mContent.paint.descent();
    }

    public void applyResources() {
        mRelayout = true;
    }
}
