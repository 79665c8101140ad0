/*
 * Holds a nav list's rows, each pairing row info with its data map, in an ArrayAdapter that shows
 * the visible subset, while mOriginalValues keeps the full set. addAll first regroups rows so that
 * rows with the same rendered index key sit together, then records where each group starts in
 * mSections, which the header and index subclasses read. The inner ModelFilter rebuilds the
 * visible rows from mOriginalValues by applying the selected filters, then a text search on a
 * rendered template. It then redraws the group starts and reports the outcome to the
 * FilteringFinishedListener. getView takes its row inflater from the nav document and its theme
 * from the current event theme.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter over a list of rows, each pairing its row info with its data.
 * <p/>
 * Of note:
 * - rows are grouped by the nav document's index key when the list is decorated.
 * - stores an original set of the rows for filtering and search.
 */
public class ModelAdapter extends ArrayAdapter<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>
        implements StickyListHeadersAdapter {

    protected static final String TAG = ModelAdapter.class.getSimpleName();
    /**
     * Created lazily by getFilter and then kept, so the selected filters and search text it holds
     * carry over between filtering passes.
     */
    protected ModelFilter mFilter;
    /**
     * Written only through ModelFilter.setSearchTemplate; it is rendered against each row's data
     * when a search runs.
     */
    protected String mSearchTemplate;

    /**
     * The full row set in grouped order; each addAll replaces it, and every filtering pass starts
     * from it.
     */
    protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> mOriginalValues = new ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>();
    /**
     * Maps the position in the visible list where each group starts to that group's label, in
     * ascending position order.
     */
    protected TreeMap<Integer, String> mSections = new TreeMap<Integer, String>();
    protected FilteringFinishedListener mFilteringFinishedListener;
    protected NavDocument mNavDoc;

    private ModelAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    private ModelAdapter(Context context, int textViewResourceId,
                         Pair<BaseRowInflater.BaseRowInfo, Map<String, Object>>[] objects) {
        super(context, textViewResourceId, 0, objects);
    }

    private ModelAdapter(Context context, List<Object> rows) {
        super(context, 0);
    }

    public ModelAdapter(FilteringFinishedListener filteringFinishedListener, Context context, NavDocument navDoc) {
        super(context, 0);
        mFilteringFinishedListener = filteringFinishedListener;
        mNavDoc = navDoc;

        // With notify-on-change off, add, addAll and clear do not refresh the list; callers such
        // as publishResults call notifyDataSetChanged once the list is complete.
        setNotifyOnChange(false); // prevent notifyDataSetChanged on call to add(item)
    }

    public ModelAdapter(Context context, NavDocument navDoc) {
        this(null, context, navDoc);
    }

    public ModelAdapter(FilteringFinishedListener filteringFinishedListener,
                        Context context, NavDocument navDoc,
                        List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> objects) {
        this(filteringFinishedListener, context, navDoc);

        // Goes through the overridden addAll below, so these rows are grouped and get section
        // headers.
        addAll(objects);
    }

    public ModelAdapter(Context context, NavDocument navDoc,
                        List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> objects) {
        this(null, context, navDoc, objects);
    }

    @Override
    public void addAll(Collection<? extends Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> collection) {
        // The grouped copy replaces mOriginalValues and is appended to the visible rows, and
        // section starts are counted from zero over that same grouped list.
        mOriginalValues = getSortedByGroupList(collection);
        super.addAll(mOriginalValues);
        //creates the labels of each groups
        buildGroupHeaders(mOriginalValues);
    }

    private List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> getSortedByGroupList(Collection<? extends Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> originalValues) {
        // Rows are regrouped only when the nav document uses a decoration other than plain;
        // otherwise their order is kept.
        boolean hasDecoration = getNavDoc().getDecorationType() != NavFragment.DecorationType.PlainDecoration;
        String indexKeyTemplate = getNavDoc().getIndexKey();

        // A LinkedHashMap keeps groups in order of first appearance rather than sorting them, and
        // each group's list keeps the rows' input order. Rendered keys A, B, A, C give rows in the
        // order A, A, B, C.
        LinkedHashMap<String, List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>> valuesPerGroups = new LinkedHashMap<>();
        List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> sortedByGroupValues = new ArrayList<>(originalValues.size());

        if (hasDecoration) {
            // One RenderValues receives each row's data in turn through putAll, and the index key
            // template is rendered against it to get the row's group key.
            RenderValues rv = new RenderValues();
            for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> rowData : originalValues) {
                rv.putAll(rowData.second);

                // calc key
                String groupKeyRendered = MustacheHelper.execute(indexKeyTemplate, rv);

                // map to array
                List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> groupedValues;
                // Groups are keyed by the exact rendered text, so "a" and "A" form separate groups
                // here.
                if (valuesPerGroups.containsKey(groupKeyRendered)) {
                    groupedValues = valuesPerGroups.get(groupKeyRendered);
                } else {
                    groupedValues = new LinkedList<>();
                    valuesPerGroups.put(groupKeyRendered, groupedValues);
                }
                groupedValues.add(rowData);
            }

            for (Map.Entry<String, List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>> valuesPerGroup : valuesPerGroups.entrySet()) {
                //get groups values starting from the first group
                sortedByGroupValues.addAll(valuesPerGroup.getValue());
            }
        } else {
            sortedByGroupValues.addAll(originalValues);
        }
        return sortedByGroupValues;
    }

    /**
     * computes the group labels
     * that will be shown before each groups of values
     *
     * @param collection the list of values to show
     */
    protected void buildGroupHeaders(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> collection) {
        // Recomputes mSections only for decorated lists; with plain decoration the map is neither
        // cleared nor written here.
        boolean hasDecorations = getNavDoc().getDecorationType() != NavFragment.DecorationType.PlainDecoration;
        String indexKeyTemplate = getNavDoc().getIndexKey();

        String previousKey = null;

        if (hasDecorations) {
            // Reset key values
            int index = 0;
            mSections.clear();
            RenderValues rv = new RenderValues();
            for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> rowData : collection) {
                rv.putAll(rowData.second);

                String groupKey = MustacheHelper.execute(indexKeyTemplate, rv);
                // A section starts where the key differs from the previous one, ignoring case, and
                // a null key adds no section, so that row joins the section before it. Keys A, A,
                // B, b, C at positions 0 to 4 give {0:"A", 2:"B", 4:"C"}.
                if (groupKey != null && !groupKey.equalsIgnoreCase(previousKey)) {
                    mSections.put(index, groupKey);
                    previousKey = groupKey;
                }

                // The index advances for every row, including rows that start no section, so the
                // keys are positions in the given list.
                index++;
            }
        }
    }

    /**
     * Called after a filtering pass: appends the filtered rows to the visible list and recomputes
     * group starts over them, so the headers match the filtered positions.
     */
    protected void addAllToShow(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filteredValues) {
        super.addAll(filteredValues);
        buildGroupHeaders(filteredValues);
    }

    @Override
    public ModelFilter getFilter() {
        if (mFilter == null) {
            mFilter = new ModelFilter(mFilteringFinishedListener);
        }
        return mFilter;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        // The base adapter puts all rows under a single header id, 0, shown as an empty
        // LinearLayout; GroupedAdapter replaces both methods.
        return view != null ? view : new LinearLayout(getContext());
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes whenever filtering changes what comes
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item = getItem(position);

        // The inflater is fetched from the nav document's row render type on every bind.
        NavFragment.RowRenderType renderType = mNavDoc.getRowRenderType();

        BaseRowInflater inflater = renderType.getInflater(mNavDoc);

        RenderValues rv = new RenderValues(item.second);

        boolean viewAlreadyThemed;
        BaseRowInflater.BaseRowViewHolder viewHolder;

        JsonNode navDirectives = getNavThemeDirectives();

        // A new view is inflated and its view holder stored in the tag, so recycled views can skip
        // the lookup and read it back in the else branch.
        if (convertView == null) {
            viewAlreadyThemed = false;
            convertView = inflater.fetchViewForAdapter(new Pair<>(item.first, rv), parent, navDirectives);
            viewHolder = inflater.createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view skips theming only when the nav document's row theme override is the
            // MissingNode singleton, tested by identity; with any override present, the row is
            // themed again on each bind.
            viewAlreadyThemed = getNavDoc().getRowThemeOverride() == MissingNode.getInstance();
            viewHolder = (BaseRowInflater.BaseRowViewHolder) convertView.getTag();

            inflater.initConvertedViewForAdapter(item.first, convertView);
        }

        // Directives are handed to the inflater on every bind, before setupViews and themeView
        // run.
        inflater.setThemeDirectives(navDirectives);
        inflater.setupViews(viewHolder, item.first, rv);

        if (!viewAlreadyThemed) {
            inflater.themeView(viewHolder, rv);
        }

        return convertView;
    }

    protected JsonNode getNavThemeDirectives() {
        // The theme is read from ThemeHelper on each call, so a theme change takes effect on the
        // next bind.
        EventTheme currentTheme = ThemeHelper.getInstance().getEventTheme();
        return currentTheme.getNav(getNavDoc());
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // ArrayAdapter.notifyDataSetChanged turns notify-on-change back on; turning it off again
        // keeps later add and clear calls from refreshing the list midway.
        super.notifyDataSetChanged();
        setNotifyOnChange(false);
    }

    /**
     * Empties both the full row set and the visible rows; with notify-on-change off, the list is
     * not refreshed by this alone.
     */
    public void destroy() {
        mOriginalValues.clear();
        clear();
    }

    /**
     * Returns the field itself, so changes made by a caller also change the set that filtering
     * starts from.
     */
    public List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> getOriginalValues() {
        return mOriginalValues;
    }

    protected TreeMap<Integer, String> getItemSections() {
        return mSections;
    }

    /**
     * Requires getFilter to have been called first, because mFilter is created lazily. Only the
     * search text is cleared; the selected filters stay set and are applied again.
     */
    public void resetSearch() {
        mFilter.setSearchText(null);
        mFilter.filter(null);
        notifyDataSetChanged();
    }

    protected NavDocument getNavDoc() {
        return mNavDoc;
    }

    /*
     * The adapter list's Filter class.
     * Applies the selected filters, then a case insensitive search on the rendered search template.
     */
    public class ModelFilter extends Filter {

        /**
         * Filter selections applied before the search; null means no filtering by selection.
         */
        protected FiltersDocument mSelectedFilters;
        protected String searchText;

        /**
         * Set during performFiltering when a stage leaves no rows, then read and reset when the
         * outcome is reported.
         */
        protected boolean nothingAfterFiltering;
        protected boolean nothingAfterSearch;

        protected FilteringFinishedListener mFilteringFinishedListener;

        public ModelFilter(FilteringFinishedListener filteringFinishedListener) {
            mFilteringFinishedListener = filteringFinishedListener;
        }

        public void setSelectedFilters(FiltersDocument selectedFilters) {
            mSelectedFilters = selectedFilters;
        }

        public void setSearchTemplate(String searchTemplate) {
            // Writes the enclosing adapter's field, which performFiltering passes on as the search
            // template.
            mSearchTemplate = searchTemplate;
        }

        public void setSearchText(String text) {
            searchText = text;
        }

        // results of the filtering process are notified to the outside world
        protected void notifyOnFilteringFinishedListeners(int numOfRowsAfterFiltering) {
            // With 10 original rows, 10 remaining gives ALL_MATCH_FILTERS, as does a pass with no
            // filter or search; 4 gives SOME_ROWS_MATCH. 0 gives NOTHING_MATCH_FILTERS when the
            // filters emptied the list, and otherwise NOTHING_MATCH_SEARCH. With no original rows,
            // 0 counts as ALL_MATCH_FILTERS.
            if (mFilteringFinishedListener != null) {
                FilteringFinishedListener.FilterResult filteringResult;
                int numOfRowsBeforeFiltering = getOriginalValues().size();
                if (numOfRowsAfterFiltering == numOfRowsBeforeFiltering) {
                    filteringResult = FilteringFinishedListener.FilterResult.ALL_MATCH_FILTERS;
                } else if (numOfRowsAfterFiltering != 0) {
                    filteringResult = FilteringFinishedListener.FilterResult.SOME_ROWS_MATCH;
                } else if (nothingAfterFiltering) {
                    filteringResult = FilteringFinishedListener.FilterResult.NOTHING_MATCH_FILTERS;
                } else {
                    filteringResult = FilteringFinishedListener.FilterResult.NOTHING_MATCH_SEARCH;
                }
                mFilteringFinishedListener.onFilteringFinished(filteringResult);

                // next search/filtering process only cares about the next search/filtering process
                nothingAfterFiltering = false;
                // The flags are reset only when a listener exists; without one, a flag set in an
                // earlier pass stays set.
                nothingAfterSearch = false;
            }
        }

        /**
         * The constraint argument is not used; the search text comes from setSearchText, so
         * filter(null) still runs a full pass.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Starts from mOriginalValues itself; when neither stage applies, that same list
            // object is published as the result.
            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filtered = mOriginalValues;

            // The search runs after the filters and only over the rows they kept, so a later empty
            // search result still leaves nothingAfterFiltering as the filters set it.
            if (mSelectedFilters != null && mSelectedFilters.hashSelectedFilters()) {
                filtered = applyFilters(filtered, mSelectedFilters, getNavDoc().getFilterSettings());
            }

            if (!Strings.isNullOrEmpty(searchText)) {
                filtered = applySearch(filtered, searchText, mSearchTemplate);
            }

            results.values = filtered;
            return results;
        }

        public List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> applyFilters(
                List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> listRowsData,
                FiltersDocument selectedFiltersDoc,
                List<FilterSettings> filterSettings) {

            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowsMatchingFilters =
                    filterValues(listRowsData, selectedFiltersDoc, filterSettings);

            // Records that the filters alone left nothing, which decides between the two empty
            // outcomes when the result is reported.
            if (rowsMatchingFilters.isEmpty()) {
                nothingAfterFiltering = true;
            }
            return rowsMatchingFilters;
        }

        protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> applySearch(
                List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> listRowsData,
                String textToSearch,
                String template) {

            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowsMatchingSearch =
                    searchValues(listRowsData, textToSearch, template);

            if (rowsMatchingSearch.isEmpty()) {
                nothingAfterSearch = true;
            }
            return rowsMatchingSearch;
        }


        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            // With null values, the list stays empty after clear and no outcome is reported.
            if (results.values != null) {
                List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filteredValues =
                        (List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>) results.values;
                addAllToShow(filteredValues);
                notifyOnFilteringFinishedListeners(filteredValues.size());
            }
            // Needed because notify-on-change is off; the list is refreshed once after the visible
            // rows and sections are rebuilt.
            notifyDataSetChanged();
        }

        /**
         * Renders the template with the row's data, lowercases it and tests for a substring; the
         * caller has already lowercased the constraint. A row rendered as "Main Hall" matches the
         * search "hall".
         */
        protected boolean match(Map<String, Object> item, String constraint, String template) {
            RenderValues source = new RenderValues(item);

            String match = MustacheHelper.execute(template, source).toLowerCase();

            return match.contains(constraint);
        }

        /**
         * Splits a rendered value on "|" and reports whether any piece exactly equals a selected
         * choice, case-sensitively. "Talk|Workshop" matches the selection ["Workshop"], but "Talk
         * | Workshop" does not, because the piece keeps its leading space.
         */
        protected boolean isInSelectedChoices(ArrayList<String> selectedChoices, String renderedRowValue) {
            boolean found;
            List<String> valuesToMatch;
            if (renderedRowValue.contains("|")) {
                // Rendered value separated by |
                String[] tokens = renderedRowValue.split("\\|");
                valuesToMatch = Arrays.asList(tokens);
            } else {
                valuesToMatch = Collections.singletonList(renderedRowValue);
            }

            // Any (OR behaviour)
            found = false;
            for (String valueToMatchSelectedChoices : valuesToMatch) {
                if (selectedChoices.contains(valueToMatchSelectedChoices)) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        /**
         * This filters a list rows data with a search.
         * It searches in every item's rendered template and preserves a positive match.
         *
         * @param listRowsData a list of rows with their associated data
         * @param textToSearch the text to search for
         * @param template     the string template to search
         */
        protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> searchValues(
                List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> listRowsData,
                String textToSearch,
                String template) {

            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filtered =
                    new ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>();

            // Lowercased once here, so match compares two lowercased strings; rows come back in
            // their input order.
            String s = textToSearch.toLowerCase();
            for (int position = 0; position < listRowsData.size(); position++) {
                Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item = listRowsData.get(position);
                if (match(item.second, s, template)) {
                    filtered.add(item);
                }
            }
            return filtered;
        }

        /**
         * This filters a list rows data with selected filters.
         * It applies every chosen filter and preserves a positive match.
         *
         * @param listRowsData       a list of rows with their associated data
         * @param selectedFiltersDoc core data for chosen filters
         * @param filterSettingsList the settings of each filter
         */
        protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filterValues(
                List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> listRowsData,
                FiltersDocument selectedFiltersDoc,
                List<FilterSettings> filterSettingsList) {

            // Filters combine with AND, since each one removes rows from what the previous filters
            // left. Within one filter the selected choices combine with OR.
            List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> filteredRowsData;
            ArrayList<com.prirero.android.models.Filter> availableFilters = selectedFiltersDoc.getAvailableFilters();
            ArrayMap<Integer, HashSet<Integer>> selectedFilters = selectedFiltersDoc.getSelectedFilterChoices();

            if (availableFilters == null || availableFilters.isEmpty() || selectedFilters == null || selectedFilters.isEmpty() || filterSettingsList == null || filterSettingsList.isEmpty()) {
                // When anything needed is null or empty, the input list comes back as the same
                // object, unfiltered.
                filteredRowsData = listRowsData;
            } else {
                // creating a copy of list passed as input
                filteredRowsData = new ArrayList<>(listRowsData);

                // Rows are removed only from the copy made above, never from the input, which may
                // be mOriginalValues itself.
                for (Integer filterNumber : selectedFilters.keySet()) {
                    HashSet<Integer> selectedChoicesNumbers = selectedFilters.get(filterNumber);
                    // A filter with no selected choices is skipped and removes no rows.
                    if (!selectedChoicesNumbers.isEmpty()) {
                        // The filter number indexes both availableFilters and filterSettingsList,
                        // and choice numbers index that filter's choice names, so these lists must
                        // share the same order.
                        com.prirero.android.models.Filter filter = availableFilters.get(filterNumber);
                        ArrayList<String> availableChoicesName = filter.getChoicesName();

                        // getting the string value for selected choices and not the number
                        ArrayList<String> selectedChoices = new ArrayList<>(selectedChoicesNumbers.size());
                        for (Integer choiceNumber : selectedChoicesNumbers) {
                            selectedChoices.add(availableChoicesName.get(choiceNumber));
                        }

                        FilterSettings correspondentFilterSettings = filterSettingsList.get(filterNumber);

                        for (Iterator<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> iterator = filteredRowsData.iterator(); iterator.hasNext(); ) {
                            Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> listRowItemData = iterator.next();

                            ArrayList<String> rowChoiceValues = correspondentFilterSettings.getRenderedFilterChoiceValuesForRow(listRowItemData.second);

                            // calculating intersection between two lists
                            rowChoiceValues.retainAll(selectedChoices);

                            // retainAll leaves only the row's values that were selected, so the
                            // row stays if any one matches. With selection {"Talk", "Panel"} and
                            // row values ["Workshop", "Panel"], "Panel" remains and the row is
                            // kept.
                            if (rowChoiceValues.isEmpty()) {
                                // removing the row
                                iterator.remove();
                            }
                        }
                    }
                }
            }

            return filteredRowsData;
        }
    }
}
