/*
 * Wraps an expandable filter list and a loading spinner inside a layout handed in by
 * FilterFragment. It forwards the adapter, the click listeners and checked-id queries to that
 * list. showSpinner and hideSpinner switch visibility so only one of the two views shows at a
 * time.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.FilterFragment;

public class FilterFragmentView {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    final FilterViewHolder mViewHolder;
    /**
     * The owning fragment, kept but not read by the methods shown here.
     */
    FilterFragment mFilterFragment;

    public FilterFragmentView( FilterFragment filterFragment, ViewGroup v) {
        mFilterFragment = filterFragment;
        mViewHolder = new FilterViewHolder(v);
    }

    public View getView(){
        return mViewHolder.getView();
    }

    public void showSpinner(){
        // The list is set to GONE, not just made invisible, while loading, so it takes no space
        // under the spinner.
        mViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
        mViewHolder.filtersList.setVisibility(View.GONE);
    }

    public void hideSpinner(){
        mViewHolder.loadingSpinner.setVisibility(View.GONE);
        mViewHolder.filtersList.setVisibility(View.VISIBLE);
    }

    public class FilterViewHolder extends CoreFragmentView.FragmentViewHolder {

        private final ExpandableListView filtersList;
        protected final View loadingSpinner;

        /**
         * Both views are looked up by id inside the given layout. The list is cast to
         * ExpandableListView.
         */
        public FilterViewHolder( ViewGroup v ) {
            super( v );
            this.filtersList = (ExpandableListView) v.findViewById(R.id.filters_list);
            this.loadingSpinner = v.findViewById(R.id.loading_spinner);
        }

    }

    public void setupVeiws(){

    }

    public long[] getCheckedItemIds(){
        // Ids come from the list's choice state, so the result depends on the choice mode and on
        // whether the adapter has stable ids.
        return mViewHolder.filtersList.getCheckedItemIds();
    }

    public void setAdapter(ExpandableListAdapter filtersAdapter){
        mViewHolder.filtersList.setAdapter(filtersAdapter);
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener onItemClickListener) {
        mViewHolder.filtersList.setOnChildClickListener(onItemClickListener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener onItemClickListener) {
        mViewHolder.filtersList.setOnGroupClickListener(onItemClickListener);
    }

    public ExpandableListView getExpandableListView() {
        // Gives callers the list itself for anything not forwarded here.
        return mViewHolder.filtersList;
    }
}
