/*
 * Hosts two EventInvitationListFragment pages in a ViewPager with sliding tabs: installed events
 * at index 0 and invitations at index 1. Both page fragments are created when this view is
 * constructed, and the pager adapter hands back those same instances. That lets the data, filter
 * and error methods here call the pages directly. Every data and error method except filter posts
 * its work to the root view's message queue, so it runs later on the UI thread. A floating search
 * button hides on an upward scroll gesture and shows on a downward one, unless the pager is being
 * dragged, and it reappears whenever a page is selected.
 */
package com.prirero.android.ui.views;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.EventInvitationListFragment;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.layouts.SlidingTabLayout;

import java.util.Collections;
import java.util.List;

public class EventsInvitationsPagerFragmentView extends CoreFragmentView {


    protected final EventsInvitationsViewHolder mHolder;
    /**
     * Both pages are built once per view, so every call below reaches the same two fragments that
     * getItem returns.
     */
    protected EventInvitationListFragment mInstalledEventsPage = EventInvitationListFragment.newInstance();
    protected EventInvitationListFragment mInvitationsPage = EventInvitationListFragment.newInstance();
    /**
     * True only while the pager reports scroll state 1, the dragging state. It lets the scroll
     * callbacks leave the search button alone during a horizontal swipe.
     */
    protected boolean pagerIsSliding;


    public EventsInvitationsPagerFragmentView(CoreFragment frg, View v){
        super(frg, null, v);
        this.mHolder = new EventsInvitationsViewHolder(v);
        FragmentManager fm;
        // From Jelly Bean MR1 the pages are nested in the host fragment's child manager. Older
        // versions use the other fragment manager instead.
        if(DeviceHelper.isJellyBeanMR1())
            fm = getFragment().getChildFragmentManager();
        else
            fm = getFragmentManager();

        this.mHolder.pager.setAdapter(new EventsInvitationsPagerAdapter(fm));
        // A limit of 3 is more than the two pages need, so neither page is destroyed when it goes
        // off screen.
        this.mHolder.pager.setOffscreenPageLimit(3);

        // Arguments may be null. In that case, or when the flag is false, the pager stays on page
        // 0.
        Bundle arg = getFragment().getArguments();
        // Open on the invitations page when requested by the arguments
        if(arg != null && arg.getBoolean("show_invitations"))
            this.mHolder.pager.setCurrentItem(1);
        this.mHolder.slidingTabLayout.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
        this.mHolder.slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same indicator colour, the theme's accent, whatever its
                // position.
                return fetchAccentColor();
            }
        });
        // Setting the ViewPager For the SlidingTabsLayout
        this.mHolder.slidingTabLayout.setViewPager( this.mHolder.pager );

        this.mHolder.pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener(){
                    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                    @Override
                    public void onPageSelected(int position) {
                        // The search button comes back on each page change, even after the search
                        // view hid it.
                        showFabSearchButton();
                    };
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        if ( state == 1)
                            pagerIsSliding = true;
                        else
                            pagerIsSliding = false;
                    }
        });

        // Opening search hides the floating button until a page is selected again or a downward
        // scroll shows it.
        this.mHolder.search.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragment().showSearchView();
                hideFabSearchButton();
            }
        } );
    }

    /**
     * Reads colorAccent from the activity's theme. If the attribute is not set, 0 is returned, and
     * the typed array is recycled before returning.
     */
    private int fetchAccentColor() {

        final TypedValue typedValue = new TypedValue();
        TypedArray a;

        final Activity activity = getFragment().getActivity();

        a = activity.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});

        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Override
    public FragmentViewHolder getViewHolder() {
        return null;
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    @Override
    protected void themeViews() {

        super.themeViews();

        // The action bar and the tab strip are themed from the same nav node. reThemeViews runs
        // the whole pass again.
        final JsonNode navList = mThemeHelper.getContainerTheme().getNav( "eventslist_nav" );

        getFragment().getPrireRoActivity().themeActionBar( navList );
        Themer.themeSlidingTabs( "navigation_bar", this.mHolder.slidingTabLayout, navList );

    }

    @Override
    public void reThemeViews() {
        themeViews();
    }

    public class EventsInvitationsViewHolder extends CoreFragmentView.FragmentViewHolder {
        public final ViewPager pager;
        public final SlidingTabLayout slidingTabLayout;
        public final FloatingActionButton search;

        protected EventsInvitationsViewHolder ( View v ) {
            super( v );
            this.pager = (ViewPager) v.findViewById( R.id.viewpager );
            this.slidingTabLayout = (SlidingTabLayout) v.findViewById( R.id.sliding_tabs );
            this.search = (FloatingActionButton) v.findViewById(R.id.search);

        }
    }

    /**
     * onUpOrCancelMotionEvent reacts only to the state when a gesture ends. A gesture reported as
     * UP hides the button and one reported as DOWN shows it; any other state leaves it as it is.
     */
    public class EventsScrollViewCallbacks implements ObservableScrollViewCallbacks {
        @Override public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}
        @Override public void onDownMotionEvent() {}
        @Override public void onUpOrCancelMotionEvent(ScrollState scrollState) {
            if(!pagerIsSliding){
                if( scrollState == ScrollState.UP )
                    mHolder.search.hide();
                if( scrollState == ScrollState.DOWN )
                    mHolder.search.show();
            }
        }
    }

    /**
     * Pages are not built fresh but taken from the two fields above, so the pager always shows
     * those two instances.
     */
    class EventsInvitationsPagerAdapter extends FragmentStatePagerAdapter {

        public EventsInvitationsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        // This method return the titles for the Tabs in the Tab Strip

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                // Position 0 is titled "INSTALLED" and every other position "INVITATIONS". The
                // titles are fixed strings, not translations.
                case 0: return "INSTALLED";
                default : return "INVITATIONS";
            }

        }

        // This method return the Fragment for the every position in the View Pager
        @Override
        public Fragment getItem(int position) {

            EventInvitationListFragment frg;

            switch (position) {
                case 0: frg = mInstalledEventsPage; break;
                default: frg = mInvitationsPage; break;
            }

            // A new callbacks object is attached each time a page is requested, and it reads this
            // view's pagerIsSliding and search button.
            frg.setScrollViewCallbaks(new EventsScrollViewCallbacks());

            return frg;
        }

        @Override
        public int getCount() {
            // Two pages: index 0 for installed events and index 1 for invitations.
            return 2;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) { }

    }

    public void cleanLists(){
        // Both lists are emptied in one posted task, so they clear together on the UI thread.
        getView().post(new Runnable() {
            @Override
            public void run() {
                mInstalledEventsPage.cleanList();
                mInvitationsPage.cleanList();
            }
        });
    }

    public void showEventRowInfosInInstalledEvents(final List<EventAdapter.EventRowInfo> eventRowInfos){
        getView().post(new Runnable() {
            @Override
            public void run() {
                // Sorts the caller's list in place, inside the posted task. The caller's list is
                // therefore reordered, and it should not be changed before the task runs.
                Collections.sort(eventRowInfos, new EventAdapter.EventRowComparator());
                mInstalledEventsPage.showEventRowInfos(eventRowInfos);
            }
        });
    }

    public void showEventRowInfosInInvitations(final List<EventAdapter.EventRowInfo> eventRowInfos){
        getView().post(new Runnable() {
            @Override
            public void run() {
                Collections.sort(eventRowInfos, new EventAdapter.EventRowComparator());
                // Uses the same comparator as the installed page, but hands the rows to the page
                // method meant for invitations.
                mInvitationsPage.showEventRowInfosForInvitations(eventRowInfos);
            }
        });
    }

    @Override
    public EventsInvitationsPagerFragment getFragment() {
        return (EventsInvitationsPagerFragment) this.mFrg;
    }

    public void filter( String text ){
        // Not posted: both pages filter at once on the calling thread, and each scrolls to its
        // top.
        mInstalledEventsPage.filter( text );
        mInvitationsPage.filter(text);
    }

    public void hideFabSearchButton() {
        this.mHolder.search.hide();
    }

    public void showFabSearchButton() {
        this.mHolder.search.show();
    }

    public void noInstalledEvent() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                // Only the installed page shows this state. The other three error methods below
                // all target the invitations page.
                mInstalledEventsPage.noInstalledEvent();
            }
        });

    }

    public void noAccountError() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                mInvitationsPage.noAccountError();
            }
        });

    }

    public void noInvitationError() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                mInvitationsPage.noInvitationError();
            }
        });

    }

    public void noInternetConnection() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                mInvitationsPage.noInternetConnection();
            }
        });

    }

}
