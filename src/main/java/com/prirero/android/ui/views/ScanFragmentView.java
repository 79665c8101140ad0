/*
 * Runs the scan screen's camera and overlays. addCamera opens the camera under mCameraLock,
 * orients it and attaches CameraPreview, whose surface callbacks start and stop the preview.
 * mPreviewing records whether frames flow, and setOneShotPreviewCallback hands out a frame only
 * while it is true, which the fragment's RUN_PREVIEW loop relies on. releaseCamera frees the
 * camera but keeps the surface, so the next addCamera restarts the preview directly. The crosshair
 * is one GradientDrawable whose stroke colour can change and reset after a delay, and the optional
 * web view overlay gets the nav's page scripts through loadJs and releaseJs.
 */
package com.prirero.android.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Camera screen: the live camera preview, a square crosshair over its centre and, when the nav has
 * a url, a transparent web view overlay. Frames for decoding are handed out one at a time through
 * setOneShotPreviewCallback while the fragment's preview loop runs.
 */
public class ScanFragmentView extends NavFragmentView<ScanNavFragment> {
    protected static final String TAG = ScanFragmentView.class.getSimpleName();
    protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();

    /**
     * Crosshair side as a share of the screen's shorter side.
     */
    protected static final float CROSSHAIR_SIZE_RATIO = 0.6f;
    protected static final int CROSSHAIR_STROKE_DP = 3;
    protected static final int DEFAULT_CROSSHAIR_COLOR = Color.WHITE;

    protected ScanViewHolder mHolder;
    /**
     * Guards mCamera and mPreviewing, since releaseCamera may run off the main thread while
     * surface callbacks and the frame loop use the camera on it.
     */
    protected final Object mCameraLock = new Object();
    protected Camera mCamera;
    /**
     * True only between a successful startPreview and the next stopPreview or releaseCamera.
     */
    protected boolean mPreviewing = false;
    protected CameraPreview mPreview;
    protected final GradientDrawable mCrosshairDrawable = new GradientDrawable();
    /**
     * Created on the constructing thread, so the reset runs on that thread's looper, which is the
     * main one for views.
     */
    protected final Handler mCrosshairHandler = new Handler();
    /**
     * A single instance, so colorizeCameraCrosshairs can cancel a pending reset with
     * removeCallbacks.
     */
    protected final Runnable mResetCrosshairColor = new Runnable() {
        @Override
        public void run() {
            setCrosshairColor(DEFAULT_CROSSHAIR_COLOR);
        }
    };

    public ScanFragmentView(ScanNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        // Built after super returns, so mHolder is still null while the superclass constructor
        // runs.
        mHolder = new ScanViewHolder(view);
    }

    @Override
    public ScanViewHolder getViewHolder() {
        return mHolder;
    }

    /**
     * Builds the overlay web view (only for navs with a url) and the crosshair.
     */
    @Override
    public void setupViews() {
        // A transparent rectangle with only a stroke forms the frame outline over the preview.
        mCrosshairDrawable.setShape(GradientDrawable.RECTANGLE);
        mCrosshairDrawable.setColor(Color.TRANSPARENT);
        setCrosshairColor(DEFAULT_CROSSHAIR_COLOR);
        mHolder.crosshair.setBackground(mCrosshairDrawable);

        if (getNavDoc() != null && !Strings.isNullOrEmpty(getNavDoc().getUrl())) {
            // The url is a template rendered with the global mappings, such as the event database
            // url.
            String url = MustacheHelper.execute(getNavDoc().getUrl(), new RenderValues());
            PrireRoWebView webview = mWebViewPool.getWebView(getFragment().getActivity(), url, null,
                    getNavDoc().shouldCache(), R.id.scan_webview_container);
            webview.setBackgroundColor(Color.TRANSPARENT);
            webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Clearing first keeps exactly one web view in the container if setupViews runs again.
            mHolder.webviewContainer.removeAllViews();
            mHolder.webviewContainer.addView(webview);
            // webview stays null for a nav without a url, and every web view method below then
            // does nothing.
            mHolder.webview = webview;
        }

        if (getNavDoc() != null) {
            setupToolBar();
            themeViews();
        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    // ---------------------------------------------------------------------------------- camera

    public void showCameraPreview(boolean show) {
        // Hiding also hides the crosshair; showing does not bring it back, which showCrosshair
        // does.
        mHolder.cameraPreview.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            mHolder.crosshair.setVisibility(View.GONE);
        }
    }

    public void displayNoCameraDialog() {
        Activity activity = getFragment().getActivity();
        // A detached fragment has no activity, so no dialog shows.
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(getTrHelper().find("camera_nav.no_camera"))
                .setPositiveButton(getTrHelper().find("general.ok"), null)
                .show();
    }

    /**
     * Opens the camera (once), turns it to the screen's rotation and attaches the preview surface.
     * Called on start and again on every configuration change. The fragment's frame loop is
     * (re)started here.
     */
    public void addCamera() {
        synchronized (mCameraLock) {
            // The camera is opened only once; a later call reuses it and only re-orients it, for
            // example after a rotation.
            if (mCamera == null) {
                try {
                    mCamera = Camera.open();
                } catch (RuntimeException e) {
                    // mCamera stays null when Camera.open throws, and the method returns below
                    // without starting the frame loop.
                    PrireRoLog.e(TAG, "Unable to open the camera", e);
                }
            }
            if (mCamera == null) {
                return;
            }
            setCameraDisplayOrientation();
        }

        // The first call adds the surface, whose surfaceCreated starts the preview. Later, an
        // existing ready surface gets no new surfaceCreated, so the preview must be started here,
        // for example after releaseCamera.
        if (mPreview == null) {
            mPreview = new CameraPreview(getFragment().getActivity());
            // Index 0 puts the preview beneath the container's other children.
            mHolder.cameraPreview.addView(mPreview, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (mPreview.isSurfaceReady()) {
            startPreview(mPreview.getHolder());
        }

        Handler previewLoop = getNavFragment().getReschedulePreviewHandler();
        // Removing any queued RUN_PREVIEW first leaves exactly one loop message, so repeated
        // addCamera calls don't run parallel loops.
        previewLoop.removeMessages(ScanNavFragment.RUN_PREVIEW);
        previewLoop.sendEmptyMessage(ScanNavFragment.RUN_PREVIEW);
    }

    /**
     * Safe to call off the main thread; the preview surface stays and gets the camera back on the
     * next addCamera.
     */
    public void releaseCamera() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                // The frame callback is cleared before release, so no frame reaches it after the
                // camera is gone.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            // Reset even without a camera, so setOneShotPreviewCallback stays inert until
            // startPreview succeeds again.
            mPreviewing = false;
        }
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        synchronized (mCameraLock) {
            // Without a running preview the callback is dropped, not queued, so the caller's loop
            // must ask again later.
            if (mCamera != null && mPreviewing) {
                mCamera.setOneShotPreviewCallback(callback);
            }
        }
    }

    protected void startPreview(SurfaceHolder surfaceHolder) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            try {
                // A running preview is stopped before the display surface is set again, as happens
                // on surfaceChanged.
                if (mPreviewing) {
                    mCamera.stopPreview();
                }
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
                mPreviewing = true;
            } catch (IOException | RuntimeException e) {
                // A failure leaves the camera open but idle; the next surface callback or
                // addCamera tries again.
                mPreviewing = false;
                PrireRoLog.e(TAG, "Unable to start the camera preview", e);
            }
        }
    }

    protected void stopPreview() {
        synchronized (mCameraLock) {
            if (mCamera != null && mPreviewing) {
                mCamera.stopPreview();
            }
            mPreviewing = false;
        }
    }

    /**
     * Turns the back camera's picture to match the screen's current rotation.
     */
    protected void setCameraDisplayOrientation() {
        // Called from addCamera with mCameraLock held and mCamera not null.
        Activity activity = getFragment().getActivity();
        if (activity == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // The result is the sensor angle minus the screen rotation, kept within 0 to 359. A sensor
        // angle of 90 gives 90 at rotation 0, 0 at ROTATION_90, and (90 - 270 + 360) % 360 = 180
        // at ROTATION_270.
        mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
    }

    // ------------------------------------------------------------------------------- crosshair

    /**
     * Shows the square crosshair in the middle of the preview, sized from the screen's shorter
     * side for the given orientation.
     */
    public void showCrosshair(int orientation) {
        DisplayMetrics metrics = getFragment().getResources().getDisplayMetrics();
        int shorterSide = orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Math.min(metrics.heightPixels, metrics.widthPixels)
                : Math.min(metrics.widthPixels, metrics.heightPixels);
        // For a 1080 x 1920 pixel screen the shorter side is 1080, so the side is (int) (1080 *
        // 0.6) = 648.
        int side = (int) (shorterSide * CROSSHAIR_SIZE_RATIO);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side, Gravity.CENTER);
        mHolder.crosshair.setLayoutParams(params);
        mHolder.crosshair.setVisibility(View.VISIBLE);
    }

    /**
     * Colours the crosshair, e.g. "#00FF00"; with a duration (seconds) the default colour comes
     * back after it, otherwise the colour stays.
     */
    public void colorizeCameraCrosshairs(String color, Object duration) {
        // Cancels an earlier timed reset so it can't revert the new colour early.
        mCrosshairHandler.removeCallbacks(mResetCrosshairColor);
        try {
            // A colour that Color.parseColor rejects is logged, and the crosshair keeps its
            // current colour with no reset pending.
            setCrosshairColor(Color.parseColor(color));
        } catch (RuntimeException e) {
            PrireRoLog.w(TAG, "Invalid crosshair color: " + color);
            return;
        }

        if (duration != null) {
            try {
                // Accepts a number or text such as "1.5", which gives 1500 ms. A value that does
                // not parse keeps the new colour with no reset.
                double seconds = Double.parseDouble(String.valueOf(duration));
                mCrosshairHandler.postDelayed(mResetCrosshairColor, (long) (seconds * TimeUnit.SECONDS.toMillis(1)));
            } catch (NumberFormatException e) {
                PrireRoLog.w(TAG, "Invalid crosshair color duration: " + duration);
            }
        }
    }

    protected void setCrosshairColor(int color) {
        float density = getFragment().getResources().getDisplayMetrics().density;
        // The stroke is 3 dp rounded to pixels; a density of 2.625 gives (int) (7.875 + 0.5) = 8
        // px.
        mCrosshairDrawable.setStroke((int) (CROSSHAIR_STROKE_DP * density + 0.5f), color);
        // The view is redrawn so the changed drawable shows its new stroke.
        mHolder.crosshair.invalidate();
    }

    // -------------------------------------------------------------------------------- web view

    public PrireRoWebView getWebView() {
        return mHolder.webview;
    }

    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener listener) {
        if (mHolder.webview != null) {
            mHolder.webview.setOnUrlRequestedListener(listener);
        }
    }

    /**
     * Hands the nav's page scripts to the web view, running them now if the page is loaded.
     */
    public void loadJs() {
        if (mHolder.webview != null) {
            setWebViewActive();
            final WebSettings settings = mHolder.webview.getSettings();
            settings.setJavaScriptEnabled(true);
            // getNavDoc is not null here, because webview is set only in setupViews for a nav doc
            // with a url.
            mHolder.webview.setOnLoadJs(getNavDoc().getOnLoadJs());
            mHolder.webview.setWillAppearJs(getNavDoc().getWillAppearJs());
            mHolder.webview.setDidAppearJs(getNavDoc().getDidAppearJs());
            // A page that is still loading only gets the scripts stored; a loaded page runs the
            // initial scripts at once.
            if (mHolder.webview.isPageLoaded()) {
                mHolder.webview.loadInitialJavascript();
            }
        }
    }

    public void releaseJs() {
        if (mHolder.webview != null) {
            String willDisappearJs = getNavDoc().getWillDisappearJs();
            String didDisappearJs = getNavDoc().getDidDisappearJs();
            // The will-disappear script runs before the did-disappear one, and either is skipped
            // when the nav has none.
            if (willDisappearJs != null) {
                mHolder.webview.loadJavascript(willDisappearJs);
            }
            if (didDisappearJs != null) {
                mHolder.webview.loadJavascript(didDisappearJs);
            }
        }
    }

    public void setWebViewActive() {
        if (mHolder.webview != null) {
            mHolder.webview.setActive(true);
        }
    }

    public void setWebViewInactive() {
        if (mHolder.webview != null) {
            mHolder.webview.setActive(false);
        }
    }

    /**
     * The camera picture; the camera starts drawing into it once its surface exists.
     */
    protected class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Tracks whether the surface exists, so addCamera knows whether to start the preview
         * itself.
         */
        private boolean mSurfaceReady = false;

        public CameraPreview(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        public boolean isSurfaceReady() {
            return mSurfaceReady;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceReady = true;
            startPreview(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A change of size or format restarts the preview on the new surface.
            startPreview(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceReady = false;
            // Only the preview stops; the camera stays open until releaseCamera.
            stopPreview();
        }
    }

    public class ScanViewHolder extends NavFragmentViewHolder {
        protected final ViewGroup cameraPreview;
        protected final View crosshair;
        protected final ViewGroup webviewContainer;
        /**
         * Set later by setupViews, which is why it is the only holder field that is not final.
         */
        protected PrireRoWebView webview;

        public ScanViewHolder(View view) {
            super(view);
            cameraPreview = (ViewGroup) view.findViewById(R.id.camera_preview);
            crosshair = view.findViewById(R.id.crosshair);
            webviewContainer = (ViewGroup) view.findViewById(R.id.scan_webview_container);
        }
    }
}
