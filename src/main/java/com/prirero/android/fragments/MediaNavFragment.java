/*
 * Shows a placeholder for a media item, checks that the media is reachable, and then replaces
 * itself with a full-screen MediaPlayerFragment. onCreateView builds the view and calls
 * startPlayer right away when the navigation document asks for autoplay. startPlayer shows a
 * no-internet dialog when the device is offline and the URL is a node address. Otherwise a
 * background task checks that a file URI points to a valid file, or that an HTTP(S) HEAD request
 * returns 200, and updates the spinner and icons from the result. On success the fragment manager
 * swaps this fragment for the player.
 */
package com.prirero.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.ui.views.MediaFragmentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;

public class MediaNavFragment extends NavFragment<MediaFragmentView> {

    private static final String TAG = MediaNavFragment.class.getSimpleName();
    protected MediaFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup mainContainerView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_media_nav);

        mView = new MediaFragmentView(this, getNavDoc(), mainContainerView);
        // startPlayer runs here before setupViews, so it depends only on mView having been
        // constructed.
        if (getNavDoc().isAutoPlay()) {
            startPlayer();
        }

        mView.setupViews();
        return mView.getView();
    }

    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void setNavMenu() {
    }

    public void startPlayer() {
        // Only node-hosted media is blocked up front while offline. Other URLs still go through
        // the background reachability check.
        if (!NetworkHelper.isOnline() && NetworkHelper.isNodeAddress(getNavDoc().getMediaUrl())) {
            NoInternetDialog noInternetForVideo = new NoInternetDialog() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog by cancelling leaves the placeholder showing the
                    // no-network icon.
                    mView.displayNoNetworkIcon();
                }
            };

            noInternetForVideo.show(getFragmentManager(), "no_internet_dialog");
        } else {
            mView.showSpinner();
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    final String mediaUrl = getMediaUrl();

                    // The URL's scheme decides which check runs. Any scheme other than file, http
                    // or https throws, and that error ends up in onError.
                    UriScheme locationScheme = UriScheme.fromUriString(mediaUrl);
                    switch (locationScheme) {
                        case FILE:
                            File mediaFile = new File(new URI(mediaUrl));
                            FileHelper.validate(mediaFile);
                            break;
                        case HTTP: //fallthrough
                        case HTTPS:
                            final int headResponseCode = new UrlLoader(mediaUrl).head();
                            // Any status other than exactly 200 counts as unreachable, including
                            // redirects such as 301.
                            if (headResponseCode != 200) {
                                throw new IllegalStateException("Video file not found: status code: " + headResponseCode);
                            }
                            break;
                        default:
                            throw new MalformedURLException("Unable to parse URI's scheme : " + mediaUrl);
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    super.onError(t);
                    // Any failure from the background check, whether a bad file, a non-200 status
                    // or an unknown scheme, ends here with the file-not-reachable icon.
                    mView.hideSpinner();
                    mView.displayFileNotReachableIcon();
                }

                @Override
                protected void onSuccess() {
                    mView.hideSpinner();
                    mView.displayInitialStateIcon();
                    startPlayerFragment();
                }
            }.execute();
        }
    }

    private String getMediaUrl() {
        return getNavDoc().getMediaUrl();
    }

    protected void startPlayerFragment() {
        // The fragment manager is null when this fragment is no longer attached, for example if
        // the check finishes after it has left. In that case no player is shown.
        if (getFragmentManager() != null) {
            MediaPlayerFragment playerFragment =
                    MediaPlayerFragment.newInstance(getMediaUrl(), getNavDoc().shouldCache(), getNavDoc().getNavEventSpecs());

            // Removes this fragment and adds the player in fullscreen_container as one back-stack
            // entry, so Back removes the player and restores this fragment. The player slides in
            // from the bottom on entry and slides out to the bottom on pop, while this fragment
            // stays frozen.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, R.anim.freeze, R.anim.freeze, R.anim.slide_out_bottom)
                    .remove(this)
                    .add(R.id.fullscreen_container, playerFragment, "media_player")
                    .addToBackStack("media_player")
                    .commit();
        }
    }
}
