/*
 * Supplies pinyin strings as list rows for one panel and forwards row clicks, with the panel id,
 * to a ListItemClickHelp. setPinyinList replaces the data and refreshes the list, and getView
 * reuses rows through ViewHolder, coloring the text at mSelectedIndex with the recommended color
 * and, on panels 0 and 1, its background too. The colors are static, set both by the constructor
 * and updateInfoForSkin, while the row background comes only from updateInfoForSkin, which must
 * run before the first row is inflated.
 */
package com.selberio.candidates;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selberio.skin.SkinContext;

import java.util.List;

public class PinyinListAdapter extends BaseAdapter {

	private List<String> mList;
	private LayoutInflater mInflater;
	private int mSelectedIndex = 0;
	private Context mContext;

	private int mItemLayoutId;
	private int mTextViewId;
	private static StateListDrawable mTextViewBackground;
	private ListItemClickHelp mCallback;

	/**
	 * Static, so building a new adapter resets the colors of every adapter from the current skin.
	 */
	private static int mRecommandColor;
	private static int mNormalColor;
	private static int selectItemBackground;

	private int mPanelId;

	public PinyinListAdapter(Context context, ListItemClickHelp callback,
			int itemLayoutId, int textViewId, int panelId) {
		mContext = context;
		mCallback = callback;
		mItemLayoutId = itemLayoutId;
		mTextViewId = textViewId;
		mPanelId = panelId;

		DrawToolForCandidates drawToolForCandidates = DrawToolForCandidates
				.getInstance(mContext);
		mRecommandColor = drawToolForCandidates.mImeCandidateSkinInfo.selectPyFirstTextCL;
		mNormalColor = drawToolForCandidates.mImeCandidateSkinInfo.selectPyTextCL;
	}

	public static void updateInfoForSkin(
			DrawToolForCandidates drawToolForCandidates) {
		mRecommandColor = drawToolForCandidates.mImeCandidateSkinInfo.selectPyFirstTextCL;
		mNormalColor = drawToolForCandidates.mImeCandidateSkinInfo.selectPyTextCL;
		mTextViewBackground = drawToolForCandidates.mPinyinListTextViewStateDrawable;
		selectItemBackground = SkinContext.getInstance().getKeyboardSkinInfo().selectShiftKey;
	}

	public void setPinyinList(List<String> stringList) {
		mList = stringList;
		notifyDataSetChanged();
	}

	/**
	 * Does not notify the list; the caller must refresh for the new selection to show.
	 */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	/**
	 * setPinyinList must have been called before the list asks for the count.
	 */
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view;
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(mItemLayoutId, null);
			holder = new ViewHolder();
			holder.mPinyinTextView = convertView.findViewById(mTextViewId);
			// Each inflated row gets its own drawable copy from the constant state, so state
			// changes on one row do not show on others.
			holder.mPinyinTextView.setBackgroundDrawable(mTextViewBackground
					.getConstantState().newDrawable());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		view = convertView;
		holder.mPinyinTextView.setBackgroundDrawable(null);

		// Only panels 0 and 1 get the selected background color.
		if ((mPanelId == 0
				|| mPanelId == 1)
				&& (position == mSelectedIndex)) {

			holder.mPinyinTextView.setBackgroundColor(selectItemBackground);
		}

		if (position == 0) {
			holder.mPinyinTextView.setTag("firstitem");
		}

		final String pinyin = mList.get(position);
		holder.mPinyinTextView.setText(pinyin);
		if (position == mSelectedIndex) {
			holder.mPinyinTextView.setTextColor(mRecommandColor);
		} else {
			holder.mPinyinTextView.setTextColor(mNormalColor);
		}
		// The listener is rebuilt on every bind, so a recycled row reports its current position,
		// row view and parent.
		final int p = position;

		final int id = holder.mPinyinTextView.getId();
		holder.mPinyinTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCallback.onClick(view, parent, v, p, id, mPanelId);
			}
		});
		return convertView;
	}

	public static class ViewHolder {
		public TextView mPinyinTextView;
	}

	public static interface ListItemClickHelp {
		void onClick(View convertView, ViewGroup parent, View view,
				int position, int id, int panelId);
	}

}
