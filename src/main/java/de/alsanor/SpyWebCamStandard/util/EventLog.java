/*
 * Keeps a single in-memory log of the most recent messages with timestamps and renders it as HTML
 * table rows. logError and logException also write to the Android log.
 */
package de.alsanor.SpyWebCamStandard.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventLog {

    static EventLog instance = new EventLog();
    static int maxEntries = 100;
    List<Entry> entries = new ArrayList<EventLog.Entry>();

    public class Entry {
        public Date time;
        public String message;
    }

    /**
     * Produces only row elements, so the caller supplies the table. Times are formatted as
     * year-month-day hour:minute:second, and messages are HTML-escaped.
     */
    public static String toHtml() {

        StringBuilder result = new StringBuilder();

        for (Entry e : instance.entries) {
            result.append("<tr><td>"
                    + String.format("%1$tF %1$tT", e.time) + "</td><td>"
                    + TimestampUtils.escapeHtml(e.message) + "</td></tr>");
        }

        return result.toString();
    }

    public static void log(String message) {
        instance.addEntry(message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
        instance.addEntry(message);
    }

    public static void logException(String tag, String message, Throwable ex) {
        Log.e(tag, message, ex);
        // If the exception has no message, the entry ends in ": null".
        instance.addEntry(message + ": " + ex.getMessage());
    }

    void addEntry(String message) {
        Entry e = new Entry();
        e.time = new Date();
        e.message = message;
        entries.add(e);

        // Drops the oldest entry, keeping at most maxEntries = 100.
        if (entries.size() > maxEntries)
            entries.remove(0);
    }
}
