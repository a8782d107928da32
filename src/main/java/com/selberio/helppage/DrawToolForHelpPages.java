/*
 * Holds shared paints, colours, sizes and a hand drawable for the help-page views, and draws their
 * pieces: keyboard keys, a dim key mask, dashed arrows between points, smooth or zigzag paths, and
 * a stroke that thickens toward a hand image. One instance is kept through SingletonManager.
 * setComponents must run before the key methods, since they read the keyboard manager and offsets
 * it stores. The text getters all reconfigure and return the same Paint, so each result should be
 * used before the next getter runs. Point lists go through getPath, getLinePath or
 * getShortLinePath to build a Path, getPointFs samples that Path, and drawPath or drawDashPath
 * draws the samples.
 */
package com.selberio.helppage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.skin.SkinContext;
import com.selberio.track.MyPointF;

import java.util.ArrayList;
import java.util.List;

public class DrawToolForHelpPages implements SingletonManager.SingletonInterface {

	private KeyboardManager mKeyboardManager;
	private Paint mTrackPaint;
	private Drawable mHelpPageHand;
	private int mBlueColor;
	private int mWhiteColor;
	
	private Paint mTextPaint;
	private int mNormalTextSize;
	private int mSmallTextSize;
	private int mBigTextSize;
	private float mStrokeWidth;
	private int mKeyWidth =0;
	private int mKeyHeight =0;
	private int mDrawableHeight;
	private int mDrawableWidth;
	
	/**
	 * Looks the instance up in SingletonManager and builds and registers one on the first call;
	 * later calls return the registered instance and ignore the given context.
	 */
	public static DrawToolForHelpPages getInstance(Context context){
		DrawToolForHelpPages instance = (DrawToolForHelpPages) SingletonManager.
				getInstance().getSingletonInstance(DrawToolForHelpPages.class);
		if(instance==null){
			instance = new DrawToolForHelpPages(context);
			SingletonManager.getInstance().
					registerSingletonInstance(DrawToolForHelpPages.class, instance);
		}
		return instance;
	}
	
	private DrawToolForHelpPages(Context context) {
		init(context);
		initTextPaint();
		initTrackPaint();
	}

	@Override
	public void releaseSingleton() {

	}
	
	/**
	 * Reads colours, text sizes, stroke width and hand size from resources once, so later draws
	 * need no Context.
	 */
	private void init(Context context){
		Resources res = context.getResources();
		mBlueColor=res.getColor(R.color.helppages_slogan_textcolor);
		mWhiteColor = res.getColor(R.color.helppages_text_textcolor);
		mNormalTextSize = res.getDimensionPixelSize(R.dimen.helppage_text_textsize);
		mSmallTextSize = res.getDimensionPixelSize(R.dimen.helppage_slogan_textsize);
		mBigTextSize = res.getDimensionPixelSize(R.dimen.helppage_english_textsize);
		
		mNormalTextSize = res.getDimensionPixelSize(R.dimen.helppage_text_textsize);
		mStrokeWidth =res.getDimensionPixelSize(R.dimen.stroke_size);
		mHelpPageHand = res.getDrawable(R.drawable.help_pages_hand);
		
		mDrawableHeight = res.getDimensionPixelSize(R.dimen.helppage_hand_height);
		mDrawableWidth = res.getDimensionPixelSize(R.dimen.helppage_hand_width);
	}
	
	/**
	 * Must be called before drawKey, maskKey, getKey or getKeyCenter. The keyboard view's left and
	 * top are read only here, so a later move of that view is not seen until this runs again;
	 * canvasOffset is the vertical shift maskKey uses.
	 */
	public void setComponents(KeyboardManager keyboardManager,int canvasOffset){
		mKeyboardManager = keyboardManager;
		mCanvasOffset = canvasOffset;
		mCanvasOffsetX = mKeyboardManager.getLatinKeyboardView().getLeft();
		mCanvasOffsetY = mKeyboardManager.getLatinKeyboardView().getTop();
	}
	
	public void initTextPaint() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(0);
	}
	
	/**
	 * Each getter of this kind sets size and colour on the one shared mTextPaint and returns it,
	 * so a paint obtained earlier changes under its holder when another getter runs.
	 */
	public Paint getWhiteNormalPaint() {
		mTextPaint.setTextSize(mNormalTextSize);
		mTextPaint.setColor(mWhiteColor);
		return mTextPaint;
	}
	
	public Paint getWhiteSmallPaint(){
		mTextPaint.setTextSize(mSmallTextSize);
		mTextPaint.setColor(mWhiteColor);
		return mTextPaint;
	}
	
	public Paint getBlueNormalPaint(){
		mTextPaint.setTextSize(mNormalTextSize);
		mTextPaint.setColor(mBlueColor);
		return mTextPaint;
	}
	
	public Paint getBlueBigPaint(){
		mTextPaint.setTextSize(mBigTextSize);
		mTextPaint.setColor(mBlueColor);
		return mTextPaint;
	}
	
	public int getDrawableHeight(){
		return mDrawableHeight;
	}
	/**
	 * Measures a fixed sample string with whatever text size mTextPaint last received, so the
	 * result depends on which getter ran before; bottom minus top is the glyphs' ink height, not
	 * the font's line height.
	 */
	public int getTextHeight(){
		Rect rect = new Rect();
		String sample = "必应";
		mTextPaint.getTextBounds(sample, 0, sample.length(), rect);
		return rect.bottom - rect.top;
	}

	/**
	 * Alpha 178 of 255 gives black at about 70% opacity, which maskKey uses to dim a key.
	 */
	public Paint getKeyPaint() {
		mTextPaint.setTextSize(mNormalTextSize);
		int color = Color.argb(178, 0, 0, 0);
		mTextPaint.setColor(color );
		return mTextPaint;
	}
	public int getBlueColor(){
		return mBlueColor;
	}
	public int getNormalColor(){
		return mWhiteColor;
	}
	
	public LatinKeyboard.LatinKey getKey(int primarycode){
		return  mKeyboardManager.getKey(primarycode);
	}
	
	/**
	 * The offset passed here, not the one stored by setComponents, is added to the y of the
	 * keyboard's key center.
	 */
	public MyPointF getKeyCenter(LatinKeyboard.LatinKey key,int canvasOffset){
		Point point =mKeyboardManager.getKeyCenter(key);
		return new MyPointF(point.x, point.y+canvasOffset);
	}
	
	

	/**
	 * No width is set here because drawPath sets a new stroke width for every segment.
	 */
	private void initTrackPaint() {
		mTrackPaint = new Paint();
		int color = Color.rgb(0, 114, 198);
		mTrackPaint.setColor(color);
		mTrackPaint.setAntiAlias(true);
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setStrokeJoin(Paint.Join.ROUND); // 设置外边缘
		mTrackPaint.setStrokeCap(Paint.Cap.ROUND); // 形状
	}
	private int mCanvasOffsetX;
	private int mCanvasOffsetY;
	private int mCanvasOffset;
	/**
	 * Shifts the canvas to the keyboard view's position so the skin draw tool, which works in
	 * keyboard coordinates, lands on the key, then shifts back so the caller's canvas is left
	 * unchanged.
	 */
	public void drawKey(Canvas canvas, LatinKeyboard.LatinKey key) {
		canvas.translate(mCanvasOffsetX, mCanvasOffsetY);
		SkinContext.getInstance().getDrawTool().drawKey(canvas, key,false);
		canvas.translate(-mCanvasOffsetX, -mCanvasOffsetY);
	}
	
	/**
	 * Draws a dim rectangle of the key's size around its center, shifted down by the stored
	 * offset; the key size is also kept in mKeyWidth and mKeyHeight. Example: center (100, 50),
	 * key 60 by 80 and offset 200 give left 70, top 10, right 130, bottom 90, drawn 200 pixels
	 * lower.
	 */
	public void maskKey(Canvas canvas, LatinKeyboard.LatinKey key) {
		canvas.translate(0, mCanvasOffset);
		mKeyWidth = key.width;
		mKeyHeight = key.height;
		Point p = mKeyboardManager.getKeyCenter(key);  
		int left = p.x - mKeyWidth /2;  
		int top = p.y - mKeyHeight /2;  
		Rect rect = new Rect(left, top,
				mKeyWidth+left, mKeyHeight+top);
		canvas.drawRect(rect, getKeyPaint());
		canvas.translate(0, -mCanvasOffset);
	}
	
	/**
	 * The drawable's bounds origin lands at (xCor, yCor). The translation happens before save and
	 * is undone by hand after restore, so save and restore only have to cover the clip.
	 */
	public void drawDrawable(Canvas canvas, Drawable drawable,int xCor,int yCor,Rect DrawBounds){
		canvas.translate(xCor, yCor);
		canvas.save();  
		canvas.clipRect(DrawBounds);
		drawable.setBounds(DrawBounds);
		drawable.draw(canvas);
		canvas.restore();
		canvas.translate(-xCor, -yCor);
	}
	
	

	/**
	 * For each pair of consecutive points draws a dashed line with a solid arrowhead at its
	 * middle; a single point draws nothing, and null or empty input returns at once.
	 */
	public void drawDashPath(Canvas canvas,List<MyPointF> myPointF){
		
		if(myPointF==null||myPointF.size()==0){
			return;
		}
		
		//intervals 为实线与空白的长度，phase 为偏移量
				PathEffect effects = new DashPathEffect(new float[]{5,5},1);
				
				Paint paint = new Paint();
				int color = Color.rgb(0, 114, 198);
				paint.setColor(color);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				
				paint.setStrokeJoin(Paint.Join.ROUND); // 设置外边缘
				paint.setStrokeCap(Paint.Cap.ROUND); // 形状
				
				paint.setPathEffect(effects);
				paint.setStrokeWidth(2);

				for(int i=0;i<myPointF.size()-1;i++){
					int startX = (int) myPointF.get(i).x;
					int startY = (int) myPointF.get(i).y;
					int endX = (int) myPointF.get(i+1).x;
					int endY = (int) myPointF.get(i+1).y;
					
					// drawArrow clears the path effect to draw solid barbs, so the dash has to be
					// set again for every segment.
					paint.setPathEffect(effects);
					
					drawArrow(canvas,startX,startY,endX,endY,paint);		
				}

	}
	
	
	/**
	 * Draws the line, then two barbs from its midpoint. They are the start-to-midpoint vector
	 * turned by plus and minus atan(6/12) and scaled to sqrt(180), then subtracted from the
	 * midpoint. Example: start (0, 0), end (100, 0): midpoint (50, 0), and (50, 0) turned and
	 * scaled is (12, 6), so the barbs end at (38, -6) and (38, 6). That makes a head 12 deep and
	 * 12 wide pointing toward the end.
	 */
	public void drawArrow(Canvas canvas,int startX,int startY,int endX,int endY, Paint paint){
		double H=12; // 箭头高度
        double L=6; // 底边的一半
        int x3=(startX+endX)/2; //(x3,y3)是线段中点
        int y3=(startY+endY)/2;
        double awrad=Math.atan(L/H); //角度
        double arraow_len=Math.sqrt(L*L+H*H); //箭头的长度
        double[] arrXY_1=rotateVec(x3-startX, y3-startY,awrad,true,arraow_len);
        double[] arrXY_2=rotateVec(x3-startX, y3-startY,-awrad,true,arraow_len);
        int x_3=x3-(int) arrXY_1[0];
        int y_3=y3-(int) arrXY_1[1];
        int x_4=x3-(int) arrXY_2[0];
        int y_4=y3-(int) arrXY_2[1];

        // 画线
        canvas.drawLine(startX, startY, endX, endY, paint);
        // Leaves the paint with no path effect; drawDashPath sets the dash again before its next
        // segment.
        paint.setPathEffect(null);
        canvas.drawLine(x3, y3, x_3, y_3, paint);
        canvas.drawLine(x3, y3, x_4, y_4, paint);

	}
	
	/**
	 * Turns (px, py) by ang radians with the standard rotation matrix and, when isChLen is set,
	 * scales the result to length newLen. When isChLen is false both returned values stay 0. A
	 * zero input vector gives d = 0 and NaN components.
	 */
	public double[] rotateVec(int px, int py, double ang,
            boolean isChLen, double newLen) {
        double mathstr[] = new double[2];

        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        if (isChLen) {
            double d = Math.sqrt(vx * vx + vy * vy);
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            mathstr[0] = vx;
            mathstr[1] = vy;
        }
        return mathstr;
	}

	/**
	 * Samples the path in steps of a twentieth of its length, from 0 up to the full length. A path
	 * 200 long gives points at 0, 10, ..., 200, about 21 in all, the exact count depending on
	 * float rounding. Tangents are not requested.
	 */
	public List<MyPointF> getPointFs(Path path){
		
		// path : Path 路径
        // forceClosed : boolean 是否将路径形成闭环
		
	    PathMeasure pm = new PathMeasure(path, false);  
	   
	    float length = pm.getLength();  
	    float speed = (length/20); 
	    float distance = 0f;  
	    
	    float[] aCoordinates = new float[2];  
	    List<MyPointF> sparsePointFs = new ArrayList<MyPointF>();
	    
	    while((distance) <= length) {  
	    	
	      // 获取指定长度位置的坐标  
	      pm.getPosTan(distance, aCoordinates, null);  
	      	      
	      sparsePointFs.add(new MyPointF(aCoordinates[0], aCoordinates[1]));
	      
	      // 长度为0的路径只取一个点
	      if(speed <= 0){
	    	  // With a zero step the distance would never grow and the loop would not end, so a
	    	  // zero-length path yields one point.
	    	  break;
	      }
	      distance += speed;  
	   }  
	    return sparsePointFs;
	}
	
	/**
	 * Smooths the points with quadratic curves: each inner point is a control point, and each
	 * curve ends halfway to the following point; a straight line then reaches the last point.
	 * Example: (0,0), (10,0), (10,10) give moveTo (0,0), quadTo control (10,0) ending at (10,5),
	 * then lineTo (10,10). One point gives an empty Path, and null or empty input gives null.
	 */
	public Path getPath(List<MyPointF> myPointF){
		Path path = null;
		
		if(myPointF==null||myPointF.size()==0){
			return path;
		}
		
		path = new Path();
		if(myPointF.size() > 1) {  
			Float startX = myPointF.get(0).x;
			Float startY = myPointF.get(0).y;
			
			Float endX = myPointF.get(0).x;
			Float endY = myPointF.get(0).y;
		   for(int i = 0 ; i < myPointF.size() -1 ; i++) {  
		    startX = endX;
		    startY = endY;
		    
		    Float x2 = myPointF.get(i).x;
		    Float y2 = myPointF.get(i).y;
		    
		    endX = (myPointF.get(i+1).x + x2) / 2;
		    endY = (myPointF.get(i+1).y + y2) / 2;
		    
		    if(i==0){
		    	path.moveTo(startX, startY);  
		    }else{
		    	path.quadTo(x2, y2, endX, endY);
		    }
		   }  
		   endX = myPointF.get(myPointF.size() - 1).x;
		   endY = myPointF.get(myPointF.size() - 1).y;
		   path.lineTo(endX, endY);
		}
		return path;
	}
	
	/**
	 * Builds a polyline through all points in order: moveTo the first point, then lineTo each
	 * following one. One point gives an empty Path, and null or empty input gives null.
	 */
	public Path getLinePath(List<MyPointF> myPointF){
		Path path = null;
		
		if(myPointF==null||myPointF.size()==0){
			return path;
		}
		
		path = new Path();
		if(myPointF.size() > 1) {  
			Float startX = myPointF.get(0).x;
			Float startY = myPointF.get(0).y;
			
			Float endX = myPointF.get(0).x;
			Float endY = myPointF.get(0).y;
		   for(int i = 0 ; i < myPointF.size() -1 ; i++) {  
		    startX = endX;
		    startY = endY;
		    
		    endX = myPointF.get(i).x;
		    endY = myPointF.get(i).y;
		    
		    if(i==0){
		    	path.moveTo(startX, startY);  
		    }else{
		    	path.lineTo(endX, endY);
		    }
		   }  
		   endX = myPointF.get(myPointF.size() - 1).x;
		   endY = myPointF.get(myPointF.size() - 1).y;
		   path.lineTo(endX, endY);
		}
		return path;
	}
	
	/**
	 * Builds a zigzag. It starts 30 pixels above the first point. Each inner point moves 30 up if
	 * its y is at or above the previous end's y minus 30, and 30 down otherwise. The path ends
	 * exactly on the last point. Example with four points all at y 100: moveTo y 70, lineTo y 70,
	 * lineTo y 130, lineTo y 100.
	 */
	public Path getShortLinePath(List<MyPointF> myPointF){
		Path path = null;
		
		if(myPointF==null||myPointF.size()==0){
			return path;
		}
		
		path = new Path();
		if(myPointF.size() > 1) {  
			Float startX = myPointF.get(0).x;
			Float startY = myPointF.get(0).y-30;
			
			Float endX = myPointF.get(0).x;
			Float endY = myPointF.get(0).y;
		   for(int i = 0 ; i < myPointF.size() -1 ; i++) {  
		    startX = endX;
		    // startY comes from the already shifted previous end, so each shift feeds into the
		    // next comparison.
		    startY = endY-30;
		    
		    endX = myPointF.get(i).x;
		    endY = myPointF.get(i).y;
		    if(endY<=startY){
		    	endY = endY-30;
		    }else{
		    	endY = endY+30;
		    }
		    
		    
		    if(i==0){
		    	path.moveTo(startX, startY);  
		    }else{
		    	path.lineTo(endX, endY);
		    }
		   }  
		   endX = myPointF.get(myPointF.size() - 1).x;
		   endY = myPointF.get(myPointF.size() - 1).y;
		   path.lineTo(endX, endY);
		}
		return path;
	}
	
	


	/**
	 * Draws each piece between consecutive points as its own midpoint-smoothed Path, so the stroke
	 * width can grow per piece. Width starts at 1 and rises by mStrokeWidth/len, or by 1 when
	 * mStrokeWidth exceeds len. The hand drawable goes at the last point. Example: 20 points and
	 * mStrokeWidth 10 give widths 1, 1.5, ..., 10 for the 19 curves and 10.5 for the closing line.
	 * A single point draws nothing.
	 */
	public void drawPath(Canvas canvas, List<MyPointF> myPointF) {
		
		if(myPointF==null||myPointF.size()==0){
			return;
		}
		
		int len = myPointF.size();
		Path path = new Path();

		float strokeWidth = 1;
		float strokeWidthSpace = 0;
		if(mStrokeWidth>len){
			strokeWidthSpace = 1;
		}else{
			strokeWidthSpace = mStrokeWidth/len;
		}
		
		if(len > 1) {  
			float endX = myPointF.get(0).x;
			float endY = myPointF.get(0).y;
		   for(int i = 0 ; i < len -1 ; i++) {  
		    float startX = endX;
		    float startY = endY;
		    
		    float x1 = myPointF.get(i).x;
		    float y1 = myPointF.get(i).y;
		    
		    endX = (myPointF.get(i+1).x + x1) / 2;
		    endY = (myPointF.get(i+1).y + y1) / 2;
		    
		    path.moveTo(startX, startY);
		    path.quadTo(x1, y1, endX, endY);
		    
		    mTrackPaint.setStrokeWidth(strokeWidth);
		    strokeWidth+=strokeWidthSpace;
		    canvas.drawPath(path, mTrackPaint);
		    // Reset so the next piece is drawn alone at its own width.
		    path.reset();
		   }  
		
			//最后一段
			float startX = endX;
			float startY = endY;
			endX= myPointF.get(myPointF.size()-1).x;
			endY = myPointF.get(myPointF.size()-1).y;
			
		    path.moveTo(startX, startY);
		    path.lineTo(endX, endY);
		    
		    mTrackPaint.setStrokeWidth(strokeWidth);
		    canvas.drawPath(path, mTrackPaint);
		    
		    Rect DrawBounds = new Rect(0,0,mDrawableWidth,mDrawableHeight);
		    drawDrawable(canvas, mHelpPageHand,(int)endX, (int)endY,DrawBounds);
		}
	}
	
	/**
	 * Puts the hand drawable's top-left corner at (X, Y), truncated to whole pixels.
	 */
	public void drawHand(Canvas canvas,float X,float Y) {
		Rect DrawBounds = new Rect(0,0,mDrawableWidth,mDrawableHeight);
	    drawDrawable(canvas, mHelpPageHand,(int)X, (int)Y,DrawBounds);
	}
	
	
	
	
	 /**
	 * 设置蓝色半透明
	 */
	public Paint getBlueCirclePaint() {
		// This mutates the shared text paint. Alpha 100 of 255 is about 39% opaque, and it lasts
		// until the next getter calls setColor, which replaces the alpha with that colour's own.
		mTextPaint.setColor(mBlueColor); 
		mTextPaint.setAlpha(100);//0-255，0时完全透明，255时是本色
		return mTextPaint;
	}
	
}
