/*
 * Adapts a list of strings to rows inflated from a caller-given layout, giving each row's text
 * view the skin text color and its own pressed-state background. It registers for skin reloads on
 * construction, and onReload rebuilds the selector and per-row drawables from the keyboard skin.
 * buildListSelector or onReload must run before the first non-empty setListData, because growing
 * the background array reads the selector. Clicks reach the callback as symbol clicks, or as
 * pinyin clicks with the row position while isShowingPin is true.
 */
package com.selberio.candidates;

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

import com.selberio.component.AutoResizeTextView;
import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CompatibilityUtils;

import java.util.LinkedList;
import java.util.List;

public class ListChoiceAdapter extends BaseAdapter implements SkinContext.SkinEventListener {
	/**
	 * Stores the text view and the position last bound, so the single listener made per inflated
	 * view reports the row that view currently shows.
	 */
	private static class ViewHolder {
		public  AutoResizeTextView mTextView;
		public  int mPosition;
	}

	public interface OnItemClickCallback {
		void onSymbolClick(TextView textView);
		void onPinyinClick(int position,String pinyin);
	}

	public boolean          isShowingPin              = false;
	private final static int STATE_PRESSED[]         = new int[]{android.R.attr.state_pressed};
	private final static int STATE_NOT_PRESSED[]     = new int[]{-android.R.attr.state_pressed};
	private LayoutInflater   mInflater;
	private List<String>     mList                    = null;
	private int              mItemLayoutId;
	private int              mTextViewElementId;
	private Drawable         mBackground              = null;
	private OnItemClickCallback mCallback         = null;

	/**
	 * One drawable per row index; each row needs its own instance because a drawable's pressed
	 * state is shared by every view it is set on.
	 */
	private Drawable[]       mSavedBackground         = null;
	private int              mSavedBackgroundLen      = 0;
	private final Drawable   transparent              = new ColorDrawable(Color.TRANSPARENT);
	private int              mTextColor               = Color.WHITE;
	private List<String>     mBackedData;

	/**
	 * Starts at -1 so the first keyed load is never skipped.
	 */
	private int              mCurrentId               = -1;
	private int              mItemCount               = 0;

	public ListChoiceAdapter(Context context, List<String> InitialList, int itemLayoutId, int textViewElemId) {
		super();
		mList = InitialList;
		mItemLayoutId = itemLayoutId;
		mTextViewElementId = textViewElemId;
		mTextColor = Color.WHITE;
		mInflater = LayoutInflater.from(context);
		SkinContext.getInstance().registerSkinReloadListener(this);
	}

	public void setClickCallback(OnItemClickCallback callback) {
		mCallback = callback;
	}

	@Override
	public int getCount() {
		return (mList == null ? 0 : mList.size());
	}

	@Override
	public Object getItem(int position) {
		return (mList == null ? null : mList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Loads only when listId differs from the last one; the id is recorded even when items was
	 * null or empty and nothing was loaded.
	 */
	public void setListData(List<String> items, int listId) {
		if(mCurrentId != listId){
			setListData(items);
			mCurrentId = listId;
		}
	}

	public void setListData(List<String> items) {
		if(items != null && items.isEmpty() == false){
			final int listItemLength = items.size();
			// Backgrounds are rebuilt on the first load or when the list outgrows the capacity:
			// with capacity 5 and 8 items, slots 0 to 4 are kept and 3 new drawables are made.
			if(mList == null || mSavedBackgroundLen < listItemLength)
				buildBackgrounds(listItemLength);
			// The caller's list object is kept, not copied, and notifyDataSetChanged clears and
			// refills that same object.
			mList = items;
			mItemCount = listItemLength;
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		ViewHolder holder;
		if (contentView == null) {
			contentView = mInflater.inflate(mItemLayoutId, null);
			holder = new ViewHolder();
			final ViewHolder viewHolder = holder;
			holder.mTextView = contentView.findViewById(mTextViewElementId);
			// The listener reads the position stored in the holder at each bind, so onPinyinClick
			// reports the row currently shown by the recycled view.
			holder.mTextView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (mCallback != null && !isShowingPin) {
						mCallback.onSymbolClick((TextView) v);
					} else if (isShowingPin && mCallback != null) {
						mCallback.onPinyinClick(viewHolder.mPosition,((TextView) v).getText().toString());
					}
				}
			});
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder)contentView.getTag();
		}
		holder.mPosition = position;
		holder.mTextView.setText(mList.get(position));
		holder.mTextView.setTextColor(mTextColor);
		// Rows at or beyond mItemCount keep whatever background the recycled view already had.
		if(position >= 0 && position < mItemCount)
			CompatibilityUtils.callViewSetBackground(holder.mTextView, mSavedBackground[position]);
		return contentView;
	}

	/**
	 * Pressed rows draw a rounded rectangle in the pressed color and all other states the
	 * transparent drawable; existing per-row drawables are replaced so rows pick up the new look.
	 */
	public void buildListSelector(int normal, int pressed, float round) {
		PaintDrawable drawable1 = new PaintDrawable(pressed);
		drawable1.setCornerRadius(round);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(STATE_PRESSED, drawable1);
		selector.addState(STATE_NOT_PRESSED, transparent);
		selector.addState(StateSet.WILD_CARD, transparent);

		mBackground = selector;
		if(mSavedBackground != null)
			buildBackgrounds();
	}

	private void buildBackgrounds(int listItemLength) {
		int oldBackgroundSize = mSavedBackgroundLen;
		// New slots are separate drawables made from the selector's constant state, so mBackground
		// must be set before this runs.
		Drawable.ConstantState constantState = mBackground.getConstantState();
		Drawable[] temp = new Drawable[listItemLength];
		for(int i = 0 ; i < listItemLength ; i++) {
			if(i >= 0 && i < oldBackgroundSize && mSavedBackground[i] != null)
				temp[i] = mSavedBackground[i];
			else
				temp[i] = constantState.newDrawable();
		}
		mSavedBackground = temp;
		mSavedBackgroundLen = listItemLength;
	}

	private void buildBackgrounds() {
		int listItemLength = mSavedBackgroundLen;
		Drawable.ConstantState constantState = mBackground.getConstantState();
		for(int i = 0 ; i < listItemLength ; i++) 
			mSavedBackground[i] = constantState.newDrawable();
	}

	/**
	 * Copies mList to a scratch list, clears it and refills it with the same elements in the same
	 * order before notifying, so mList must be non-null and mutable.
	 */
	@Override
	public void notifyDataSetChanged() {
		if(mBackedData == null){
			mBackedData = new LinkedList<String>();
		}
		mBackedData.addAll(mList);
		mList.clear();
		mList.addAll(mBackedData);
		mBackedData.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public void onReload() {
		ImeKeyBoardSkinInfo skin = SkinContext.getInstance().getKeyboardSkinInfo();
		mTextColor = skin.lightKeyBoardTextColor;
		// Rows already bound keep the old text color until they are bound again.
		buildListSelector(skin.ninePatchBackground, skin.ninePatchPressBackground, skin.keyBoardListAngle);
	}

	@Override
	public void onReleaseResource() {

	}
}
