/*
 * Shows a flat, ordered list of session rows as an expandable list: each master or regular session
 * opens a group, and the track rows directly after a master become that group's children by
 * position. Each SessionGroup keeps the flat index of its head row and a child count, so group and
 * child lookups map back to flat items as groupPositionIndex + childPosition + 1. Rows are drawn
 * by a BaseRowInflater chosen from the session type and the nav document's render mapping.
 * SessionModelFilter runs filters and search over the original rows, keeping a master only ahead
 * of a following track that matches, and addAllToShow builds groups from the list it receives.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ExpandableListAdapter;
import android.widget.Filter;
import android.widget.HeterogeneousExpandableList;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SessionsModelAdapter extends ModelAdapter implements ExpandableListAdapter, HeterogeneousExpandableList {
    /**
     * Key in a render mapping whose string value selects the NavFragment.RowRenderType for a row.
     */
    public static final String NAV_TYPE = "navtype";

    /**
     * Observers registered through this adapter live here, and the two notify methods below reach
     * only these observers.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * Groups in flat-list order; each groupPositionIndex is an index for getItem.
     */
    protected final List<SessionGroup> mSessionGroups = new ArrayList<SessionGroup>();

    public SessionsModelAdapter(FilteringFinishedListener filteringFinishedListener, Context ctx, NavDocument navDoc, List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> objects) {
        super(filteringFinishedListener, ctx, navDoc, objects);
        buildSessionGroups(objects);
    }

    protected class SessionGroup {
        /**
         * Flat index of the row that heads the group; its children sit at the indices right after
         * it.
         */
        protected final int groupPositionIndex;
        protected final String groupType;
        /**
         * Number of track rows counted as children; it stays 0 for regular sessions.
         */
        protected int groupLength = 0;

        public SessionGroup(int groupPositionIndex, String groupType) {
            this.groupPositionIndex = groupPositionIndex;
            this.groupType = groupType;
        }
    }

    // Master and regular sessions start a group; tracks following a master session count as its children
    protected void buildSessionGroups(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> objects) {
        SessionGroup currentGroup = null;
        int position = 0;
        for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> singleSessionData : objects) {
            // Rows without "agenda_type" join no group but still advance position, so indices keep
            // matching the flat list.
            if (singleSessionData.second.containsKey("agenda_type")) {
                SessionsNavFragment.SessionType sessionType = SessionsNavFragment.SessionType.fromSingleSessionData(singleSessionData.second);
                if (sessionType == SessionsNavFragment.SessionType.Master || sessionType == SessionsNavFragment.SessionType.Master2) {
                    currentGroup = new SessionGroup(position, sessionType.type);
                    mSessionGroups.add(currentGroup);
                } else if (sessionType == SessionsNavFragment.SessionType.Regular || sessionType == SessionsNavFragment.SessionType.Regular2) {
                    currentGroup = new SessionGroup(position, sessionType.type);
                    mSessionGroups.add(currentGroup);
                } else if (sessionType == SessionsNavFragment.SessionType.Track) {
                    // A track counts only when the current group's type matches Master's value
                    // ignoring case; if it does, rows Master, Track, Track, Regular, Track give a
                    // group at 0 with 2 children and a group at 3 with none.
                    if (currentGroup != null && currentGroup.groupType.equalsIgnoreCase(SessionsNavFragment.SessionType.Master.getValue())) {
                        currentGroup.groupLength++;
                    }
                }
            }
            position++;
        }
    }

    @Override
    public void add(Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> object) {
        // Single inserts are refused, so groups are only ever built from whole lists.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void addAllToShow(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filteredValues) {
        super.addAllToShow(filteredValues);
        // Groups are appended from the same list the base class was just given, so their indices
        // point into those rows.
        buildSessionGroups(filteredValues);
    }

    @Override
    public Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> getChild(int groupPosition, int childPosition) {
        // Children follow their head row directly, hence the +1: a group headed at index 4 reads
        // child 0 from item 5 and child 1 from item 6.
        return getItem(mSessionGroups.get(groupPosition).groupPositionIndex + childPosition + 1);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0, so child ids do not tell rows apart.
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSessionGroups.get(groupPosition).groupLength;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildTypeCount() {
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Uses the same flat index as getChild, so a child renders exactly like its row in the
        // flat list.
        return getView(mSessionGroups.get(groupPosition).groupPositionIndex + childPosition + 1, convertView, parent);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Sets the top bit, puts the group id's low 31 bits at bit 32 and up, and ORs in the child
        // id; group 3 with child 2 gives 0x8000000300000002.
        return 0x8000000000000000L | (((long) ((int) groupId) & 0x7FFFFFFF) << 32) | (childId & 0xFFFFFFFF);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // The top bit is always clear here, so a combined group id never equals a combined child
        // id, which always has it set.
        return (((long) ((int) groupId) & 0x7FFFFFFF) << 32);
    }

    @Override
    public ModelFilter getFilter() {
        // Created on first request and kept in mFilter, so later calls share one filter instance.
        if (mFilter == null) {
            mFilter = new SessionModelFilter(mFilteringFinishedListener);
        }
        return mFilter;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getItem(mSessionGroups.get(groupPosition).groupPositionIndex);
    }

    @Override
    public int getGroupCount() {
        return mSessionGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Groups whose type is "master", ignoring case, use view type 1 and all others use 0,
        // which keeps the value under getGroupTypeCount.
        return mSessionGroups.get(groupPosition).groupType.equalsIgnoreCase("master") ? 1 : 0;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = getView(mSessionGroups.get(groupPosition).groupPositionIndex, convertView, parent);
        ImageView expander = (ImageView) view.findViewById(R.id.expander);
        if (expander != null) {
            // Collapsed groups turn the expander to -90 degrees and expanded ones back to 0,
            // animated over 150 ms.
            float rotation = isExpanded ? 0 : -90;
            expander
                    .animate()
                    .rotation(rotation)
                    .setDuration(150)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        TextView number = (TextView) view.findViewById(R.id.number);
        if (number != null) {
            // The empty-string concatenation passes a String, so setText does not read the count
            // as a resource id.
            number.setText("" + mSessionGroups.get(groupPosition).groupLength);
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item = getItem(position);
        // getSessionType also sets rowRenderType, which picks the inflater and the view tag key
        // used below.
        SessionsNavFragment.SessionType sessionType = getSessionType(item);
        BaseRowInflater inflater = sessionType.rowRenderType.getInflater(mNavDoc);
        RenderValues rv = new RenderValues(item.second);

        BaseRowInflater.BaseRowViewHolder viewHolder;
        final JsonNode navDirectives = getNavThemeDirectives();

        // A recycled view is reused only when it carries a tag under this render type's resource
        // id; otherwise a new view is inflated, so a row never gets a view inflated for another
        // render type.
        if (convertView != null && convertView.getTag(sessionType.rowRenderType.getResourceId()) != null) {
            viewHolder = (BaseRowInflater.BaseRowViewHolder) convertView.getTag();
        } else {
            convertView = inflater.fetchViewForAdapter(new Pair<BaseRowInflater.BaseRowInfo, RenderValues>(item.first, rv), parent, navDirectives, sessionType.rowRenderType);
            viewHolder = inflater.createViewHolder(convertView);
            convertView.setTag(viewHolder);
            // The keyed tag marks the view for the reuse check above, while the plain tag holds
            // the view holder.
            convertView.setTag(sessionType.rowRenderType.getResourceId(), sessionType.rowRenderType.getRowType());
        }

        // Theme directives, view setup and theming run on every bind, for reused and new views
        // alike.
        inflater.setThemeDirectives(navDirectives);
        inflater.setupViews(viewHolder, item.first, rv);
        inflater.themeView(viewHolder, rv);

        return convertView;
    }

    private SessionsNavFragment.SessionType getSessionType(Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> singleSessionData) {
        SessionsNavFragment.SessionType sessionType = SessionsNavFragment.SessionType.fromSingleSessionData(singleSessionData.second);
        // The render type comes from the NAV_TYPE entry of the mapping that getRenderMappings
        // picks for this row.
        sessionType.rowRenderType = NavFragment.RowRenderType.fromString((String) getRenderMappings(singleSessionData.second).get(NAV_TYPE));
        return sessionType;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Empty means no groups, even when rows without "agenda_type" exist.
        return getGroupCount() == 0;
    }

    @Override
    public void clear() {
        super.clear();
        // Groups index into the items, so both are cleared together.
        mSessionGroups.clear();
    }

    public Map<String, Object> getRenderMappings(Map<String, Object> singleSessionData) {
        final SessionsNavFragment.SessionType sessionType = SessionsNavFragment.SessionType.fromSingleSessionData(singleSessionData);
        Map<String, Object> allMappings = getNavDoc().getRender();

        Map<String, Object> infoMap;

        // Uses the nested mapping when the render map has a key equal to the session type, and
        // falls back to the whole render map otherwise.
        if (allMappings.containsKey(sessionType.type)) {
            infoMap = (Map<String, Object>) allMappings.get(sessionType.type);
        } else {
            infoMap = allMappings;
        }
        return infoMap;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base class notify is not called; only observers in mDataSetObservable are told.
        mDataSetObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    protected class SessionModelFilter extends ModelFilter {

        public SessionModelFilter(FilteringFinishedListener filteringFinishedListener) {
            super(filteringFinishedListener);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // Each run starts from mOriginalValues, so it filters the full data again rather than
            // the previous result.
            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> values = mOriginalValues;

            // Filters are applied first and search second, each narrowing the output of the step
            // before it.
            if (mSelectedFilters != null && mSelectedFilters.hashSelectedFilters()) {
                values = applyFilters(values, mSelectedFilters, getNavDoc().getFilterSettings());
            }

            if (!Strings.isNullOrEmpty(searchText)) {
                values = applySearch(values, searchText, mSearchTemplate);
            }

            result.values = values;
            return result;
        }

        @Override
        protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filterValues(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> listRowsData, FiltersDocument selectedFiltersDoc, List<FilterSettings> filterSettings) {
            final ArrayList<com.prirero.android.models.Filter> availableFilters = selectedFiltersDoc.getAvailableFilters();
            final ArrayMap<Integer, HashSet<Integer>> selectedFilters = selectedFiltersDoc.getSelectedFilterChoices();
            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> fullyFiltered = listRowsData;
            // Unless all three inputs are non-null and non-empty, the rows come back untouched.
            if (availableFilters != null && !availableFilters.isEmpty() && selectedFilters != null && !selectedFilters.isEmpty() && filterSettings != null && !filterSettings.isEmpty()) {
                // Each filter with choices narrows fullyFiltered again, so a row must pass every
                // such filter but only one choice within each; filterNumber indexes both
                // availableFilters and filterSettings, so their orders must match.
                for (Integer filterNumber : selectedFilters.keySet()) {
                    final HashSet<Integer> selectedChoicesNumbers = selectedFilters.get(filterNumber);
                    if (!selectedChoicesNumbers.isEmpty()) {
                        final com.prirero.android.models.Filter filter = availableFilters.get(filterNumber);
                        final ArrayList<String> availableChoicesName = filter.getChoicesName();

                        final ArrayList<String> selectedChoices = new ArrayList<String>(selectedChoicesNumbers.size());
                        for (Integer choiceNumber : selectedChoicesNumbers) {
                            // Choice numbers are positions in the filter's list of choice names,
                            // and they are turned into names for comparison.
                            selectedChoices.add(availableChoicesName.get(choiceNumber));
                        }
                        FilterSettings correspondentFilterSettings = filterSettings.get(filterNumber);
                        List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filteredWithCurrentFilter = new ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>();
                        Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> parentMasterSessionData = null;
                        for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> listRowItemData : fullyFiltered) {
                            SessionsNavFragment.SessionType sessionType = SessionsNavFragment.SessionType.fromSingleSessionData(listRowItemData.second);
                            // A master is held back rather than added, so it shows up only if a
                            // following track matches.
                            if (sessionType == SessionsNavFragment.SessionType.Master) {
                                parentMasterSessionData = listRowItemData;
                            } else {
                                // Any row other than a track ends the master's run, so later
                                // tracks cannot bring that master back.
                                if (parentMasterSessionData != null && sessionType != SessionsNavFragment.SessionType.Track) {
                                    parentMasterSessionData = null;
                                }
                                ArrayList<String> rowChoiceValues = correspondentFilterSettings.getRenderedFilterChoiceValuesForRow(listRowItemData.second);
                                // A row passes when at least one of its rendered values is a
                                // selected name; with {"A","B"} selected, values ["B","C"] shrink
                                // to ["B"] and the row is kept.
                                rowChoiceValues.retainAll(selectedChoices);
                                if (!rowChoiceValues.isEmpty()) {
                                    // the parent master is added only once, before its first matching track
                                    if (sessionType == SessionsNavFragment.SessionType.Track && parentMasterSessionData != null) {
                                        filteredWithCurrentFilter.add(parentMasterSessionData);
                                        parentMasterSessionData = null;
                                    }
                                    filteredWithCurrentFilter.add(listRowItemData);
                                }
                            }
                        }
                        // The next filter pass runs on this pass's output, holding back and
                        // re-adding masters by the same rule.
                        fullyFiltered = filteredWithCurrentFilter;
                    }
                }
            }
            return fullyFiltered;
        }

        @Override
        protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> searchValues(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> listRowsData, String textToSearch, String template) {
            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filtered = new ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>();
            // The query is lowercased once and the same lowercased text is passed to match for
            // every row.
            final String lowerCaseText = textToSearch.toLowerCase();
            Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> parentMaster = null;
            for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item : listRowsData) {
                // Masters are handled as in filterValues: held back, and dropped unless a track in
                // their run matches.
                SessionsNavFragment.SessionType sessionType = getSessionType(item);
                if (sessionType == SessionsNavFragment.SessionType.Master) {
                    parentMaster = item;
                } else {
                    if (parentMaster != null && sessionType != SessionsNavFragment.SessionType.Track) {
                        parentMaster = null;
                    }
                    if (match(item.second, lowerCaseText, template)) {
                        // the parent master is added only once, before its first matching track
                        if (sessionType == SessionsNavFragment.SessionType.Track && parentMaster != null) {
                            filtered.add(parentMaster);
                            parentMaster = null;
                        }
                        filtered.add(item);
                    }
                }
            }
            return filtered;
        }
    }
}
