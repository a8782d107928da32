/*
 * Holds three public lists (first letters, directions, possible pinyin) set through the
 * constructor; the no-argument constructor gives three empty ArrayLists.
 */
package com.selberio.track;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class Track
{
    public List<String> firstLettersList;
    public List<Integer> directionsList;
    public List<String> possiblePinyinList;

    public Track(List<String> iFirstLettersList, List<Integer> iDirectionsList, List<String> ipossiblePinyinList)
    {
        firstLettersList = iFirstLettersList;
        directionsList = iDirectionsList;
        possiblePinyinList = ipossiblePinyinList;
    }

    public Track()
    {
        this(new ArrayList<String>(), new ArrayList<Integer>(), new ArrayList<String>());
    }

    /**
     * Returns null for a null or empty coordinate list; otherwise returns the stored
     * directionsList as it is, without reading the coordinates.
     */
    public List<Integer> getDirectionList(List<Pair<Integer, Integer>> coodinatePair)
    {
        if (coodinatePair == null || coodinatePair.size() == 0)
        {
            return null;
        }
        for (int i = 1; i < coodinatePair.size(); i++)
        {
        }
        return directionsList;
    }

    /**
     * Returns the stored possiblePinyinList; both parameters are ignored, and firstLettersList
     * here shadows the field.
     */
    public List<String> getPossiblePinyinList(List<String> firstLettersList, List<Integer> directionsList)
    {
        return possiblePinyinList;
    }
}
