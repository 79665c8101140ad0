/*
 * Backs an expandable list where each Filter is a group, shown as a header with its title and a
 * clear label, and each of its choice names is a checkable child row. The only checked state is
 * checkedPositions, a map from group position to the set of checked child positions. setClicked
 * edits it according to the choice mode, and clear and clearGroup empty it. Each of these edits,
 * when it changes the map, calls notifyDataSetChanged so that getChildView redraws the check marks
 * from the map. A caller can pass in an existing map to restore a selection and read it back
 * through getCheckedPositions.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.Filter;
import com.prirero.android.patched.ArrayMap;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FilterExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * None items are checkable.
     */
    public static final int CHOICE_MODE_NONE = 0;

    /**
     * Only one item can be checked by group.
     */
    public static final int CHOICE_MODE_SINGLE_PER_GROUP = 1;

    /**
     * Only one item can be checked for all.
     */
    public static final int CHOICE_MODE_SINGLE_ABSOLUTE = 10001;

    /**
     * Any number of items can be checked for each group.
     */
    public static final int CHOICE_MODE_MULTIPLE = 2;

    /**
     * Special mode where any number of items can be checked. Not implemented.
     */
    public static final int CHOICE_MODE_MULTIPLE_MODAL = 3;
    private static final String TAG = FilterExpandableAdapter.class.getSimpleName();
    /**
     * Group positions are indexes into this list. It is never null after construction.
     */
    private List<Filter> filters;
    private LayoutInflater inflater = null;
    /**
     * Every constructor assigns this field, so the initializer is never the value in use.
     */
    private int choiceMode = CHOICE_MODE_MULTIPLE; // Default Prirero choice mode
    /**
     * Keys are group positions and values are the checked child positions of that group. A group
     * with no entry or with an empty set has nothing checked. A map passed to the constructor is
     * kept as the same object, so edits made here show up in the caller's map, and the reverse.
     */
    private ArrayMap<Integer, HashSet<Integer>> checkedPositions;

    public FilterExpandableAdapter(Context context, List<Filter> items) {
        this(context, items, CHOICE_MODE_MULTIPLE);
    }

    public FilterExpandableAdapter(Context context, List<Filter> items, int choiceMode) {
        this(context, items, choiceMode, null);
    }

    public FilterExpandableAdapter(Context context, List<Filter> items,
            ArrayMap<Integer, HashSet<Integer>> checkedPositions) {

        this(context, items, CHOICE_MODE_MULTIPLE, checkedPositions);
    }

    public FilterExpandableAdapter(Context context, List<Filter> items, int choiceMode,
            ArrayMap<Integer, HashSet<Integer>> checkedPositions) {

        // A null list is replaced by an empty one, so getGroupCount returns 0 instead of failing.
        this.filters = (items != null) ? items : new ArrayList<Filter>();
        this.inflater = LayoutInflater.from(context);
        this.checkedPositions = (checkedPositions != null) ? checkedPositions : new ArrayMap<Integer, HashSet<Integer>>();

        // The modal mode makes construction fail, so no adapter in that mode is ever built.
        if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
            throw new RuntimeException("The choice mode CHOICE_MODE_MULTIPLE_MODAL has not implemented yet");
        }
        this.choiceMode = choiceMode;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return filters.get(groupPosition).getChoicesName().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so child ids restart at 0 in every group and are only unique
        // within one group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // A recycled row is reused as is. A new row comes from the platform's multiple-choice
        // layout, whose root the casts below treat as a CheckedTextView.
        if (convertView == null) {
            final int layout = android.R.layout.simple_list_item_multiple_choice;

            convertView = inflater.inflate(layout, parent, false);
        }

        ((CheckedTextView) convertView).setText(getChild(groupPosition, childPosition));

        // The check state is always set, even to false, because a recycled row may still show the
        // mark of the child it displayed before. Example: with {1: {0, 2}}, child 2 of group 1 is
        // checked and child 1 is not.
        if (checkedPositions.get(groupPosition) != null) {
            Boolean isChecked = checkedPositions.get(groupPosition).contains(childPosition);
            ((CheckedTextView) convertView).setChecked(isChecked);
        }
        else {
            ((CheckedTextView) convertView).setChecked(false);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return filters.get(groupPosition).getChoicesName().size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return filters.get(groupPosition).getTitle();
    }

    @Override
    public int getGroupCount() {
        return filters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        // Only the view is recycled. The label and the click listener are rebound on every call,
        // so a reused header clears its current group and not the one it showed earlier.
        View headerContainerView = convertView;
        if (convertView == null) {
            headerContainerView = inflater.inflate(R.layout.filter_expandable_list_row, parent, false);
        }


        TextView headerTextView = (TextView) headerContainerView.findViewById(R.id.header_label);
        headerTextView.setText(getGroup(groupPosition));

        TextView clearGroupTextView = (TextView) headerContainerView.findViewById(R.id.label_clear);
        clearGroupTextView.setText(TrHelper.getInstance().find("filters.clear"));

        // The listener sits on the label's parent, which makes the whole container the tap target.
        // The cast requires label_clear to sit directly inside a LinearLayout.
        LinearLayout clearTextContainer = (LinearLayout) clearGroupTextView.getParent();
        clearTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearGroup(groupPosition);
            }
        });

        return headerContainerView;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setClicked(int groupPosition, int childPosition) {

        switch (choiceMode) {
            case CHOICE_MODE_NONE:
                checkedPositions.clear(); // No filter selected
                break;
            // Only one child per group stays checked. Tapping another child replaces it, and
            // tapping the checked one again keeps it. Example: group 0 holds {3}; tapping child 5
            // gives {5}, and tapping 5 again still gives {5}.
            case CHOICE_MODE_SINGLE_PER_GROUP:
                HashSet<Integer> checkedChildPositionsSingle = checkedPositions.get(groupPosition);
                if (checkedChildPositionsSingle == null) {
                    checkedChildPositionsSingle = new HashSet<Integer>();
                    checkedChildPositionsSingle.add(childPosition);
                    checkedPositions.put(groupPosition, checkedChildPositionsSingle);
                }
                else {
                    Boolean wasChecked = checkedChildPositionsSingle.contains(childPosition);
                    if (!wasChecked) {
                        checkedChildPositionsSingle.clear();
                        checkedChildPositionsSingle.add(childPosition);
                    }
                }
                break;
            // The whole map is replaced by one entry, so exactly one child across all groups is
            // checked. Example: {0: {1}, 2: {4}} and a tap on group 2, child 0 gives {2: {0}}.
            case CHOICE_MODE_SINGLE_ABSOLUTE:
                checkedPositions.clear();

                HashSet<Integer> checkedChildPositionsSingleAbsolute = new HashSet<Integer>();
                checkedChildPositionsSingleAbsolute.add(childPosition);
                checkedPositions.put(groupPosition, checkedChildPositionsSingleAbsolute);
                break;

            // Each tap toggles the child. Example: with group 1 absent, tapping child 2 gives {1:
            // {2}}. Tapping 2 again gives {1: {}}, and the empty set stays in the map.
            case CHOICE_MODE_MULTIPLE:
                HashSet<Integer> checkedChildPositionsMultiple = checkedPositions.get(groupPosition);
                if (checkedChildPositionsMultiple == null) {
                    checkedChildPositionsMultiple = new HashSet<Integer>();
                    checkedChildPositionsMultiple.add(childPosition);
                    checkedPositions.put(groupPosition, checkedChildPositionsMultiple);
                } else {
                    Boolean wasChecked = checkedChildPositionsMultiple.contains(childPosition);
                    if (wasChecked) {
                        checkedChildPositionsMultiple.remove(childPosition);
                    } else {
                        checkedChildPositionsMultiple.add(childPosition);
                    }
                }
                break;
            case CHOICE_MODE_MULTIPLE_MODAL:
                throw new RuntimeException("The choice mode CHOICE_MODE_MULTIPLE_MODAL has not implemented yet");

            default:
                break;
        }

        // Makes the list call getChildView again for the visible rows, so the check marks follow
        // the map.
        notifyDataSetChanged();

        PrireRoLog.v(TAG, "List position updated: " + checkedPositions);
    }

    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Checks made under one mode can break the rules of another, for instance several checks in a
     * single-choice mode.
     */
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;

        if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
            throw new RuntimeException("The choice mode CHOICE_MODE_MULTIPLE_MODAL has not implemented yet");
        }

        // Changing the mode drops the current selection
        checkedPositions.clear();

        PrireRoLog.v(TAG, "The choice mode has been changed. Now it is " + this.choiceMode);
    }

    /**
     * Returns the live map, not a copy.
     */
    public ArrayMap<Integer, HashSet<Integer>> getCheckedPositions() {
        return checkedPositions;
    }

    public void clear() {
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the group's set in place and keeps the key. A group with no entry is left alone, and
     * no redraw happens for it.
     */
    public void clearGroup(int groupPosition) {
        HashSet<Integer> groupCheckedPositions = checkedPositions.get(groupPosition);
        if (groupCheckedPositions != null) {
            groupCheckedPositions.clear();

            notifyDataSetChanged();
        }
    }
}
