/*
 * Answers JavaScript "nativecall" requests by dispatching on the "name" parameter. It computes the
 * requested value, such as the activated person, manifests, locale, timestamps, device or server
 * data, and sends it back by loading a "javascript:" URL into the caller's WebView. execute first
 * records the WebView of the calling fragment, and each branch then goes through invokeJsCallback,
 * which builds the call string and loads it. Nothing is returned to the Java side. When no WebView
 * is known, callbacks are only logged. setActivatedPerson separately loads a person document from
 * the event database on a background task.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.TimeZoneHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Function executed from JS through nativecall method
 *
 * Available PrireRo function :
 *      {activatedperson|actpax|todevicets|i18n|manifest|app_manifest|eid|appversion|platform|os|tzoffsetsecs|udid|mac|eventDatabaseName}
 */

class NativeCallFunction extends PrireRoFunction {
    private static final String TAG = NativeCallFunction.class.getSimpleName();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance ();
    protected static final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    /**
     * Set at the start of execute from the calling fragment and read only by invokeJsCallback.
     */
    private WebView mCurrentWebView;

    @Override
    public void execute(Fragment frg, Activity activity) {
        // With no parameters nothing happens and no callback is invoked.
        Map<String, Object> queryParams = getParameters();

        if (queryParams != null) {
            // For any other fragment type the field keeps its previous value, which is null on a
            // fresh instance.
            if(frg instanceof WebViewNavFragment) {
                mCurrentWebView = ((WebViewNavFragment) (frg)).getWebView();
            } else if(frg instanceof ScanNavFragment) {
                mCurrentWebView = ((ScanNavFragment) (frg)).getWebView();
            }

            //Get the reference of the callback function to invoke on webPage
            //Only used on some nativecall
            String callback = (String) queryParams.get("callback");

            // Requests without "name" are ignored, even when they carry a callback.
            if (queryParams.containsKey("name")) {
                String functionName = (String) queryParams.get("name");

                // These branches call a page function named after the request itself ("actpax" or
                // "activatedperson"), not the "callback" parameter. They pass the JSON unquoted,
                // as an object literal. Any exception, including a null active event, is only
                // logged.
                if("activatedperson".equalsIgnoreCase(functionName) || "actpax".equalsIgnoreCase(functionName)) {
                    try {
                        invokeJsCallback(functionName, mMapper.writeValueAsString(mApp.getActiveEvent().getActivatedPerson()), false);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to write activated person");
                    }
                } else if("logger".equalsIgnoreCase(functionName)) {
                    // Logging only, so no callback is made.
                    PrireRoLog.v(TAG, "[Native Log] " + queryParams.get("msg"));
                } else if("eid".equalsIgnoreCase(functionName)) {
                    final PrireRoEvent activeEvent = mApp.getActiveEvent();
                    // With no active event the callback receives an empty string.
                    String eid = "";
                    if (activeEvent != null) {
                        eid = activeEvent.getEventId();
                    }
                    if (!Strings.isNullOrEmpty(callback))
                        invokeJsCallback(callback, eid, true);
                } else if("i18n".equalsIgnoreCase(functionName)){
                    // The locale map is serialized to JSON and passed unquoted. If "callback" is
                    // missing, the map is still built and serialized, but invokeJsCallback does
                    // nothing.
                    final Locale currentLocale = Locale.getDefault();
                    final Map<String, Object> cbMap = new HashMap<>();
                    TrHelper trHelper = TrHelper.getInstance();

                    cbMap.put ("current_locale", currentLocale.toString() );
                    cbMap.put ("current_locale_country_code", currentLocale.getCountry ());
                    cbMap.put ("current_locale_language_code", trHelper.getDefaultLanguage ());
                    cbMap.put ("system_language_code", currentLocale.getLanguage());
                    cbMap.put ("i18n", trHelper.getGlobalTrDocument ());

                    //Store the JSON representation of this map an callback it
                    ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                    try {
                        String jsonLocale = mapper.writeValueAsString(cbMap);
                        invokeJsCallback(callback, jsonLocale, false);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to execute callback!", e);
                    }
                } else if("manifest".equalsIgnoreCase(functionName)){
                    try {
                        // Like activatedperson, the result goes to a page function named
                        // "manifest". A null active event or a serialization error is only logged.
                        invokeJsCallback(functionName, mMapper.writeValueAsString (mApp.getActiveEvent ().getManifest ()), false);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to write the event manifest");
                    }
                } else if ("app_manifest".equalsIgnoreCase(functionName)){
                    try {
                        // The callback target is the page function "app_manifest".
                        invokeJsCallback(functionName, mMapper.writeValueAsString (mApp.getAppManifest()), false);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to write the application manifest");
                    }
                // To Device Timestamp
                } else if ("todevicets".equalsIgnoreCase(functionName)) {

                    // Each timestamp is wrapped in a todevicets section and rendered with an empty
                    // RenderValues. A List produces a JSON array string of rendered values. Any
                    // other value is concatenated directly, so a missing "ts" renders "null".
                    RenderValues rv = new RenderValues();
                    Object timestamps = queryParams.get("ts");
                    String result;

                    if (timestamps instanceof List) {

                        // Multiple timestamps
                        List<String> list = new LinkedList<>();
                            for (String ts : (List<String>)timestamps) {
                                list.add( MustacheHelper.execute("{{#todevicets}}" + ts + "{{/todevicets}}", rv));
                            }

                        // If the list cannot be serialized, the method returns without invoking
                        // any callback.
                        try {
                            result = ObjectMapperFactory.getObjectMapper().writeValueAsString(list);
                        } catch (Exception e) {
                            // TODO: handle exception
                            return;
                        }

                    } else {

                        // Single timestamp
                        result =  MustacheHelper.execute("{{#todevicets}}" + timestamps + "{{/todevicets}}", rv);
                    }

                    // argsOnString is true, so even a JSON array arrives in the page as a quoted
                    // string, for example cb('["…","…"]').
                    invokeJsCallback(callback, result, true);
                } else if("tzoffsetsecs".equalsIgnoreCase(functionName)) { //TIME OFFSET

                    // Both offsets are divided by 1000 with integer truncation before subtracting.
                    // For example, 3600000 and 7200000 give 3600 and 7200, and the callback
                    // receives '-3600'. Without a "callback" key nothing is computed.
                    if(queryParams.containsKey("callback")){
                        long eventOffset = TimeZoneHelper.getEventTimeZoneOffset() / 1000;
                        long deviceOffset = TimeZoneHelper.getDeviceTimeZoneOffset() / 1000;
                        invokeJsCallback(callback, String.valueOf(eventOffset - deviceOffset), true);
                    }

                } else if("udid".equalsIgnoreCase(functionName)){

                    invokeJsCallback(callback, AndroidUDID.getUdid(), true);
                } else if("mac".equalsIgnoreCase(functionName)){

                    // A null address becomes "" and colons are removed, so "AA:BB:CC:DD:EE:FF" is
                    // sent as "AABBCCDDEEFF".
                    String mac = Strings.nullToEmpty(NetworkHelper.getWifiMacAddress());
                    invokeJsCallback(callback, mac.replace(":", ""), true);
                } else if("eventDatabaseName".equalsIgnoreCase(functionName)){

                    // The name comes from PrireRoApi for the current active event and is passed
                    // quoted.
                    String dbname = PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent());

                    invokeJsCallback(callback, dbname, true);
                } else if("couchbaseURL".equalsIgnoreCase(functionName)){
                    PrireRoServer conn = mApp.getDeviceServer();
                    String uri = "http://" + conn.getHost() + ":" + conn.getPort();

                    invokeJsCallback(callback, uri, true);
                } else if ("appversion".equalsIgnoreCase(functionName)) {
                    invokeJsCallback(callback, mApp.getAppVersion(), true);
                } else if ("os".equalsIgnoreCase(functionName)) {
                    invokeJsCallback(callback, "Android", true);
                } else if ("osVersion".equalsIgnoreCase(functionName)) {
                    // The SDK level is sent as a decimal string, for example "23".
                    invokeJsCallback(callback, String.valueOf(Build.VERSION.SDK_INT), true);
                } else if ("platform".equalsIgnoreCase(functionName)) {
                    invokeJsCallback(callback, DeviceHelper.getDeviceLongName(), true);
                } else if ("platformCode".equalsIgnoreCase(functionName)) {
                    invokeJsCallback(callback, Build.DEVICE, true);
                } else if ("nav_id".equalsIgnoreCase(functionName)) {
                    // nav_id always answers with an empty string.
                    invokeJsCallback(callback, "", true);
                } else { //UNHANDLED
                    // For an unknown name the page gets 'error' only when a "callback" key is
                    // present, while the warning is logged in every case.
                    if(queryParams.containsKey("callback"))
                        invokeJsCallback(callback, "error", true);
                    PrireRoLog.w(TAG, "No support for native call: " + functionName);
                }
            }
        }
    }

    /**
     * Loads the person with the given id from the event database and sets it as the
     * activated person of the active event.
     *
     * @param pid id of the person document
     */
    protected void setActivatedPerson(final String pid) {
        // The lookup runs inside a SimpleTask. An IOException from db.get, or any exception from a
        // missing active event, goes to onError and leaves the activated person unchanged.
        new SimpleTask() {

            @Override
            protected void doInBackground() throws IOException {
                PrireRoApplication app = PrireRoApplication.getInstance ();
                PrireRoDatabase db = app.getActiveEvent ().getDeviceDatabase ();
                Map<String, Object> activatedPerson = db.get(Map.class, pid);
                app.getActiveEvent().setActivatedPerson(activatedPerson);
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.w(TAG, "Failed to set activated person", t);
            }
        }.execute();
    }

    /**
     * Handle the execution of a webPage given in parameter by loading it in current webView
     *
     * @param function Javascript function's name
     * @param args arguments for the javascript function
     * @param argsOnString indicates that if the args needs to be between single quotes
     */
    protected void invokeJsCallback(String function, String args, boolean argsOnString){
        // A null or empty function name makes this a no-op. For example, "cb" with args "abc" and
        // argsOnString true becomes "javascript:cb('abc')". With argsOnString false and args
        // {"a":1} it becomes "javascript:cb({"a":1})". args is inserted without escaping.
        if(!Strings.isNullOrEmpty(function)){
            StringBuilder callback = new StringBuilder("javascript:").append(function);
            if(!argsOnString)
                callback.append('(').append(args).append(')');
            else
                callback.append("('").append(args).append("')");
            //Load the current javascript call in the current webView
            String result = callback.toString();
            PrireRoLog.v(TAG, "invoking callback: " + result);
            // Without a WebView the built call is logged but never run.
            if(mCurrentWebView != null){
                mCurrentWebView.loadUrl(result);
            }
        }
    }
}
