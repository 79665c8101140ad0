/*
 * Jackson-mapped description of where a component gets its data: a type tag, a source that is one
 * map or a list of maps, and optional camera, QR, webview and reload settings. Most getters read
 * keys from the source's first element via getSourceMapping. That method substitutes an empty map,
 * so a missing source gives null values instead of exceptions. The top-level doc_id and params
 * override the same keys inside the source. equals, hashCode and toString cover the same twelve
 * fields.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSource implements Serializable {

    private static final long serialVersionUID = -2338938507426481666L;
    protected static final String TAG = DataSource.class.getSimpleName();

    @JsonProperty("camera")
    Map<String, Object> mCamera;

    @JsonProperty("default")
    String mDefaultItem;

    @JsonProperty("doc_id")
    String mDocId;

    @JsonProperty("headers")
    Map<String, Object> mHeaders;

    @JsonProperty("library")
    Map<String, Object> mLibrary;

    @JsonProperty("params")
    Map<String, Object> mParams;

    @JsonProperty("qr")
    Map<String, Object> mQR;

    @JsonProperty("reload_on")
    Map<String, Object> mReloadOn;

    @JsonProperty("force_render_response")
    boolean mShouldRenderResponse;

    /**
     * Either a single map or a list of maps; isSourceList, getSourceAsList and getSource1stElement
     * read it in those shapes.
     */
    @JsonProperty("source")
    Object mSource;

    @JsonProperty("type")
    String mType;

    @JsonProperty("url")
    String mUrl;

    @JsonProperty("webview")
    Map<String, Object> mWebview;

    @JsonProperty("raw_response")
    boolean mRawResponse;

    /**
     * The field is primitive, so it is false whenever the JSON omits the key.
     */
    public boolean shouldRenderResponse() {
        return CouchTyper.toBoolean(mShouldRenderResponse, false);
    }

    public Map<String, Object> getCamera() {
        return mCamera;
    }

    public String getDefault() {
        return mDefaultItem;
    }

    public String getDesignDoc() {
        return (String) getSourceMapping().get("design_doc");
    }

    /**
     * The top-level doc_id wins; the source's doc_id is read only when it is null.
     */
    public String getDocId() {
        return mDocId != null ? mDocId : (String) getSourceMapping().get("doc_id");
    }

    public String getMethod() {
        return (String) getSourceMapping().get("method");
    }

    /**
     * Falls back to an immutable empty map, so callers can iterate without a null check but must
     * not add to the result.
     */
    public Map<String, Object> getBody() {
        Map<String, Object> body = (Map<String, Object>) getSourceMapping().get("body");
        return body != null ? body : java.util.Collections.<String, Object>emptyMap();
    }

    /**
     * Unchecked cast: values are not verified to be strings until a caller reads them.
     */
    public Map<String, String> getSourceHeaders() {
        Map<String, String> headers = (Map<String, String>) getSourceMapping().get("headers");
        return headers != null ? headers : java.util.Collections.<String, String>emptyMap();
    }

    /**
     * Reads the first element directly, without getSourceMapping's empty-map fallback, so it needs
     * a source that yields a first element. The same holds for getJsPath, getRemoteDbName and
     * getRemoteDbUrl.
     */
    public String getSourceUrl() {
        Object urlObject = getSource1stElement().get("url");
        return CouchTyper.toString(urlObject);
    }

    public String getJsPath() {
        Object urlObject = getSource1stElement().get("path");
        return CouchTyper.toString(urlObject);
    }

    public String getRemoteDbName() {
        Object urlObject = getSource1stElement().get("db");
        return CouchTyper.toString(urlObject);
    }

    public String getRemoteDbUrl() {
        Object urlObject = getSource1stElement().get("db_url");
        return CouchTyper.toString(urlObject);
    }

    public Map<String, Object> getHeaders() {
        return mHeaders;
    }

    public Map<String, Object> getLibrary() {
        return mLibrary;
    }

    public String getList() {
        return (String) getSourceMapping().get("list");
    }

    public String getMapping(String key) {
        return (String) getSourceMapping().get(key);
    }

    /**
     * Top-level params win over source params; the result is null when neither exists.
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = mParams;
        if (params == null) {
            params = (Map<String, Object>) getSourceMapping().get("params");
        }
        return params;
    }

    /**
     * Looks up qr.mapping[key]; null if the qr block, its mapping or the key is absent.
     */
    public String getQRMapping(String key) {
        String res = null;
        if (mQR != null) {
            Map<String, Object> qrMapping = (Map<String, Object>) mQR.get("mapping");
            if (qrMapping != null) {
                res = (String) qrMapping.get(key);
            }
        }
        return res;
    }

    /**
     * Builds a new ReloadTriggers on every call from the raw reload_on map, which may be null.
     */
    public ReloadTriggers getReloadTriggers() {
        return new ReloadTriggers(mReloadOn);
    }

    public String getShow() {
        return (String) getSourceMapping().get("show");
    }

    public Object getSource() {
        return mSource;
    }

    public List<Map<String, Object>> getSourceAsList() {
        return CouchTyper.toList(mSource);
    }

    public Map<String, Object> getSource1stElement() {
        return (Map<String, Object>) CouchTyper.toSingleElement(mSource);
    }

    public boolean isSourceList() {
        return mSource instanceof List;
    }

    /**
     * The empty-map fallback lets the string getters here return null for a missing source instead
     * of throwing.
     */
    public Map<String, Object> getSourceMapping() {
        Map<String, Object> sourceMapping = getSource1stElement();
        return sourceMapping != null ? sourceMapping : (Map<String, Object>) Collections.EMPTY_MAP;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getView() {
        return (String) getSourceMapping().get("view");
    }

    /**
     * Any exception, such as a ClassCastException when headers is not a map, is swallowed and
     * reported as null.
     */
    public Map<String, Object> getWebviewHeaders() {
        try {
            Map<String, Object> webview = mWebview;
            return webview == null ? null : (Map<String, Object>) webview.get("headers");
        } catch (Exception e ) {
        }
        return null;
    }

    /**
     * The generic, phone and tablet heights come from separate keys, with no fallback between
     * them.
     */
    public String getWebviewHeight() {
        return mWebview == null ? null : (String) mWebview.get("height");
    }

    public String getWebviewHeightPhone() {
        return mWebview == null ? null : (String) mWebview.get("height_iPhone");
    }

    public String getWebviewHeightTablet() {
        return mWebview == null ? null : (String) mWebview.get("height_iPad");
    }

    /**
     * The inline source takes precedence; url is returned only when source is absent.
     */
    public String getWebviewSource() {
        if (mWebview == null) {
            return null;
        }
        String source = (String) mWebview.get("source");
        String url = (String) mWebview.get("url");
        return source != null ? source : url;
    }

    public String getWebviewPosition() {
        return mWebview == null ? null : (String) mWebview.get("position");
    }

    public boolean hasQRCode() {
        return mQR != null;
    }

    public boolean hasWebview() {
        return mWebview != null;
    }

    /**
     * Matching is case-insensitive, so "COUCH" counts. A null type makes fromString return null,
     * which simply is not Couch.
     */
    public boolean isCouchSource() {
        return Type.fromString(mType) == Type.Couch;
    }

    public boolean isEnumSource() {
        return Type.fromString(mType) == Type.Enum;
    }

    public Type getSourceType() {
        return Type.fromString(mType);
    }

    public boolean isRawResponse() {
        return mRawResponse;
    }

    /**
     * Example: doc_id "a" with no show or list is raw; adding show "s" makes it not raw.
     */
    public boolean isRawDocument() {
        return getShow() == null && getList() == null && getDocId() != null;
    }

    /**
     * UNDEFINED's id is the empty string, so "" reaches it through the loop, and any unmatched
     * text falls back to it; only null returns null.
     */
    public static enum Type {
        JavaScript("javascript"), Couch("couch"), Enum("enum"), URL("url"), UNDEFINED("");

        private final String mType;

        Type(String type) {
            this.mType = type;
        }

        public static Type fromString(String src) {
            if (src != null) {
                for (Type type : Type.values()) {
                    if (type.mType.equalsIgnoreCase(src)) {
                        return type;
                    }
                }
                return UNDEFINED;
            }
            return null;
        }
    }

    /**
     * Uses the same twelve fields as equals. The two response flags are left out, so sources
     * differing only in them are equal and hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mCamera, mDefaultItem, mDocId, mHeaders, mLibrary, mParams, mQR, mReloadOn, mSource, mType, mUrl, mWebview);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DataSource)) {
            return false;
        }
        DataSource other = (DataSource) obj;
        return Objects.equal(mCamera, other.mCamera) && Objects.equal(mDefaultItem, other.mDefaultItem) && Objects.equal(mDocId, other.mDocId)
                && Objects.equal(mHeaders, other.mHeaders) && Objects.equal(mLibrary, other.mLibrary) && Objects.equal(mParams, other.mParams)
                && Objects.equal(mQR, other.mQR) && Objects.equal(mReloadOn, other.mReloadOn) && Objects.equal(mSource, other.mSource)
                && Objects.equal(mType, other.mType) && Objects.equal(mUrl, other.mUrl) && Objects.equal(mWebview, other.mWebview);
    }

    /**
     * mSource is printed first; the two response flags are not printed.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("mSource", mSource);
        toString.add("mCamera", mCamera);
        toString.add("mDefaultItem", mDefaultItem);
        toString.add("mDocId", mDocId);
        toString.add("mHeaders", mHeaders);
        toString.add("mLibrary", mLibrary);
        toString.add("mParams", mParams);
        toString.add("mQR", mQR);
        toString.add("mReloadOn", mReloadOn);
        toString.add("mType", mType);
        toString.add("mUrl", mUrl);
        toString.add("mWebview", mWebview);
        return toString.toString();

    }

}
