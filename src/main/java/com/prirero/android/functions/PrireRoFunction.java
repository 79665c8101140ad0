/*
 * Turns an action URI into an executable action object and gives that object access to the URI's
 * parameters. create asks PrireRoFunctionType for the enum entry that matches the URI, builds that
 * entry's handler class by reflection and stores the URI on it. The caller then calls execute with
 * a fragment and activity. Subclasses read their arguments through getParameters, which
 * URL-decodes the query string and parses it as JSON into the requested type. mUri is the only
 * state the factory and the subclasses share, so setUri has to run before execute or
 * getParameters, because both read it.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Map;

@SuppressWarnings("NullableProblems")
public abstract class PrireRoFunction {
    /**
     * Used as the log tag by this class and by subclasses that do not declare their own TAG.
     */
    protected static final String TAG = PrireRoFunction.class.getSimpleName();

    /**
     * Set by create right after the handler is built; stays null on the EmptyFunction that create
     * returns when it fails.
     */
    protected PrireRoUri mUri;

    /**
     * Each constant pairs the URI authority that selects it with the handler class that create
     * builds for it.
     */
    public enum PrireRoFunctionType implements Serializable {
        // @formatter:off
        Alert                           ("alert", AlertFunction.class),
        CloseFullScreen                 ("closefullscreennav", CloseFullScreenNavFunction.class),
        Eval                            ("eval", EvalFunction.class),
        FlushReplications               ("flushreplications", FlushReplicationsFunction.class),
        FlushWebViewsPool               ("flushwebviewspool", FlushWebViewsPoolFunction.class),
        HideSpotman                     ("hidespotman", HideSpotmanFunction.class),
        HttpReq                         ("httpreq", HttpReqFunction.class),
        NativeCall                      ("nativecall", NativeCallFunction.class),
        CacheFile                       ("cachefile", CacheFileFunction.class),
        OneTimeReplication              ("singlerepl", OneTimeReplicationFunction.class),
        OpenNav                         ("opennav", OpenNavFunction.class),
        PresentNav                      ("presentnav", PresentNavFunction.class),
        OpenEventsList                  ("openeventslist", OpenEventsListFunction.class),
        OpenAppSettingsFunction         ("openappsettings", OpenAppSettingsFunction.class),
        PlaySound                       ("playsound", PlaySoundFunction.class),
        SaveAttach                      ("saveattach", SaveAttachFunction.class),
        SavePhoto                       ("savephoto", SavePhotoFunction.class),
        ShowHome                        ("showhome", ShowHomeFunction.class),
        ShowNav                         ("shownav", ShowNavFunction.class),
        SystemFunction                  ("", SystemFunction.class),
        Vibrate                         ("vibrate", VibrateFunction.class),
        Tweet                           ("tweet", TweetFunction.class),
        AddToCalendarFunction           ("nativecalendar", AddToCalendarFunction.class),
        AddContactFunction              ("nativeaddressbook", AddContactFunction.class),
        RunScriptFunction               ("runscript", RunScriptFunction.class),
        PostInAppNotificationFunction   ("postnotification", PostInAppNotificationFunction.class),
        UnknownFunction                 ("", EmptyFunction.class);

        // @formatter:on

        final String stringValue;
        /**
         * Built through Class.newInstance, so each handler needs an accessible no-arg constructor;
         * otherwise create falls back to EmptyFunction.
         */
        final Class<? extends PrireRoFunction> handlerClass;

        PrireRoFunctionType(String functionType,
                           Class<? extends PrireRoFunction> klass) {
            stringValue = functionType;
            handlerClass = klass;
        }

        /**
         * A null URI or missing scheme yields UnknownFunction. Only the "prirero" scheme, matched
         * case-insensitively, can reach the named handlers, and every other scheme maps to
         * SystemFunction.
         */
        protected static PrireRoFunctionType fromUri(PrireRoUri uri) {
            if (uri == null || uri.getScheme() == null) {
                return UnknownFunction;
            }
            if (uri.getScheme().equalsIgnoreCase("prirero")) {
                //we are sure that this function was triggered by prirero internal protocol
                String actionUrl = uri.getAuthority();
                // values() runs in declaration order and the first match wins; a null authority
                // matches nothing because equalsIgnoreCase(null) is false, so it ends at
                // UnknownFunction.
                for (PrireRoFunctionType type : values()) {
                    if (type.stringValue.equalsIgnoreCase(actionUrl)) {
                        return type;
                    }
                }
                return UnknownFunction;
            } else {
                //in case that this is not prirero internal actions we only support system function
                //we don't support eval scripts etc etc
                return SystemFunction;
            }
        }

        public String getStringValue() {
            return stringValue;
        }

    }

    /**
     * Any exception while choosing or building the handler, or while setting its URI, is logged
     * and replaced by a plain EmptyFunction with no URI, so callers always get a non-null
     * function.
     */
    public static PrireRoFunction create(PrireRoUri uri) {
        PrireRoFunction function;
        try {
            PrireRoFunctionType type = PrireRoFunctionType.fromUri(uri);
            function = type.handlerClass.newInstance();
            function.setUri(uri);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to instantiate class from the uri: " + uri);
            function = new EmptyFunction();
        }

        return function;
    }

    public abstract void execute(Fragment fr, Activity activity);

    public <T> T getParameters(Class<T> convertTo) {
        String decodedParams;
        T parsed;
        try {

            // The query string holds URL-encoded JSON, for example "%7B%22a%22%3A1%7D", which
            // decodes to {"a":1} before Jackson parses it.
            decodedParams = URLDecoder.decode(mUri.getQueryParams(), "UTF-8");

            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            parsed = mapper.readValue(decodedParams, convertTo);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Failed to parse: " + mUri.getQueryParams(), e);
            try {
                // When decoding or parsing throws, the caller gets a default instance built
                // through its no-arg constructor, or null if that type cannot be built that way.
                parsed = convertTo.newInstance();
            } catch (InstantiationException | IllegalAccessException ignored) {
                parsed = null;
            }
        }
        return parsed;
    }

    public Map<String, Object> getParameters() {
        // Map is an interface, so the fallback newInstance throws InstantiationException and this
        // overload returns null when parsing fails.
        return getParameters(Map.class);
    }

    public PrireRoUri getUri() {
        return mUri;
    }

    protected void setUri(PrireRoUri uri) {
        mUri = uri;
    }

    /**
     * True only when the URI carries the before-start flag and the function is neither an OpenNav
     * nor an Alert; a missing URI gives false.
     */
    public boolean isBeforeStartFunctionWithoutUi() {
        return !(this instanceof OpenNavFunction) && !(this instanceof AlertFunction) &&
                (mUri != null && mUri.isBeforeStart());
    }

    @Override
    public String toString() {
        // Guava renders this as the runtime class name plus the URI, for example
        // "TweetFunction{uri=...}".
        return MoreObjects.toStringHelper(this)
                .add("uri", mUri)
                .toString();
    }
}
