/*
 * Shows one set of session rows in an ExpandableListView, narrowed by search text and filter
 * selections through the adapter's filter. newInstance puts only the nav document in the arguments
 * Bundle; data, search text, template and filters live in plain fields, so a fragment built by the
 * default constructor has no data and onCreateView returns null. onCreateView builds the adapter,
 * reapplies those stored settings, routes group and child clicks to the document's event specs,
 * and expands or collapses each group. search and filter post to SearchHandler, which runs the
 * adapter's filter. onFilteringFinished shows or hides a "nothing matches" placeholder.
 */
package com.prirero.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.adapters.FilteringFinishedListener;
import com.prirero.android.adapters.SessionsModelAdapter;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.CoreFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionsListFragment extends CoreFragment  implements FilteringFinishedListener {
    private SessionsListViewHolder mHolder;
    /**
     * Set only by newInstance and not saved in the arguments, so it is null in a fragment
     * recreated through the default constructor.
     */
    protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> mSessionsData;
    protected SessionsModelAdapter mSessionsModelAdapter;
    protected SearchHandler mSearchHandler;
    protected String mSearchTemplate;
    /**
     * Latest search text, kept so it can be applied when the view and adapter are built.
     */
    protected String mSearch;
    protected FiltersDocument mFiltersDocument;

    public List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> getSessionsData() {
        return mSessionsData;
    }

    public SessionsListFragment() {
    }

    public static class SessionsListViewHolder extends CoreFragmentView.FragmentViewHolder {
        protected final ExpandableListView listView;
        private final TextView noDataTitle;
        private final TextView noDataDescription;
        private final Button noDataButton;

        public SessionsListViewHolder(View view) {
            super(view);
            listView = (ExpandableListView) view.findViewById(R.id.list);
            noDataTitle = (TextView) view.findViewById(R.id.no_data_title);
            noDataDescription = (TextView) view.findViewById(R.id.no_data_description);
            noDataButton = (Button) view.findViewById(R.id.no_data_button);
        }
    }

    public NavDocument getNavDoc() {
        // The nav document is the only state stored in the arguments Bundle.
        return (NavDocument) getArguments().getSerializable("nav_doc");
    }

    public static SessionsListFragment newInstance(NavDocument navDoc, ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> singleDaySessionData,
                                                   String search, FiltersDocument filtersDocument) {
        SessionsListFragment sessionsListFragment = new SessionsListFragment();
        Bundle b = new Bundle();
        b.putSerializable("nav_doc", navDoc);
        sessionsListFragment.setArguments(b);
        sessionsListFragment.mSearchTemplate = navDoc.getSearchTemplate();
        sessionsListFragment.mSearch = search;
        sessionsListFragment.mFiltersDocument = filtersDocument;
        sessionsListFragment.mSessionsData = singleDaySessionData;
        sessionsListFragment.setOwnToolbar(false);
        return sessionsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With no data no view is inflated and the fragment shows nothing.
        if (getSessionsData() == null) {
            // we can't render fragment without data
            return null;
        }

        FrameLayout containerView = (FrameLayout) inflater.inflate(R.layout.fragment_sessions_list, container, false);
        mHolder = new SessionsListViewHolder(containerView);
        mSearchHandler = new SearchHandler();

        mSessionsModelAdapter = new SessionsModelAdapter(this, getActivity(), getNavDoc(), getSessionsData());
        mHolder.listView.setAdapter((ExpandableListAdapter) mSessionsModelAdapter);
        // The template is applied before search and filter, each of which schedules a filter pass.
        if (mSearchTemplate != null) {
            setSearchTemplate(mSearchTemplate);
        }

        if (mSearch != null) {
            search(mSearch);
        }

        // filter removes the 500 ms message that search queued and posts a null-text message with
        // no delay, so with both set a single immediate pass runs, using the search text already
        // stored on the filter.
        if (mFiltersDocument != null) {
            filter(mFiltersDocument);
        }

        final Context context = mHolder.listView.getContext();
        mHolder.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Each group is a Pair whose second element is the row's value map.
                return runClickEvents((Map<String, Object>) ((Pair) mSessionsModelAdapter.getGroup(groupPosition)).second, context);
            }
        });
        mHolder.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return runClickEvents(mSessionsModelAdapter.getChild(groupPosition, childPosition).second, context);
            }
        });

        int grpCount = mSessionsModelAdapter.getGroupCount();
        RenderValues rv = new RenderValues();
        // Each group's "expanded" mapping is rendered as a Mustache template with its row values,
        // and only the exact string "true" expands it. For example, "{{open}}" with open = "true"
        // expands; "false", a missing mapping or any exception collapses. rv is shared across
        // groups and putAll only adds, so keys from earlier rows stay visible to later rows that
        // lack them.
        for (int grpIndex = 0; grpIndex < grpCount; grpIndex++) {
            boolean expand = false;
            try {
                Map<String, Object> renderValues = (Map<String, Object>) ((Pair) mSessionsModelAdapter.getGroup(grpIndex)).second;
                Map<String, Object> rowMappings = mSessionsModelAdapter.getRenderMappings(renderValues);
                String str = (String) ((Map<String, Object>) rowMappings.get("mapping")).get("expanded");
                rv.putAll(renderValues);
                str = MustacheHelper.execute(str, rv);
                if ("true".equals(str)) {
                    expand = true;
                }
            } catch (Exception e) {
                PrireRoLog.d(TAG, "No expand value for the row");
            }
            if (expand) {
                mHolder.listView.expandGroup(grpIndex);
            } else {
                mHolder.listView.collapseGroup(grpIndex);
            }
        }

        // Refreshes the list after the groups have been expanded or collapsed.
        mSessionsModelAdapter.notifyDataSetChanged();


        return mHolder.getView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setNavMenu() {
    }

    /**
     * Returns true only when events ran. For Master and Master2 rows it returns false, so a group
     * click falls through to the list's own expand and collapse handling. A failure while reading
     * the type or running events is logged and also returns false.
     */
    protected boolean runClickEvents(Map<String, Object> singleSessionData, Context context) {
        boolean runEvents = false;
        try {
            SessionsNavFragment.SessionType singleSessionType = SessionsNavFragment.SessionType.fromSingleSessionData(singleSessionData);
            if ((singleSessionType == SessionsNavFragment.SessionType.Master) ||
                    (singleSessionType == SessionsNavFragment.SessionType.Master2))  {
                // master sessions run no events
            }
            else {
                NavEventsUtils.runEvents(getNavDoc().getNavEventSpecs(), new RenderValues(singleSessionData), context);
                runEvents = true;
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process event specs", e);
        }

        return runEvents;
    }
    /**
     * Texts and the button listener are set up before the placeholder views become visible.
     */
    public void showNothingMatchPlaceholder() {
        setNothingMatchData();
        mHolder.noDataTitle.setVisibility(View.VISIBLE);
        mHolder.noDataDescription.setVisibility(View.VISIBLE);
        mHolder.noDataButton.setVisibility(View.VISIBLE);
    }

    public void hideNothingMatchPlaceholder() {
        mHolder.noDataTitle.setVisibility(View.GONE);
        mHolder.noDataDescription.setVisibility(View.GONE);
        mHolder.noDataButton.setVisibility(View.GONE);
    }

    @Override
    public void onFilteringFinished(FilterResult result) {
        // NOTHING_MATCH_SEARCH leaves the placeholder in its current state; any other result
        // except NOTHING_MATCH_FILTERS hides it.
        if (result == FilterResult.NOTHING_MATCH_FILTERS) {
            showNothingMatchPlaceholder();
        } else if (result != FilterResult.NOTHING_MATCH_SEARCH){
            hideNothingMatchPlaceholder();
        }
    }

    /**
     * Each of the three texts falls back on its own: the nav document's placeholder value if
     * non-null, otherwise the translated default.
     */
    protected void setNothingMatchData() {
        String defaultNothingMatchTitle = getTrHelper().find("list_nav.noresults.title");
        String defaultNothingMatchDescription = getTrHelper().find("list_nav.noresults.subtitle");
        String defaultButtonCaption = getTrHelper().find("list_nav.noresults.button");

        String nothingMatchTitle;
        String nothingMatchDescription;
        String buttonCaption;
        NoDataPlaceholder hint;
        hint = getNavDoc().getNothingMatchPlaceholder();
        if (hint != null && hint.getTitle() != null) {
            nothingMatchTitle = hint.getTitle();
        }
        else {
            nothingMatchTitle = defaultNothingMatchTitle;
        }
        mHolder.noDataTitle.setText(nothingMatchTitle);

        if (hint != null && hint.getDescription() != null) {
            nothingMatchDescription = hint.getDescription();
        }
        else {
            nothingMatchDescription = defaultNothingMatchDescription;
        }
        mHolder.noDataDescription.setText(nothingMatchDescription);

        if (hint != null && hint.getButtonCaption() != null) {
            buttonCaption = hint.getButtonCaption();
        }
        else {
            buttonCaption = defaultButtonCaption;
        }
        mHolder.noDataButton.setText(buttonCaption);
        mHolder.noDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNothingMatchPlaceholder();
                // The button hides the placeholder and sends a local broadcast whose action is the
                // nav document id followed by "doc_of_filters_with_choices".
                Intent intent = new Intent(getNavDoc().getId() + "doc_of_filters_with_choices");
                LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
            }
        });
    }

    public void setSearchTemplate(String value) {
        // Does nothing before onCreateView creates the adapter; the value stored by newInstance is
        // applied there instead.
        if (mSessionsModelAdapter != null) {
            mSessionsModelAdapter.getFilter().setSearchTemplate(value);
        }
    }

    public void search(String value) {
        if (mSessionsModelAdapter != null) {
            // The text is stored on the filter at once, but the filter pass is debounced by 500
            // ms, and each call replaces the pending one.
            mSearch = value;
            mSessionsModelAdapter.getFilter().setSearchText(value);
            mSearchHandler.removeMessages(0);
            mSearchHandler.sendMessageDelayed(mSearchHandler.obtainMessage(0, value), 500);
        }
    }

    public void filter(FiltersDocument filtersDocument) {
        if (mSessionsModelAdapter != null) {
            mFiltersDocument = filtersDocument;
            mSessionsModelAdapter.getFilter().setSelectedFilters(filtersDocument);
            mSearchHandler.removeMessages(0);
            mSearchHandler.sendMessageDelayed(mSearchHandler.obtainMessage(0, null), 0);
        }

    }

    /**
     * msg.obj is the search text, or null for passes posted by filter.
     */
    class SearchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (mSessionsModelAdapter != null) {
                mSessionsModelAdapter.getFilter().filter((CharSequence) msg.obj);
            }
        }
    }
}
