/*
 * Drives a sessions screen made of a ViewPager with a title indicator, search and filter entry
 * points, and a "nothing found" placeholder. The owning fragment supplies an adapter through
 * setPagerAdapter. Then setupViews binds the pager, indicator and tool bar, and search text and
 * filter documents go to that same adapter. The constructor builds the view holder before theming,
 * because themeViews reads the indicator from it. Placeholder texts come field by field from the
 * nav document's nothing-found placeholder, with translated defaults as fallback.
 */
package com.prirero.android.ui.views;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.SessionsViewPagerAdapter;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.viewpagerindicator.TitlePageIndicator;

public class SessionsFragmentView extends NavFragmentView<SessionsNavFragment> {
    protected static final String TAG = SessionsFragmentView.class.getSimpleName();
    /**
     * Built once in the constructor; every method here reaches its views through it.
     */
    protected final SessionsViewHolder mHolder;
    /**
     * Null until setPagerAdapter is called; setupViews, onSearch and filter all use it, so the
     * adapter has to be set before any of them.
     */
    protected SessionsViewPagerAdapter mPagerAdapter;

    public SessionsFragmentView(SessionsNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        // Must come before themeViews, which styles mHolder.indicator.
        mHolder = new SessionsViewHolder(view);
        themeViews();
    }

    @Override
    public SessionsViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        mHolder.pager.setAdapter(mPagerAdapter);
        // Stops the pager from saving and restoring its own state, such as the current page, with
        // the view hierarchy.
        mHolder.pager.setSaveEnabled(false);
        // Binds the indicator to the pager so titles and swipes stay in step; the pager already
        // holds its adapter at this point.
        mHolder.indicator.setViewPager(mHolder.pager);
        mHolder.indicator.setTitlePadding(5);
        setupToolBar();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        final JsonNode navDirectives = getNavThemeDirectives();
        themeToolBar();
        Themer.themeBackgroundView("tool_bar", mHolder.indicator, navDirectives);
        // A transparent footer with no indicator style removes the underline under the selected
        // title, leaving only the tool bar background applied above.
        mHolder.indicator.setFooterColor(Color.TRANSPARENT);
        mHolder.indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public void showContent(){
        showViewWithAnimation(getViewHolder().pager);
    }

    public void hideContent(){
        hideViewWithAnimation(getViewHolder().pager);
    }
    public void setPagerAdapter(SessionsViewPagerAdapter adapter) {
        this.mPagerAdapter = adapter;
    }

    public void setOnPageChangeListener(SimpleOnPageChangeListener pageListener) {
        // Guards against a layout without the indicator view, in which case the listener is simply
        // not registered.
        if (mHolder.indicator != null) {
            mHolder.indicator.setOnPageChangeListener(pageListener);
        }
    }

    public void resetSearch() {
        onSearch("");
    }

    public void onSearch(String searchText) {
        PrireRoLog.v(TAG, "Searching for: " + searchText);
        // Delegates to the adapter; with no adapter set this throws NullPointerException.
        mPagerAdapter.search(searchText);
    }

    public void filter(FiltersDocument filtersDocument) {
        PrireRoLog.v(TAG, "Filtering : " + filtersDocument);
        mPagerAdapter.filter(filtersDocument);
    }

    public void hideNoDataPlaceholder(){
                // GONE takes the placeholder views out of the layout so they occupy no space.
                mHolder.noDataTitle.setVisibility(View.GONE);
                mHolder.noDataDescription.setVisibility(View.GONE);
                mHolder.noDataButton.setVisibility(View.GONE);
    }

    public void showNothingFoundPlaceholder(){
                setNothingFoundData();
                mHolder.noDataTitle.setVisibility(View.VISIBLE);
                mHolder.noDataDescription.setVisibility(View.VISIBLE);
                // The button is shown only for a placeholder with at least one nav event;
                // otherwise INVISIBLE hides it but keeps its space in the layout.
                NoDataPlaceholder noNothingFoundData = getNavDoc().getNothingFoundPlaceholder();
                if (noNothingFoundData!=null && !noNothingFoundData.getNavEventSpecs().isEmpty()){
                    mHolder.noDataButton.setVisibility(View.VISIBLE);
                }else{
                    mHolder.noDataButton.setVisibility(View.INVISIBLE);
                }
    }
    /**
     * Title, description and button caption are each chosen separately: the placeholder's value
     * when both the placeholder and that value are non-null, else the translated default. For
     * example, a placeholder with only a title shows its own title with the default subtitle and
     * button caption.
     */
    protected void setNothingFoundData(){
        final String defaultNoDataTitle = getTrHelper().find("list_nav.nocontents.title");
        final String defaultNoDataDescription = getTrHelper().find("list_nav.nocontents.subtitle");
        final String defaultButtonCaption = getTrHelper().find("list_nav.nocontents.button");
        final NoDataPlaceholder nothingFoundPlaceholder = getNavDoc().getNothingFoundPlaceholder();

        final String noDataTitle = nothingFoundPlaceholder!=null && nothingFoundPlaceholder.getTitle()!=null ? nothingFoundPlaceholder.getTitle() : defaultNoDataTitle ;
        mHolder.noDataTitle.setText(noDataTitle);
        final String noDataDescription = nothingFoundPlaceholder!=null && nothingFoundPlaceholder.getDescription()!=null ? nothingFoundPlaceholder.getDescription() : defaultNoDataDescription ;
        mHolder.noDataDescription.setText(noDataDescription);
        final String buttonCaption = nothingFoundPlaceholder!=null && nothingFoundPlaceholder.getButtonCaption()!=null  ? nothingFoundPlaceholder.getButtonCaption() : defaultButtonCaption ;
        mHolder.noDataButton.setText(buttonCaption);
        // A click handler is attached only when there are events to run; on click it executes the
        // placeholder's nav events with a fresh RenderValues.
        if (nothingFoundPlaceholder!=null && !nothingFoundPlaceholder.getNavEventSpecs().isEmpty()){
            mHolder.noDataButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    //send events
                    executeNavEvents(nothingFoundPlaceholder.getNavEventSpecs(), new RenderValues());
                }
            });
        }
    }

    /**
     * Inner class holding the pager, the indicator and the three placeholder views, all found by
     * ID in the fragment layout.
     */
    public class SessionsViewHolder extends NavFragmentViewHolder{
        public final ViewPager pager;
        public final TitlePageIndicator indicator;
        private final TextView noDataTitle;
        private final TextView noDataDescription;
        private final Button noDataButton;
        public SessionsViewHolder(View view) {
            super(view);
            pager = (ViewPager) view.findViewById(R.id.sessions_pager);
            indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);

            noDataTitle = (TextView)view.findViewById(R.id.no_data_title);
            noDataDescription = (TextView)view.findViewById(R.id.no_data_description);
            noDataButton = (Button)view.findViewById(R.id.no_data_button);
        }
    }

    /**
     * No-op implementation of all three callbacks, so callers override only the ones they need.
     */
    public static class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        public void onPageScrollStateChanged(int state) {}
        public void onPageSelected(int position) {}
    }
}
