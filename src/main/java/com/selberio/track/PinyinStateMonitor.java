package com.selberio.track;

import android.util.Pair;

import com.selberio.module.SingletonManager;
import com.selberio.twoStroke.PinyinStringDecoder;
import com.selberio.twoStroke.PinyinTokenization;

import java.util.ArrayList;
import java.util.List;

/*
 * this class is responsible for monitoring which part of the pinyin it is and get the corresponding pinyin corresponding to your character possibilities. 
 * we set three states: Pinyin, Vowel, Consonant; a consonant followed by a vowel is decoded with the hmm model
 * 
 */

public class PinyinStateMonitor implements SingletonManager.SingletonInterface 
{	
	/**
	 * State and buffered input are static, so they are shared by every instance and survive
	 * releaseSingleton.
	 */
	private static PinyinState mpreviousState = PinyinState.Pinyin;
	
	private static List<Pair<List<String>,List<Double>>> mpreviousInput = new ArrayList<Pair<List<String>,List<Double>>>();
	
	private PinyinStringDecoder mPinyinStringDecoder;
	
    private PinyinStateMonitor()
    {
    	mPinyinStringDecoder = new PinyinStringDecoder();
    }
    
    public static PinyinStateMonitor getInstance() {
    	PinyinStateMonitor pinyinStateMonitor = (PinyinStateMonitor) SingletonManager
                .getInstance()
                .getSingletonInstance(PinyinStateMonitor.class);

        if (pinyinStateMonitor == null) {

        	pinyinStateMonitor = new PinyinStateMonitor();
            SingletonManager.getInstance().registerSingletonInstance(PinyinStateMonitor.class, pinyinStateMonitor);
        }

        return pinyinStateMonitor;
    }

    @Override
    public void releaseSingleton() {
    	mPinyinStringDecoder = null;
    }
    
    /**
     * Only Pinyin, Consonant and Vowel are tracked; the HMM decoder runs only on a consonant
     * followed by a vowel.
     */
    private static enum PinyinState
    {
    	Pinyin,
    	Vowel,
    	Consonant
    }
    
 // this function needs to receive the candidate string of this time, to get and return a new chained Pinyin character and its possibility
    public Pair<List<String>,List<Double>> onNewString( Pair<List<String>,List<Double>> pinyinStringAndPosibility)
    {
    	Pair<List<String>,List<Double>> newStringAndPosibility;
    	
    	//if it's null or empty, do not handle it
    	if(pinyinStringAndPosibility == null || pinyinStringAndPosibility.first.size() == 0)
        {
        	return pinyinStringAndPosibility;
        }
    	
    	else if(mpreviousState.equals(PinyinState.Pinyin))
    	{
    		if(PinyinTokenization.IsShengMu(pinyinStringAndPosibility.first.get(0)))
        	{
        		mpreviousState = PinyinState.Consonant;
        		mpreviousInput.add(pinyinStringAndPosibility);
        	}
    		newStringAndPosibility = new Pair<List<String>, List<Double>>(pinyinStringAndPosibility.first,pinyinStringAndPosibility.second);
    	}
    	
    	else if(mpreviousState.equals(PinyinState.Consonant))
    	{
    		// A vowel of one character does not complete the syllable; the input is then handled
    		// by the branch below.
    		if(PinyinTokenization.IsYunMu(pinyinStringAndPosibility.first.get(0)) && pinyinStringAndPosibility.first.get(0).length() > 1)
    		{
    			mpreviousState = PinyinState.Vowel;
    			mpreviousInput.add(pinyinStringAndPosibility);
    			// Decodes the buffered consonant and vowel inputs together, then clears the buffer
    			// so the next syllable starts empty.
    			newStringAndPosibility = mPinyinStringDecoder.hmmDecoder(mpreviousInput);
    			mpreviousInput.clear();
    		}
    		else if(PinyinTokenization.IsShengMu(pinyinStringAndPosibility.first.get(0)))
    		{
    			// A second consonant replaces the buffered one, so only the latest consonant pairs
    			// with the next vowel.
    			mpreviousInput.clear();
    			mpreviousInput.add(pinyinStringAndPosibility);
    			newStringAndPosibility = new Pair<List<String>, List<Double>>(pinyinStringAndPosibility.first,pinyinStringAndPosibility.second);
    		}
    		else
    		{
    			mpreviousInput.clear();
    			mpreviousState = PinyinState.Pinyin;
    			newStringAndPosibility = new Pair<List<String>, List<Double>>(pinyinStringAndPosibility.first,pinyinStringAndPosibility.second);
    		}
    	}
    	else
    	{    		
    		// Vowel state: a consonant starts a new syllable, and anything else returns to Pinyin.
    		if(PinyinTokenization.IsShengMu(pinyinStringAndPosibility.first.get(0)))
            {
            	mpreviousInput.add(pinyinStringAndPosibility);
            	mpreviousState = PinyinState.Consonant;
            }
            else
            {
            	mpreviousState = PinyinState.Pinyin;
            }
    		newStringAndPosibility = new Pair<List<String>, List<Double>>(pinyinStringAndPosibility.first,pinyinStringAndPosibility.second);
    	}
    	
    	return newStringAndPosibility;
    }
    
 // call this function when deleting to clear the previous pinyin state and reset the previous state inputs
    public void onBackSpace()
    {
    	mpreviousState = PinyinState.Pinyin;
    	mpreviousInput.clear();
    }
}
