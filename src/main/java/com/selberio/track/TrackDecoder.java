package com.selberio.track;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;

import com.selberio.ime.KeyboardManager;
import com.selberio.module.SingletonManager;
import com.selberio.twoStroke.GetValidPinyin;
import com.selberio.twoStroke.PinyinTokenization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes touches on the Chinese full keyboard against the 26 letter key centres: a tap gives the
 * nearest letters, a swipe gives the pinyin (or initial, or final) spelt by its first, corner and
 * last letters. Probabilities are in (0, 0.99], the best one being 0.99.
 */
public class TrackDecoder extends BaseTrackDecoder implements SingletonManager.SingletonInterface
{
    public enum RecognitionMode
    {
        OneLetter,
        Track
    }

    /**
     * Score of the best candidate after normalize; the others are scaled relative to it.
     */
    private static final double MAX_PROB = 0.99d;
    private static final int TAP_RESULT_NUMBER = 4;
    private static final int LETTERS_PER_POINT = 3;
    /**
     * Caps the anchors at six, so spell tries at most 3 × 4^4 × 3 = 2304 paths: three letters at
     * each end, and three letters or a skip at each corner.
     */
    private static final int MAX_CORNER_NUMBER = 4;
    private static final int TRACK_RESULT_NUMBER = 8;
    /**
     * Factor for a detected corner that is left out of a spelling.
     */
    private static final double SKIPPED_CORNER_PROB = 0.5d;

    public static TrackDecoder getInstance()
    {
        TrackDecoder trackDecoder = (TrackDecoder) SingletonManager.getInstance()
            .getSingletonInstance(TrackDecoder.class);

        if (trackDecoder == null)
        {
            trackDecoder = new TrackDecoder();
            SingletonManager.getInstance().registerSingletonInstance(TrackDecoder.class, trackDecoder);
        }
        return trackDecoder;
    }

    private TrackDecoder()
    {
        super();
    }

    @Override
    public void releaseSingleton()
    {
        clear();
    }

    public void updateKeyboardManager(KeyboardManager keyboardManager)
    {
        KeyCenterManager.getInstance().updateKeyboardManager(keyboardManager);
    }

    public void invalidateKeyCenters()
    {
        KeyCenterManager.getInstance().invalidateKeyCenter();
    }

    /**
     * Re-reads the 26 key centres from the keyboard.
     */
    public void getKeyAll()
    {
        KeyCenterManager.getInstance().invalidateKeyCenter();
        KeyCenterManager.getInstance().addAllCenters();
    }

    @Override
    protected Pair<List<String>, List<Double>> oneLetterDecoder(Point firstPoint)
    {
        // Each letter occurs once, so the map keeps all four.
        List<Pair<String, Double>> letters = nearestLetters(firstPoint, TAP_RESULT_NUMBER);
        Map<String, Double> result = new LinkedHashMap<String, Double>();
        for (Pair<String, Double> letter : letters)
        {
            result.put(letter.first, letter.second);
        }
        return normalize(result, TAP_RESULT_NUMBER);
    }

    /**
     * Adds the new raw points to the resampled track, then spells the whole track. A track of less
     * than two resampled points gives an empty result, so a tap is left to oneLetterDecoder.
     */
    @Override
    protected Pair<List<String>, List<Double>> trackDecoder(List<Point> trackPoints, List<PointF> trackVelocity)
    {
        if (!trackPoints.isEmpty())
        {
            // An empty batch spells again the points already gathered.
            trackPointsElim(trackPoints, trackVelocity);
        }
        Map<String, Double> result = new LinkedHashMap<String, Double>();
        if (mtrackPointList.size() < 2)
        {
            return normalize(result, TRACK_RESULT_NUMBER);
        }

        // Corner candidates are merged only when less than one key apart, on any screen size.
        KeyCenterManager centers = KeyCenterManager.getInstance();
        // Example: 100 between the 'a' and 's' centres and mpointIntervalThresh at 20 give 100 /
        // 20 - 1 = 4; the floor of 1 keeps it positive when keys are close.
        mRangeLength = Math.max(1, (int) (pointDistance(centers.get(0), centers.get('s' - 'a')) / mpointIntervalThresh) - 1);
        List<Integer> corners = cornerDetection(mtrackPointList);
        if (corners.size() > MAX_CORNER_NUMBER)
        {
            // Keeps the first four in the order cornerDetection returns them.
            corners = corners.subList(0, MAX_CORNER_NUMBER);
        }
        List<Integer> anchors = new ArrayList<Integer>();
        anchors.add(0);
        for (Integer corner : corners)
        {
            // A corner at the first or last point would repeat an end anchor, so it is skipped.
            if (corner > 0 && corner < mtrackPointList.size() - 1)
            {
                anchors.add(corner);
            }
        }
        anchors.add(mtrackPointList.size() - 1);

        List<List<Pair<String, Double>>> anchorLetters = new ArrayList<List<Pair<String, Double>>>();
        for (Integer anchor : anchors)
        {
            // Up to three letters per anchor; fewer when fewer key centres are known.
            anchorLetters.add(nearestLetters(mtrackPointList.get(anchor), LETTERS_PER_POINT));
        }
        // Starts from an empty prefix with probability 1.
        spell(anchorLetters, 0, "", 1.0d, result);
        return normalize(result, TRACK_RESULT_NUMBER);
    }

    /**
     * Tries every letter of each anchor point; a corner (neither first nor last) may also be left
     * out. Each spelling with repeated letters collapsed that is an initial, a final or a pinyin
     * syllable is kept with its best probability.
     */
    private void spell(List<List<Pair<String, Double>>> anchorLetters, int index, String prefix, double prob,
        Map<String, Double> result)
    {
        if (index == anchorLetters.size())
        {
            // Keeps the best path to each spelling: one reached with 0.3 and with 0.2 is stored as
            // 0.3.
            if (isValidSpelling(prefix) && (!result.containsKey(prefix) || result.get(prefix) < prob))
            {
                result.put(prefix, prob);
            }
            return;
        }
        // Only corners may be skipped; the first and last anchors always contribute a letter.
        if (index > 0 && index < anchorLetters.size() - 1)
        {
            spell(anchorLetters, index + 1, prefix, prob * SKIPPED_CORNER_PROB, result);
        }
        for (Pair<String, Double> letter : anchorLetters.get(index))
        {
            // Collapses a repeat, so the same letter at two anchors in a row spells it once.
            String next = prefix.endsWith(letter.first) ? prefix : prefix + letter.first;
            // Probabilities multiply along the path, so each extra letter lowers the score unless
            // it is near certain.
            spell(anchorLetters, index + 1, next, prob * letter.second, result);
        }
    }

    private boolean isValidSpelling(String spelling)
    {
        return PinyinTokenization.IsShengMu(spelling) || PinyinTokenization.IsYunMu(spelling)
            || GetValidPinyin.pinyinTrie.isPinyin(spelling);
    }

    /**
     * The letters whose key centres are nearest to the point, nearest first, each scored by a
     * Gaussian of its distance. The spread is half the distance between the 'a' and 's' keys, so
     * the scores do not depend on the screen size.
     */
    private List<Pair<String, Double>> nearestLetters(Point point, int number)
    {
        KeyCenterManager centers = KeyCenterManager.getInstance();
        // Recomputed on every call, so a changed key layout takes effect at once.
        sigmaSetDefault(10.0d, pointDistance(centers.get(0), centers.get('s' - 'a')) / 2.0d);
        List<Pair<String, Double>> letters = new ArrayList<Pair<String, Double>>();
        for (int i = 0; i < KeyCenterManager.KEY_CENTER_NUMBER; i++)
        {
            Point center = centers.get(i);
            // Keys without a known centre are skipped.
            if (center == null)
            {
                continue;
            }
            double prob = xyGaussian(pointDistance(point, center));
            int pos = 0;
            // Insertion into a list capped at number: equal scores keep the earlier letter first,
            // and the list never exceeds number entries.
            while (pos < letters.size() && letters.get(pos).second >= prob)
            {
                pos++;
            }
            if (pos < number)
            {
                letters.add(pos, new Pair<String, Double>(String.valueOf((char) ('a' + i)), prob));
                if (letters.size() > number)
                {
                    // Drops the entry pushed past the cap.
                    letters.remove(number);
                }
            }
        }
        return letters;
    }

    /**
     * Keeps the most probable entries and scales them so the best one is MAX_PROB; entries whose
     * probability underflows to 0 are dropped.
     */
    private Pair<List<String>, List<Double>> normalize(Map<String, Double> decoded, int number)
    {
        List<String> strings = new ArrayList<String>(decoded.keySet());
        List<Double> probs = new ArrayList<Double>(decoded.values());
        // Must leave the best first, since the trim below removes from the end.
        quickSortProb(strings, probs, 0, strings.size() - 1);
        while (strings.size() > number)
        {
            strings.remove(strings.size() - 1);
            probs.remove(probs.size() - 1);
        }
        if (!probs.isEmpty())
        {
            double best = probs.get(0);
            for (int i = 0; i < probs.size(); i++)
            {
                // Example: 0.02 and 0.01 become 0.99 and 0.495. A best of 0, when all underflowed,
                // sets every entry to 0.
                probs.set(i, best > 0.0d ? MAX_PROB * probs.get(i) / best : 0.0d);
            }
        }
        // Entries at 0 are dropped, so an all-underflow result comes back empty.
        removeZeroProb(strings, probs);
        return new Pair<List<String>, List<Double>>(strings, probs);
    }
}
