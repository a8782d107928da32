/*
 * Draws one row of candidates, as many as fit the view width, and turns a tap into a pick through
 * ComposingCandidatesMgr. setCandidates stores the list and invalidates. onDraw then calls
 * highlightSelectedCandidate, which gets the fitting candidates from getFirstPageCandidates,
 * spreads part of the leftover width as gaps, draws each text, paints the highlight under the
 * touch x and records mSelectedIndex. On ACTION_UP, onTouchEvent calls selectCandidate, which
 * hands that index to the manager. Drawing relies on updateInfoForSkin having supplied the paint,
 * colours and highlight drawable, and a tap relies on updateCompoisngCandidateMgr having been
 * called.
 */
package com.selberio.candidates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.ime.R;
import com.selberio.module.cloud.CloudService;

import java.util.List;

public class CandidateView extends View {

	@SuppressWarnings({ "unused", "deprecation" })
	private static final boolean SHOW_CLOUD_LOADING = false, SHOW_CLOUD_ICON = false, SHOW_AUXILIARY_LINE = false;

	private static final String LOG_TAG = CandidateView.class.getSimpleName();
	private Paint mNormalCandPaint;

	private boolean mScrolled;
	private int mTotalWidth;

	private static final int OUT_OF_BOUNDS = -1;
	private static final int FIRST_PAGE_CANDIDATE_INIT_NUM = 10;

	private int MAX_GAP = 0, X_GAP = 0;
	
	@SuppressWarnings("unused")
	private int mCloudIconWidth, mTextNormalSize, mTextSmallSize;

	@SuppressWarnings("unused")
	private Movie mCloudLoading;

	/**
	 * Reused buffer for the fitting candidates. It grows when more fit than its length and never
	 * shrinks, and a null entry marks the end of the valid ones.
	 */
	private ICandidate[] mFirstPage = new ICandidate[FIRST_PAGE_CANDIDATE_INIT_NUM];
	private int mRemainingWidth = 0;

	/**
	 * Set during drawing when the touch x falls inside a candidate, and read by selectCandidate.
	 * The pick therefore uses the index from the last draw, not from the touch event itself.
	 */
	private int mSelectedIndex = OUT_OF_BOUNDS;
	private int mTouchX = OUT_OF_BOUNDS;
	ComposingCandidatesMgr mComposingCandidatesMgr;
	@SuppressWarnings("unused")
	private Drawable mCloudIcon;
	private List<ICandidate> mCandidates;

	private GestureDetector mGestureDetector;

	private DrawToolForCandidates mDrawToolForCandidates;
	private MeasureTool mMeasureTool;
	private ColorDrawable mSelectionHighlight;
	private boolean mIsValidPinyin;
	private int mColorRecommendCand;
	private int mColorOtherCand;
	private ICandidate mHighlightedCandidate;
	
	public CandidateView(Context context, AttributeSet attr) {
		super(context, attr);
		mDrawToolForCandidates = DrawToolForCandidates.getInstance(context);
		mMeasureTool = MeasureTool.getInstance(context);		
		// Any scroll gesture sets mScrolled, so lifting the finger after a drag clears the
		// selection instead of picking a candidate.
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolled = true;
				invalidate();
				return true;
			}
		});
		initVariables(context.getResources());
		setHorizontalFadingEdgeEnabled(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		mUdpIcon = context.getResources().getDrawable(R.drawable.udp_icon); 
	}
	
	/**
	 * 初始化相关变量
	 * 
	 * @param res
	 */
	private void initVariables(Resources res) {
		MAX_GAP = res.getDimensionPixelSize(R.dimen.candidates_maxgap);
		X_GAP = res.getDimensionPixelSize(R.dimen.candidates_gap);
		mTextNormalSize = mMeasureTool.getNormalTextSize();
		mTextSmallSize = mMeasureTool.getSmallTextSize();
	}
	
	public void updateCompoisngCandidateMgr(ComposingCandidatesMgr composingCandidatesMgr)
	{
		this.mComposingCandidatesMgr = composingCandidatesMgr;
	}
	
	/**
	 * 复写计算宽度的方法
	 */
	@Override
	public int computeHorizontalScrollRange() {
		return mTotalWidth;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth = measureWidth(widthMeasureSpec);
		int measureHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measureWidth, measureHeight);
	}
	
	/**
	 * UNSPECIFIED gives 0; AT_MOST and EXACTLY both take the full spec size. measureHeight applies
	 * the same rule to the height.
	 */
	private int measureWidth(int pWidthMeasureSpec) {
		int result = 0;
		int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
		switch (widthMode) {
		case MeasureSpec.UNSPECIFIED:
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			result = widthSize;
			break;
		}
		return result;
	}
	
	private int measureHeight(int pHeightMeasureSpec) {
		int result = 0;
		int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
		int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);
		switch (heightMode) {
		case MeasureSpec.UNSPECIFIED:
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			result = heightSize;
			break;
		}
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only events the gesture detector does not consume reach this switch. The touch x is
		// stored for the next draw's hit test.
		if (!mGestureDetector.onTouchEvent(event)) {
			mTouchX = (int) event.getX();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mScrolled = false;
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					if (!mScrolled) {
						selectCandidate();
					} else {
						mSelectedIndex = OUT_OF_BOUNDS;
						invalidate();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Dragging up to or past the top edge picks the highlighted candidate at once.
					if ((int) event.getY() <= 0) {
						selectCandidate();
					}
					invalidate();
					break;
				default:
					break;
			}
		}
		return true;
	}
	
	/**
	 * Copies the colours, text paint and press background from the skin info. Without a prior call
	 * these stay unset and drawing has no paint to copy.
	 */
	public void updateInfoForSkin(){
		if(mDrawToolForCandidates.mImeCandidateSkinInfo !=null){
			mColorRecommendCand = mDrawToolForCandidates.mImeCandidateSkinInfo.candidatefirsttextCL;
			mColorOtherCand = mDrawToolForCandidates.mImeCandidateSkinInfo.candidatePhraseCL;
			mNormalCandPaint = mDrawToolForCandidates.getTextPaint();
			mSelectionHighlight = mDrawToolForCandidates.mCandidatesViewPressBG;
		}
	}
	
	/**
	 * Picks only when a draw has hit a candidate, then resets the index and touch x so a second
	 * call does nothing.
	 */
	private void selectCandidate() {
		if (mSelectedIndex >= 0) {
			mComposingCandidatesMgr.pickCandidatesManually(mSelectedIndex, false);
			mSelectedIndex = OUT_OF_BOUNDS;
		}
		mTouchX = OUT_OF_BOUNDS;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(canvas!=null){
			mTotalWidth = 0;
			if (mCandidates == null) {
				return;
			}
			// Draw the first page candidates
			highlightSelectedCandidate(canvas);
		}
	}
	
	/**
	 * Lays the candidates out left to right, each one's width followed by a gap. Every draw can
	 * change the selection and highlight state as a side effect.
	 */
	private void highlightSelectedCandidate(Canvas canvas) {
		int localX = 0;
		int schemeScore = 0;
		final int height = getHeight(), width = getWidth(), scrollX = getScrollX();
		final Paint paint = new Paint(mNormalCandPaint);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		
		Paint udpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		udpPaint.setColor(mColorRecommendCand);
        udpPaint.setColorFilter(new PorterDuffColorFilter(mColorRecommendCand, PorterDuff.Mode.SRC_IN));
        
		
		ICandidate[] candidates = getFirstPageCandidates();
		int len = 0;
		// Counts entries up to the first null, the end marker set by getFirstPageCandidates.
		while (candidates != null && len < candidates.length && candidates[len] != null)
			++len;
		if (len == 0)
			return;

		if (len > 1) {
			// Example: 3 candidates with 100px left over give 100 / ((3 - 1) * 2) = 25px per gap,
			// capped at MAX_GAP. With one candidate the gap stays 0.
			schemeScore = mRemainingWidth / ((len - 1) << 1);
		}
		if (schemeScore > MAX_GAP) {
			schemeScore = MAX_GAP;
		}
		for (int i = 0; i < len; ++i) {
			ICandidate currentCandidate = candidates[i];
			if (candidates[i] == null)
				break;
			boolean cloud = false;
			String text = currentCandidate.getShownCandidate();
			int textWidth, candWidth;
			boolean shrink = false;
			textWidth = getTextWidth(text, shrink);
			candWidth = getCandidateWidth(text, shrink, cloud);
			// If the text is wider than the view at normal size, small text is tried. If it is
			// still too wide, the text is abbreviated to the view width minus both side gaps.
			if (candWidth > width) {
				shrink = true;
				paint.setTextSize(mTextSmallSize);
				textWidth = getTextWidth(text, shrink);
				candWidth = getCandidateWidth(text, shrink, cloud);
				if (candWidth > width) {
					int maxwidth = width - X_GAP * 2;
					text = mMeasureTool.getAbbreviationForCandidates(text, maxwidth, mTextSmallSize);
					textWidth = getTextWidth(text, shrink);
					candWidth = getCandidateWidth(text, shrink, cloud);
				}
			}
			else {
				paint.setTextSize(mTextNormalSize);
			}
			// The touch x is shifted by the scroll offset so it matches the layout x. The
			// highlight is skipped once the gesture became a scroll.
			if (mTouchX + scrollX >= localX && mTouchX + scrollX < localX + candWidth) {
				if (!mScrolled) {
					if(canvas!=null){
						canvas.translate(localX, 0);
						canvas.save();
						Rect r = new Rect(0, 0, candWidth, height);
						canvas.clipRect(r);
						mSelectionHighlight.setBounds(r);
						mSelectionHighlight.draw(canvas);
						canvas.restore();
						canvas.translate(-localX, 0);
					}
					mSelectedIndex = i;
					// Clears the previously highlighted candidate first, so this view flags at
					// most one candidate at a time.
					if(mHighlightedCandidate !=null){
						mHighlightedCandidate.highlight(false);
					}
					mHighlightedCandidate = candidates[i];
					mHighlightedCandidate.highlight(true);
				}
			}
			
			if(canvas!=null){
				// The recommended colour goes to index 0 when the pinyin is valid, and to index 1
				// otherwise, unless that index is selected. Other non-zero indexes get the other
				// colour, and index 0 keeps the paint's current colour.
				if ((i == 1 && !mIsValidPinyin || (i == 0 && mIsValidPinyin)) && i != mSelectedIndex) {
					paint.setColor(mColorRecommendCand);
				} else if (i != 0) {
				      paint.setColor(mColorOtherCand);
				} 
				float left = X_GAP + localX;
				// Centres the text vertically. Example: height 60, size 30, descent 6 gives a
				// baseline at 30 + 12 = 42.
				float y = height / 2 + (paint.getTextSize() - paint.descent()) / 2; 
				canvas.drawText(text, left, y, paint);
				
				paint.setFakeBoldText(false);
			}
			
			// draw cloud icon
			if (cloud && i == 0) {
				float cloudLeft = X_GAP + localX + textWidth;
				if (mCloudStatus == CloudService.CloudStatus.CC_LOADING) {
					if(canvas!=null){
						canvas.translate((float) cloudLeft, 0);
						canvas.save();
						final long now = SystemClock.uptimeMillis();
						if (mCloudLoadingStart == 0)
							mCloudLoadingStart = now;
						int relTime = (int) ((now - mCloudLoadingStart) % mCloudLoading.duration());
						mCloudLoading.setTime(relTime);
						canvas.restore();
						canvas.translate(-(float) cloudLeft, -0);
						invalidate();
					}
				} else {
					if(canvas!=null){
						canvas.translate((float) cloudLeft, 0);
						canvas.save();
						mCloudIcon.setBounds(0, 0, mCloudIcon.getIntrinsicWidth(), mCloudIcon.getIntrinsicHeight());
						mCloudIcon.setColorFilter(mColorRecommendCand, PorterDuff.Mode.SRC_IN);
						mCloudIcon.draw(canvas);
						canvas.restore();
						canvas.translate(-(float) cloudLeft, -0);
					}
				}
			} else if(isUserDefinedPhrase(currentCandidate)){
				// The user-defined-phrase icon sits right after the text and is tinted with the
				// text colour just used.
				float cloudLeft = X_GAP + localX + textWidth;
				if(canvas!=null){
					canvas.translate(cloudLeft, 0);
					canvas.save();
					mUdpIcon.setBounds(0, 0, mUdpIcon.getIntrinsicWidth(), mUdpIcon.getIntrinsicHeight());
					mUdpIcon.setColorFilter(paint.getColor(), PorterDuff.Mode.SRC_IN);
					mUdpIcon.draw(canvas);
					canvas.restore();
					canvas.translate(-cloudLeft, -0);
				}
			}
			// The next candidate starts after this one's full width plus the computed gap.
			localX += candWidth + schemeScore;
		}
		// Stored for computeHorizontalScrollRange.
		mTotalWidth = localX;
	}

	private final boolean isUserDefinedPhrase(ICandidate cand){
		return cand.getCandidateType() == ICandidate.PHRASE_TYPE.UDP_Customized ;
	}
	
	private Drawable mUdpIcon;
	private int getTextWidth(String val, boolean shrink) {
		int result = 0;
		if (shrink) {
			result = mMeasureTool.getWidthForSmallTextSize(val);
		} else {
			result = mMeasureTool.getWidthForNormalTextSize(val);
		}
		return result;
	}

	/**
	 * Text width plus a gap on each side. With a cloud icon, the right gap is replaced by the icon
	 * width.
	 */
	private int getCandidateWidth(String val, boolean shrink, boolean cloud) {
		int result = 0;
		int textWidth = getTextWidth(val, shrink);
		if (cloud == true) {
			result = X_GAP + textWidth + mCloudIconWidth;
		} else {
			result = textWidth + X_GAP * 2;
		}
		return result;
	}
	
	/**
	 * Clearing first resets scroll, touch and selection, so an index from the old list is never
	 * picked from the new one.
	 */
	public void setCandidates(List<ICandidate> list,final boolean isValidPinyin) {
		clearCandidates();
		mCandidates = list;
		mIsValidPinyin = isValidPinyin;
		invalidate();
	}
	public List<ICandidate> getCandidates() {
		return mCandidates;
	}

	/**
	 * Adds normal-size widths until the total passes the view width. Example: view 300 with widths
	 * of 120 each gives 120, 240, then 360 and stops with 3. The overflow then drops back to 2,
	 * leaving 60px remaining.
	 */
	private ICandidate[] getFirstPageCandidates() {
		int size = mCandidates == null ? 0 : mCandidates.size();
		if (size == 0) {
			return null;
		}
		final int viewWidth = getWidth();
		size = mCandidates == null ? 0 : mCandidates.size();
		// 统计一屏能放下的候选数
		int totalWidth = 0, i = 0, prev = 0;
		int width;
		while (totalWidth <= viewWidth && i < size) {
			prev = totalWidth;
			width = 0;
			ICandidate candidate = mCandidates.get(i);
			if (candidate != null) {
				width = getCandidateWidth(candidate.getShownCandidate(), false, false);
			}
			totalWidth += width;
			++i;
		}
		// The last candidate is dropped only if at least one other remains, so a single over-wide
		// first candidate is still shown (and shrunk later).
		if (totalWidth > viewWidth && i > 1) {
			--i;
			totalWidth = prev;
		}
		int candNum = mFirstPage.length;
		if (candNum < i) {
			mFirstPage = new ICandidate[i];
			candNum = i;
		}
		int j = 0;
		// Null list entries are counted with width 0 but skipped here, so the buffer holds only
		// non-null candidates packed from the start.
		for (int num = 0; num < i; ++num) {
			ICandidate ic = mCandidates.get(num);
			if (ic != null) {
				mFirstPage[j] = ic;
				++j;
			}
		}
		// Marks the end when the buffer has room. A full buffer needs no marker because readers
		// stop at its length.
		if (j < candNum) {
			mFirstPage[j] = null;
		}
		mRemainingWidth = viewWidth - totalWidth;
		return mFirstPage;
	}

	public void setCloudCandidateStatus(CloudService.CloudStatus status) {
	}
	
	private CloudService.CloudStatus mCloudStatus = CloudService.CloudStatus.CC_HIDE;
	
	/**
	 * Also resets the scroll to 0 and the cloud state, then redraws empty because onDraw returns
	 * when there is no list.
	 */
	public void clearCandidates() {
		mCandidates = null;
		mTouchX = OUT_OF_BOUNDS;
		mCloudStatus = CloudService.CloudStatus.CC_HIDE;
		mCloudLoadingStart = 0;
		mSelectedIndex = OUT_OF_BOUNDS;
		scrollTo(0, 0);
		invalidate();
	}
 	
 	private long mCloudLoadingStart = 0;

}
