/*
 * Values start as zero and empty strings; parse fills only the stream counts and songTitle,
 * leaving title, artist, album and year empty, while the single empty() instance stands for no
 * result.
 */
package com.mivorio.dev616728.app618328;

/**
 * What a track info lookup found: a live stream's statistics from its server's /7.html page, or a
 * file's artist, album and year.
 */
public class Entry {
    private static final Entry EMPTY = new Entry();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /** A file's own title; streams name their song instead. */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    private String songTitle = "";

    /** The one shared entry that stands for no information; the screens compare it by reference. */
    public static Entry empty() {
        return EMPTY;
    }

    /**
     * Reads the body of a /7.html page:
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * The song title may itself hold commas. Throws IllegalArgumentException when malformed.
     */
    static Entry parse(String body) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas in the last field:
        // "<body>3,1,10,100,5,128,Song, Live</body>" gives songTitle "Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a /7.html page: " + body);
        }

        Entry entry = new Entry();
        // Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
        // so a non-number in any of the six counts is reported the same way as a short page.
        entry.currentListeners = Integer.parseInt(fields[0].trim());
        entry.streamStatus = Integer.parseInt(fields[1].trim());
        entry.peakListeners = Integer.parseInt(fields[2].trim());
        entry.maxListeners = Integer.parseInt(fields[3].trim());
        entry.uniqueListeners = Integer.parseInt(fields[4].trim());
        entry.bitrate = Integer.parseInt(fields[5].trim());
        entry.songTitle = fields[6].trim();
        return entry;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
