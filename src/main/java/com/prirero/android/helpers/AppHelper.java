/*
 * Static helpers for app state and view timing. They check whether a permission is granted and
 * whether this app owns the top running task. Other helpers run a callback once a view's height
 * changes or its height is known before drawing. onActivityVisible runs a callback with a
 * FragmentManager once the app is visible. The listeners each remove themselves after they fire
 * once.
 */
package com.prirero.android.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public final class AppHelper {

    protected static final String TAG = CouchTyper.class.getSimpleName();


    private AppHelper(){

    }

    /**
     * Checks the permission against the application context through checkSelfPermission.
     */
    public static boolean hasPermission(String neededPermission){
        return PrireRoApplication.getInstance().checkSelfPermission(neededPermission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false only when the top activity's package name does not contain this app's package
     * name. A missing ActivityManager, an empty task list or any exception leaves the default of
     * true.
     */
    public static boolean isTopTask() {
        @SuppressWarnings("deprecation")
        boolean isTop = true;
        try {
            PrireRoApplication mApp = PrireRoApplication.getInstance();

            ActivityManager actManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks;
            if (actManager != null) {
                // Asks for at most one task, which is the most recent one.
                runningTasks = actManager.getRunningTasks(1);
            } else {
                runningTasks = new ArrayList<>();
            }
            if (!runningTasks.isEmpty()) {
                ActivityManager.RunningTaskInfo current = runningTasks.get(0);
                String actPkg = current.topActivity.getPackageName();
                // A substring test, so a top package "com.x.other" still counts as this app when
                // this app's package is "com.x".
                if (!actPkg.contains(mApp.getPackageName())) {
                    isTop = false;
                }
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to get running tasks", e);
        }
        return isTop;
    }

    @SuppressWarnings("deprecation")
    public static void schedule(final View view, final OnViewCreatedCallBack callBack) {
        if (view == null) {
            PrireRoLog.e(TAG, "Unable to perform action after view creation since it's null");
            return;
        }
        final int oldViewHeight = view.getHeight();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newViewHeight = view.getHeight();
                if (newViewHeight != oldViewHeight) {
                    // Removing the listener before the callback means later layout passes do not
                    // trigger it again.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callBack.onViewCreated(view);
                }
            }
        });
    }

    /**
     * Fires once on the next pre-draw pass, when the height has been measured. Returning false
     * cancels that one draw pass.
     */
    public static void waitViewHeight(final View view, final OnHeightCalculatedCallBack callBack) {
        if (view == null) {
            PrireRoLog.e(TAG, "Unable to perform action after view creation since it's null");
            return;
        }
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int newViewHeight = view.getHeight();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                callBack.onHeightCalculated(newViewHeight);
                return false;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * If the app is already visible, the callback runs at once with the application's JS fragment
     * manager. Otherwise it runs when the next activity starts, with that activity's
     * FragmentManager, and the listener then unregisters itself.
     */
    public static void onActivityVisible(final OnAppVisibleCallBack callBack) {
        final PrireRoApplication application = PrireRoApplication.getInstance();
        if (application.isVisible()) {
            callBack.onAppVisible(application.getJsFragmentManager());
        } else {
            application.registerActivityLifecycleCallbacks(new ActivityVisibleListener() {
                    @Override
                    public void onActivityStopped(Activity activity) {
                        // nothing interesting
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        callBack.onAppVisible(activity.getFragmentManager());
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
            });
        }
    }

    public interface OnViewCreatedCallBack {
        void onViewCreated(View view);
    }

    public interface OnHeightCalculatedCallBack {
        void onHeightCalculated(int height);
    }

    public interface OnAppVisibleCallBack {
        void onAppVisible(FragmentManager fm);
    }

    /**
     * Gives empty lifecycle methods so that subclasses only implement onActivityStarted and
     * onActivityStopped.
     */
    public abstract static class ActivityVisibleListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }


}
