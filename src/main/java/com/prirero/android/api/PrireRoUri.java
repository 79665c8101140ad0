/*
 * Turns a link string into its scheme, authority, raw query string and android Uri, then leaves
 * the choice of action to PrireRoFunction.create. parse never throws. On any failure it returns an
 * EmptyPrireRoUri, whose getFunction gives an EmptyFunction bound to that empty instance. As a
 * side effect, parse records a link containing the OpenNav marker on the application as the last
 * navigation link.
 */
package com.prirero.android.api;

import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.functions.EmptyFunction;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.utils.PrireRoLog;

public class PrireRoUri {

    public static final String PRIRERO_SCHEME = "prirero";

    protected static final String TAG = PrireRoUri.class.getSimpleName();

    /**
     * Set only through asBeforeStart and defaults to false, so a link parsed with the one-argument
     * overload is never marked before-start.
     */
    protected boolean mBeforeStart;

    protected String mQueryParams;

    protected Uri mRootUri;

    protected String mScheme;

    protected String mAuthority;

    public static PrireRoUri parse(String link, boolean isBeforeStart) {

        // Chaining here is possible because parse always returns an instance, either a real one or
        // an empty one.
        return parse(link)
                .asBeforeStart(isBeforeStart);
    }

    public static PrireRoUri parse(String link) {

        PrireRoUri prireRoUri;
        try {
            // The link is recorded before it is parsed, and only the marker text is checked, not
            // where it appears.
            if (link.contains(PrireRoFunction.PrireRoFunctionType.OpenNav.getStringValue())) {
                PrireRoApplication.getInstance().setLastNavFragmentUri(link);
            }
            Uri uri = Uri.parse(link);

            int queryParamsIndex = link.indexOf("?");

            prireRoUri = new PrireRoUri();
            prireRoUri.setRootUri(uri);
            prireRoUri.setScheme(uri.getScheme());
            prireRoUri.setAuthority(uri.getAuthority());
            prireRoUri.setQueryParams(queryParamsIndex > 0 ? link.substring(queryParamsIndex + 1) : null);

        } catch (Exception ex) {

            // Any exception, including one from a null link, is logged and replaced by an
            // EmptyPrireRoUri, so callers never receive null.
            PrireRoLog.e(TAG, "Caught exception while trying to parse uri", ex);
            prireRoUri = new EmptyPrireRoUri();
        }

        return prireRoUri;
    }

    public String getAuthority() {
        return mAuthority;
    }

    /**
     * Each call delegates again, passing this parsed link as the input.
     */
    public PrireRoFunction getFunction() {

        return PrireRoFunction.create(this);
    }

    public boolean isBeforeStart() {
        return mBeforeStart;
    }

    public String getQueryParams() {
        return mQueryParams;
    }

    public Uri getRootUri() {
        return mRootUri;
    }

    public String getScheme() {
        return mScheme;
    }

    public void setAuthority(String path) {
        mAuthority = path;
    }

    /**
     * Returns this so it can be chained straight after parse.
     */
    protected PrireRoUri asBeforeStart(boolean isBeforeStart) {

        mBeforeStart = isBeforeStart;

        return this;
    }

    public void setQueryParams(String queryParams) {
        // Only surrounding whitespace is removed, and null stays null, which callers can read as
        // "no query".
        mQueryParams = queryParams != null ? queryParams.trim() : null;
    }

    public void setScheme(String scheme) {
        mScheme = scheme;
    }

    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("scheme", mScheme)
                .add("authority", mAuthority)
                .add("query", mQueryParams)
                .toString();
    }

    protected void setRootUri(Uri uri) {
        mRootUri = uri;
    }

    /**
     * All fields are left null, so the getters return null for a link that failed to parse.
     */
    private static class EmptyPrireRoUri extends PrireRoUri {

        @Override
        public PrireRoFunction getFunction() {

            // The instance initializer binds the function to this empty link as it is built.
            EmptyFunction emptyFunction = new EmptyFunction() {

                {
                    setUri(EmptyPrireRoUri.this);
                }
            };

            return emptyFunction;
        }
    }
}
