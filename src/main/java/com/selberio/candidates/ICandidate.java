package com.selberio.candidates;

public interface ICandidate {

	/**
	 * Tags the source of a candidate; MainCandidate leaves it null unless the four-argument
	 * constructor is used.
	 */
	public enum PHRASE_TYPE {
		Assist, 
		UDP_Customized, 
		UDP_Predefined, 
		URL, 
		English, 
		Chinese, 
		Decoder, 
		Predict, 
		DFR_UserDefined, 
		DFR_History, 
		Contact, 
		HAP, 
		Cloud,
		EnglishInChinese,
	};
	
	/** 该属性为必须显示在第几位 */
	public int getRequiredPosition();
	
	/**
	 * The value committed when chosen, which may differ from getShownCandidate.
	 */
	public String getCandidateValue();
	
	/**
	 * 该接口返回候选词要显示的文字信息。
	 */
	public String getShownCandidate();
	
	/**
	 * 该接口返回候选词的类型
	 */
	public PHRASE_TYPE getCandidateType();
	
	/**
	 * 该接口标示候选词是否处于高亮状态，即被选中在composingView中显示出来的短语
	 * @param ifHighlight 是否高亮的标志
	 */
	public void highlight(boolean ifHighlight);
	
	
	/**
	 * 该接口用于查询某个候选词是否处于高亮状态
	 * @return 该候选词是否处于高亮状态
	 */
	public boolean isHighlighted();
	
	/**
	 * 该接口返回候选词是哪个引擎产生的。
	 */
	public int getEngineId();
	
	/**
	 * 该接口返回与该候选词一起提交的拼音串
	 * 
	 * @param pinyin
	 *            整个未经切分的拼音串
	 * @return 与候选词一起提交的拼音串
	 */
	public String getSpelling(String pinyin);
	
	/**
	 * 该接口返回与该候选词相对应的完整的拼音串，没有切分为字母等结构
	 * 
	 * @return 与该候选词相对应的完整拼音串
	 */
	public String getFullSpelling();
	
	/**
	 * 该接口返回与该候选词相对应的编码（每个编码为一个short，不是一个byte）
	 * @return 该候选词相对应的编码
	 */
	public short[] getReading();
	
	/**
	 * 该接口返回该候选词要显示的拼音串
	 * 
	 * @return 该候选词要显示的拼音
	 */
	public String getDispReading();
	
	/**
	 * 该接口判断该候选词是否是用户自定义词。根据候选词的特征判断是否符合用户自定义词的特征即可。
	 * 
	 * 如快捷方式和联想词应该判断为true，因为它们不符合一般汉字串的特征。
	 * 
	 * @return 是否用户自定义词
	 */
	public boolean isUserPhrase();
	
	/**
	 * 该接口返回完整拼音串的长度
	 */
	public int getFullSpellingLength();
	
	/**
	 * 该接口返回构成该候选词的汉字个数
	 */
	public int getReadingCharCount();
	
}
