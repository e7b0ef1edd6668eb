/*
 * Defines two play modes. A renamed constant no longer matches the preference values already
 * stored.
 */
package com.galrivio.saudshuraim;

/**
 * How an episode is played: streamed from its address, or downloaded first and played from
 * the cache. Stored by name as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
