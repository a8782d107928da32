package com.selberio.track;

//accodring to String category
public enum StringType
{
	/**
	 * Consonant only.
	 */
	Consonant,      //单纯的声母
	/**
	 * Vowel only.
	 */
	Vowel,          //单纯的韵母
    /**
     * Single syllable.
     */
    Monosyllable;   //单纯的单音节
}
