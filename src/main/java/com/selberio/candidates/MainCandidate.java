/*
 * Simple candidate holding a value, score, pinyin and phrase type. The value serves as both
 * candidate and shown text, and every spelling and reading accessor returns the stored pinyin.
 * Other queries give fixed answers: required position, engine and character count -1, reading
 * null, spelling length 0, and never a user phrase.
 */
package com.selberio.candidates;

public class MainCandidate implements ICandidate {
	protected String  mCandidateValue;
	protected boolean mIsHightlighted;
	/**
	 * Used when no score is given.
	 */
	protected int     mScore = 0x7f;
	protected String  mPinyin;
	  /**
	   * Package-private, and left null by the no-argument and one-argument constructors.
	   */
	  PHRASE_TYPE       mCandType;

	protected MainCandidate() {
		mCandidateValue = null;
		mScore = 0x7f;
		mPinyin = null;
	}

	public MainCandidate(String candidateValue) {
		mCandidateValue = candidateValue;
		mScore = 0x7f;
		mPinyin = null;
	}

	public MainCandidate(String candidateValue, int score, String pspComposing,
			PHRASE_TYPE candType) {
		mCandidateValue = candidateValue;
		mScore = score;
		mPinyin = pspComposing;
		mCandType = candType;
	}

	@Override
	  public int getRequiredPosition() {
	    return -1;
	  }

	@Override
	public String getCandidateValue() {
		return mCandidateValue;
	}

	@Override
	public String getShownCandidate() {
		return mCandidateValue;
	}

	@Override
	public void highlight(boolean ifHighlight) {
		mIsHightlighted = ifHighlight;
	}

	@Override
	public boolean isHighlighted() {
		return mIsHightlighted;
	}

	@Override
	public int getEngineId() {
		return -1;
	}

	public int getScore() {
		return mScore;
	}

	/**
	 * Ignores the passed composing string and returns the stored pinyin.
	 */
	@Override
	public String getSpelling(String pspComposing) {
		return mPinyin;
	}

	@Override
	public String getFullSpelling() {
		return mPinyin;
	}

	@Override
	public short[] getReading() {
		return null;
	}

	@Override
	public String getDispReading() {
		return mPinyin;
	}

	@Override
	public boolean isUserPhrase() {
		return false;
	}

	@Override
	public int getFullSpellingLength() {
		return 0;
	}

	@Override
	public int getReadingCharCount() {
		return -1;
	}

	@Override
	public PHRASE_TYPE getCandidateType() {
		return mCandType;
	}
}
