/*
 * Test helpers that run the app under Robolectric the way a device and user would. launch binds
 * the app's services and starts the launcher activity. runFor is the pump every other helper
 * calls: it advances the main looper while sleeping in real time, so background threads can
 * finish. The wait helpers use it to poll until a fragment or dialog shows or a time limit passes,
 * and the view helpers walk only shown views. The camera helpers grant a back camera, start a scan
 * screen's preview surface by hand and build QR frames to feed it.
 */
package com.prirero.android;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;
import com.prirero.android.services.BeaconsDispatcherService;
import com.prirero.android.services.NotificationService;
import com.prirero.android.services.ReplicationService;
import com.prirero.android.utils.PrireRoLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the start example and the tests: launches the launcher activity under
 * Robolectric, lets the main looper and the app's background threads run, and reads the screen.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static PrireRoActivity launch(String uri) {
        // Services are registered before the activity is built, since the activity may bind them
        // while starting.
        bindServices();
        if (Boolean.getBoolean("logs")) {
            // commit writes synchronously, so loadLogsPrefs below already reads the new value;
            // this path is enabled by running with -Dlogs=true.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(PreferenceKeys.CONSOLE_LOGS, true).commit();
            PrireRoLog.loadLogsPrefs();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With a uri the activity gets a VIEW intent, as if opened from a link; otherwise it gets
        // the plain launcher intent.
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class, intent);
        // setup drives the activity through create, start and resume, so it is showing when
        // returned.
        controller.setup();
        return controller.get();
    }

    /**
     * The host binds the app's services for it: Robolectric hands a bound service's binder to its
     * caller only once the service is registered.
     */
    private static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Each service is set up once, and its binder is handed out on every bind for its intent.
        for (Class<? extends Service> service : Arrays.asList(ReplicationService.class, NotificationService.class, BeaconsDispatcherService.class)) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                    Robolectric.setupService(service).onBind(intent));
        }
    }

    /**
     * Runs the main looper while background tasks finish, for at most the given time.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // At least one pass runs even for 0 ms, and 1000 ms gives about 20 passes of 50 ms each.
        do {
            // The main looper's clock follows the real time, so delayed messages come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                // The real sleep lets worker threads progress between looper passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early, skipping the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever the last pass left due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the loopers until the fragment with the tag shows, for at most the given time.
     */
    public static Fragment waitForFragment(PrireRoActivity activity, String tag, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runFor(100);
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            // A tag may be found before the fragment is attached, so isAdded is also required.
            if (fragment != null && fragment.isAdded()) {
                return fragment;
            }
        }
        // Returns null after the time limit, which callers turn into an AssertionError.
        return null;
    }

    /**
     * Starts the app, types the sample code on the login screen, accepts the sample event's terms
     * and waits for the event's home. The stand-in server must be running.
     */
    public static PrireRoActivity activateSampleEvent() {
        PrireRoActivity activity = launch(null);
        typeCode(activity, StandIn.SAMPLE_CODE);
        if (!pressDialogButton(DialogInterface.BUTTON_POSITIVE, 20000)) {
            // The fragment list in the message shows where activation stopped.
            throw new AssertionError("no terms dialog; fragments: " + fragmentStack(activity));
        }
        if (waitForFragment(activity, "home", 60000) == null) {
            throw new AssertionError("no home; fragments: " + fragmentStack(activity));
        }
        // Lets work started on the home screen settle before the test inspects it.
        runFor(1000);
        return activity;
    }

    /**
     * Types a code into the login screen's code field and sends it.
     */
    public static void typeCode(PrireRoActivity activity, String code) {
        Fragment login = waitForFragment(activity, "login", 10000);
        if (login == null) {
            throw new AssertionError("no login screen; fragments: " + fragmentStack(activity));
        }
        // Gives the login layout time to show, since findView returns only shown views.
        runFor(500);
        EditText field = (EditText) findView(login.getView(), EditText.class);
        field.setText(code);
        // Sends the code the way the keyboard's send action would, through the field's editor
        // action handling.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Presses a button of the newest alert dialog once one shows, for at most the given time.
     */
    public static boolean pressDialogButton(int which, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runFor(100);
            // Picks the newest alert dialog, even one opened earlier that is still showing.
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(which).performClick();
                // Processes whatever the button press queued before returning.
                runFor(100);
                return true;
            }
        }
        return false;
    }

    public static List<String> fragmentStack(PrireRoActivity activity) {
        List<String> stack = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Adds one entry per fragment as "tag (ClassName)"; a fragment without a tag shows as
            // "null".
            stack.add(fragment.getTag() + " (" + fragment.getClass().getSimpleName() + ")");
        }
        return stack;
    }

    /**
     * The first shown view of the given type under the root, depth first.
     */
    public static View findView(View root, Class<? extends View> type) {
        // Searches preorder and depth first, so a shown match is returned before its children are
        // checked. Children of a hidden group are not shown either, so they never match.
        if (type.isInstance(root) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> visibleTexts(PrireRoActivity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        // Texts of the newest showing dialog come after the activity's texts.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(PrireRoActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap is at least 1 x 1, since Bitmap.createBitmap rejects a zero size, as happens
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The device's part for the scan screens: a back camera the app may use.
     */
    public static void allowCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the camera that Camera.open opens, and it is set up facing back.
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Brings up the scan screen's preview surface, lets its delayed preview loop start and returns
     * the camera it opened.
     */
    public static Camera startCameraPreview(Fragment scan) throws Exception {
        SurfaceView preview = (SurfaceView) findView(scan.getView(), SurfaceView.class);
        // The fake surface holder does not call back by itself, so surfaceCreated is called here,
        // which starts the camera preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Gives the delayed preview loop time to run its first pass.
        runFor(900);
        // Reads the fragment's mView field, then that object's mCamera, searching superclasses for
        // each.
        return (Camera) field(field(scan, "mView"), "mCamera");
    }

    /**
     * A preview frame (NV21) of the camera's preview size showing the text as a QR code.
     */
    public static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // The code is a square with the side of the frame's shorter side, drawn from the top left
        // corner.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        // NV21 holds a full luma plane followed by interleaved chroma at quarter resolution, so
        // 640 x 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the luma plane is written, with dark modules at 0 and everything else at
                // 255; the chroma bytes stay 0.
                frame[y * width + x] = (byte) (x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private static Object field(Object object, String name) throws Exception {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                // getDeclaredField sees only a class's own fields, so the loop climbs to
                // superclasses, and setAccessible opens private and protected ones.
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
