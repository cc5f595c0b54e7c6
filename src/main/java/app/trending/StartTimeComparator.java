/*
 * Orders broadcasts by start time, newest first. Ties fall back to the id order of
 * TrendingSortOrder.NONE, so two different broadcasts starting at the same instant never compare
 * equal and both stay in a TreeSet.
 */
package app.trending;

import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import java.util.Comparator;

/**
 * Broadcast Comparator comparing start time
 */
public final class StartTimeComparator implements Comparator {

    public final static StartTimeComparator BY_START_TIME = new StartTimeComparator();

    @Override
    @SuppressWarnings("unchecked")
    public final int compare(Object o1, Object o2) {
        BroadcastPublic p1 = (BroadcastPublic) o1;
        BroadcastPublic p2 = (BroadcastPublic) o2;
        // newer broadcasts first
        final int first = Long.compare(p2.getBroadcast().getStart().getTime(), p1.getBroadcast().getStart().getTime());
        if (first == 0) {
            return TrendingSortOrder.NONE.comparator.compare(p1, p2);
        }
        return first;
    }
}
