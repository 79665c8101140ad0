/*
 * Supplies a pager with one SessionsListFragment per SessionPage in mSessionPages. Fragments are
 * cached by page position and rebuilt when missing or when their session data no longer equals the
 * page's values. The latest search text and filters document are kept so new fragments start with
 * them, and search and filter also push them to every cached fragment. updateList replaces the
 * pages and, because getItemPosition always returns POSITION_NONE, makes the pager rebuild every
 * page through getItem.
 */
package com.prirero.android.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Pair;

import com.prirero.android.fragments.SessionsListFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SessionsViewPagerAdapter extends FragmentStatePagerAdapter {

    protected static final String TAG = SessionsViewPagerAdapter.class.getSimpleName();

    protected Context mContext;
    protected NavDocument mNavDoc;
    protected List<SessionsNavFragment.SessionPage> mSessionPages = new ArrayList<>();
    /**
     * Cache keyed by page position; a missing entry only means getItem builds a new fragment.
     */
    protected WeakHashMap<Integer, SessionsListFragment> mSessionsListFragments = new WeakHashMap<>();

    protected String mSearch;
    protected FiltersDocument mFiltersDocument;

    public SessionsViewPagerAdapter(FragmentManager fm, Context ctx, NavDocument navDoc) {
        super(fm);
        this.mContext = ctx;
        this.mNavDoc = navDoc;
    }

    @Override
    public SessionsListFragment getItem(int pagePosition) {
        SessionsListFragment sessionsListFragment = null;
        // With no pages, getItem returns null.
        if (mSessionPages != null && mSessionPages.size() != 0) {
            sessionsListFragment = mSessionsListFragments.get(pagePosition);
            final ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> newSingleDaySessionData = mSessionPages.get(pagePosition).getValues();
            // The lists are compared with equals, so a page whose values compare equal keeps its
            // cached fragment.
            if (sessionsListFragment == null || !sessionsListFragment.getSessionsData().equals(newSingleDaySessionData)) {
                sessionsListFragment = SessionsListFragment.newInstance(mNavDoc, newSingleDaySessionData, mSearch, mFiltersDocument);
                mSessionsListFragments.put(pagePosition, sessionsListFragment);
            }
        }
        return sessionsListFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes notifyDataSetChanged drop and recreate
        // all pages.
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        return mSessionPages.size();
    }

    @Override
    public String getPageTitle(int position) {
        return mSessionPages.get(position).getTitle();
    }

    public List<SessionsNavFragment.SessionPage> getSessionPages() {
        return mSessionPages;
    }

    /**
     * Stored first so fragments created later also get the search, then sent to every cached
     * fragment.
     */
    public void search(String search) {
        this.mSearch = search;
        if (this.mSessionsListFragments != null) {
            for (SessionsListFragment cachedSessionsListFragment : this.mSessionsListFragments.values()) {
                cachedSessionsListFragment.search(search);
            }
        }
    }

    /**
     * Same pattern as search: kept for fragments created later and sent to every cached fragment.
     */
    public void filter(FiltersDocument filtersDocument) {
        this.mFiltersDocument = filtersDocument;
        if (this.mSessionsListFragments != null) {
            for (Map.Entry<Integer, SessionsListFragment> entry : this.mSessionsListFragments.entrySet()) {
                entry.getValue().filter(filtersDocument);
            }
        }
    }

    public void updateList(List<SessionsNavFragment.SessionPage> list) {
        try {
            mSessionPages.clear();
            mSessionPages.addAll(list);
            this.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            PrireRoLog.e(TAG, "Fragment not in Fragment manager anymore");
        }
    }
}
