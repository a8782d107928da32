/*
 * Adapts a CloudService.CloudResult into a candidate through the static create factory, which
 * copies the word, full and short pinyin, prediction flag and score. Its type is Cloud and its
 * required position is the fixed value -1.
 */
package com.selberio.candidates;

import com.selberio.module.cloud.CloudService;

public class CloudCandidate extends MainCandidate{
	private static  int REQUIRED_POSITION= -1;
	private boolean mIsPrediction;
	// 全拼
	private String mWholePinYin;
	// 查询串
	private String mQuery;
	
	public boolean isPrediction() {
		return mIsPrediction;
	}
	@Override
	public int getRequiredPosition() 
	{
		return REQUIRED_POSITION;
	}
	
	private CloudCandidate(){
		
	}
	
	private CloudCandidate(String _candidateValue,int _score,String _shownCandidate,PHRASE_TYPE _candidateType)
	{
		super(_candidateValue,_score,_shownCandidate,_candidateType);
	}
	private CloudCandidate(String _candidateValue)
	{
		super(_candidateValue);
	}
	
	/**
	 * 创建一个统一的CloudCandidate候选对象
	 */
	public static CloudCandidate create(CloudService.CloudResult candidate)
	{
		// Built with the no-argument constructor, and fields are then set directly, so the shown
		// text and type fields of the superclass are not filled here.
		CloudCandidate cc = new CloudCandidate();
		cc.mCandidateValue =candidate.getWordSC();
		cc.mWholePinYin = candidate.getFullPinyin();
		cc.mPinyin = candidate.getPinyin();
		cc.mIsPrediction = candidate.isPrediction();
		long score = candidate.getScore();
		// A score too large for int is stored as Byte.MAX_VALUE. For example, 3000000000 becomes
		// 127, while 500 stays 500.
		if(score > Integer.MAX_VALUE){
			cc.mScore = Byte.MAX_VALUE;
		}else{
			cc.mScore = (int)score;
		}
		
		return cc;
	}
	
	@Override
	public PHRASE_TYPE getCandidateType() {
		return PHRASE_TYPE.Cloud;
	}
	
}
