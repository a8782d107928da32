/*
 * Animates a help demo over the keyboard. Each draw paints the keys for the letters of PINYIN,
 * dashed arrows between their centers, and two lines of text beside the first key. It also draws a
 * stroke that grows one sampled point per tick along a zigzag over those keys, with PINYIN written
 * at its tip at the end of each cycle. A Handler tick every TIME_GAP ms appends a point and
 * invalidates, and drawPath keeps that tick loop running; stopAnimation ends it until the view is
 * attached again. Drawing relies on the two-argument constructor having fetched the shared
 * DrawToolForHelpPages, whose keyboard components must already be set.
 */
package com.selberio.helppage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.track.MyPointF;

import java.util.ArrayList;
import java.util.List;

public class HelpPageAdvanced1 extends View {
	private String mHelpPagesText1;
	private String mHelpPagesText2;
	private int mMeasuredWidth;
	private int mMeasuredHeight;

	private List<MyPointF> myPointFs ;
	private static final int MSG_START_DRAW = 1;
	private static final int MSG_END_DRAW = 2;
	private static final String PINYIN ="xian";
	private static final long TIME_GAP = 150;
	private static final int X_GAP = 80;
	private static final int Y_GAP = 4;
	private static final float RATIO = 0.85f;
	private DrawToolForHelpPages mDrawToolForHelpPages;
	/**
	 * A tick re-posts itself before invalidating, so when onDraw runs a message is already pending
	 * and drawPath does not start a second loop. The end message sets the flag that keeps drawPath
	 * from re-posting and drops any queued ticks.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {


		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_DRAW:
				updateAnnimationPointFs();
				sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
				postInvalidate();
				break;
			case MSG_END_DRAW:
				mAnimationStopped = true;
				removeMessages(MSG_START_DRAW);
				removeMessages(MSG_END_DRAW);
				break;
			}
		}
	};

	private boolean mAnimationStopped = false;

	/**
	 * Clears the stop flag so the next draw after attaching restarts the ticks; the point index
	 * and drawn points are kept, so the stroke continues where it stopped.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAnimationStopped = false;
	}
	
	public HelpPageAdvanced1(Context context) {
		super(context);
	}
	
	private int mCanvasOffset;
	/**
	 * offset is the vertical shift added to key centers so they match this view's canvas.
	 */
	public HelpPageAdvanced1(Context context,int offset) {
		super(context);
		init(context);
		mCanvasOffset = offset;
		mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
	}

	private int mEndPointIndex=0;
	private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();
	private List<MyPointF> mShortHandPointFs = new ArrayList<MyPointF>();

	private void init(Context context) {
		Resources res = context.getResources();
		mHelpPagesText1 = res.getString(R.string.help_pageAdvanced1_text1);
		mHelpPagesText2 = res.getString(R.string.help_pageAdvanced1_text2);
	}
	private int startWidth =0;
	private int startHeight =0;
	
	
	/**
	 * Rebuilds the key centers on every draw, so they follow the keyboard's current layout, and
	 * keeps the first key's size for placing text. The centers must exist before drawPath, which
	 * uses them on its first run.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		mLetterCenter.clear();
		for(int i =0;i<PINYIN.length();i++){
			int codes = PINYIN.charAt(i);
			LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(codes);
			if(i==0){
				startWidth = key.width;
				startHeight = key.height;
			}
			//推算自已画的坐标中心，
			mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key,mCanvasOffset));
			mDrawToolForHelpPages.drawKey(canvas, key);
		}
		
		//1、画虚线
		drawDashPath(canvas);
		//2、画text
		drawNormalText(canvas);
		//3、画笔画
		drawPath(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The spec sizes are used as given, whatever the measure mode.
		mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		
		setMeasuredDimension(mMeasuredWidth, mMeasuredHeight); 
	}
	
	/**
	 * Text starts right of the first key's center: x is center x plus half the key width, clamped
	 * at 0, and the baseline is center y plus 0.85 of the key height. Example: center (100, 300)
	 * and key 60 by 80 give (130, 368). The first line splits mHelpPagesText2 at index 3, which
	 * needs at least 3 characters. The white part comes first and the blue big part starts after
	 * the white part's measured width.
	 */
	private void drawNormalText(Canvas canvas) {
		
		int datumPointX =(int) mLetterCenter.get(0).x;
		int datumPointY =(int) mLetterCenter.get(0).y;
		Paint paint = mDrawToolForHelpPages.getWhiteNormalPaint();
		String firstLineWhiteString = mHelpPagesText2.substring(0,3);
		float whiteTextWidth = paint.measureText(firstLineWhiteString);//计算宽度
		String firstLineBlueString = mHelpPagesText2.substring(3);
		paint = mDrawToolForHelpPages.getBlueBigPaint();
		paint.measureText(mHelpPagesText2.substring(3));
		// Read right after getBlueBigPaint, so this is the ink height at the big size; the second
		// line sits that far lower, less Y_GAP.
		float firstLineTextHeight = mDrawToolForHelpPages.getTextHeight();
		
		float firstLineTextStartX =startWidth/2+datumPointX;
		if(firstLineTextStartX<0){
			firstLineTextStartX = 0;
		}
		float firstLineTextStartY =datumPointY+startHeight*RATIO;
		
		paint = mDrawToolForHelpPages.getWhiteNormalPaint();
		canvas.drawText(firstLineWhiteString,firstLineTextStartX, firstLineTextStartY, paint);
		paint = mDrawToolForHelpPages.getBlueBigPaint();
		float firstLineBlueTextStartX =firstLineTextStartX+whiteTextWidth;
		canvas.drawText(firstLineBlueString,firstLineBlueTextStartX,firstLineTextStartY, paint);
		
		paint = mDrawToolForHelpPages.getWhiteSmallPaint();
		
		float secondLineTextStartX =firstLineTextStartX;
		float secondLineTextStartY =firstLineTextStartY+firstLineTextHeight-Y_GAP;
		canvas.drawText(mHelpPagesText1,secondLineTextStartX,secondLineTextStartY, paint);
	}
	
	
	
	private void drawDashPath(Canvas canvas) {
		mDrawToolForHelpPages.drawDashPath(canvas,mLetterCenter);
	}
	private void drawPath(Canvas canvas) {
		
		// The sampled points are built once, from the centers of the first draw, and reused for
		// every later frame.
		if(null==myPointFs){
			buildShortHandPoints();
			Path path = mDrawToolForHelpPages.getShortLinePath(mShortHandPointFs);
			myPointFs = mDrawToolForHelpPages.getPointFs(path);
		}
		
		
		synchronized (mAnimationPointFs) {
			//画笔画
			mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);
			int len = mAnimationPointFs.size();
			// updateAnnimationPointFs empties the list as soon as the last sample is added, so at
			// most size-1 points are ever drawn and this holds only on the final frame of a cycle.
			// With 21 samples, PINYIN shows when 20 are drawn and disappears on the next tick.
			if(len>=(myPointFs.size()-1)){
				Paint paint = mDrawToolForHelpPages.getBlueNormalPaint();
				canvas.drawText(PINYIN,mAnimationPointFs.get(len-1).x, mAnimationPointFs.get(len-1).y, paint);
			}
			
			// Starts the timer loop on first draw; after a stop it starts again only when the view
			// is attached again.
			if(!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
				mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
			}
		}
	}
	
	private List<MyPointF> mAnimationPointFs = new ArrayList<MyPointF>();
	
	/**
	 * Needs four centers, one per PINYIN letter. Each point lies halfway from the previous point
	 * toward the next key center, so the stroke stops short of the keys. Example: centers at x 0,
	 * 100, 200, 300 give 0, 50, 125, 212.5.
	 */
	private void buildShortHandPoints(){
		float x0 = mLetterCenter.get(0).x;
		float y0 = mLetterCenter.get(0).y;
		float x1 = mLetterCenter.get(1).x;
		float y1 = mLetterCenter.get(1).y;
		float x2 = mLetterCenter.get(2).x;
		float y2 = mLetterCenter.get(2).y;
		float x3 = mLetterCenter.get(3).x;
		float y3 = mLetterCenter.get(3).y;
		float shortHand0X = x0;
		float shortHand0Y = y0;
		float shortHand1X = getRatioLineValue(x0,x1);
		float shortHand1Y = getRatioLineValue(y0,y1);
		float shortHand2X = getRatioLineValue(shortHand1X,x2);
		float shortHand2Y = getRatioLineValue(shortHand1Y,y2);
		float shortHand3X = getRatioLineValue(shortHand2X,x3);
		float shortHand3Y = getRatioLineValue(shortHand2Y,y3);
		
		mShortHandPointFs.add(new MyPointF(shortHand0X, shortHand0Y));
		mShortHandPointFs.add(new MyPointF(shortHand1X, shortHand1Y));
		mShortHandPointFs.add(new MyPointF(shortHand2X, shortHand2Y));
		mShortHandPointFs.add(new MyPointF(shortHand3X, shortHand3Y));
	}
	
	private float getRatioLineValue(float x0,float x1){
		return (x1-x0)*0.5f+x0;
	}


	/**
	 * Returning false leaves every touch unconsumed by this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	/**
	 * Goes through the handler so the stop runs on the handler's thread, in queue order with the
	 * ticks.
	 */
	public void stopAnimation(){
		mHandler.sendEmptyMessage(MSG_END_DRAW);
	}
	
	/**
	 * Adds one sample per tick under the lock drawPath also takes. After the last sample the index
	 * wraps to 0 and the list empties, so the stroke redraws from the start.
	 */
	private void updateAnnimationPointFs(){
		synchronized(mAnimationPointFs){
			//点在移动过程中会被添加和删除
			mAnimationPointFs.add(myPointFs.get(mEndPointIndex));
			mEndPointIndex++;
			if(mEndPointIndex >= myPointFs.size()){
				mEndPointIndex = 0;
				mAnimationPointFs.clear();
			}
		}
	}
	
}
