/*
 * Exposes user-interface actions to scripts running in Rhino: sharing text or a cached file
 * through Android's send intent, dispatching navigation actions, and building alert dialogs.
 * shareText and shareBinary start an activity directly on mApp, while dispatchURL and dialog
 * display queue their work on AsExecutor's app-script workers. alert returns an AsAlertDialog
 * holding the script's dialog description. The script then calls show, which turns that
 * description into button maps and displays an AlertDialogFragment once an activity is visible, or
 * dismiss, which closes it.
 */
package com.prirero.android.appscripts.context;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsPendingFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class AsUi extends AsScriptableObject {

    private static final String TAG = AsUi.class.getSimpleName();

    private static final long serialVersionUID = 9153048783583437987L;

    public AsUi() {
    }

    @JSFunction
    public void shareText(String testToShare, NativeObject extra) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, testToShare);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //This line is supposedly very important. to avoid exception

        mApp.startActivity(sendIntent);
    }

    @JSFunction
    public void shareBinary(String uriToShare, NativeObject extra) throws IOException {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        File cachedFile = UrlCacher.getCachedFile(uriToShare);
        Uri chaedFileUri = Uri.fromFile(cachedFile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, chaedFileUri);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(shareIntent);
    }

    @JSFunction
    public void dispatchURL(final Object action) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                if (action instanceof String) {
                    String functionString = CouchTyper.toString(action);
                    NavEventsUtils.runAction(functionString, new RenderValues());
                } else {
                    /* Need to map to URL format:
                    {
                    "scheme":"nav",
                    "method":"app_script",
                    "params":{...}
                    }
                     */
                    Map<String,Object> map = CouchTyper.toMap(action);
                    String functionUrl;
                    // A missing scheme defaults to prirero, which also selects the JSON encoding
                    // of params below.
                    if (map.get("scheme") != null) {
                        functionUrl = CouchTyper.toString(map.get("scheme")) + "://";
                    } else {
                        functionUrl = "prirero://";
                    }
                    functionUrl += CouchTyper.toString(map.get("method"));
                    Map<String, Object> paramsMap = CouchTyper.toNullableMap(map.get("params"));
                    if (paramsMap != null) {
                        functionUrl += "?";
                        // The test is on the assembled URL text, so any scheme beginning with
                        // prirero takes the JSON branch.
                        if(functionUrl.startsWith("prirero")) {
                            try {
                                functionUrl += ObjectMapperFactory.getObjectMapper().writeValueAsString(paramsMap);
                            } catch (JsonProcessingException e) {
                                // If serialization fails, the error is logged and the URL is still
                                // dispatched, ending in a bare "?".
                                PrireRoLog.e(TAG, "Impossible to parse params: "+paramsMap, e);
                            }
                        } else {
                            functionUrl += buildQueryParams(paramsMap);
                        }
                    }
                    NavEventsUtils.runAction(functionUrl, new RenderValues());
                }
            }
        };
        AsExecutor.executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public AsAlertDialog alert(NativeObject dialogData) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        AsAlertDialog asDialog = AsObjectFactory.newObject(this, AsAlertDialog.class);
        asDialog.initializeDialog(dialogData);
        return asDialog;
    }

    public static class AsAlertDialog extends AsScriptableObject {

        private static final long serialVersionUID = 6308487099722446879L;

        protected FragmentManager getFragmentManager() {
            return mApp.getJsFragmentManager();
        }

        private AlertDialogFragment adaptedAlertDialogFragment;

        /**
         * Script object with title, message and buttons. It is read only when show's runnable
         * executes, so script changes made before then take effect.
         */
        private NativeObject dialogData;



        public void initializeDialog(NativeObject dialogData) {
            this.dialogData = dialogData;

            adaptedAlertDialogFragment = new AlertDialogFragment();
        }

        @JSFunction
        public void show() {
            // Captured on the calling thread so each button's AsPendingFunction can later invoke
            // its script callback with this context and scope.
            final Context context = getContext();
            final Scriptable scope = getScope();
            Runnable runnable = new AsRunnable(getContext(), getScope()) {
                @Override
                public void run() {

                    String title = CouchTyper.toString(dialogData.get("title"));
                    String message = CouchTyper.toString(dialogData.get("message"));

                    List<Map<String, Object>> buttons = new ArrayList<>();
                    // Each buttons entry must be a NativeObject whose action is a Function, or the
                    // casts fail. Each entry becomes a map with the callback under
                    // appscript_action and the title text under title.
                    for (Object obj: CouchTyper.toList(dialogData.get("buttons"))) {
                        Map<String, Object> button = new HashMap<>();
                        Object callBack = ((NativeObject) obj).get("action");
                        Function function = (Function) callBack;
                        AsPendingFunction callBackFunction = new AsPendingFunction(function, context, scope);
                        button.put("appscript_action", callBackFunction);
                        button.put("title", CouchTyper.toString(((NativeObject) obj).get("title")));
                        buttons.add(button);
                    }
                    adaptedAlertDialogFragment.setButtons(buttons);
                    adaptedAlertDialogFragment.setTitle(title);
                    adaptedAlertDialogFragment.setMessage(message);

                    // Display waits until AppHelper reports a visible activity and uses the
                    // fragment manager it supplies, not getFragmentManager.
                    AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                        @Override
                        public void onAppVisible(FragmentManager currentFragmentManager) {
                            adaptedAlertDialogFragment.show(currentFragmentManager, "AlertDialogFragment");
                        }
                    });
                }
            };
            AsExecutor.executeAppScriptsWorkers(runnable);
        }

        @JSFunction
        public void dismiss() {
            adaptedAlertDialogFragment.dismiss();
        }
    }
}
