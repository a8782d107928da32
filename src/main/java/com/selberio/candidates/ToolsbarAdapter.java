/*
 * Adapter that feeds drawable icons into toolbar item views. Each row is inflated from the given
 * layout, and its button shows the drawable and is tagged with its position. The button also gets
 * a background from a static 13-slot array that all instances share. updateBackground fills that
 * array from one constant state, and updateBackgroundForEnabledBtn swaps a slot to the enabled
 * color and back. Item width is the attached view's width divided by four, so four items fill it.
 */
package com.selberio.candidates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.selberio.component.HorizontalListView;
import com.selberio.skin.SkinContext;

import java.util.LinkedList;
import java.util.List;

public class ToolsbarAdapter extends BaseAdapter {

    private List<Drawable> mList;

    private int mItemLayoutId;

    private int mElementId;

    private int mSelectedIndex = 0;

    private LayoutInflater mInflater;

    private View mAttachedView = null;

    private int mAttachedViewWidth = 0;

    private List<Drawable> mBackedData;
    
    public boolean mIsOriginalFunctionBar = true;

    /**
     * Items that fit across the attached view; for example, a width of 480 px gives items 120 px
     * wide.
     */
    private static int FIRST_SHOW_ITEMS_NUMBER = 4;

    /**
     * Per-position backgrounds. getView applies them only to positions 0–12, and
     * updateBackgroundForEnabledBtn indexes them by button id, so ids must be in that range.
     */
    private static final Drawable[] savedBackground = new Drawable[13];

    private static Drawable enabledBackground;

    /**
     * Holds the background replaced by the latest enable, and only one at a time. Disabling
     * restores it, or else builds a new drawable from slot 0's constant state.
     */
    private static Drawable backupBackground;

    public ToolsbarAdapter(Context context, List<Drawable> data,
            int itemLayoutId, int elementId) {
        mList = data;
        mItemLayoutId = itemLayoutId;
        mElementId = elementId;

        mInflater = LayoutInflater.from(context);
    }

    public int getItemWidth() {
        // Needs setAttachedView first and uses integer division.
        return mAttachedView.getWidth() / FIRST_SHOW_ITEMS_NUMBER;
    }

    public void setAttachedView(View view) {
        mAttachedView = view;
    }


    /**
     * Every slot gets its own Drawable from the shared constant state, so changing one slot's
     * drawable does not touch the others.
     */
    public static void updateBackground(Drawable.ConstantState cs) {
        if (savedBackground != null) {
            for (int i = 0; i < 13; i++) {
            	savedBackground[i] = cs.newDrawable();
            }
        }
    }

    public static void setEnabledBackground(int color) {
        enabledBackground = new ColorDrawable(color);
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }

    /**
     * Searches only the children lview currently holds, matching the position tag that getView put
     * on each button. If the button is not among them, neither the array nor any view changes.
     */
    public static void updateBackgroundForEnabledBtn(int buttonId, boolean isEnabled, HorizontalListView lview) {
        View view = null;
        int number = lview.getChildCount();
        for (int i = 0; i < number; i++) {
            View tmpView = lview.getChildAt(i);
            Object tag = ((ViewHolder) tmpView.getTag()).imageBtn.getTag();
            if (((Integer) tag).intValue() == buttonId) {
                view = tmpView;
                break;
            }
        }

        if (view != null) {
            // Enabling before setEnabledBackground skips both branches and just reapplies the
            // slot's current background.
            if (isEnabled && enabledBackground != null) {
                backupBackground = savedBackground[buttonId];
                savedBackground[buttonId] = enabledBackground;
            } else if (!isEnabled) {
                if (backupBackground != null) {
                    savedBackground[buttonId] = backupBackground;
                } else {
                    savedBackground[buttonId] = savedBackground[0].getConstantState().newDrawable();
                }
                backupBackground = null;
            }

            // Applies the background to the row view, while getView applies slot backgrounds to
            // the image button itself.
            view.setBackgroundDrawable(savedBackground[buttonId]);
        }
    }

    /**
     * Same search as above; returns null when no visible child carries buttonId.
     */
    public View getFirstView(int buttonId, HorizontalListView lview) {
        View view = null;
        int number = lview.getChildCount();
        for (int i = 0; i < number; i++) {
            View tmpView = lview.getChildAt(i);
            Object tag = ((ViewHolder) tmpView.getTag()).imageBtn.getTag();
            if (((Integer) tag).intValue() == buttonId) {
                view = tmpView;
                break;
            }
        }

        if (view == null) {
            view = null;
        }

        return view;
    }

    public void setListData(List<Drawable> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void applyResources(Resources res) {
        // Clearing the cached width makes the next getView reread the attached view's width.
        mAttachedViewWidth = 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Copies the list into the scratch list, clears it and copies it back, so contents, order
        // and the list instance all stay the same. A null list only triggers the notification.
        if (mBackedData == null) {
            mBackedData = new LinkedList<Drawable>();
        }
        if (mList != null) {
            mBackedData.addAll(mList);
            mList.clear();
            mList.addAll(mBackedData);
        }
        mBackedData.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutId, null);
            holder = new ViewHolder();
            holder.imageBtn = convertView
                    .findViewById(mElementId);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.imageBtn.setImageDrawable(mList.get(position));
        // This position tag is what the lookup methods match against buttonId.
        holder.imageBtn.setTag(position);

        if (position >= 0 && position < 13)
            holder.imageBtn.setBackgroundDrawable(savedBackground[position]);

        // Outside the original function bar, the selected item's pressed color overrides its slot
        // background.
        if (position == mSelectedIndex && !mIsOriginalFunctionBar)
            holder.imageBtn.setBackgroundColor(SkinContext
                    .getInstance().getCandidateSkinInfo().functionBarPressBtnBG);

        if (mAttachedView != null) {
            // A width of 0, cached before the attached view is laid out, is read again on the next
            // call because the check is for 0.
            if (mAttachedViewWidth == 0)
                mAttachedViewWidth = mAttachedView.getWidth();
            ViewGroup.LayoutParams lparams = holder.imageBtn.getLayoutParams();
            if (lparams != null)
                lparams.width = mAttachedViewWidth / FIRST_SHOW_ITEMS_NUMBER;
        }

        return convertView;
    }

    private static class ViewHolder {
        public ImageButton imageBtn;
    }
}
