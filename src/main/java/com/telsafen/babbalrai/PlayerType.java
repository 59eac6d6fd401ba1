/*
 * Declares the player's audio source types; STREAM is the only one.
 */
package com.telsafen.babbalrai;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
