/*
 * Feeds strings to a keyboard pop-up list and gives each row position its own pressed-state
 * background built from the keyboard skin. The constructor and onReload run applySkin, which sets
 * the text color and calls buildListSelector. buildListSelector makes the template that
 * buildBackgrounds copies into mSavedBackground. setListData grows that array when a longer list
 * arrives and records the row count that getView checks before applying a background. Taps reach
 * OnItemClickCallback as onSymbolClick or onPinyinClick, depending on isShowingPin.
 */
package com.selberio.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;

import java.util.LinkedList;
import java.util.List;

public class KeyboardListAdapter extends BaseAdapter implements SkinContext.SkinEventListener {

    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    private static final int[] STATE_NOT_PRESSED = { -android.R.attr.state_pressed };

    public interface OnItemClickCallback {
        void onSymbolClick(TextView clickedChild);
        void onPinyinClick(int position, String content);
    }

    private List<String> mList;
    private List<String> mBackedData;
    /**
     * Chooses where a tap goes: false sends the TextView to onSymbolClick, true sends the position
     * and text to onPinyinClick.
     */
    public boolean isShowingPin = false;
    private Drawable mBackground = null;
    private OnItemClickCallback mCallback = null;
    private Drawable[] mSavedBackground = null;
    private final Drawable transparent = new ColorDrawable(0);
    private LayoutInflater mInflater;
    private int mItemLayoutId;
    private int mTextViewElementId;
    private int mTextColor;
    /**
     * Row count of the last list accepted by setListData; it stays 0 for the constructor's list,
     * so those rows get no saved background until setListData runs.
     */
    private int mItemCount = 0;

    public KeyboardListAdapter(final Context context, final List<String> data, final int itemLayout, final int textViewElementId) {
        mList             = data;
        mItemLayoutId     = itemLayout;
        mTextViewElementId      = textViewElementId;
        mTextColor = Color.WHITE;
        mInflater = LayoutInflater.from(context);
        applySkin();
    }

    public void setClickCallback(final OnItemClickCallback callback) {
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return (mList == null)? 0 : mList.size();
    }

    @Override
    public Object getItem(final int position) {
        return (mList == null)? null: mList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Keyboard id of the last list set through the two-argument setListData; it is -1 until the
     * first such call, so that call always goes through unless its id is -1.
     */
    private int mCurrentId = -1;

    /**
     * A repeated request from the same keyboard is skipped, so the list and backgrounds are not
     * rebuilt.
     */
    public void setListData(final List<String> data, final int keyboardId) {
        if (mCurrentId != keyboardId) {
            setListData(data);
            mCurrentId = keyboardId;
        }
    }

    public void setListData(final List<String> data) {
        // Null or empty data leaves the current list, backgrounds and count unchanged.
        if (data == null || data.isEmpty()) {
            return;
        }
        final int newSize = data.size();
        // Example: with 5 saved backgrounds, a 3-item list reuses the array and sets mItemCount to
        // 3, while an 8-item list replaces the array with 8 fresh copies of the template.
        if (mSavedBackground == null || mSavedBackground.length < newSize) {
            mSavedBackground = new Drawable[newSize];
            buildBackgrounds();
        }
        mList = data;
        mItemCount = newSize;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutId, null);
            holder = new ViewHolder();
            holder.mTextView = convertView.findViewById(mTextViewElementId);
            // The listener is set only on first inflation and reads the current position from
            // the holder, so a recycled view reports its new position to onPinyinClick.
            holder.mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null && !isShowingPin) {
                        mCallback.onSymbolClick((TextView) v);
                    } else if (isShowingPin && mCallback != null) {
                        mCallback.onPinyinClick(holder.mPosition, ((TextView) v).getText().toString());
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.mPosition = position;
        holder.mTextView.setText(mList.get(position));
        holder.mTextView.setTextColor(mTextColor);

        // Each position keeps its own drawable across recycling, so a pressed state is not shared
        // between rows; positions at or past mItemCount keep whatever background the view already
        // had.
        if (position >= 0 && position < mItemCount) {
            CompatibilityUtils.callViewSetBackground(holder.mTextView, mSavedBackground[position]);
        }

        return convertView;
    }

    public void buildListSelector(final int normalColor, final int pressedColor, final float angle) {
        final PaintDrawable pressed = new PaintDrawable(pressedColor);
        pressed.setCornerRadius(angle);
        final StateListDrawable result = new StateListDrawable();
        result.addState(STATE_PRESSED, pressed);
        result.addState(STATE_NOT_PRESSED, transparent);
        result.addState(StateSet.WILD_CARD, transparent);
        mBackground = result;
        // Before the first setListData the array is null and is filled when setListData allocates
        // it; otherwise every slot is refilled, so a skin reload restyles all rows.
        if (mSavedBackground != null) {
            buildBackgrounds();
        }
    }

    private void buildBackgrounds() {
        final int len = mSavedBackground.length;
        // newDrawable gives each slot an independent drawable built from the template's constant
        // state, so each row tracks its own pressed state.
        final Drawable.ConstantState backState = mBackground.getConstantState();
        for (int i=0; i<len; i++) {
            mSavedBackground[i] = backState.newDrawable();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mBackedData == null) {
            mBackedData = new LinkedList<String>();
        }
        // Every item passes through mBackedData and back, leaving mList with the same elements in
        // the same order before observers are told.
        mBackedData.addAll(mList);
        mList.clear();
        mList.addAll(mBackedData);
        mBackedData.clear();
        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        AutoResizeTextView mTextView;
        int mPosition;
    }

    @Override
    public void onReload() {
        applySkin();
    }

    @Override
    public void onReleaseResource() {
        // do nothing
    }

    private void applySkin () {
        ImeKeyBoardSkinInfo keyboardInfo = SkinContext.getInstance().getKeyboardSkinInfo();
        mTextColor              = keyboardInfo.lightKeyBoardTextColor;
        buildListSelector(keyboardInfo.ninePatchBackground, keyboardInfo.ninePatchPressBackground, keyboardInfo.keyBoardListAngle);
    }
}
