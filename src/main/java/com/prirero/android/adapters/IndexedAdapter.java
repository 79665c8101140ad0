/*
 * Lets a fast scroller jump between groups by exposing the same section map used for the headers.
 * Sections are the group labels in ascending start-position order. Conversion between a section
 * index and a list position walks the map's keys in that order.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.util.Pair;
import android.widget.SectionIndexer;

import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;

import java.util.List;
import java.util.Map;

public class IndexedAdapter extends GroupedAdapter implements SectionIndexer {

    public IndexedAdapter(Context context, NavDocument navDoc,
                          List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> contentViewNodes) {
        super(context, navDoc, contentViewNodes);
    }

    public IndexedAdapter(FilteringFinishedListener filteringFinishedListener, Context context, NavDocument navDoc) {
        super(filteringFinishedListener, context, navDoc);
    }

    public IndexedAdapter(Context context, NavDocument navDoc) {
        super(context, navDoc);
    }

    @Override
    public int getPositionForSection(int section) {
        int retVal = 0;
        int i = 0;
        // Walks the keys in ascending order until the one at index section; with keys {0, 5, 12},
        // section 2 gives position 12. A section past the last key leaves retVal at 0, the top of
        // the list.
        for (Integer key : getItemSections().keySet()) {
            if (i == section) {
                retVal = key;
                break;
            }
            i++;
        }
        return retVal;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the start of the position's group, then counts the keys before it; with keys {0,
        // 5, 12}, position 7 gives key 5 and section 1. When floorKey returns null, no key equals
        // it and the result is the number of keys.
        Integer val = getItemSections().floorKey(position);
        int i = 0;
        for (Integer key : getItemSections().keySet()) {
            if (key.equals(val)) {
                break;
            }
            i++;
        }
        return i;
    }

    @Override
    public Object[] getSections() {
        // The labels come out in ascending key order, matching the indices used by the two methods
        // above.
        return getItemSections().values().toArray();
    }

}
