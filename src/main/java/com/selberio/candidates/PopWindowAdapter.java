/*
 * Supplies the views of the shortcut popup. OptionAdapter turns a count into TextView cells, each
 * an icon above a label, and SettingsPagerAdapter hands a fixed list of page views to a pager.
 * updateButtonSkin must run before the first getView, because getView reads the icon list, text
 * colours and background that it fills in. setDataCount then sets how many cells a grid shows, and
 * a tap on a cell goes straight to the candidate bar container with that cell's position.
 */
package com.selberio.candidates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CandidateUtils;

import java.util.ArrayList;

/**
 * Adapters of the shortcut popup (ShorCutSettingWindow): the grid of shortcut items and the pager
 * holding the grid pages.
 */
public class PopWindowAdapter
{
	/**
	 * Item i shows CandidateUtils' shortcut icon i and FIRST_PAGER_TEXT[i] in the keyboard skin's
	 * colours; a tap opens that option through the candidate bar.
	 */
	public static class OptionAdapter extends BaseAdapter
	{
		private final Context mContext;
		private final CandidateViewContainer mCandidateViewContainer;
		/**
		 * Number of cells reported to the grid; it starts at 0, so nothing is drawn until
		 * setDataCount is called. It must not exceed the number of icons or labels, since the
		 * position indexes both.
		 */
		private int mDataCount = 0;
		private ArrayList<Drawable> mIcons;
		private ColorStateList mTextColor;
		/**
		 * Kept as a constant state, not a drawable, so that each cell can get its own drawable
		 * through newDrawable instead of several views sharing one instance.
		 */
		private Drawable.ConstantState mBackground;

		public OptionAdapter(Context context, CandidateViewContainer candidateViewContainer)
		{
			mContext = context;
			mCandidateViewContainer = candidateViewContainer;
		}

		public void setDataCount(int count)
		{
			mDataCount = count;
			notifyDataSetChanged();
		}

		@SuppressWarnings("unchecked")
		public void updateButtonSkin()
		{
			ImeKeyBoardSkinInfo ikbsi = SkinContext.getInstance().getKeyboardSkinInfo();
			mIcons = CandidateUtils.getPressDrawable(mContext.getResources());
			// Pressed cells use the select text colour. WILD_CARD matches every state, so it has
			// to stay last: a ColorStateList takes the first entry that matches.
			mTextColor = new ColorStateList(
					new int[][] { { android.R.attr.state_pressed }, StateSet.WILD_CARD },
					new int[] { ikbsi.selectKeyBoardTextColor, ikbsi.lightKeyBoardTextColor });
			mBackground = CandidateUtils.getConstantState(ikbsi.selectKeyBoardCenterColor, 0);
			// Redraws the cells already shown with the new skin values.
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mDataCount;
		}

		@Override
		public Object getItem(int position)
		{
			return CandidateUtils.FIRST_PAGER_TEXT[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled cell is fully reset below (text, icon, colour, background and listener),
			// so nothing from its earlier position remains.
			TextView item = convertView == null ? new TextView(mContext) : (TextView) convertView;
			item.setGravity(Gravity.CENTER);
			item.setText(CandidateUtils.FIRST_PAGER_TEXT[position]);
			item.setCompoundDrawablesWithIntrinsicBounds(null, mIcons.get(position), null, null);
			item.setTextColor(mTextColor);
			// Each cell gets a fresh drawable from the shared constant state.
			item.setBackgroundDrawable(mBackground.newDrawable());
			item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// position is captured as final, so a recycled cell gets a new listener bound
					// to its new position.
					mCandidateViewContainer.openSettingOption(position);
				}
			});
			return item;
		}
	}

	/**
	 * A pager adapter over a fixed list of page views.
	 */
	public static class SettingsPagerAdapter extends PagerAdapter
	{
		private final ArrayList<View> mViews;

		public SettingsPagerAdapter(ArrayList<View> views)
		{
			mViews = views;
		}

		@Override
		public int getCount()
		{
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The list holds the same view instances across calls, so a page must go through
			// destroyItem before it is instantiated again; a view cannot be added while it still
			// has a parent.
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}
	}
}
