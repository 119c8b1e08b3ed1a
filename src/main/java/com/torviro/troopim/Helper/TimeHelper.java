/*
 * Every public method goes through parse, which reads the stored pattern with a fresh
 * English-locale formatter and gives null for null or unreadable input, and through format, which
 * re-renders a parsed date in another pattern. Relative texts such as Today or "min ago" compare
 * the parsed time with the device clock through DateUtils. Formatting uses the default time zone
 * on both sides, so no zone shift occurs.
 */
package com.torviro.troopim.Helper;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the app's time stamps ("yyyy-MM-dd HH:mm:ss", optionally with a fraction) for display.
 * A text that does not parse is shown as it is.
 */
public class TimeHelper {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static TimeHelper timeHelper;

    /**
     * Lazily created single instance; synchronized so that two threads cannot each build one.
     */
    public static synchronized TimeHelper getInstance() {
        if (timeHelper == null) {
            timeHelper = new TimeHelper();
        }
        return timeHelper;
    }

    public String currentTime() {
        // A new formatter is built on each call, so the shared instance holds no SimpleDateFormat
        // state between threads.
        return new SimpleDateFormat(STORED, Locale.ENGLISH).format(new Date());
    }

    /** The parsed time stamp; an unreadable one counts as the epoch, so it sorts last. */
    public Date getCalenderFormat(String time) {
        Date date = parse(time);
        return date == null ? new Date(0) : date;
    }

    public String getMessagesTime(String time) {
        return format(time, "hh:mm a");
    }

    public String getTheMessageTime(String time) {
        return format(time, "dd MMM yyyy, hh:mm a");
    }

    public String getMessagesDateTime(String time) {
        Date date = parse(time);
        // A stamp from today shows only the time, such as "02:05 PM"; any other day also gets the
        // date, and an unreadable text falls through to format and comes back unchanged.
        if (date != null && DateUtils.isToday(date.getTime())) return format(time, "hh:mm a");
        return format(time, "dd MMM yyyy, hh:mm a");
    }

    /** A day header: Today, Yesterday or the date. */
    public String getMessagesDate(String time) {
        Date date = parse(time);
        if (date == null) return time;
        if (DateUtils.isToday(date.getTime())) return "Today";
        // Adding one day to a stamp from yesterday moves it into today, so isToday on the shifted
        // value detects yesterday.
        if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) return "Yesterday";
        return format(time, "dd MMM yyyy");
    }

    public String getMessagesDatesWith(String time) {
        return getMessagesDate(time);
    }

    public String getMessagesInfoDate(String time) {
        return format(time, "dd MMM yyyy");
    }

    public String getMessagesInfoDateTime(String time) {
        return format(time, "dd MMM yyyy, hh:mm a");
    }

    public String formatCopiedMsgTimeStamp(String time) {
        // The formatted stamp is put in square brackets; an unreadable text is bracketed as it is.
        return "[" + format(time, "dd/MM/yyyy, hh:mm a") + "]";
    }

    public String getFileDateTime(String time) {
        return format(time, "dd MMM yyyy, hh:mm a");
    }

    public String getFileSentDataTime(String time) {
        return format(time, "dd MMM yyyy, hh:mm a");
    }

    /** How long ago: "Just now", minutes, hours, or the date past a day. */
    public String getCommentTimeDiff(String time) {
        Date date = parse(time);
        if (date == null) return time;
        long diff = System.currentTimeMillis() - date.getTime();
        // A stamp in the future gives a negative difference and so also reads "Just now".
        if (diff < DateUtils.MINUTE_IN_MILLIS) return "Just now";
        // Integer division truncates: 119 999 ms gives 1, so "1 min ago".
        if (diff < DateUtils.HOUR_IN_MILLIS) return diff / DateUtils.MINUTE_IN_MILLIS + " min ago";
        // For example 5 400 000 ms (90 minutes) divided by 3 600 000 gives 1, so "1 hr ago".
        if (diff < DateUtils.DAY_IN_MILLIS) return diff / DateUtils.HOUR_IN_MILLIS + " hr ago";
        return format(time, "dd MMM yyyy");
    }

    public String getTheReqTime(String time) {
        return getCommentTimeDiff(time);
    }

    private Date parse(String time) {
        if (time == null) return null;
        try {
            // parse(String) reads from the start and ignores trailing text, so a fractional suffix
            // such as ".123" still parses; any exception becomes null.
            return new SimpleDateFormat(STORED, Locale.ENGLISH).parse(time.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private String format(String time, String pattern) {
        Date date = parse(time);
        return date == null ? time : new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }
}
