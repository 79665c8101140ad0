/*
 * Adds sticky section headers to ModelAdapter's rows. Each header shows the label of the group its
 * row belongs to, read from the section map that ModelAdapter fills with each group's start
 * position. floorKey on that map finds a position's group, so every row from one group's start up
 * to the next start shares a header view text and a header id. Header views are themed from the
 * list directives of the current event theme for this nav document.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupedAdapter extends ModelAdapter implements StickyListHeadersAdapter {

    public GroupedAdapter(FilteringFinishedListener filteringFinishedListener, Context context, NavDocument navDoc,
                          List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> objects) {
        super(filteringFinishedListener, context, navDoc, objects);
    }

    public GroupedAdapter(Context context, NavDocument navDoc,
                          List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> objects) {
        this(null, context, navDoc, objects);
    }

    public GroupedAdapter(FilteringFinishedListener filteringFinishedListener, Context context, NavDocument navDoc) {
        super(filteringFinishedListener, context, navDoc);
    }

    public GroupedAdapter(Context context, NavDocument navDoc) {
        super(context, navDoc);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled header view is reused as is; a new one is inflated with no parent and then
        // filled and themed on every call.
        boolean newlyCreatedView = convertView == null;
        View v = newlyCreatedView ?
                LayoutInflater.from(getContext()).inflate(R.layout.fragment_list_nav_group, null) :
                convertView;

        try {
            // floorKey picks the greatest group start at or below the position; with sections
            // {0:"A", 5:"B"}, position 7 gives key 5 and label "B". If there is no such key, as
            // with an empty map, get(null) on the TreeMap throws, and the catch below leaves the
            // header untitled and unthemed.
            String section = getItemSections().get(getItemSections().floorKey(position));
            TextView textView = ((TextView) v.findViewById(R.id.title));
            textView.setText(section);

            JsonNode listDirectives = getNavThemeDirectives().path("list");

            JsonNode headerNode = listDirectives.path("header_view");
            Themer.themeTextView("title", textView, headerNode);
            // Removing border_color edits the header_view node in place, so the key is also gone
            // from listDirectives when the background is themed from it on the next line.
            if (headerNode instanceof ObjectNode) {
                ((ObjectNode) headerNode).remove("border_color");
            }
            Themer.themeBackgroundView("header_view", v, listDirectives);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to inflate view for header", e);
        }

        return v;
    }



    @Override
    public long getHeaderId(int position) {
        try {
            // The Integer from floorKey is unboxed here, so a missing key throws and the catch
            // falls back to the position itself as the id. With starts {0, 5}, positions 0 to 4
            // share id 0 and positions 5 and up share id 5.
            return getItemSections().floorKey(position);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to get header ID", e);
        }
        return position;
    }

}
