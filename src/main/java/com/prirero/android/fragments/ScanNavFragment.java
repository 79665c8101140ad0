/*
 * Scans barcodes from the camera preview and turns each new code into Scan nav events, while a web
 * view on the same screen can call back through prirero links. Frames arrive through one-shot
 * preview callbacks that the RUN_PREVIEW message re-arms every 500 ms as long as the fragment is
 * resumed and its view exists. Each frame is decoded with the Google Vision detector when it is
 * operational and with the ZBar scanner otherwise. A code equal to the last one, ignoring case, is
 * skipped until a RESET_CODE message ten seconds after the last new code clears it. The camera is
 * added in onStart or after the permission grant and released on a serial background task in
 * onStop.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanNavFragment extends NavFragment<ScanFragmentView> {

    protected static final String TAG = ScanNavFragment.class.getSimpleName();
    /**
     * Message codes handled by mReschedulePreviewHandler; RESET_CODE clears the last scanned code
     * and RUN_PREVIEW re-arms the preview callback.
     */
    protected static final int RESET_CODE = 0;
    public static final int RUN_PREVIEW = 1;
    /**
     * Request code checked in onRequestPermissionsResult to match the camera permission request
     * made in onStart.
     */
    private final int PERMISSION_REQUEST_CAMERA = 9897;

    protected ScanFragmentView mView;
    /**
     * When true, onResume skips wiring and resuming the web view and loading its script.
     */
    protected boolean mActivationScanFragment;
    /**
     * Set once in onCreate; every camera step in this class is guarded by it.
     */
    protected boolean mHasCamera = false;

    protected ImageScanner mImageScanner;
    /**
     * Last code that produced events; an empty string matches no real scan, so the first code
     * always fires.
     */
    protected String mLastCodeScanned = "";
    /**
     * True between onResume and onPause; the preview handler uses it to stop the frame loop while
     * paused.
     */
    protected boolean mFragmentActive = false;
    /**
     * Routes prirero URLs from the web view to handlePrireRoUrl; checkUrlAllowed returns true for
     * every URL.
     */
    protected PrireRoWebView.WebViewPageListener mListener = new PrireRoWebView.WebViewPageListener() {

        @Override
        public void onPrireRoUrl(final String url) {
            handlePrireRoUrl(url);
        }

        @Override
        public boolean checkUrlAllowed(String url) {
            return true;
        }
    };

    /**
     * One callback object serves every frame, so its barcode detector is built once per fragment.
     */
    protected final QRCodeReaderCallback mPreviewCallback = new QRCodeReaderCallback();

    protected final Handler mReschedulePreviewHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            // Preview messages arriving after pause or before the view exists are dropped. This also
            // ends the RUN_PREVIEW loop, because it is not re-posted here. RESET_CODE always clears.
            if (msg.what != RESET_CODE && (mView == null || !mFragmentActive)) {
                return;
            }

            switch (msg.what) {
                case RESET_CODE:
                    mLastCodeScanned = "";
                    break;
                case RUN_PREVIEW:
                    mView.setOneShotPreviewCallback(mPreviewCallback);
                    // Re-posting itself keeps frames coming every 500 ms; the check above is what
                    // ends the loop.
                    sendEmptyMessageDelayed(RUN_PREVIEW, 500);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so mView is set here.
        mView.setupViews();

        if (mHasCamera) {
            mView.showCameraPreview(true);
            //ZBar fall back
            mImageScanner = new ImageScanner();
            // A density of 3 makes ZBar scan every third pixel along each axis, which trades
            // accuracy for speed; config target 0 applies it to all symbol types.
            mImageScanner.setConfig(0, Config.X_DENSITY, 3);
            mImageScanner.setConfig(0, Config.Y_DENSITY, 3);
        } else {
            mView.showCameraPreview(false);
            mView.displayNoCameraDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Camera presence is read once when the fragment is created.
        mHasCamera = DeviceHelper.hasCamera(PrireRoApplication.getInstance().getApplicationContext());
    }

    /**
     * Overridden to inflate the custom nav view layout, and instantiate the customized view controller.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_scan_nav);
        mView = new ScanFragmentView(this, getNavDoc(), view);
        return view;
    }

    /**
     * No menu items for this screen.
     */
    @Override
    public void setNavMenu() {

    }

    /**
     * Reload is ignored by this Fragment.
     */
    @Override
    protected void onReloadTriggered() {
        return;
    }

    @Override
    public void onStart() {

        super.onStart();

        if (mView != null && mHasCamera) {
            // From Marshmallow on, the camera waits for the permission result; otherwise it is
            // added at once.
            if (DeviceHelper.isMarshmallow() && !AppHelper.hasPermission(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            } else {
                //init camera
                mView.addCamera();
                // The crosshair is laid out for the current orientation.
                mView.showCrosshair(getResources().getConfiguration().orientation);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Adding the camera again lets the preview and crosshair follow the new rotation.
        if(mHasCamera) {
            //update camera for new rotation
            mView.addCamera();
            mView.showCrosshair(newConfig.orientation);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        mFragmentActive = true;

        if (mView != null) {
            if (!mActivationScanFragment) {

                // Set up webview
                mView.setOnUrlRequestedListener(mListener);

                if (mView.getWebView() != null) {
                    mView.getWebView().onResume();
                }

                mView.loadJs();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), mTrHelper.find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
                } else {
                    mView.addCamera();
                }
                break;

        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Cleared so that pending RUN_PREVIEW messages are dropped once the fragment pauses.
        mFragmentActive = false;

        if (mView != null) {

            // release js in web view
            mView.releaseJs();

            mView.setOnUrlRequestedListener(null);

            if (mView.getWebView() != null) {
                mView.getWebView().onPause();
            }
        }
    }

    @Override
    public void onStop() {
        if (mHasCamera) {
            // The camera is released on a serial background task rather than on the calling
            // thread.
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    mView.releaseCamera();
                }
            }.executeSerial();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (mView != null) {
            // Set inactive on destroy, the counterpart to setWebViewActive in
            // runScanEventsOnNewCode.
            mView.setWebViewInactive();
        }
    }

    public WebView getWebView() {
        // Null while no view has been created.
        return mView != null ? mView.getWebView() : null;
    }

    /**
     * Handles prirero links requested by the web view.
     */
    protected void handlePrireRoUrl(final String url) {

        PrireRoUri smu;
        PrireRoFunction smf;

        if (url != null) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                // Only links with the prirero scheme are acted on; every other URL is ignored.
                if ("prirero".equals(scheme)) {

                    // A parsed prirero URL names a function; the setcrosshaircolor authority is
                    // handled here and any other runs against this fragment and its activity.
                    smu = PrireRoUri.parse(url);
                    smf = smu.getFunction();

                    if ("setcrosshaircolor".equals(smu.getAuthority())) {
                        //Handle crosshair API here.
                        colorizeCameraCrosshairs(smf.getParameters());
                    } else {
                        smf.execute(this, getPrireRoActivity());
                    }
                }

            } catch (Exception e) {
                // Parse errors, bad parameters or failing functions are logged, and the URL is
                // dropped.
                PrireRoLog.e(TAG, "Unable to execute target url: " + url, e);
            }
        }
    }

    /**
     * Handles the actual coloring of the QR code crosshairs - delegated here like the URIs.
     * See handlePrireRoUrl for the rest.
     */
    private void colorizeCameraCrosshairs(final Map<String, Object> urlParams) {

        String color;
        Object duration;

        // color must be a String or the cast throws, which handlePrireRoUrl catches; for is passed
        // on as any object.
        color = (String) urlParams.get("color");
        duration = urlParams.get("for");

        mView.colorizeCameraCrosshairs(color, duration);
    }

    protected void runScanEvents(final String scanResult) {
        // Surrounding whitespace is removed before the code goes into the render values under the
        // key result.
        String result = scanResult.trim();

        RenderValues rv = new RenderValues();
        rv.put("result", result);

        executeEvents(NavEvent.NavEventType.Scan, rv);
    }

    public Handler getReschedulePreviewHandler() {
        return mReschedulePreviewHandler;
    }

    private Bitmap previewImageToBitmap(byte[] data, int width, int height) {

        Bitmap bitmap = null;
        YuvImage yuvImage;
        byte[] imageBytes;
        ByteArrayOutputStream out;

        out = new ByteArrayOutputStream();

        yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        // The NV21 frame is compressed to JPEG at quality 50 over the whole width and height, then
        // decoded, because the Vision Frame here is built from a Bitmap.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, out);

        imageBytes = out.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        return bitmap;
    }

    class QRCodeReaderCallback implements Camera.PreviewCallback {

        /**
         * Built once per callback object, and isOperational is checked again on every frame.
         */
        private final BarcodeDetector mBarcodeDetector =
                new BarcodeDetector.Builder(CoreFragment.mApp).build();

        public void onPreviewFrame(byte[] data, Camera camera) {

            // ZBar serves only when the Vision detector is not operational.
            if (mBarcodeDetector.isOperational()) {
                scanWithGoogleVision(data, camera);
            } else {
                scanWithZbar(data, camera);
            }
        }

        private void scanWithGoogleVision(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Bitmap bitmap = previewImageToBitmap(data, size.width, size.height);

            if (bitmap != null) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<Barcode> barcodes = mBarcodeDetector.detect(frame);
                if (barcodes.size() > 0) {
                    // Only the first detected barcode is used, even when a frame holds several.
                    String scannedCode = barcodes.valueAt(0).rawValue;
                    runScanEventsOnNewCode(scannedCode);
                }
            }
        }

        private void scanWithZbar(byte[] data, Camera camera) {

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // The raw preview bytes are passed as Y800, an 8-bit grey format, so ZBar reads just
            // the leading luminance plane of the NV21 frame.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = mImageScanner.scanImage(barcode);

            // A zero result means no symbol was found in the frame.
            if (result != 0) {
                SymbolSet syms = mImageScanner.getResults();

                if (syms.size() > 0) {

                    Symbol scannedSym = syms.iterator().next();
                    String scannedCode = scannedSym.getData();
                    runScanEventsOnNewCode(scannedCode);
                }
            }

        }

        private void runScanEventsOnNewCode(String scannedCode) {
            // Comparison ignores case: after abc fires, ABC is skipped until the reset.
            if (!mLastCodeScanned.equalsIgnoreCase(scannedCode)) {
                mView.setWebViewActive();
                mLastCodeScanned = scannedCode;
                runScanEvents(mLastCodeScanned);
                // Ten seconds after a new code, RESET_CODE clears mLastCodeScanned so the same
                // code can fire again.
                mReschedulePreviewHandler.sendEmptyMessageDelayed(RESET_CODE, 10000);
            }
        }
    }

    static {
        // iconv is loaded once when the class initializes, before any scanner is built.
        try {
            System.loadLibrary("iconv");
        } catch (UnsatisfiedLinkError e) {
            // The ZBar stand-in (over ZXing) needs no native library; hosts without iconv go on.
        }
    }

}
