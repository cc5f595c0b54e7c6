/*
 * Holds four orderings chosen by mode. The id and viewer-count modes compare broadcasts, while the
 * tail and natural modes compare Strings, and each mode casts its arguments to that type. The
 * broadcast modes back the NONE and VIEWS sort orders, and viewer-count ties fall back to id
 * order.
 */
package app.trending;

import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import java.util.Comparator;

public final class TrendingComparator implements Comparator {
    private static final int MODE_TAIL_ORDER = 2;
    public final int mode;
    private final static int MODE_ID = 0;
    private final static int MODE_WATCHERS = 1;
    private final static int MODE_NATURAL = 3;

    public final static TrendingComparator BY_ID = new TrendingComparator(MODE_ID);
    public final static TrendingComparator BY_WATCHERS = new TrendingComparator(MODE_WATCHERS);
    public final static TrendingComparator BY_TAIL_ORDER = new TrendingComparator(MODE_TAIL_ORDER);
    public final static TrendingComparator BY_NATURAL = new TrendingComparator(MODE_NATURAL);

    public TrendingComparator(final int mode) {
        this.mode = mode;
    }

    public final int compare(final Object o1, final Object o2) {
        switch (mode) {
            case MODE_ID: {
                BroadcastPublic p1 = (BroadcastPublic) o1;
                BroadcastPublic p2 = (BroadcastPublic) o2;
                // Ids are compared in lower case, so in a set ordered this way two ids that differ
                // only in case count as one entry.
                final int eq_LT_GT = p1.getBroadcast().getId().toLowerCase().compareTo(p2.getBroadcast().getId().toLowerCase());
                return eq_LT_GT;
            }
            case MODE_WATCHERS: {
                BroadcastPublic p1 = (BroadcastPublic) o1;
                BroadcastPublic p2 = (BroadcastPublic) o2;
                // p2 - p1 instead of p1 - p2 because we want stuff with more views to *appear first* (i.e. default sort order needs to be descending)
                final int compared = p2.getNumWatching() - p1.getNumWatching();
                if (compared == 0) {
                    return TrendingSortOrder.NONE.comparator.compare(p1, p2);
                }
                return compared;
            }
            case MODE_TAIL_ORDER: {
                String s1 = (String) o1;
                String s2 = (String) o2;

                int l1 = s1.length();
                int l2 = s2.length();

                int lmin = Math.min(l1, l2);

                // the first four characters are not compared
                for (int i = 4; i < lmin; ++i) {
                    int s1_extracted_char = (int) s1.charAt(i);
                    int s2_extracted_char = (int) s2.charAt(i);
                    if (s1_extracted_char != s2_extracted_char) {
                        return s1_extracted_char < s2_extracted_char ? -1 : 1;
                    }
                }

                // At this point, the compared characters are equal.
                // Check remaining length.
                if (l1 != l2) {
                    // When all compared characters are equal, the shorter string sorts first.
                    return l1 < l2 ? -1 : 1;
                } else {
                    // Everything is equal. s1 == s2
                    return 0;
                }
            }
            case MODE_NATURAL: // fall-through
            // Any unknown mode falls back to plain String order.
            default:
                return (((String) o1).compareTo((String) o2));
        }
    }
}
