package app.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Text helpers for names, titles and counts shown in lists and used in queries.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Control characters become spaces and the ends are trimmed; null stays null. */
    public static String sanitize(String text) {
        return text == null ? null : text.replaceAll("\\p{Cntrl}", " ").trim();
    }

    /** Counts from a thousand on are shortened: 950 stays "950", 1250 gives "1.2K", 3400000 "3.4M". */
    public static String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return (count / 100) / 10.0 + "K";
        }
        return (count / 100000) / 10.0 + "M";
    }

    /** The date and time in the short form of the device's locale; an unknown time gives "". */
    public static String formatTime(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /** Query arguments must all be given: a null one throws NullPointerException. */
    public static void verify(Object[] values) {
        for (Object value : values) {
            if (value == null) {
                throw new NullPointerException("Missing query argument");
            }
        }
    }

    /** Joins query arguments for a debug line. */
    public static String logArgs(String[] args) {
        return String.join(", ", args);
    }
}
