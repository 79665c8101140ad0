/*
 * Shows the media nav's title and a tappable state icon that hands off to the nav fragment's
 * player. setupViews hides the title when it is empty and wires the icon. It puts the play icon in
 * place unless a check is already showing the spinner, then sets up and themes the toolbar.
 * showSpinner and hideSpinner swap the spinner and the icon. The display methods switch the icon
 * image and its translated content description for the play, no network and file not reachable
 * states.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;

/**
 * Start screen of a media nav: the media title and one state icon (play, no network, file not
 * reachable). Tapping the icon starts the player; a spinner shows while the file is checked.
 */
public class MediaFragmentView extends NavFragmentView<MediaNavFragment> {
    protected static final String TAG = MediaFragmentView.class.getSimpleName();

    protected MediaViewHolder mHolder;

    public MediaFragmentView(MediaNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new MediaViewHolder(view);
    }

    @Override
    public MediaViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        String mediaTitle = getNavDoc().getMediaTitle();
        // A null title and an empty title both collapse the view, so it takes no space.
        if (Strings.isNullOrEmpty(mediaTitle)) {
            mHolder.title.setVisibility(View.GONE);
        } else {
            mHolder.title.setText(mediaTitle);
            mHolder.title.setVisibility(View.VISIBLE);
        }

        mHolder.stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon always starts the player, whatever state it currently shows.
                getNavFragment().startPlayer();
            }
        });

        // With autoplay the check is already running and shows its own state.
        if (mHolder.spinner.getVisibility() != View.VISIBLE) {
            displayInitialStateIcon();
        }

        setupToolBar();
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode navDirectives = getNavThemeDirectives();
        Themer.themeBackgroundView("content_view", mHolder.getView(), navDirectives);
        Themer.themeTextView("title", mHolder.title, navDirectives);
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    @Override
    public void showSpinner() {
        mHolder.spinner.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the icon's space in the layout while the spinner shows.
        mHolder.stateIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideSpinner() {
        // Setting the spinner to GONE is also what lets a later setupViews reset the icon to play.
        mHolder.spinner.setVisibility(View.GONE);
        mHolder.stateIcon.setVisibility(View.VISIBLE);
    }

    public void displayInitialStateIcon() {
        mHolder.stateIcon.setImageResource(android.R.drawable.ic_media_play);
        // The content description is the translated state name, so accessibility services announce
        // the current state.
        mHolder.stateIcon.setContentDescription(translate("play"));
    }

    public void displayNoNetworkIcon() {
        mHolder.stateIcon.setImageResource(android.R.drawable.stat_sys_warning);
        mHolder.stateIcon.setContentDescription(translate("no_network"));
    }

    public void displayFileNotReachableIcon() {
        // Uses an app drawable, unlike the two platform icons above.
        mHolder.stateIcon.setImageResource(R.drawable.ic_report_problem_grey600_48dp);
        mHolder.stateIcon.setContentDescription(translate("file_not_reachable"));
    }

    public class MediaViewHolder extends NavFragmentViewHolder {
        protected final ImageView stateIcon;
        protected final View spinner;
        protected final TextView title;

        public MediaViewHolder(View view) {
            super(view);
            stateIcon = (ImageView) view.findViewById(R.id.image_button);
            spinner = view.findViewById(R.id.loading_spinner);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
