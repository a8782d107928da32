/*
 * Gives default IAssistEngine behavior: getCandidates returns null, selecting a candidate returns
 * the composing string unchanged, finalizing does nothing, and the engine id is stored.
 */
package com.selberio.engines;

import com.selberio.candidates.AssistCandidate;
import com.selberio.candidates.ICandidate;

import java.util.List;

public class BaseAssistEngine implements IAssistEngine {
	/**
	 * Stays -1 until setEngineId is called.
	 */
	private int mEngineId = -1;
	
	@Override
	public List<AssistCandidate> getCandidates(String inputString) {
		return null;
	}

	@Override
	public String onSelectCandidate(String composingString, List<String> composingList, ICandidate candidate) {
		return composingString;
	}

	@Override
	public void setEngineId(int engineId) {
		mEngineId = engineId;
	}

	@Override
	public int getEngineId() {
		return mEngineId;
	}

	@Override
	public void finalizeComposing(String composingString) {
		
	}

}
