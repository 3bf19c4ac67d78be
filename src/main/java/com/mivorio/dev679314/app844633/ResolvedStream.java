package com.mivorio.dev679314.app844633;

/**
 * What a live stream's server says about it on its status page.
 */
public class ResolvedStream {
    /**
     * Shared by every caller of empty(); its public fields must not be written, or all holders see
     * the change.
     */
    private static final ResolvedStream EMPTY = new ResolvedStream();

    public int currentListeners;
    /** 0 while the stream is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts empty so getSongTitle never returns null.
     */
    private String songTitle = "";

    /**
     * The one value that stands for "no stream info"; compare with ==.
     */
    static ResolvedStream empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
