/*
 * Assist candidate for a user-defined phrase, typed UDP_Predefined when isPredefined is true and
 * UDP_Customized otherwise; the other arguments pass through unchanged.
 */
package com.selberio.candidates;

public class UserDefinedPhraseCandidate extends AssistCandidate {

    public UserDefinedPhraseCandidate(int engineId, int requiredPosition, String candidateValue,
            String shownCandidate, boolean isPredefined) {
        super(engineId, requiredPosition, candidateValue, shownCandidate,
                isPredefined ? ICandidate.PHRASE_TYPE.UDP_Predefined
                        : ICandidate.PHRASE_TYPE.UDP_Customized);
    }
}
