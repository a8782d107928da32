package com.selberio.engines;

import android.util.Pair;
import android.view.MotionEvent;

import com.selberio.candidates.ICandidate;
import com.selberio.ime.ComposingCandidatesMgr;

import java.util.List;

/**
 * Contract between the keyboard manager and a language engine for typing, composing and
 * candidates.
 */
public interface IMainEngine {
    /**
     * Get engine type ID of current engine.
     * @return The engine type ID of current engine
     */
    public int getEngineId();

    /**
     * If a engine needs 9-key keyboard to input text, override this function in implementation
     * engine.
     * @return If the engine needs to be in 9-key keyboard to input text.
     */
    public boolean isNinegridMode();

    /**
     * Called when receive a new key code.
     *
     * @param keyCode an ASCII codepoint.
     */
    public void onKey(int keyCode, int[] array);

    /**
     * Called when a text input that may not be picked up the onKey.
     *
     * @param text text CharSequence sent to us.
     */
    public void onText(CharSequence text);

    /**
     * Called when there is a touch event by user.
     *
     * @param event touch event sent by user.
     */
    public boolean onTouch(MotionEvent event);

    /**
     * Called when press a key.
     * @param primaryCode Primary code of the press key.
     */
    public void onPress(int primaryCode);

    /**
     * Called when release a key.
     * @param primaryCode Primary code of the release key.
     */
    public void onRelease(int primaryCode);

    /**
     * Called when swipe right.
     */
    public void swipeRight();

    /**
     * Called when swipe left.
     */
    public void swipeLeft();

    /**
     * Called when swipe down.
     */
    public void swipeDown();

    /**
     * Called when swipe up.
     */
    public void swipeUp();

    /**
     * Called when start inputting.
     */
    public void onStartInput(ComposingCandidatesMgr candMgr);

    /**
     * Called when finish inputting.
     */
    public void onFinishInput();

    /**
     * Called when removing the ending char.
     */
    public void removeEndingChar();

    /**
     * Called when typing a new char.
     *
     * @param inputChar the new char input by user.
     */
    public void appendNewTyping(char inputChar);

    /**
     * Called when appending a separator which used to separate the syllables.
     */
    public void appendSeparator();

    /**
     * Called when typing starts.
     */
    public void startTyping();
    /**
     * Called when removing composing string by length.
     *
     * @param length the length of string to remove.
     */
    public void removeEndingString(int length);

    /**
     * Update re-ranking array in candidate manager.
     */
    public void updateReranking(List<Pair<String , short []>> reranking);

    /**
     * Called if the user picked a candidate from candidates view and want to move on to input next word
     *
     * @param pickedWord The word to update the composing context.
     * @param readings The readings and syllable boundaries of the picked word.
     */
    public void appendNewString(String pickedWord, Pair<List<String>, List<Integer>> readings);

    /**
     * Add user phrases to main engine.
     */
    public void addUserPhrase(List<Pair<String, short[]>> dictPhrases);

    //---------- To deal with candidate operations ---------- //
    /**
     * Called when a typical candidate is picked.
     * This function is corresponding to get the candidates by input string.
     *
     * @param composing Current composing string.
     * @param composingComponent A list contains all the components of the composing string.
     * @param typicalCand current candidate selected by user.
     *
     * @return The confirmed string after user selects a candidate.
     */
    public String onSelectCandidate(String composing, List<String> composingComponent, ICandidate typicalCand);

    /**
     * Get candidates for the given composing.
     * @param composing The composing string of the user typed
     * @return Candidates for the given composing
     */
    public List<ICandidate> getCandidates(String composing, boolean[] isUpperCase);

    /**
     * Get Prediction candidates for the given composing.
     * @param selectedString Related string based on composing
     * @param positionId position of the selected string
     * @return Prediction candidates for the given composing
     */
    public List<ICandidate> getPredictions(String selectedString, int positionId);

    /**
     * Add predictive phrase to main engine data-structure.
     * @param selectedString Related string based on composing
     * @param phrase Predictive phrase to selected string
     */
    public void addPrediction(String selectedString, String phrase);

    /**
     * Get the full candidates for the current input.
     *
     * @return a list of typical candidates.
     */
    public List<ICandidate> getFullCandidates();

    /**
     * Called when finishing switching to an keyboard.
     *
     * @param is9key keyboard type identity.
     */
    public void setKeyboardType(boolean is9key);

    /**
     * Determine if the keyboard is shifted.
     *
     * @return If the keyboard is shifted.
     */
    public boolean isShifted();

    /**
     * Called when we possibly need to do something with corresponding engine resume with keyboard.
     */
    public void onResume();

    /**
     * Called when we possibly need to do something with corresponding engine suspend with keyboard.
     */
    public void onSuspend();

    /**
     * Called when we possibly need to do something with left composing.
     *
     * @param leftComposing Left composing string.
     * @param readingLists Stroke list for left syllables.
     * @param boundaryLists The boundary in left composing string.
     * @param hasCorrection If the left composing contains correction tags.
     */
    public void setLeftComposing(String leftComposing, List<List<String>> readingLists, List<List<Integer>> boundaryLists, boolean hasCorrection);

    /**
     * Get left composing string.
     *
     * @return left composing string.
     */
    public String getLeftComposing();

    /**
     * Update the reading list for filtering.
     */
    public void setReadingFilter(List<String> readingFilter, List<List<String>> keyLists, List<List<Integer>> boundaryLists, boolean hasPosError);

    /**
     * Get currently all readings we have seen.
     *
     * @return a list of readings(strokes).
     */
    public List<String> getReadingList();

    /**
     * User selected readings(strokes) based on currently user input.
     */
    public void readingSelected(int index);

    /**
     * Determine if we need cloud candidates.
     *
     * @return If we need cloud candidates.
     */
    public boolean needCloud();

    /**
     * Called when typing a new string.
     *
     * @param oldComposing current composing string before this input.
     * @param newTyping new string come from key input.
     *
     * @return the composing string after adding the new string.
     */
    public String getNewComposing(StringBuilder oldComposing, StringBuilder newTyping);

    /**
     * Check whether the typed string is valid for this engine.
     *
     * @param string typed string by user.
     *
     * @return true if the typing is valid, otherwise false
     */
    public boolean isValidTyping(String string);

    /**
     * Get the string appended after a committed candidate.
     *
     * @return the string to append.
     */
    public String getAppendCandidate();

    /**
     * Indicate IME engine if it supports CAP_LOCK.
     *
     * @return If IME engine support CAP_LOCK.
     */
    public boolean ifCaplockSupported();

    /**
     * Indicate IME engine if it supports separator.
     *
     * @return If IME engine support separator.
     */
    public boolean ifSeparatorSupported();

    /**
     * Map cases to candidate.
     *
     * @param string typed string by user.
     * @param isUpperCase case boolean array.
     *
     * @return candidate string after mapping
     */
    public String mapUpperCase(String string, boolean[] isUpperCase);

    /**
     * Determine if we need to show composing.
     *
     * @return If the composing should be shown.
     */
    public boolean showComposing();

    /**
     * Determine if we need to waiting for a date.
     *
     * @return if we need to waiting for a date.
     */
    public boolean isMatchWatingDate();

    /**
     * Determine if we need to waiting for a time.
     *
     * @return if we need to waiting for a time.
     */
    public boolean isMatchWatingTime();

    /**
     * Sets whether a date match is awaited, as reported by isMatchWatingDate.
     */
    public void setMatchWatingDate(boolean w);

    /**
     * Readings offered for selection; may return null, as shown implementations do.
     */
    public List<String> getReadingListForSelect();

    /**
     * Whether candidates are shown, given whether the editor itself allows them.
     */
    public boolean candidatesEnabled(boolean enabledByEditor);

    /**
     * Whether English correction applies for this engine.
     */
    public boolean getCorrectionEnglish();
}
