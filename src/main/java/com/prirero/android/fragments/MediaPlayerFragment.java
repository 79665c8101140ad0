/*
 * Plays a video full screen from one of several sources and keeps its playback state across
 * lifecycle changes. newInstance stores the URL, the cache flag and the close events as fragment
 * arguments. onCreateView builds the PlayFragmentView and calls loadVideoFile, which picks the
 * source: a cached copy, direct playback from a node, a temporary local copy for local IP sources,
 * or direct streaming otherwise. onPause saves the position and the manual-pause flag, which
 * onResume restores. onStart and onStop hide and show the action bar and attach and detach the
 * controllers. onDestroy deletes any temporary copy and runs the close events.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.views.PlayFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerFragment extends Fragment {

    private static final String TAG = MediaPlayerFragment.class.getSimpleName();
    /**
     * Static, so it is fetched once per class load and shared by every instance.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    PlayFragmentView mView;
    /**
     * Saved in onPause and reapplied in onResume, so playback continues from the same place.
     */
    private int mCurrentVideoPosition;
    /**
     * The file being played when it comes from the cache or from a temporary download.
     */
    private File mLocalVideoFile;
    /**
     * True only for the temporary download copy, never for a cached file, so onDestroy deletes
     * only that copy.
     */
    private boolean mTemporalFileCreated;
    private boolean mWasManuallyPaused;

    /**
     * Casts the host activity, so this fragment must be hosted in an AppCompatActivity.
     */
    public ActionBar getActionBar() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        return activity.getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps its fields across configuration changes such as rotation,
        // without onCreate or onDestroy running again. File deletion and close events therefore
        // happen only on a real destroy.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied.
        ViewGroup videoViewContainer = (ViewGroup) inflater.inflate(R.layout.fragment_media_player, null);
        mView = new PlayFragmentView(this, videoViewContainer);

        loadVideoFile();

        return videoViewContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActionBar().hide();
        mView.addVideoViewControllers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only if the user had not paused it before the last onPause. The saved
        // position is applied in both cases.
        if (!mWasManuallyPaused) {
            mView.reStartPlaying();
        }
        mView.setCurrentPosition(mCurrentVideoPosition);
    }

    @Override
    public void onPause() {
        // Captured while the view is still active, before the superclass pauses the fragment.
        mCurrentVideoPosition = mView.getCurrentPosition();
        mWasManuallyPaused = mView.isManuallyPaused();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pauses and detaches the controllers before the action bar is shown again, mirroring the
        // order in onStart.
        mView.pausePlaying();
        mView.removeControllerFromView();
        super.onStop();
        getActionBar().show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mTemporalFileCreated) {
            if (mLocalVideoFile != null) { //was created, delete it
                mLocalVideoFile.delete();
            }
        }
        RenderValues rv = new RenderValues();
        // Close events run with a fresh, empty RenderValues on every destroy, whichever source was
        // played.
        NavEventsUtils.runEvents(getOnCloseEvents(), NavEvent.NavEventType.CLOSE, rv, getActivity());
        super.onDestroy();
    }

    /**
     * Packs all parameters into arguments. A null event list leaves the key absent, so
     * getOnCloseEvents then receives null from getSerializable.
     */
    public static MediaPlayerFragment newInstance(String videoUrl, boolean shouldCache, ArrayList<NavEvent> navOnCloseEvents) {
        MediaPlayerFragment mediaPlayerFragment = new MediaPlayerFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("video_url", videoUrl);
        arguments.putBoolean("cache", shouldCache);
        if (navOnCloseEvents != null) arguments.putSerializable("on_player_closed_events", navOnCloseEvents);
        mediaPlayerFragment.setArguments(arguments);
        return mediaPlayerFragment;
    }

    /**
     * The shorter overloads default to no caching and no close events.
     */
    public static MediaPlayerFragment newInstance(String videoUrl, ArrayList<NavEvent> navOnCloseEvents) {
        return newInstance(videoUrl, false, navOnCloseEvents);
    }

    public static MediaPlayerFragment newInstance(String videoUrl) {
        return newInstance(videoUrl, null);
    }

    protected List<NavEvent> getOnCloseEvents() {
        @SuppressWarnings("unchecked")
        final ArrayList<NavEvent> navEvents = (ArrayList<NavEvent>) getArguments().getSerializable("on_player_closed_events");
        return CollectionHelper.removeNulls(navEvents);
    }

    protected boolean shouldCache() {
        return getArguments().getBoolean("cache");
    }

    protected String getVideoUrl() {
        return getArguments().getString("video_url");
    }

    protected void loadVideoFile() {
        final String videoUrlString = getVideoUrl();
        final Uri videoUri = Uri.parse(videoUrlString);

        // Caching takes priority. Node addresses play directly, and any other URL needs a
        // background check for a local IP before a source is chosen.
        if (shouldCache()) {
            (new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    // The cached file is fetched and validated in the background. A failure hides
                    // the spinner and shows an error dialog instead of playing.
                    mLocalVideoFile = UrlCacher.getCachedFile(videoUrlString);
                    FileHelper.validate(mLocalVideoFile);
                }

                @Override
                protected void onError(Throwable t) {
                    super.onError(t);
                    mView.hideSpinner();
                    ErrorUiNotifier.showDialog(1381, "general.operation_failed");
                }

                @Override
                protected void onSuccess() {
                    mView.hideSpinner();
                    mView.playUrl(Uri.fromFile(mLocalVideoFile), FileLocation.LOCAL);
                }
            }).execute();
        } else if (NetworkHelper.isNodeAddress(videoUrlString)) { //is stored on the node
            // Node URLs play directly from the parsed URI, with no download or validation.
            mView.playUrl(videoUri, FileLocation.NODE);
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) throws Exception {
                    // The local-IP check runs on a background thread, and its result picks between
                    // a downloaded copy and direct streaming.
                    return NetworkHelper.isLocalIpAddress(videoUri); //IP source or URI source
                }

                @Override
                protected void onSuccess(Boolean isLocalIpAddress) {
                    if (isLocalIpAddress) {
                        //source is local, load into local file and stream it from there.
                        (new SimpleTask() {

                            @Override
                            protected void onPreExecute() {
                                mView.showSpinner();
                            }

                            @Override
                            protected void doInBackground() throws Exception {
                                InputStream is = (new UrlLoader(videoUrlString)).getInputStream();
                                // The temporary file takes its name from the URL's last path
                                // segment, so ".../videos/clip.mp4" is saved as "clip.mp4" in the
                                // cache directory.
                                String videoFileName = videoUri.getLastPathSegment();
                                mLocalVideoFile = FileHelper.createCacheDirFile(is, videoFileName, getActivity());
                                FileHelper.validate(mLocalVideoFile);
                                // Set only after validation passes, so a copy that fails
                                // validation is not flagged for deletion.
                                mTemporalFileCreated = true;
                            }

                            @Override
                            protected void onError(Throwable t) {
                                super.onError(t);
                                mView.hideSpinner();
                                ErrorUiNotifier.showDialog(1380, "general.operation_failed");
                            }

                            @Override
                            protected void onSuccess() {
                                mView.hideSpinner();
                                mView.playUrl(Uri.fromFile(mLocalVideoFile), FileLocation.LOCAL);
                            }
                        }).execute();
                    } else {
                        // Sources that are not local IPs stream directly with location ANOTHER.
                        mView.playUrl(videoUri, FileLocation.ANOTHER);
                    }
                }
            }.execute();
        }
    }

    /**
     * Tells PlayFragmentView where the URI passed to playUrl points: a node, a local file, or
     * another remote source.
     */
    public enum FileLocation {
        NODE, LOCAL, ANOTHER
    }
}
