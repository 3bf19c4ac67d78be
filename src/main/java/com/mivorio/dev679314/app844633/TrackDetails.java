package com.mivorio.dev679314.app844633;

/**
 * Tags read from a track.
 */
public class TrackDetails {
    /**
     * Plain text as read; year is kept as text and not parsed.
     */
    public String artist;
    public String album;
    public String year;
}
