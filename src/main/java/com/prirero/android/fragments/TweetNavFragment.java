/*
 * Builds the tweet composer and wires its buttons: authorize and logout switch between the sign-in
 * and compose layouts by TweetService.isAuthorized(), send checks the text and posts it on a
 * background task, and tapping the background hides the keyboard. The send button is disabled
 * while a post runs and enabled again only on failure; on success the fragment is popped, so no
 * second send can follow. Success events get the posted text as "status", while fail events get
 * empty render values.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.views.TweetFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import tweetservice.TweetService;

/**
 * Tweet composer opened by prirero://tweet: signs in to the tweet service, lets the user edit the
 * prefilled text (text and links of the link) and posts it. After a post the composer closes and
 * the nav's success events run; a failed post keeps the text and runs the fail events.
 */
public class TweetNavFragment extends NavFragment<TweetFragmentView> {
    protected static final String TAG = TweetNavFragment.class.getSimpleName();

    protected TweetFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_tweet_nav);
        mView = new TweetFragmentView(this, getNavDoc(), view);
        mView.setupViews();
        // The layout follows the stored authorization at creation and again after each authorize
        // or logout.
        mView.showTweetInterface(TweetService.isAuthorized());

        final TweetFragmentView.TweetViewHolder holder = mView.getViewHolder();
        holder.authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TweetService.authorize();
                // The state is read right after authorize() returns; the compose layout appears
                // only if TweetService already reports authorized by then.
                mView.showTweetInterface(TweetService.isAuthorized());
            }
        });
        holder.twitterLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TweetService.logout();
                mView.showTweetInterface(false);
            }
        });
        holder.sendTweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTweet();
            }
        });
        holder.backgroundCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceHelper.hideKeyboard(getActivity(), mView.getView());
            }
        });

        return mView.getView();
    }

    @Override
    public void setNavMenu() {
    }

    @Override
    protected void onReloadTriggered() {
    }

    protected void sendTweet() {
        final String status = mView.getStatusText();
        // Rejects text that is blank after trimming and text over TWITTER_CHARACTER_LIMIT; the
        // length is measured on the untrimmed text, so leading and trailing spaces count toward
        // the limit.
        if (Strings.isNullOrEmpty(status.trim()) || status.length() > TweetFragmentView.TWITTER_CHARACTER_LIMIT) {
            mView.displayShortToast(getTrHelper().find("twitter.invalid_length"));
            return;
        }

        // Disabled so a second tap cannot start another post while this one runs.
        mView.enableTweetButton(false);
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                TweetService.post(status);
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.e(TAG, "Unable to send the tweet", t);
                if (mView != null) {
                    mView.enableTweetButton(true);
                    mView.displayToast(getTrHelper().find("twitter.tweet_failed"));
                }
                // Fail events run even when the view is gone.
                executeEvents(NavEvent.NavEventType.Fail, new RenderValues());
            }

            @Override
            protected void onSuccess() {
                if (mView != null) {
                    mView.displayToast(getTrHelper().find("twitter.tweet_sent"));
                    DeviceHelper.hideKeyboard(getActivity(), mView.getView());
                }
                RenderValues rv = new RenderValues();
                rv.put("status", status);
                executeEvents(NavEvent.NavEventType.Success, rv);
                // Popping the back stack closes the composer; the check covers a fragment that is
                // already detached by then.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        }.execute();
    }
}
