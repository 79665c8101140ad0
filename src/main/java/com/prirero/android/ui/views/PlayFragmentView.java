/*
 * Drives a VideoView and its loading spinner, which a view holder finds inside a given container.
 * playUrl sets the source, shows the spinner, registers prepared, error and completion listeners,
 * then starts playback. For NODE files the URI goes through the two-argument setVideoURI, found by
 * reflection, so that an X-Auth-Key header from the active event is sent. LOCAL and ANOTHER
 * sources use the plain setter. A MediaController must be attached through addVideoViewControllers
 * before playUrl, because the prepared and completion listeners call show() on it. mVideoLoaded
 * becomes true once preparation finishes, and isManuallyPaused relies on it.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.fragments.MediaPlayerFragment;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PlayFragmentView {

    // ------------------------------------------------------------------------
    private final static String TAG = MediaNavFragment.class.getSimpleName();

    /**
     * Static, so every instance shares the one application object; it supplies the active event's
     * auth key.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Set to true in onPrepared and never reset in this class, so it stays true across later
     * playUrl calls.
     */
    boolean mVideoLoaded = false;
    final PlayerViewHolder mViewHolder;
    /**
     * Its activity is the Context for the default MediaController.
     */
    MediaPlayerFragment mMediaPlayerFragment;

    // ------------------------------------------------------------------------
    public PlayFragmentView(MediaPlayerFragment mediaPlayerFragment, ViewGroup videoViewContainer) {
        mMediaPlayerFragment = mediaPlayerFragment;

        mViewHolder = new PlayerViewHolder(videoViewContainer);
    }

    public View getView() {
        return mViewHolder.getView();
    }

    public void showSpinner() {
        mViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        mViewHolder.loadingSpinner.setVisibility(View.GONE);
    }

    public void reStartPlaying() {
        mViewHolder.videoView.start();
    }

    public void pausePlaying() {
        mViewHolder.videoView.pause();
    }

    public boolean isManuallyPaused() {
        // False before the first preparation even though nothing is playing; after completion it
        // returns true, since the video is loaded and stopped.
        return (mVideoLoaded && !mViewHolder.videoView.isPlaying());
    }

    public void playUrl(final Uri videoUri, MediaPlayerFragment.FileLocation fileLocation) {
        // A null fileLocation throws NullPointerException here, because switching on a null enum
        // does.
        switch (fileLocation) {
            case NODE:
                final HashMap<String, String> authHeaders = new HashMap<>();
                // Only this branch sends the header; the map is built fresh on each call.
                authHeaders.put("X-Auth-Key", mApp.getActiveEvent().getAuthKey());

                setVideoURI(mViewHolder.videoView, videoUri, authHeaders);
                break;
            case LOCAL:
            case ANOTHER:
                mViewHolder.videoView.setVideoURI(videoUri);
                break;
        }

        showSpinner();

        // The listeners are registered after the source is set but before start(), so they are in
        // place when the player reports preparation, errors or completion.
        mViewHolder.videoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Recorded before the spinner hides so that isManuallyPaused reflects the
                        // loaded state from this point on.
                        mVideoLoaded = true;
                        hideSpinner();

                        mViewHolder.mediaController.show();
                    }
                });


        mViewHolder.videoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        PrireRoLog.e(TAG, "Unable to play video: what: " + what + ", extra: " + extra + ", url: " + videoUri);
                        // The error is not being passed to onCompletion(), if we return true.
                        return false;
                    }
                });

        mViewHolder.videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // freeze controls
                        mViewHolder.mediaController.show();
                    }
                });

        // Called before preparation finishes; VideoView keeps the requested state and starts
        // playing once prepared.
        mViewHolder.videoView.start();
    }


    public void addVideoViewControllers() {
        addVideoViewControllers(mMediaPlayerFragment.getActivity());
    }

    public void addVideoViewControllers(Context context) {
        mViewHolder.initMediaController(new MediaController(context));
    }

    public void removeControllerFromView() {
        // Detaches in both directions; mediaController must already have been set, otherwise the
        // second call throws NullPointerException.
        mViewHolder.videoView.setMediaController(null);
        mViewHolder.mediaController.setAnchorView(null);
    }

    /**
     * getMethod finds only public methods. If the lookup or the invoke fails, the error is logged
     * and no source is set, so onPrepared never runs for this call.
     */
    private void setVideoURI(VideoView videoView, Uri videoUri, Map headers) {
        Method setVideoURIMethod = null;

        try {
            setVideoURIMethod = videoView.getClass().getMethod("setVideoURI", Uri.class, Map.class);
        } catch (NoSuchMethodException e) {
            PrireRoLog.e(TAG, "Unable to get method for setting header for video player", e);
            return;
        }

        try {
            setVideoURIMethod.invoke(videoView, videoUri, headers);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // only header names are logged, the values hold the auth key
            PrireRoLog.e(TAG, "Unable to start video playing. url: " + videoUri + ", headers: " + headers.keySet(), e);
        }
    }

    /**
     * Position is in milliseconds, matching getCurrentPosition.
     */
    public void setCurrentPosition(int positionMs) {
        mViewHolder.videoView.seekTo(positionMs);
    }

    public int getCurrentPosition() {
        return mViewHolder.videoView.getCurrentPosition();
    }

    // ------------------------------------------------------------------------ helpers
    public class PlayerViewHolder extends CoreFragmentView.FragmentViewHolder {
        private final VideoView videoView;
        protected final View loadingSpinner;
        private MediaController mediaController;

        public PlayerViewHolder(ViewGroup viewContainer) {
            super(viewContainer);

            videoView = (VideoView) viewContainer.findViewById(R.id.videoView);
            loadingSpinner = viewContainer.findViewById(R.id.loading_spinner);
        }

        /**
         * Writes through the outer mViewHolder, which is this same holder once the constructor has
         * assigned it. The anchor ties the controller's position to the video view, and passing
         * the controller to the video view lets touches toggle it.
         */
        public void initMediaController(MediaController mediaController) {
            mViewHolder.mediaController = mediaController;
            mViewHolder.mediaController.setAnchorView(mViewHolder.videoView);
            mViewHolder.videoView.setMediaController(mViewHolder.mediaController);
        }
    }

}
