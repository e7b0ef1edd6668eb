/*
 * Plain holder for three tags, whose fields callers read and set directly.
 */
package com.galrivio.saudshuraim;

/**
 * Tags read from an audio file. A field is null when the file has no such tag.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
}
