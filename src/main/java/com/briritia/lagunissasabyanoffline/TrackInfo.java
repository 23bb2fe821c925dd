package com.briritia.lagunissasabyanoffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a Shoutcast stream, as its server's status page /7.html gives it: a body of
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(new int[6], "");
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    /** 1 while the source is up (online), 0 when the server has no source. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    private TrackInfo(int[] values, String songTitle) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /**
     * The marker for "no stream status", compared by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page. The song title is the rest of the line after the sixth comma, so it
     * may hold commas itself. Returns null when the page is not a status page.
     */
    static TrackInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(values, fields[6].trim());
    }
}
