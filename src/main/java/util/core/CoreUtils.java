/*
 * Holds static helpers: a null check that throws with a given message, a builder of US-locale
 * date-time formats from DateFormat style constants, and a binary search over an int array that
 * maps a position to an index.
 */
package util.core;

import f7.y_2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import q6.f_2;

public class CoreUtils {

  /**
   * Return the object, or throw if it is null.
   * @param obj Object.
   * @param message Error message.
   */
  public static <T> T requireNonNull(T obj, String message) {
    if (null == obj)
      throw new NullPointerException(message);

    return obj;
  }

  /**
   * Get formatted date-time.
   * @param dateStyle Date format.
   * @param timeStyle Time format.
   */
  public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle) {
    StringBuilder builder = new StringBuilder();
    String dateFormat;

    switch (dateStyle) {
      case DateFormat.FULL:
        dateFormat = "EEEE, MMMM d, yyyy";
        break;

      case SimpleDateFormat.LONG:
        dateFormat = "MMMM d, yyyy";
        break;

      case DateFormat.MEDIUM:
        dateFormat = "MMM d, yyyy";
        break;

      case DateFormat.SHORT:
        dateFormat = "M/d/yy";
        break;

      default:
        throw new IllegalArgumentException(androidx.appcompat.widget.y_2.a(
            "Unknown DateFormat style: ",
            dateStyle
        ));
    }

    String timeFormat;
    // The pattern is the date part, a space, then the time part; for example, MEDIUM and SHORT
    // give "MMM d, yyyy h:mm a".
    builder.append(dateFormat);
    builder.append(" ");

    switch (timeStyle) {
      case DateFormat.FULL:
      // FULL and LONG share one time pattern, the only one that includes a zone.
      case DateFormat.LONG:
        timeFormat = "h:mm:ss a z";
        break;

      case DateFormat.MEDIUM:
        timeFormat = "h:mm:ss a";
        break;

      case DateFormat.SHORT:
        timeFormat = "h:mm a";
        break;

      default:
        throw new IllegalArgumentException(androidx.appcompat.widget.y_2.a(
            "Unknown DateFormat style: ",
            timeStyle
        ));
    }

    timeFormat = builder.append(timeFormat).toString();

    return new SimpleDateFormat(
        timeFormat,
        Locale.US
    );
  }

  /**
   * Segment index.
   * @param _this Byte string.
   * @param i Byte position.
   */
  public static final int binarySearchSegment(f7.y_2 _this, int i) {
    f_2.checkParameterIsNotNull(_this, "$this$segment");
    int[] directory = _this.h;
    // Searches indices 0 to _this.g.length - 1 of _this.h for i + 1; when g is empty, the loop is
    // skipped and 0 is returned.
    int value = i + 1;
    int high = _this.g.length;
    f_2.checkParameterIsNotNull(directory, "$this$binarySearch");
    int low = 0;

    for (high -= 1; low <= high; ) {
      int i1 = (low + high) >>> 1;
      int element = directory[i1];

      if (element >= value)
        if (element > value)
          high = i1 - 1;
        else
          return i1;
      else
        low = i1 + 1;
    }

    // Not found: convert the insertion point back to a segment index.
    int index = -low - 1;
    // index is always negative here, so ~index returns low, the position of the first entry above
    // i + 1. For example, with h {3, 7, 10} and i = 4, the search ends with low 1 and returns 1.
    return index < 0 ? ~index : index;
  }
}
