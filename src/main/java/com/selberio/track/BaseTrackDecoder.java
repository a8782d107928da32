/*
 * Turns touch strokes into ranked pinyin candidates and keeps a per-stroke history that is later
 * matched against committed text and sent to Instrumentation. A subclass supplies trackDecoder and
 * oneLetterDecoder and can use the geometry helpers here, such as resampling, Gaussian scores and
 * corner detection. While a stroke is drawn, appendPoint returns the current best string.
 * fingerTapUp then settles the stroke, stores its points, velocity, time and top string in
 * parallel record lists, and returns candidates with log-scaled frequencies trimmed by
 * cutDecoderResult. onBackSpace moves the last record to a delete history, sendLog consumes
 * records from the front, and the PinyinStateMonitor from getInstance() gets each non-empty fresh
 * decode and is told of backspaces, clears and taps.
 */
package com.selberio.track;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;

import com.selberio.module.instrumentation.Events;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.twoStroke.GetValidPinyin;
import com.selberio.twoStroke.PinyinTokenization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In the shown code mtrackPointList and mtrackVelocityList are filled only by trackPointsElim, and
 * fingerTapUp copies and then empties them, so the stroke must be resampled into them for the
 * record made at tap-up to hold any points.
 */
public abstract class BaseTrackDecoder {
    /**
     * Corner detection settings: mSpecLength is the window size in points, mDistCut the least
     * deviation from the window's chord that counts as a corner, and mRangeLength how far apart in
     * index candidate corners may be and still be merged.
     */
    protected double mDistCut;
    protected int mRangeLength;
    protected int mSpecLength;
    /**
     * Widths of the Gaussians in xGaussian and xyGaussian; PointToPoint uses mxysigma divided by
     * 1.5.
     */
    private double mxsigma;
    private double mxysigma;
    /**
     * Number of points per log entry in sendLog.
     */
    private final int PACKET = 10;
    /**
     * One entry per recorded stroke; in the shown code these three lists and mcomposingList are
     * added to, removed from and cleared together, so index k in each describes the same stroke.
     */
    private List<List<Point>> mrecordPointList = new ArrayList<>();
    private List<List<PointF>> mrecordVelocityList = new ArrayList<>();
    private List<Integer> mrecordStrokeTime = new ArrayList<>();
    /**
     * Strokes removed by onBackSpace, held until sendLog can log them; mdeleteIndex holds the
     * composing position each one had, in the same order.
     */
    private List<List<Point>> mdeletePointList = new ArrayList<>();
    private List<List<PointF>> mdeleteVelocityList = new ArrayList<>();
    private List<Integer> mdeleteStrokeTime = new ArrayList<>();
    private List<String> mcomposingList = new ArrayList<>();
    private List<Integer> mdeleteIndex = new ArrayList<>();
    /**
     * Last non-empty decode from appendPoint, kept so fingerTapUp can fall back to it when the
     * final decode returns nothing.
     */
    private List<String> mpreviousString = new ArrayList<>();
    private List<Double> mpreviousProb = new ArrayList<>();
    private StringBuilder mpreviousDecode = new StringBuilder();
    /**
     * Resampled points and velocities of the stroke in progress.
     */
    protected List<Point> mtrackPointList = new ArrayList<>();
    protected List<PointF> mtrackVelocityList = new ArrayList<>();
    /**
     * Cleared by fingerTapUp after each stroke along with the track lists.
     */
    protected List<String> mfirstLetterList = new ArrayList<>();
    protected List<Double> mfirstLetterProbList = new ArrayList<>();
    /**
     * Cycles 0 to 9 and forms the leading digit of each SEQ value.
     */
    private int mlogIndex = 0;
    protected double mpointIntervalThresh = 25.0d;
    private boolean mjoined = false;
    /**
     * Used by fingerTapUp, onBackSpace and clear; it decides when a consonant stroke and the
     * following vowel stroke are joined.
     */
    private PinyinStateMonitor mpinyinStateMonitor = PinyinStateMonitor.getInstance();

    /**
     * Called by fingerTapUp with the first resampled point when a stroke gave no decode at tap-up
     * or during appendPoint; returns candidates and their probabilities as parallel lists.
     */
    protected abstract Pair<List<String>, List<Double>> oneLetterDecoder(Point firstPoint);

    /**
     * Returns candidate strings and probabilities as parallel lists of equal length; appendPoint
     * and fingerTapUp index both by the same position.
     */
    protected abstract Pair<List<String>, List<Double>> trackDecoder(List<Point> trackPoints, List<PointF> trackVelocity);

    /**
     * Defaults: sigmas 10 and 30, window of 6 points, merge range 5, corner cut 15; subclasses can
     * change the protected settings after super().
     */
    public BaseTrackDecoder() {
        sigmaSetDefault(10.0d, 30.0d);
        this.mSpecLength = 6;
        this.mRangeLength = 5;
        this.mDistCut = 15.0d;
    }

    protected void sigmaSetDefault(double xsigma, double xysigma) {
        this.mxsigma = xsigma;
        this.mxysigma = xysigma;
    }

    /**
     * Moves the latest stroke record to the delete history, remembering the composing position it
     * held. For example with composing [ni, ha, o], backspace stores index 2; if a new stroke then
     * gives [ni, ha, ao], sendLog logs the deleted stroke in DEL mode against the text committed
     * at position 2.
     */
    public void onBackSpace() {
        this.mpinyinStateMonitor.onBackSpace();
        // Nothing to remove when no stroke is recorded; the monitor has still been told above.
        if (!this.mrecordPointList.isEmpty()) {
            this.mdeletePointList.add(this.mrecordPointList.get(this.mrecordPointList.size() - 1));
            this.mdeleteStrokeTime.add(this.mrecordStrokeTime.get(this.mrecordStrokeTime.size() - 1));
            this.mdeleteVelocityList.add(this.mrecordVelocityList.get(this.mrecordVelocityList.size() - 1));
            this.mrecordPointList.remove(this.mrecordPointList.size() - 1);
            this.mrecordVelocityList.remove(this.mrecordVelocityList.size() - 1);
            this.mrecordStrokeTime.remove(this.mrecordStrokeTime.size() - 1);
            this.mdeleteIndex.add(this.mcomposingList.size() - 1);
            this.mcomposingList.remove(this.mcomposingList.size() - 1);
        }
        // Once all composing is gone the delete history is dropped, so strokes deleted down to an
        // empty buffer are never logged.
        if (this.mcomposingList.isEmpty()) {
            this.mdeleteIndex.clear();
            this.mdeletePointList.clear();
            this.mdeleteStrokeTime.clear();
            this.mdeleteVelocityList.clear();
        }
    }

    /**
     * Matches committed text against the recorded strokes from the front: each record consumes as
     * many characters of composing as its stored composing string has. For composing "nihao" with
     * records [ni, hao], the first takes characters 0 to 2 and the second 2 to 5. Consumed records
     * are removed, and deleted strokes whose position fell inside the consumed range are logged
     * too.
     */
    public void sendLog(String composing) {
        int i;
        try {
            int pointIndex;
            List<String> actualInput = new ArrayList<>();
            Map<String, String> dataMap = new HashMap<>();
            StringBuilder pointString = new StringBuilder();
            StringBuilder velocityString = new StringBuilder();
            int accum = 0;
            int removeComposingListNum = 0;
            while (accum < composing.length()) {
                // Only strokes whose stored composing has two or more characters and at most 100
                // points are logged; others just pass their stored string through to actualInput.
                if (this.mcomposingList.get(0).length() >= 2 && this.mrecordPointList.get(0).size() <= 100) {
                    i = 0;
                    // Splits the stroke into entries of PACKET points: 25 points give packets of
                    // 10, 10 and 5; with exactly 20 the loop runs three times and the last entry
                    // has empty POINTS and VELOCITY.
                    while (i <= this.mrecordPointList.get(0).size() / PACKET) {
                        dataMap.put("Name", Events.STROKE.toString());
                        pointIndex = i * PACKET;
                        while (pointIndex < this.mrecordPointList.get(0).size() && pointIndex < (i * PACKET) + PACKET) {
                            pointString.append(pointToString(this.mrecordPointList.get(0).get(pointIndex)) + " ");
                            velocityString.append(pointToString(this.mrecordVelocityList.get(0).get(pointIndex)) + " ");
                            pointIndex++;
                        }
                        dataMap.put("POINTS", pointString.toString());
                        dataMap.put("VELOCITY", velocityString.toString());
                        dataMap.put("TIME", this.mrecordStrokeTime.get(0).toString());
                        // The text actually committed for this stroke, clamped at the end of
                        // composing.
                        dataMap.put("SELECT PINYIN", composing.substring(accum, Math.min(composing.length(), this.mcomposingList.get(0).length() + accum)));
                        dataMap.put("MODE", "CORRECT");
                        // Digits are concatenated, so log index 3 and packet 1 give "31".
                        dataMap.put("SEQ", Integer.toString(this.mlogIndex) + Integer.toString(i));
                        Instrumentation.getInstance().addLog(dataMap);
                        dataMap.clear();
                        pointString.setLength(0);
                        velocityString.setLength(0);
                        i++;
                    }
                    this.mlogIndex = (this.mlogIndex + 1) % 10;
                    actualInput.add(composing.substring(accum, this.mcomposingList.get(0).length() + accum));
                } else {
                    actualInput.add(this.mcomposingList.get(0));
                }
                removeComposingListNum++;
                accum += this.mcomposingList.get(0).length();
                this.mcomposingList.remove(0);
                this.mrecordPointList.remove(0);
                this.mrecordStrokeTime.remove(0);
                this.mrecordVelocityList.remove(0);
            }
            // Deleted strokes whose stored position lies within the records just consumed are
            // logged against the committed text at that position, then dropped; the rest wait for
            // a later call.
            while (!this.mdeleteIndex.isEmpty() && this.mdeleteIndex.get(0) < removeComposingListNum) {
                // Same size rule as above, but the length tested is that of the committed text at
                // the deleted position.
                if (actualInput.get(this.mdeleteIndex.get(0)).length() >= 2 && this.mdeletePointList.get(0).size() <= 100) {
                    i = 0;
                    while (i <= this.mdeletePointList.get(0).size() / PACKET) {
                        dataMap.put("Name", Events.STROKE.toString());
                        pointIndex = i * PACKET;
                        while (pointIndex < this.mdeletePointList.get(0).size() && pointIndex < (i * PACKET) + PACKET) {
                            pointString.append(pointToString(this.mdeletePointList.get(0).get(pointIndex)) + " ");
                            velocityString.append(pointToString(this.mdeleteVelocityList.get(0).get(pointIndex)) + " ");
                            pointIndex++;
                        }
                        dataMap.put("POINTS", pointString.toString());
                        dataMap.put("VELOCITY", velocityString.toString());
                        dataMap.put("TIME", this.mdeleteStrokeTime.get(0).toString());
                        dataMap.put("SELECT PINYIN", actualInput.get(this.mdeleteIndex.get(0)));
                        dataMap.put("MODE", "DEL");
                        dataMap.put("SEQ", Integer.toString(this.mlogIndex) + Integer.toString(i));
                        Instrumentation.getInstance().sendLog(dataMap);
                        dataMap.clear();
                        pointString.setLength(0);
                        velocityString.setLength(0);
                        i++;
                    }
                    this.mlogIndex = (this.mlogIndex + 1) % 10;
                }
                this.mdeletePointList.remove(0);
                this.mdeleteStrokeTime.remove(0);
                this.mdeleteVelocityList.remove(0);
                this.mdeleteIndex.remove(0);
            }
            // Remaining positions are shifted down by the number of records consumed so they stay
            // relative to the new front; position 5 after consuming 3 becomes 2.
            for (i = 0; i < this.mdeleteIndex.size(); i++) {
                this.mdeleteIndex.set(i, this.mdeleteIndex.get(i) - removeComposingListNum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all recorded and deleted strokes and tells the monitor as for a backspace; the
     * in-progress track lists and the appendPoint results are left as they are.
     */
    public void clear() {
        this.mpinyinStateMonitor.onBackSpace();
        this.mdeletePointList.clear();
        this.mdeleteStrokeTime.clear();
        this.mdeleteVelocityList.clear();
        this.mdeleteIndex.clear();
        this.mcomposingList.clear();
        this.mrecordPointList.clear();
        this.mrecordStrokeTime.clear();
        this.mrecordVelocityList.clear();
    }

    /**
     * Whether the last fingerTapUp joined its stroke to the consonant stroke before it.
     */
    public boolean isJoined() {
        return this.mjoined;
    }

    /**
     * Gives the live best guess while a stroke is drawn. Returns null for an empty batch. When the
     * decoder yields candidates they replace the fallback kept for fingerTapUp and the
     * highest-probability string is returned; otherwise the previous best is returned unchanged.
     */
    public String appendPoint(List<Point> trackPoints, List<PointF> trackVelocity) {
        if (trackPoints == null || trackPoints.isEmpty()) {
            return null;
        }
        Pair<List<String>, List<Double>> decodeStringProb = trackDecoder(trackPoints, trackVelocity);
        if (!decodeStringProb.first.isEmpty()) {
            this.mpreviousString.clear();
            this.mpreviousString.addAll(decodeStringProb.first);
            this.mpreviousProb.clear();
            this.mpreviousProb.addAll(decodeStringProb.second);
            int maxIndex = 0;
            double maxProb = 0.0d;
            // The >= lets a later candidate win a tie; if every probability were below zero, index
            // 0 would be kept.
            for (int i = 0; i < decodeStringProb.first.size(); i++) {
                if (decodeStringProb.second.get(i) >= maxProb) {
                    maxProb = decodeStringProb.second.get(i);
                    maxIndex = i;
                }
            }
            this.mpreviousDecode.setLength(0);
            this.mpreviousDecode.append(decodeStringProb.first.get(maxIndex));
            return this.mpreviousDecode.toString();
        }
        return this.mpreviousDecode.toString();
    }

    /**
     * Settles a finished stroke. Candidates come from a fresh decode passed through the monitor,
     * else from oneLetterDecoder on the first resampled point when nothing was decoded during the
     * stroke, else from the appendPoint fallback. The top candidate and a copy of the track are
     * recorded, per-stroke state is reset, and the list is converted to log frequencies and
     * trimmed.
     */
    public Pair<List<String>, List<Integer>> fingerTapUp(List<Point> trackPoints, List<PointF> trackVelocity, int time, boolean ifErrorCorrection) {
        // Returns null only when no resampled point is held and the new batch is empty as well.
        if (this.mtrackPointList == null || (this.mtrackPointList.isEmpty() && trackPoints.isEmpty())) {
            return null;
        }
        Pair<List<String>, List<Double>> decodeStringProb = trackDecoder(trackPoints, trackVelocity);
        this.mjoined = false;
        if (!decodeStringProb.first.isEmpty()) {
            quickSortProb(decodeStringProb.first, decodeStringProb.second, 0, decodeStringProb.first.size() - 1);
            // A consonant stroke and the vowel stroke after it are joined into whole syllables,
            // which take the place of the consonant's record here (and of its composing in the
            // engine, told by isJoined).
            Pair<List<String>, List<Double>> joined = this.mpinyinStateMonitor.onNewString(decodeStringProb);
            // Reference comparison: the monitor returning a different list than it was given marks
            // a join.
            this.mjoined = joined.first != decodeStringProb.first;
            decodeStringProb = joined;
            if (this.mjoined) {
                // Drops the consonant stroke's record so the joined syllables replace it.
                onBackSpace();
            }
        } else if (this.mpreviousString.isEmpty()) {
            // A tap ends a consonant stroke's wait for its vowel.
            this.mpinyinStateMonitor.onBackSpace();
            decodeStringProb = oneLetterDecoder(this.mtrackPointList.get(0));
        } else {
            // Sorted in place before copying, since appendPoint stored the list in decoder order.
            quickSortProb(this.mpreviousString, this.mpreviousProb, 0, this.mpreviousString.size() - 1);
            decodeStringProb = new Pair<>(new ArrayList<>(this.mpreviousString), new ArrayList<>(this.mpreviousProb));
        }
        if (!decodeStringProb.first.isEmpty()) {
            List<Point> presentPointList = new ArrayList<>();
            List<PointF> presentVelocityList = new ArrayList<>();
            // Copies are recorded because the track lists are cleared below and reused for the
            // next stroke.
            presentPointList.addAll(this.mtrackPointList);
            presentVelocityList.addAll(this.mtrackVelocityList);
            this.mrecordPointList.add(presentPointList);
            this.mrecordVelocityList.add(presentVelocityList);
            this.mrecordStrokeTime.add(time);
            this.mcomposingList.add(decodeStringProb.first.get(0));
        }
        // Resetting here, including the appendPoint fallback, keeps one stroke's points and
        // candidates from leaking into the next.
        this.mtrackPointList.clear();
        this.mtrackVelocityList.clear();
        this.mfirstLetterList.clear();
        this.mfirstLetterProbList.clear();
        this.mpreviousString.clear();
        this.mpreviousProb.clear();
        Pair<List<String>, List<Integer>> ret = convertFreq(decodeStringProb);
        cutDecoderResult(ret, ifErrorCorrection);
        return ret;
    }

    /**
     * Trims candidates in place. With error correction off and a one-letter top candidate the
     * threshold is 0, so only the top one is kept; a one-letter top with correction keeps up to 4,
     * a longer top up to 5. The list is cut earlier at the first gap where the integer ratio of
     * consecutive frequencies exceeds 20 or the next frequency is under -16000, which by
     * convertFreq is a probability below 1e-8.
     */
    protected void cutDecoderResult(Pair<List<String>, List<Integer>> decoderResult, boolean ifErrorCorrection) {
        List<String> decoderPinyin = decoderResult.first;
        List<Integer> decoderFreq = decoderResult.second;
        if (!decoderPinyin.isEmpty()) {
            int len;
            int needCutIndex = decoderPinyin.size();
            int needCutThrehold = 0;
            len = decoderPinyin.get(0).length();
            if (ifErrorCorrection || len > 1) {
                if (len != 1) {
                    needCutThrehold = 4;
                } else {
                    needCutThrehold = 3;
                }
            }
            for (int i = 0; i < decoderPinyin.size() - 1; i++) {
                if (i >= needCutThrehold || decoderFreq.get(i) / decoderFreq.get(i + 1) > 20 || decoderFreq.get(i + 1) < -16000) {
                    needCutIndex = Math.min(needCutIndex, i + 1);
                    break;
                }
            }
            // With at most one candidate kept, the first frequency is set to 0.
            if (needCutIndex <= 1) {
                decoderFreq.remove(0);
                decoderFreq.add(0, 0);
            }
            len = decoderPinyin.size();
            // Removes entries from the tail until needCutIndex remain, both lists in step.
            while (len > needCutIndex) {
                decoderPinyin.remove(decoderPinyin.size() - 1);
                decoderFreq.remove(decoderFreq.size() - 1);
                len--;
            }
        }
    }

    // Maps each probability to a scaled log10 frequency.
    private Pair<List<String>, List<Integer>> convertFreq(Pair<List<String>, List<Double>> pinyinFreq) {
        List<Integer> freqList = new ArrayList<>();
        for (int i = 0; i < pinyinFreq.second.size(); i++) {
            // For example p = 0.5 gives log10 about -0.301, times 2000 is -602 after truncation
            // toward zero; p = 1 gives 0, and p = 0 gives negative infinity, which the cast turns
            // into Integer.MIN_VALUE.
            freqList.add((int) (Math.log10(pinyinFreq.second.get(i)) * 2000.0d));
        }
        return new Pair<>(pinyinFreq.first, freqList);
    }

    /**
     * Sorts both lists together by descending probability within start..end. The pivot starts at i
     * and is swapped back and forth between i and j; when they meet it sits at i with larger or
     * equal values on its left and smaller or equal on its right. An empty list (end = -1) does
     * nothing.
     */
    protected void quickSortProb(List<String> subString, List<Double> subProb, int start, int end) {
        int i = start;
        int j = end;
        while (i < j) {
            // Pivot at i: j moves left past values not above it, then a swap brings the larger
            // value to i and moves the pivot to j.
            while (i < j && subProb.get(i) >= subProb.get(j)) {
                j--;
            }
            if (i < j) {
                double tempProb = subProb.get(i);
                subProb.set(i, subProb.get(j));
                subProb.set(j, tempProb);
                String tempString = subString.get(i);
                subString.set(i, subString.get(j));
                subString.set(j, tempString);
            }
            // Pivot now at j: i moves right past larger values, then a swap moves the pivot back
            // to i.
            while (i < j && subProb.get(i) > subProb.get(j)) {
                i++;
            }
            if (i < j) {
                double temp = subProb.get(i);
                subProb.set(i, subProb.get(j));
                subProb.set(j, temp);
                String tempString = subString.get(i);
                subString.set(i, subString.get(j));
                subString.set(j, tempString);
            }
        }
        // Recurses only into sides with at least two elements.
        if (i - start > 1) {
            quickSortProb(subString, subProb, start, i - 1);
        }
        if (end - i > 1) {
            quickSortProb(subString, subProb, i + 1, end);
        }
    }

    /**
     * Keeps the first candidate and removes later ones outside its class: if it passes IsShengMu,
     * others must pass IsShengMu; else if it passes IsYunMu, others must pass IsYunMu; otherwise
     * others must be accepted by pinyinTrie.isPinyin. The list must not be empty.
     */
    private void listFiltering(Pair<List<String>, List<Double>> decodeStringProb) {
        int i;
        if (PinyinTokenization.IsShengMu(decodeStringProb.first.get(0))) {
            for (i = 1; i < decodeStringProb.first.size(); i++) {
                if (!PinyinTokenization.IsShengMu(decodeStringProb.first.get(i))) {
                    // Stepping i back after a removal makes the element shifted into index i the
                    // next one tested.
                    decodeStringProb.first.remove(i);
                    decodeStringProb.second.remove(i);
                    i--;
                }
            }
        } else if (PinyinTokenization.IsYunMu(decodeStringProb.first.get(0))) {
            for (i = 1; i < decodeStringProb.first.size(); i++) {
                if (!PinyinTokenization.IsYunMu(decodeStringProb.first.get(i))) {
                    decodeStringProb.first.remove(i);
                    decodeStringProb.second.remove(i);
                    i--;
                }
            }
        } else {
            for (i = 1; i < decodeStringProb.first.size(); i++) {
                if (!GetValidPinyin.pinyinTrie.isPinyin(decodeStringProb.first.get(i))) {
                    decodeStringProb.first.remove(i);
                    decodeStringProb.second.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Coordinates are cast to short, so values beyond 16 bits wrap around.
     */
    private String pointToString(Point pConvert) {
        return ((short) pConvert.x) + "," + ((short) pConvert.y);
    }

    private String pointToString(PointF pConvert) {
        // The fraction is dropped first, toward zero, so 12.7 logs as 12 and -3.9 as -3.
        return ((short) ((int) pConvert.x)) + "," + ((short) ((int) pConvert.y));
    }

    /**
     * Removes entries whose probability is exactly 0, stepping back after each removal so no
     * neighbour is skipped.
     */
    protected void removeZeroProb(List<String> decodeFinalString, List<Double> decodeFinalProb) {
        for (int i = 0; i < decodeFinalString.size(); i++) {
            if (decodeFinalProb.get(i) == 0.0d) {
                decodeFinalString.remove(i);
                decodeFinalProb.remove(i);
                i--;
            }
        }
    }

    // Resamples the track so consecutive points lie about mpointIntervalThresh apart.
    protected void trackPointsElim(List<Point> trackPoints, List<PointF> trackVelocity) {
        int i = 0;
        // The first batch of a stroke seeds the list with its first raw point; later batches
        // continue from the last kept point, so this can be called repeatedly as the stroke grows.
        // A new stroke needs trackPoints to be non-empty.
        if (this.mtrackPointList.isEmpty()) {
            this.mtrackPointList.add(trackPoints.get(0));
            this.mtrackVelocityList.add(trackVelocity.get(0));
            i = 1;
        }
        while (i < trackPoints.size()) {
            double distanceBetweenPoints = pointDistance(trackPoints.get(i), this.mtrackPointList.get(this.mtrackPointList.size() - 1));
            // Gaps of twice the threshold or more are filled with points every threshold along the
            // line, each with the target raw point's velocity. With threshold 25, last kept (0,0)
            // and raw (0,60): (0,25) is inserted, the gap drops to 35 and (0,60) itself is kept
            // below.
            while (distanceBetweenPoints >= this.mpointIntervalThresh * 2.0d) {
                this.mtrackPointList.add(addPointInline(this.mtrackPointList.get(this.mtrackPointList.size() - 1), trackPoints.get(i), this.mpointIntervalThresh));
                this.mtrackVelocityList.add(trackVelocity.get(i));
                distanceBetweenPoints = pointDistance(trackPoints.get(i), this.mtrackPointList.get(this.mtrackPointList.size() - 1));
            }
            // Points closer than the threshold to the last kept one are dropped.
            if (distanceBetweenPoints >= this.mpointIntervalThresh && distanceBetweenPoints < this.mpointIntervalThresh * 2.0d) {
                this.mtrackPointList.add(trackPoints.get(i));
                this.mtrackVelocityList.add(trackVelocity.get(i));
            }
            i++;
        }
    }

    // Returns the point at distance Dist from firstPoint in the direction of secondPoint.
    private Point addPointInline(Point firstPoint, Point secondPoint, double Dist) {
        Point addPoint;
        int addPointx;
        int addPointy;
        // A vertical step is handled separately because the slope would divide by zero.
        if (firstPoint.x == secondPoint.x) {
            if (secondPoint.y > firstPoint.y) {
                addPointy = (int) (firstPoint.y + Dist);
            } else {
                addPointy = (int) (firstPoint.y - Dist);
            }
            addPoint = new Point(firstPoint.x, addPointy);
        } else {
            double slope = ((double) (secondPoint.y - firstPoint.y)) / ((double) (secondPoint.x - firstPoint.x));
            if (((double) secondPoint.x) - ((double) firstPoint.x) > 0.0d) {
                // The x step is Dist / sqrt(slope^2 + 1) and the y step that times the slope; from
                // (0,0) towards (30,40) with Dist 25 the slope 4/3 gives (15,20). Results are
                // truncated to int.
                addPointx = (int) (firstPoint.x + Math.sqrt(Math.pow(Dist, 2.0d) / (Math.pow(slope, 2.0d) + 1.0d)));
                addPointy = (int) ((Math.sqrt(Math.pow(Dist, 2.0d) / (Math.pow(slope, 2.0d) + 1.0d)) * slope) + firstPoint.y);
            } else {
                addPointx = (int) (firstPoint.x - Math.sqrt(Math.pow(Dist, 2.0d) / (Math.pow(slope, 2.0d) + 1.0d)));
                addPointy = (int) (firstPoint.y - (Math.sqrt(Math.pow(Dist, 2.0d) / (Math.pow(slope, 2.0d) + 1.0d)) * slope));
            }
            addPoint = new Point(addPointx, addPointy);
        }
        return addPoint;
    }

    protected double pointDistance(Point point1, Point point2) {
        return Math.sqrt(Math.pow(point1.y - point2.y, 2.0d) + Math.pow(point1.x - point2.x, 2.0d));
    }

    /**
     * Gaussian exp(-d^2 / (2 sigma^2)) peaking at 1 for d = 0; with the default sigma 10, d = 10
     * gives about 0.61.
     */
    protected double xGaussian(double distance) {
        return Math.exp(-(Math.pow(distance, 2.0d) / (Math.pow(this.mxsigma, 2.0d) * 2.0d)));
    }

    protected double xyGaussian(double distance) {
        return Math.exp(-(Math.pow(distance, 2.0d) / (Math.pow(this.mxysigma, 2.0d) * 2.0d)));
    }

    /**
     * Same form with mxysigma / 1.5, which is 20 by default, so it falls faster than xyGaussian.
     */
    protected double PointToPoint(double distance) {
        return Math.exp(-(Math.pow(distance, 2.0d) / (Math.pow(this.mxysigma / 1.5d, 2.0d) * 2.0d)));
    }

    /**
     * If start and end share x, returns the horizontal offset from that vertical line. Otherwise,
     * when start and end are seen from presentPoint in nearly the same direction (angle under the
     * fixed limit), the score is the distance to start plus half the distance to end instead of a
     * perpendicular distance.
     */
    protected double lineDistance(Point startPoint, Point endPoint, Point presentPoint) {
        if (endPoint.x == startPoint.x) {
            return Math.abs((double) (presentPoint.x - startPoint.x));
        }
        Point vector1 = getVectorFromPoints(presentPoint, startPoint);
        Point vector2 = getVectorFromPoints(presentPoint, endPoint);
        if (getVectorAngel(vector1, vector2) < 0.5235987755982988d) {
            return getSqrtForXY(vector1.x, vector1.y) + (getSqrtForXY(vector2.x, vector2.y) / 2.0d);
        }
        double slope = ((double) (endPoint.y - startPoint.y)) / ((double) (endPoint.x - startPoint.x));
        // Perpendicular distance to the line through start with the chord's slope; start (0,0),
        // end (10,10), point (10,0) gives |0 - 10| / sqrt(2), about 7.07.
        return Math.abs(((presentPoint.y - (presentPoint.x * slope)) + (startPoint.x * slope)) - startPoint.y) / Math.sqrt(Math.pow(slope, 2.0d) + 1.0d);
    }

    /**
     * Slides a window of mSpecLength points along the track, takes the point farthest from the
     * chord joining the window's first and last points, and keeps it as a candidate when that
     * distance reaches mDistCut. With 10 points and window 6, starts 0 to 3 are tried; tracks of
     * mSpecLength points or fewer give no corners.
     */
    protected List<Integer> cornerDetection(List<Point> trackPointsProcessed) {
        List<Integer> firstPassIndex = new ArrayList<>();
        List<Double> firstPassDist = new ArrayList<>();
        // The bound stops the last window one point short of the track's end.
        for (int i = 0; i < trackPointsProcessed.size() - this.mSpecLength; i++) {
            double maxDist = 0.0d;
            int maxIndex = i;
            for (int j = i; j < this.mSpecLength + i; j++) {
                double presentDist = lineDistance(trackPointsProcessed.get(i), trackPointsProcessed.get((i + this.mSpecLength) - 1), trackPointsProcessed.get(j));
                if (presentDist >= maxDist) {
                    maxDist = presentDist;
                    maxIndex = j;
                }
            }
            if (maxDist >= this.mDistCut) {
                firstPassIndex.add(maxIndex);
                firstPassDist.add(maxDist);
            }
        }
        // Nearby candidates are merged so one corner yields one index.
        return cutRepeteCorner(firstPassIndex, firstPassDist).first;
    }

    protected double getVectorAngel(Point startPoint, Point endPoint1, Point endPoint2) {
        return getVectorAngel(getVectorFromPoints(startPoint, endPoint1), getVectorFromPoints(startPoint, endPoint2));
    }

    protected Point getVectorFromPoints(Point startPoint, Point endPoint) {
        return new Point(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
    }

    /**
     * Angle in radians from acos of the normalized dot product, from 0 to pi. The same object
     * passed twice short-circuits to 0; a zero-length vector makes the division 0/0 and yields
     * NaN, which fails every < test.
     */
    protected double getVectorAngel(Point vector1, Point vector2) {
        if (vector1 == vector2) {
            return 0.0d;
        }
        return Math.acos((((double) (vector1.x * vector2.x)) + ((double) (vector1.y * vector2.y))) / (getSqrtForXY(vector1.x, vector1.y) * getSqrtForXY(vector2.x, vector2.y)));
    }

    /**
     * Compares the segment's direction with the direction from presentPoint to keyCenter; true
     * when the angle between them is under a fixed limit.
     */
    protected boolean isSameDirection(Pair<Point, Point> startEnd, Point keyCenter, Point presentPoint) {
        Point firstLine = new Point();
        Point secondLine = new Point();
        firstLine.y = startEnd.second.y - startEnd.first.y;
        firstLine.x = startEnd.second.x - startEnd.first.x;
        secondLine.y = keyCenter.y - presentPoint.y;
        secondLine.x = keyCenter.x - presentPoint.x;
        return Math.abs(getVectorAngel(firstLine, secondLine)) < 0.7853981633974483d;
    }

    protected double getSqrtForXY(int x, int y) {
        return Math.sqrt(Math.pow(x, 2.0d) + Math.pow(y, 2.0d));
    }

    /**
     * Groups candidate corners whose indices lie within mRangeLength of the group's current best
     * and keeps one per group, the larger distance winning and ties going to the later one.
     * Indices [10, 11, 12, 20] with distances [16, 18, 17, 15] and range 5 give [11, 20]: 11 beats
     * 10, 12 is in range of 11 but weaker, and 20 stands alone.
     */
    private Pair<List<Integer>, List<Double>> cutRepeteCorner(List<Integer> firstPassIndex, List<Double> firstPassDist) {
        List<Integer> cornerList = new ArrayList<>();
        List<Double> cornerListDist = new ArrayList<>();
        if (!firstPassIndex.isEmpty()) {
            int startIndex = 0;
            while (startIndex < firstPassIndex.size()) {
                int i = startIndex + 1;
                while (i < firstPassIndex.size() && firstPassIndex.get(i) <= firstPassIndex.get(startIndex) + this.mRangeLength) {
                    // When i is the last candidate in range, the better of i and startIndex is
                    // kept and the scan resumes after i; otherwise a stronger i becomes the new
                    // reference and the range is measured from it.
                    if (!(i + 1 < firstPassIndex.size() && firstPassIndex.get(i + 1) <= firstPassIndex.get(startIndex) + this.mRangeLength)) {
                        if (firstPassDist.get(i) >= firstPassDist.get(startIndex)) {
                            startIndex = i;
                        }
                        cornerList.add(firstPassIndex.get(startIndex));
                        cornerListDist.add(firstPassDist.get(startIndex));
                        startIndex = i + 1;
                        break;
                    } else if (firstPassDist.get(i) >= firstPassDist.get(startIndex)) {
                        startIndex = i;
                        break;
                    }
                    i++;
                }
                // Adds a candidate with no neighbour in range, such as the last one or an isolated
                // one.
                if (startIndex < firstPassIndex.size() && (startIndex == firstPassIndex.size() - 1 || firstPassIndex.get(startIndex + 1) > firstPassIndex.get(startIndex) + this.mRangeLength)) {
                    cornerList.add(firstPassIndex.get(startIndex));
                    cornerListDist.add(firstPassDist.get(startIndex));
                    startIndex++;
                }
            }
        }
        return new Pair<>(cornerList, cornerListDist);
    }
}
