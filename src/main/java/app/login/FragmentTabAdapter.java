/*
 * Backs a tabbed pager with an ordered list of fragments, each wrapped in an entry that carries a
 * tab title and a per-adapter id. Adding appends an entry, and removing by id moves it into a map
 * keyed by that id. The pager reads count, fragment, title and item id by position from the same
 * list, so positions shift after a removal while ids stay fixed.
 */
package app.login;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    /**
     * Pairs a fragment with its title and an id taken from the adapter's shared counter, so ids
     * follow creation order and are not reused within one adapter.
     */
    public class TabEntry {
        public final Fragment fragment;
        public final String tag;
        public final int id;

        public TabEntry(final Fragment fragment, final String tag) {
            super();
            this.fragment = fragment;
            this.tag = tag;
            this.id = FragmentTabAdapter.this.nextId++;
        }

        @Override
        public String toString() {
            return this.fragment.toString() + ':' + this.id + '(' + this.tag + ')';
        }
    }

    public final List<TabEntry> fragments;
    public final Map<Integer, TabEntry> removedFragments;
    /**
     * The next id to hand out; it starts at 0 and only grows.
     */
    public int nextId;
    public LayoutInflater inflater;

    public FragmentTabAdapter(final Context context, final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragments = new ArrayList<TabEntry>();
        this.removedFragments = new HashMap<Integer, TabEntry>();
        this.nextId = 0;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public long getItemId(final int position) {
        // The id is returned rather than the position, so an entry keeps its item id after earlier
        // tabs are removed. For example, with ids 0, 1 and 2 and id 1 removed, position 1 reports
        // id 2.
        final TabEntry tabEntry = this.fragments.get(position);
        return (tabEntry != null) ? ((long) tabEntry.id) : -2L;
    }

    @Override
    public Fragment getItem(final int position) {
        return this.fragments.get(position).fragment;
    }

    /**
     * The tab's title is the tag it was added with.
     */
    @Override
    public CharSequence getPageTitle(final int position) {
        return this.fragments.get(position).tag;
    }

    public void addFragment(final Fragment fragment, final String tag) {
        this.fragments.add(new TabEntry(fragment, tag));
    }

    /**
     * Removes the first entry with a matching id and keeps it in removedFragments; an unknown id
     * changes nothing.
     */
    public void removeFragment(final int id) {
        for (final TabEntry tabEntry : this.fragments) {
            if (tabEntry.id == id) {
                this.fragments.remove(tabEntry);
                this.removedFragments.put(id, tabEntry);
                // Leaving the loop right after removing is needed, because continuing to iterate
                // the list after changing it would throw ConcurrentModificationException.
                break;
            }
        }
    }
}
