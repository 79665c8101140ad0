package com.prirero.android;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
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
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class, intent);
        controller.setup();
        return controller.get();
    }

    /**
     * Runs the main looper while background tasks finish, for at most the given time.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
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
            if (fragment != null && fragment.isAdded()) {
                return fragment;
            }
        }
        return null;
    }

    public static List<String> fragmentStack(PrireRoActivity activity) {
        List<String> stack = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            stack.add(fragment.getTag() + " (" + fragment.getClass().getSimpleName() + ")");
        }
        return stack;
    }

    public static List<String> visibleTexts(PrireRoActivity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
