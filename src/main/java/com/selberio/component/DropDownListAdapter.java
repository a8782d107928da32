/*
 * Supplies string rows to a drop-down list and colors them from the current skin in SkinContext.
 * The constructor and onReload both run applySkin, which caches a highlight text color, a normal
 * text color and a pressed/focused background template. getView inflates or recycles a row and
 * gives the row at mSelectedIndex the highlight color. It then routes taps to the
 * ListItemClickHelp callback. setData must run before the list asks for rows, because getCount
 * reads mList directly.
 */
package com.selberio.component;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selberio.skin.SkinContext;
import com.selberio.skin.SkinObject;
import com.selberio.util.CompatibilityUtils;

import java.util.List;

public class DropDownListAdapter extends BaseAdapter implements SkinContext.SkinEventListener {
	private List<String> mList;
	private int mSelectedIndex = 0;
	private LayoutInflater mInflater;
	private Context mContext;
	private int mItemLayoutId;
	private int mTextViewId;
	private ListItemClickHelp mCallback;
	private int mNormalColor;

	private int mRecommandColor;

	private StateListDrawable mTextViewBackground;

	public DropDownListAdapter(Context context, ListItemClickHelp callback,
			int itemLayoutId, int textViewId) {
		mContext = context;
		mCallback = callback;
		mItemLayoutId = itemLayoutId;
		mTextViewId = textViewId;
		// Runs before any row is built, so getView always has a background template and both text
		// colors.
		applySkin();
	}

	public void setData(List<String> stringList) {
		mList = stringList;
		notifyDataSetChanged();
	}

	/**
	 * Observers are not notified here, so the new color shows only when rows are next bound, for
	 * example after setData or an invalidation.
	 */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view; // declare content view

		ViewHolder holder;

		// flush child view if necessary
		if (convertView == null) {
			view = convertView = mInflater.inflate(mItemLayoutId, null);
			holder = new ViewHolder();
			holder.mTextView = convertView.findViewById(mTextViewId);
			// Each new row gets its own copy from the constant state, so one row's pressed state
			// does not light up every row that shares the template.
			CompatibilityUtils.callViewSetBackground(holder.mTextView,
					mTextViewBackground.getConstantState().newDrawable());
			convertView.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		// initialize content
		final String pinyin = mList.get(position);
		holder.mTextView.setText(pinyin);

		// Example: with mSelectedIndex 0, row 0 gets mRecommandColor and rows 1, 2 and so on get
		// mNormalColor; recycled rows are recolored on every bind.
		if (position == mSelectedIndex) {
			holder.mTextView.setTextColor(mRecommandColor);
		} else {
			holder.mTextView.setTextColor(mNormalColor);
		}
		final int itemPosition = position;
		final int id = holder.mTextView.getId();
		// The listener is replaced on every bind, so it captures this row's current position and
		// content view.
		holder.mTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onClick(view, parent, v, itemPosition, id);
			}
		});
		return convertView;
	}

	@Override
	public void onReload() {
		releaseSkinResource();
		applySkin();
	}

	@Override
	public void onReleaseResource() {
		releaseSkinResource();
	}

	private void releaseSkinResource() {
		// just a template for this empty function
		// should not put any code here
	}

	private void applySkin() {
		SkinObject.SkinDrawObject skin = SkinContext.getInstance()
				.getUsingSkin();
		mRecommandColor = skin.getCandidateInfo().selectPyFirstTextCL;
		mNormalColor = skin.getCandidateInfo().selectPyTextCL;
		mTextViewBackground = makeTextViewState(skin.getCandidateInfo().selectPyPressBG);
	}

	private StateListDrawable makeTextViewState(int pressedColor) {
		StateListDrawable sld;
		sld = new StateListDrawable();
		// StateListDrawable uses the first matching entry, so pressed and focused must come before
		// the wildcard; those rows show pressedColor and all others show transparent color 0.
		sld.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(pressedColor));
		sld.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(pressedColor));
		int normal = 0;
		sld.addState(StateSet.WILD_CARD, new ColorDrawable(normal));
		return sld;
	}

	private static class ViewHolder {
		TextView mTextView;
	}

	public interface ListItemClickHelp {
		void onClick(View convertView, ViewGroup parent, View clickedView,
				int position, int id);
	}
}
