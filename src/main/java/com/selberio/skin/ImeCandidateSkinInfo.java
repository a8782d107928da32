/*
 * Holds skin values for the candidate area, the pinyin selection list, the bottom function bar,
 * the input bar and the symbol list. It has no methods. Every field is a public int that stays 0
 * until assigned, so readers get 0 for any value a skin does not set.
 */
package com.selberio.skin;

/**
 * 皮肤中候选词区域各个视图的属性
 */
public class ImeCandidateSkinInfo {

    // 选择列表背景图
    public int selectCandidateListBG;
    public int isHaveHead;
    // 可输入的背景图
    public int inputBG;
    // 已输入的背景图
    public int inputSelectTextBG;

    // 拼音选择区的背景图
    public int selectPyBG;
    // 拼音选择区的字体颜色
    public int selectPyTextCL;
    // 拼音选择区被按下的背景图
    public int selectPyPressBG;
    // 拼音选择区被按下的字体颜色
    public int selectPyPressTextCL;
    // 拼音选择区首个字的颜色
    public int selectPyFirstTextCL;
    public int selectPyBottomBtn;
    public int selectPyTableLine;

    // 候选词区域的分页进度条背景色
    public int trackColor;
    // 候选词区第一个字的字体颜色
    public int candidatefirsttextCL;
    // 候选区词语的字体颜色
    public int candidatePhraseCL;
    // 候选区词语被点击时的字体颜色
    public int pressCandidatePhraseCL;
    // 候选区词语被点击时的背景色
    public int pressCandidatePhraseBG;

    // 候选区域的背景色
    public int candidateBG;
    // 候选区域的展开箭头的字体颜色
    public int candidatePullDownButtonCL;
    public int bottomRailing;
    public int functionBarBG;
    // 底栏功能按钮被按下时的背景图
    public int functionBarPressBtnBG;
    // 底栏功能按钮被按下时的字体颜色
    public int functionBarPressBtnCL;
    // 底栏功能按钮的字体颜色
    public int finctionBarBtnCL;
    // 底栏分割线的颜色
    public int finctionBarLineCL;

    // 输入栏输入的文字颜色
    public int inputTextCL;
    // 底栏按钮高亮时的颜色
    public int bottomButtonHighLightCL;
    // 底栏按钮正常时的颜色
    public int bottomButtonNormalCL;
    public int popupwindowBG;

    // 符号栏项目被按下的背景色
    public int pressSymbolListViewItemBG;
    // 符号栏的背景色
    public int symbolListViewBG;

}
