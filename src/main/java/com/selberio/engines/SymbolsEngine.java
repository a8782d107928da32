/*
 * A main engine for symbol input that offers no candidates. getCandidates returns null, new typing
 * replaces the composing text, and a selection commits the given string unchanged. The date and
 * time matching flags come from the base class. This engine only reads and sets them, so callers
 * decide when they change.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.candidates.ICandidate;
import com.selberio.ime.KeyboardManager;

import java.util.List;

public class SymbolsEngine extends BaseMainEngine {

    public SymbolsEngine(Context context, KeyboardManager keyboardMgr) {
        super(context, keyboardMgr);
    }

    @Override
    public boolean isValidTyping(String composing) {
        return true;
    }

    @Override
    public List<ICandidate> getCandidates(String composing, boolean[] isUpperCase) {
        // Callers must accept null here, which means the candidate list is empty.
        return null;
    }

    @Override
    public String getNewComposing(StringBuilder oldComposing, StringBuilder string) {
        // The old composing text is ignored, so each new input replaces the composing text
        // entirely.
        return string.toString();
    }

    @Override
    public String onSelectCandidate(String string, List<String> stringsOfStrokesList,ICandidate candidate) {
        return string;
    }

    @Override
    public boolean isMatchWatingTime() {
        return mIsMatchWaitingTime;
    }

    @Override
    public boolean isMatchWatingDate() {
        return mIsMatchWaitingDate;
    }

    @Override
    public void setMatchWatingDate(boolean isDateWaiting) {
        mIsMatchWaitingDate = isDateWaiting;
    }

    @Override
    public List<String> getReadingListForSelect() {
        return null;
    }

    @Override
    public boolean getCorrectionEnglish() {
        return false;
    }
}
