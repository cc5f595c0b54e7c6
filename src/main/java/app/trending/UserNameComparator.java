/*
 * Orders broadcasts by user name, ignoring case, then by the id order of TrendingSortOrder.NONE.
 * Because of that tiebreak, several broadcasts from one user stay distinct in a TreeSet.
 */
package app.trending;

import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import java.util.Comparator;

/**
 * Broadcast Comparator comparing user name
 */
public final class UserNameComparator implements Comparator {

    public final static UserNameComparator BY_USERNAME = new UserNameComparator();

    @Override
    public final int compare(Object o1, Object o2) {

        BroadcastPublic p1 = (BroadcastPublic) o1;
        BroadcastPublic p2 = (BroadcastPublic) o2;
        final int eq_LT_GT = p1.getUser().getUsername().toLowerCase().compareTo(p2.getUser().getUsername().toLowerCase());

        if (eq_LT_GT == 0) {
            return TrendingSortOrder.NONE.comparator.compare(p1, p2);
        }
        return eq_LT_GT;
    }
}
