/*
 * Parses and formats timestamps embedded in underscore-separated file names, compares calendar
 * days, and escapes text for HTML.
 */
package de.alsanor.SpyWebCamStandard.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimestampUtils {
    public static String formatDateTime(final String filename) {
        return String.format("%1$tF %1$tT", parseTimestamp(filename));
    }

    /**
     * Compares only year and day-of-year, each in its calendar's own time zone.
     */
    public static boolean isSameDay(Calendar day1, Calendar day2) {
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(final String filename) {
        return String.format("%1$tT", parseTimestamp(filename));
    }

    /**
     * Expects prefix_YYYY_MM_DD_hh_mm_ss, with fields 1 to 6 numeric. A null name gives the
     * current time, fewer than 7 fields give a fixed fallback date, and non-numeric fields throw
     * NumberFormatException.
     */
    public static Calendar parseTimestamp(final String filename) {
        if (filename == null)
            return GregorianCalendar.getInstance();
        String p[] = filename.split("_");
        if (p.length < 7)
            return new GregorianCalendar(2000, 0, 1);
        int yyyy = Integer.parseInt(p[1]);
        int month = Integer.parseInt(p[2]);
        int day = Integer.parseInt(p[3]);
        int hour = Integer.parseInt(p[4]);
        int minute = Integer.parseInt(p[5]);
        int second = Integer.parseInt(p[6]);
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so "03" becomes 2. Milliseconds keep the current time's
        // value because set does not clear them.
        c.set(yyyy, month - 1, day, hour, minute, second);
        return c;
    }

    public static String escapeHtml(String s) {
        if (s == null)
            return "";
        // Ampersands are replaced first so that the entities added afterwards are not escaped a
        // second time.
        s = s.replace("&", "&amp;");
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        s = s.replace("'", "&#39;");
        s = s.replace("\"", "&quot;");
        return s;
    }
}
