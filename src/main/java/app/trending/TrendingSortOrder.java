/*
 * Lists the trending sort choices, each tied to a menu item id and a broadcast comparator. The
 * comparators are set in a static block once the constants exist. NAME, TIME and VIEWS break ties
 * with NONE's id comparator.
 */
package app.trending;

import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.data.BroadcastPublic;

import java.util.Comparator;

public enum TrendingSortOrder {
    NONE(R.id.trending_no_sort),
    NAME(R.id.trending_sort_by_name),
    TIME(R.id.trending_sort_by_time),
    VIEWS(R.id.trending_sort_by_views);

    public final int menuId;
    public Comparator<BroadcastPublic> comparator;

    static {
        TrendingSortOrder.NONE.comparator = TrendingComparator.BY_ID;
        TrendingSortOrder.NAME.comparator = UserNameComparator.BY_USERNAME;
        TrendingSortOrder.TIME.comparator = StartTimeComparator.BY_START_TIME;
        TrendingSortOrder.VIEWS.comparator = TrendingComparator.BY_WATCHERS;
    }

    TrendingSortOrder(final int menuId) {
        this.menuId = menuId;
    }
}
