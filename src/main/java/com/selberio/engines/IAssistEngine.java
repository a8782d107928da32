package com.selberio.engines;

import com.selberio.candidates.AssistCandidate;
import com.selberio.candidates.ICandidate;

import java.util.List;

/**
 * Assist engine producing extra candidates bound to one main engine by its engine ID.
 */
public interface IAssistEngine {
    /**
     * Get Assist candidates for the given composing.
     * @param composing The composing string of the user typed
     * @return Assist candidates for the given composing
     */
    public List<AssistCandidate> getCandidates(String composing);

    /**
     * Called when a Assist candidate is selected.
     * @param assistCand The Assist candidate selected
     * @return Commit string for the selected Assist candidate
     */
    public String onSelectCandidate(String composing, List<String> components, ICandidate assistCand);

    /**
     * Finalize processing for composing.
     * @param composing The composing string of the user typed
     */
    public void finalizeComposing(String composing);

    /**
     * Get the engine ID the assist engine binding with
     * @return The engine ID this assist engine binding with
     */
    public int getEngineId();

    /**
     * Binds this assist engine to the main engine with the given ID.
     */
    public void setEngineId(int engineID);
}
