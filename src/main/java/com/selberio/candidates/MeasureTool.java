/*
 * Process-wide singleton, held by SingletonManager, that measures text with one shared Paint,
 * using four pixel sizes read from dimension resources. Each measuring call sets the paint's text
 * size first, so height readings depend on the size set last. On top of raw widths it fits text to
 * space: it picks a pinyin size, estimates how many characters fit, and cuts a middle ellipsis.
 */
package com.selberio.candidates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

import com.selberio.ime.R;
import com.selberio.module.SingletonManager;

public class MeasureTool implements SingletonManager.SingletonInterface {
  private final int   mPinyinNormalSize;
  private final int   mPinyinSmallSize;
  private final int   mTextNormalSize;
  private final int   mTextSmallSize;
  private Paint mPaint;

  /**
   * 返回MeasureTool的单体实例。
   *
   * @param context
   *          首次创建实例时使用的context
   * @return MeasureTool的单体实例
   */
  public static MeasureTool getInstance(Context context) {
    // The context is used only when no instance is registered yet; later callers get the existing
    // instance.
    MeasureTool instance = (MeasureTool) SingletonManager.getInstance().getSingletonInstance(MeasureTool.class);
    if (instance == null) {
      instance = new MeasureTool(context);
      SingletonManager.getInstance().registerSingletonInstance(MeasureTool.class, instance);
    }
    return instance;
  }

  private MeasureTool(Context context) {
    Resources resources = context.getResources();
    this.mTextNormalSize = resources.getDimensionPixelSize(R.dimen.candidate_normal_height);
    this.mTextSmallSize = resources.getDimensionPixelSize(R.dimen.candidate_small_height);
    this.mPinyinNormalSize = resources.getDimensionPixelSize(R.dimen.pinyin_normal_height);
    this.mPinyinSmallSize = resources.getDimensionPixelSize(R.dimen.pinyin_small_height);
    initPaint();
  }

  @Override
  public void releaseSingleton() {
    // No measuring method may be called after this, since each one uses the paint.
    this.mPaint = null;
  }

  private void initPaint() {
    this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 抗锯齿
    this.mPaint.setStyle(Paint.Style.STROKE);
    this.mPaint.setTextSize(this.mTextNormalSize);
  }

  /**
   * 返回处于普通大小的候选词的宽度。
   *
   * @param candidate
   *          欲测量宽度的候选词
   * @return 处于普通大小的候选词的宽度
   */
  public int getWidthForNormalTextSize(String candidate) {
    return getWidthForSpecialTextSize(candidate, this.mTextNormalSize);
  }

  /**
   * 返回处于较小大小的候选词的宽度。
   *
   * @param candidate
   *          欲测量宽度的候选词
   * @return 处于较小大小的候选词的宽度
   */
  public int getWidthForSmallTextSize(String candidate) {
    return getWidthForSpecialTextSize(candidate, this.mTextSmallSize);
  }

  /**
   * 返回处于普通大小的拼音串的宽度。
   *
   * @param pinyin
   *          欲测量宽度的拼音串
   * @return 处于普通大小的拼音串的宽度
   */
  public int getWidthForNormalPinyinSize(String pinyin) {
    return getWidthForSpecialTextSize(pinyin, this.mPinyinNormalSize);
  }

  /**
   * 返回处于较小大小的拼音串的宽度。
   *
   * @param pinyin
   *          欲测量宽度的拼音串
   * @return 处于较小大小的拼音串的宽度
   */
  public int getWidthForSmallPinyinSize(String pinyin) {
    return getWidthForSpecialTextSize(pinyin, this.mPinyinSmallSize);
  }

  /**
   * 按指定的文字大小测量文本宽度。
   * @param str  要测量的文本
   * @param textSize 文字大小
   * @return 文本在该文字大小下的宽度
   */
  public int getWidthForSpecialTextSize(String str, int textSize) {
    // Changes the shared paint's size, which getTextHeihgt reads later.
    this.mPaint.setTextSize(textSize);
    return (int) this.mPaint.measureText(str);
  }

  /**
   * 根据文本的长度，计算出能放进所给宽度的文本大小。
   *
   * @param rangeWidth
   *          可用的宽度
   * @param text
   *          欲放进的文本
   * @return 能放进所给宽度的文本大小
   */
  public int getTextSizeForTextView(int rangeWidth, String text) {
    // Steps down one pixel at a time from the normal pinyin size until the width is strictly below
    // rangeWidth; if nothing fits down to size 1, it returns the normal pinyin size, not the
    // smallest size tried.
    int i;
    int tempSize = this.mPinyinNormalSize;
    for (i = this.mPinyinNormalSize; i > 0; i--) {
      int textViewTextLength = getWidthForSpecialTextSize(text, i);
      if (textViewTextLength < rangeWidth) {
        tempSize = i;
        break;
      }
    }
    return tempSize;
  }

  /**
   * 根据baseWidth估算能容纳的汉字个数
   * @param baseWidth 可用的宽度
   * @return 适合显示的文字数量
   */
  public int getMaxChineseSizeForSingleForm(int baseWidth){
    // At step i the sample holds i characters, and i-1 is returned once its width reaches
    // baseWidth. With 40 px per character and baseWidth 130, the widths are 40, 80, 120, then 160,
    // which returns 3. It returns 0 if 19 characters still fit.
    String sample = "试";
    for(int i = 1; i < 20; i++){
      int charWidth = getWidthForNormalTextSize(sample);
      if(charWidth >= baseWidth){
        return i -1;
      }
      sample +="试";
    }
    return 0;
  }
  /**
   * 根据widthOfSingleForm估算能容纳的英文字符数
   * @param widthOfSingleForm 可用的宽度
   * @return 适合显示的字符数量
   */
  public int getMaxEnglishSizeForSingleForm(int widthOfSingleForm){
    // At step i the sample holds i-2 characters and i-1 is returned, so if mm alone reaches the
    // width the result is 3; the result is 0 if the loop ends.
    String sample = "mm";
    for(int i = 4; i < 20; i++){
      int charWidth = getWidthForNormalTextSize(sample);
      if(charWidth >= widthOfSingleForm){
        return i -1;
      }
      sample +="o";
    }
    return 0;
  }

  /**
   * 根据baseWidth估算能容纳的符号个数
   * @param baseWidth 可用的宽度
   * @return  适合显示的符号数量
   */
  public int getMaxSymbolsSizeForSingleForm(int baseWidth){
    // At step i the sample holds i-1 symbols, and that count is returned: at 20 px each and width
    // 100, the widths are 60, 80, then 100, which returns 5.
    String sample = "@@@";
    for(int i = 4; i < 20; i++){
      int charWidth = getWidthForNormalTextSize(sample);
      if(charWidth >= baseWidth){
        return i -1;
      }
      sample +="@";
    }
    return 0;
  }

  /**
   * 获得缩略词，从中间截去字符直到宽度小于baseWidth
   * @param str 待缩略词
   * @param baseWidth 基本宽度
   * @param inputSize 文字大小
   * @return 返回缩略词
   */
  public String getAbbreviationForCandidates(String str,int baseWidth,int inputSize){
    String spaceStr = null;
    int length = str.length();
    // Each pass cuts from the middle, alternating sides. For 10 characters, the tries keep the
    // first 6, 4, 4, 2, 2, 0 and the last 5, 5, 3, 3, 1, 1 characters. The first try narrower than
    // baseWidth is returned, or else the last try; an empty string returns null.
    for(int i= 0;i< length && i<= length/2;i++){
      if(i%2 >0){
       spaceStr = str.substring(0,length/2-i)+"..."+str.substring(length-length/2+(i-1));
      }else{
        spaceStr = str.substring(0,length/2-(i-1))+"..."+str.substring(length-length/2+i);
      }
      int width = getWidthForSpecialTextSize(spaceStr,inputSize);
      if(width < baseWidth)
        return spaceStr;
    }
    return spaceStr;
  }

  public int getNormalTextSize(){
    return mTextNormalSize;
  }

  public int getSmallTextSize(){
    return mTextSmallSize;
  }

  public int getNormalTextHeight(){
    this.mPaint.setTextSize(mTextNormalSize);
    return getTextHeihgt();
  }

  public int getSmallTextHeight(){
    this.mPaint.setTextSize(mTextSmallSize);
    return getTextHeihgt();
  }

  /**
   * @return 当前文字对应大小的高度
   */
  public  int getTextHeihgt(){
    // Bounds height of a fixed sample at the paint's current size.
    Rect rect = new Rect();
    String sample = "必应";
    mPaint.getTextBounds(sample, 0, sample.length(), rect);
    return rect.bottom - rect.top;
  }
}
