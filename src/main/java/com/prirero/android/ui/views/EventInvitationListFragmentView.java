/*
 * Shows one page of event and invitation rows in a grid and sends taps back to the owning
 * EventInvitationListFragment. setupViews must run before the other methods, because it creates
 * mAdapter and mLayoutManager, which the data, filter and scroll methods use. A tap on an event
 * either returns to the already active event or opens it, and a tap on an invitation installs it
 * by its code. A long press on an event asks for confirmation, runs a removal task, and drops the
 * row once that task succeeds. showError and hideError swap the grid for an error panel themed
 * from the "eventslist_nav" node.
 */
package com.prirero.android.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.fragments.EventInvitationListFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.services.ServiceManager;

import java.util.Collections;
import java.util.List;

public class EventInvitationListFragmentView extends CoreFragmentView {

	protected final ServiceManager mSmgr = ServiceManager.getInstance();
	/**
	 * Built in the constructor from the root view. It gives access to the grid and to the error
	 * panel's layout, texts and button.
	 */
	protected EventListViewHolder mHolder;//event list view
	public EventAdapter mAdapter;
    /**
     * Null until setupViews runs, so categoriesShown and filter need setupViews to have run first.
     */
    public GridLayoutManager mLayoutManager;

	public EventInvitationListFragmentView( EventInvitationListFragment frg, View v ) {
		super( frg, null, v );
		this.mHolder = new EventListViewHolder( v );
	}

	@Override
	public FragmentViewHolder getViewHolder() {
		return this.mHolder;
	}

	public void setupViews() {

		this.mAdapter = new EventAdapter(new EventAdapter.EventAdapterListener() {

			@Override
			public void onItemClick(View view, int position, EventAdapter.EventRowInfo data) {
				// Compares the row's event to the active event by reference, not by equality. When
				// they are the same object and the back stack has an entry, the tap pops back to
				// the screen already showing that event instead of opening it a second time.
				if( data.type == EventAdapter.EventRowInfo.Type.EVENT ){
					if( mApp.getActiveEvent() != null
							&& mApp.getActiveEvent() == data.event
							&& getFragment().getActivity().getFragmentManager().getBackStackEntryCount() > 0 ){
						final PrireRoActivity act = getFragment().getPrireRoActivity();
						// The action bar is themed again before the pop, so the screen revealed by
						// the pop is drawn with this theme.
						act.themeActionBar();
						act.getFragmentManager().popBackStackImmediate();
					} else {
						getFragment().openEvent( data.event );
					}

				} else if( data.type == EventAdapter.EventRowInfo.Type.INVITATION ){
					// An invitation row is installed from its activation code alone. No
					// confirmation is asked.
					getFragment().installInvitation( data.invitation.actcode );
				}
			}

			@Override
            public void onItemLongClick(View view, int position, final EventAdapter.EventRowInfo data) {
                if( data.type == EventAdapter.EventRowInfo.Type.EVENT ){
                    // Only event rows get the delete confirmation, so a long press on an
                    // invitation row does nothing.
                    DialogFragment dfg = new DialogFragment() {

                        @Override
                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                            // Keeps the confirmation across configuration changes, as the
                            // fragment manager cannot rebuild this class from saved state.
                            setRetainInstance(true);
                            final PrireRoActivity act = (PrireRoActivity) getActivity();
                            final DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only when the positive button is pressed. The row
                                    // removed on success is the one captured from the long press,
                                    // and the toast text comes from the bundled translations.
                                    new EventInvitationListFragment.RemoveEventTask(data.event, act.getFragmentManager()){
                                        @Override
                                        protected void onSuccess(Boolean aBoolean) {

                                            mAdapter.removeEvent(data);

                                            displayShortToast(getTrHelper().findBundled("general.deleted"));
                                        }
                                    }.execute();
                                }

                            };

                            final TrHelper tr = getTrHelper();
                            return new AlertDialog.Builder(getActivity())
                                    .setCancelable( true )
                                    .setPositiveButton(tr.findBundled("general.ok"), lis)
                                    .setNegativeButton(tr.findBundled("general.cancel"), new DialogInterface.OnClickListener() {
                                        // The listener is empty, so cancelling only closes the
                                        // dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setTitle(tr.findBundled("eventslist.alertdeletion.title"))
                                    .setMessage(tr.findBundled("eventslist.alertdeletion.message"))
                                    .setIcon( R.drawable.ic_report_problem_grey600_48dp)
                                    .create();
                        }

                        // On a retained instance, clearing the dismiss message stops the view
                        // teardown during a configuration change from dismissing the dialog, so
                        // the confirmation survives a rotation.
                        public void onDestroyView() {
                            if (getDialog() != null && getRetainInstance()) {
                                getDialog().setDismissMessage(null);
                            }
                            super.onDestroyView();
                        }
                    };
                    // The activity's manager keeps a retained dialog; a nested one is rebuilt.
                    dfg.show( getFragment().getActivity().getFragmentManager(), "confirm" );
                }
            }
			@Override
			public void categoriesShown(){
                // When the adapter reports that categories are shown, the grid jumps back to its
                // first row.
                mLayoutManager.scrollToPositionWithOffset(0, 0);
			}
		} );

        // The layout manager is set before the adapter is attached, and its span lookup reads
        // mAdapter, which is assigned just above.
        setLayoutManager();
		this.mHolder.list.setAdapter( this.mAdapter );

		this.themeViews();

	}

    public void setLayoutManager(){

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        final int numberOfColumns = getFragment().getResources().getInteger(R.integer.events_number_of_colums);
        mLayoutManager = new GridLayoutManager(getFragment().getActivity(), numberOfColumns);

        // Items of view type 2 take one column, all others span the full row
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // With 3 columns, a row of view type 2 spans 1 cell, so three of them share a
                // line. A row of any other type spans 3 cells and fills the line on its own.
                return mAdapter.getItemViewType(position) == 2 ? 1 : numberOfColumns;
            }
        });

        mHolder.list.setLayoutManager(mLayoutManager);
    }

	@Override
	protected void themeViews() {

		super.themeViews();

		// Theme nav
		ThemeHelper mThemeHelper = ThemeHelper.getInstance() ;
		// If the nav node or its "eventslistnoresult_row" child is missing, the error panel keeps
		// its layout styling.
		final JsonNode navList = mThemeHelper.getContainerTheme().getNav( "eventslist_nav" );
		if( navList != null ) {
			final JsonNode noResultRowTheme = navList.get( "eventslistnoresult_row" );
			if( noResultRowTheme != null ){
				Themer.themeTextView( "title",    this.mHolder.errorLine1, noResultRowTheme );
				Themer.themeTextView( "subtitle", this.mHolder.errorLine2, noResultRowTheme );
				Themer.themeButton( "button",     this.mHolder.errorButton, noResultRowTheme );
			}
		}

	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks observableScrollViewCallbacks) {
		this.mHolder.list.setScrollViewCallbacks(observableScrollViewCallbacks);
	}

	public void setEventRowInfos(List<EventAdapter.EventRowInfo> sortedEventRowInfos) {
		// An empty adapter is filled in one bulk call. Otherwise each row goes through addEvent
		// one at a time, in the order the list gives.
		if( this.mAdapter.getItemCount() == 0 ) {
			this.mAdapter.addEvents( sortedEventRowInfos );
		} else {
			for (EventAdapter.EventRowInfo info : sortedEventRowInfos) {
				this.mAdapter.addEvent( info );
			}
		}
	}

	public void cleanList() {
		// Replaces the adapter's contents with an empty list. It does not hide the grid or show
		// the error panel.
		this.mAdapter.setList( Collections.emptyList() );
	}

	public int getInvitationsCount() {
		// Counts every row the adapter holds, whatever its type.
		return this.mAdapter.getItemCount();
	}

	/**
	 * Hides the grid and fills the error panel. The button's previous listener is replaced by the
	 * one passed in, which may be null.
	 */
	public void showError( String error, String label, String buttonLabel, View.OnClickListener onClickListener ) {
		this.mHolder.list.setVisibility( View.GONE );
		this.mHolder.errorLayout.setVisibility( View.VISIBLE );
		this.mHolder.errorLine1.setText( error );
		this.mHolder.errorLine2.setText( label );

		this.mHolder.errorButton.setText( buttonLabel );
		this.mHolder.errorButton.setOnClickListener( onClickListener );
	}

	public void hideError( ) {
		// Only the visibility changes. The error texts and the button listener stay set until
		// showError runs again.
		this.mHolder.list.setVisibility( View.VISIBLE );
		this.mHolder.errorLayout.setVisibility( View.GONE );
	}

	@Override
	public EventInvitationListFragment getFragment() {
		return ( EventInvitationListFragment ) this.mFrg;
	}

	/**
	 * Looks views up by id and casts them, so the layout must hold views of exactly these types
	 * under these ids.
	 */
	public class EventListViewHolder extends FragmentViewHolder {

		public final ObservableRecyclerView list;

		public final  LinearLayout errorLayout;
		public final  TextView errorLine1;
		public final  TextView errorLine2;
		public final  Button errorButton;

		protected EventListViewHolder( View v ) {
			super( v );
			this.list = (ObservableRecyclerView) v.findViewById( R.id.recyclerview );
			this.errorLayout  = (LinearLayout) v.findViewById( R.id.error_layout );
			this.errorLine1  = (TextView) v.findViewById( R.id.error_line_1 );
			this.errorLine2  = (TextView) v.findViewById( R.id.error_line_2 );
			this.errorButton  = (Button) v.findViewById( R.id.error_button );
		}
	}

	public void filter( String text ){
		// Filters through the adapter, then scrolls to the top so the first match is in view.
		mAdapter.filter(text);
        mLayoutManager.scrollToPositionWithOffset(0, 0);
	}
}
