/*
 * A plain candidate value object that holds the value to commit, the text to show, an engine id, a
 * required position and a phrase type (Assist unless the constructor is given another), plus a
 * highlight flag the candidate view toggles. It carries no spelling or reading data, so those
 * accessors return null, 0 or -1.
 */
package com.selberio.candidates;

public class AssistCandidate implements ICandidate {

	private String mCandidateValue,mShownCandidate;
	/**
	 * The -1 engine id is only a field default, because the constructor overwrites it with its
	 * argument.
	 */
	private int mEngineId=-1,mRequiredPosition;
	private boolean mIsHightlighted;
	private PHRASE_TYPE mCandType = PHRASE_TYPE.Assist;
	
	public AssistCandidate(int enginedId,int requiredposition,String candidatevalue,String dispalyvalue,PHRASE_TYPE type)
	{
		this.mEngineId = enginedId;
		this.mRequiredPosition=requiredposition;
		this.mCandidateValue=candidatevalue;
		this.mShownCandidate=dispalyvalue;
		this.mCandType = type;
	}
	
	@Override
	public int getRequiredPosition() {
		return mRequiredPosition;
	}
	
	/**
	 * Replaces the committed and shown text in place while the engine id, position, type and
	 * highlight state stay as they are.
	 */
	public void setAssistCandidate(String candidatevalue,String dispalyvalue)
	{
		this.mCandidateValue=candidatevalue;
		this.mShownCandidate=dispalyvalue;
	}

	@Override
	public String getCandidateValue() {
		return mCandidateValue;
	}

	@Override
	public String getShownCandidate() {
		return mShownCandidate;
	}

	@Override
	public String getSpelling(String composingSpelling) {
		return null;
	}

	@Override
	public String getFullSpelling() {
		return null;
	}

	@Override
	public short[] getReading() {
		return null;
	}

	@Override
	public String getDispReading() {
		return null;
	}

	@Override
	public boolean isUserPhrase() {
		return false;
	}
	
	@Override
	public PHRASE_TYPE getCandidateType()
	{
		return this.mCandType;
	}

	@Override
	public int getFullSpellingLength() {
		return 0;
	}

	@Override
	public int getReadingCharCount() {
		// Returns -1 instead of 0, which separates "no reading" from an empty reading.
		return -1;
	}
	
	@Override
	public void highlight(boolean ifHighlight) {
		this.mIsHightlighted=ifHighlight;
	}
	
	@Override
	public boolean isHighlighted() {
		return this.mIsHightlighted;
	}

	@Override
	public int getEngineId() {
		return mEngineId;
	}
}
