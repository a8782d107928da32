/*
 * Builds a popup holding a pager with a single page, a four-column grid of shortcut options, plus
 * a button that opens MainSettingsActivity through the candidate view container. paddingList
 * creates the content and sets the popup to full width, content height, transparent and outside
 * touchable; it must run before updateSkin, which styles the moreSet and popLL views assigned
 * there.
 */
package com.selberio.candidates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selberio.ime.R;
import com.selberio.preferences.MainSettingsActivity;
import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.util.CandidateUtils;

import java.util.ArrayList;

public class ShorCutSettingWindow extends PopupWindow{

	private final Context mContext;
	private final CandidateViewContainer mCandidateViewContainer;
	private Button moreSet;
	private LinearLayout popLL;

	public ShorCutSettingWindow(Context context, CandidateViewContainer candidateViewContainer1) {
		super(context);
		mContext = context;
		mCandidateViewContainer  = candidateViewContainer1;
	}

	public void paddingList() {

		ArrayList<View> gridList = new ArrayList<View>();
		PopWindowAdapter.OptionAdapter optionAdapter = new PopWindowAdapter.OptionAdapter(mContext, mCandidateViewContainer);
		// The grid shows one option per entry of FIRST_PAGER_DRAWABLE.
		optionAdapter.setDataCount(CandidateUtils.FIRST_PAGER_DRAWABLE.length);
		optionAdapter.updateButtonSkin();
		
		View shortCutView = View.inflate(mContext,
				R.layout.pop_pager_item, null);
		BanSlideGridView gridView1 = shortCutView.findViewById(R.id.pop_grid);
		gridView1.setNumColumns(4);
		gridView1.setAdapter(optionAdapter);
		gridList.add(shortCutView);

		View popView = View.inflate(mContext, R.layout.pop_view, null);// 引用的布局
		PopViewPager pager = popView.findViewById(R.id.pop_pager);
		moreSet = popView.findViewById(R.id.pop_more_set);
		popLL = popView.findViewById(R.id.pop_short_ll);
		moreSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mCandidateViewContainer.intentToActivity(MainSettingsActivity.class);				
			}
			
		});
		// The pager gets a list holding only the one grid page.
		PopWindowAdapter.SettingsPagerAdapter pagerAdapter = new PopWindowAdapter.SettingsPagerAdapter(gridList);
		pager.setAdapter(pagerAdapter);
		
		// 设置遮罩背景颜色
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));// 背景透明
		// 设置遮罩视图
		this.setContentView(popView);
		this.setOutsideTouchable(true);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public void updateSkin() {
		ImeKeyBoardSkinInfo ikbsi = 
				SkinContext.getInstance().getKeyboardSkinInfo();
		new ColorStateList(
				new int[][] { { android.R.attr.state_pressed },
						StateSet.WILD_CARD },
				new int[] { ikbsi.selectKeyBoardTextColor,
						ikbsi.lightKeyBoardTextColor });
		// The button background comes from the skin's selected center color; newDrawable gives the
		// button its own instance.
		final Drawable.ConstantState cs = CandidateUtils
				.getConstantState(
						ikbsi.selectKeyBoardCenterColor,
						0);
		// Near-opaque dark grey, alpha 242 of 255.
		popLL.setBackgroundColor(Color.argb(242, 17, 17, 17));//灰色的
		moreSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.short_setting, 0, 0, 0);//setting的图片
		moreSet.setBackgroundDrawable(cs.newDrawable());
	}

}
