package com.brarodor.acc;

/** How a podcast episode is played: streamed from its URL, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
