/*
 * Common base for script-visible objects: it names the JS class, reaches the current Rhino context
 * and scope, treats JS null and undefined, and builds URL query strings from script parameters.
 */
package com.prirero.android.appscripts;

import android.net.Uri;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.services.ServiceManager;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Base of every object exposed to app scripts. Subclasses are defined in a scope with
 * ScriptableObject.defineClass (see AsObjectFactory) and publish their members with the
 * JSGetter / JSFunction annotations; the JS class name is the simple Java class name, which is how
 * AsObjectFactory creates them.
 */
public abstract class AsScriptableObject extends ScriptableObject {

    private static final long serialVersionUID = -2856394123857218364L;

    /**
     * Captured once when the class loads and shared by every script object.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ServiceManager mSmgr = ServiceManager.getInstance();

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    /**
     * Context of the script event loop; only valid on that thread.
     */
    protected Context getContext() {
        // Rhino returns null here on a thread with no entered context.
        return Context.getCurrentContext();
    }

    /**
     * Top-level scope the object was created in, where script callbacks are run.
     */
    protected Scriptable getScope() {
        return ScriptableObject.getTopLevelScope(this);
    }

    protected boolean isNullOrUndefined(Object value) {
        return value == null || Undefined.isUndefined(value);
    }

    protected Object undefinedToNull(Object value) {
        // Maps only undefined; a null stays null and every other value is returned unchanged.
        return Undefined.isUndefined(value) ? null : value;
    }

    /**
     * Query string (without the leading "?") of the given parameters, names and values
     * URL-encoded, e.g. "a=1&b=x%20y".
     */
    protected String buildQueryParams(Map<String, Object> params) {
        // An empty map gives an empty string; "&" goes only between pairs, never before the first.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(param.getKey()))
                    .append('=')
                    .append(Uri.encode(toQueryValue(param.getValue())));
        }
        return query.toString();
    }

    /**
     * Script numbers are doubles: whole ones are written without a fraction ("10", not "10.0").
     * A null value gives an empty value.
     */
    private static String toQueryValue(Object value) {
        // For example, 10.0 equals its long value 10 and gives "10", while 2.5 differs from 2 and
        // goes to CouchTyper; values beyond the long range also differ after clamping and go there
        // too.
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return String.valueOf(((Number) value).longValue());
        }
        String text = CouchTyper.toString(value);
        // A null text becomes the empty value, giving for example "a=" for that parameter.
        return text == null ? "" : text;
    }
}
