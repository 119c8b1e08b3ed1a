/*
 * Names six playback quality levels. Ordinals follow declaration order, from small first to
 * highres last.
 */
package com.torviro.troopim.activity.chat.singleChat.model;

/**
     * Playback quality levels.
     */

public enum  PlaybackQuality {
    small,
    medium,
    large,
    hd720,
    hd1080,
    highres
}
