package com.talrebex.galratix;

/**
 * Receives one collected GalraTixRecord per call. The record's fields are mutable.
 */
public interface OnGalraTixCollectedListener {
    void onGalraTixCollected(GalraTixRecord record);
}
