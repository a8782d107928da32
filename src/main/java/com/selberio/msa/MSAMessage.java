/*
 * Event carrying MSAJob's parsed MSAData to MSAManager; null marks cancellation.
 */
package com.selberio.msa;

/**
 * MSA Message
 */
public class MSAMessage {

    public MSAData Data;

    public MSAMessage(MSAData data) {
        Data = data;
    }
}
