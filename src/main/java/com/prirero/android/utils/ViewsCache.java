/*
 * Builds row views for a list of navigation documents and keeps the ViewGroup built for each
 * document, so the next pass can refill it instead of inflating a new one. Each getViewsForDocs
 * call marks the documents it used and then drops cached views for every document not used in that
 * pass. Cache lookups depend on NavDocument's equals and hashCode.
 */
package com.prirero.android.utils;

import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewsCache {
    protected static final String TAG = ViewsCache.class.getSimpleName();

    protected final Map<NavDocument, ViewGroup> mViewCache = new HashMap<NavDocument, ViewGroup>();
    protected final Set<NavDocument> mLastUsedDocs = new HashSet<NavDocument>();

    /**
     * Returns null when no inflater handles the document; such a document is neither cached nor
     * marked as used. A cached view is detached from its current parent before reuse, because an
     * Android view can have only one parent and the caller will add it again.
     */
    protected ViewGroup getViewForNavDoc(NavDocument navDoc, JsonNode directives) {
        ViewGroup dataViewContainer;
        BaseRowInflater inflater = BaseRowInflater.getInflater(navDoc);
        if (inflater == null) {
            dataViewContainer = null;
        } else {
            // rows whose data source declares a "show" are never taken from the cache
            if (mViewCache.containsKey(navDoc) && !Strings.isNullOrEmpty(navDoc.getDataSource().getShow())){
                mViewCache.remove(navDoc);
            }
            if (mViewCache.containsKey(navDoc)) {
                dataViewContainer = mViewCache.get(navDoc);
                ViewGroup orderedRowsContainer = (ViewGroup) dataViewContainer.getParent();
                if (orderedRowsContainer != null) {
                    orderedRowsContainer.removeView(dataViewContainer);
                }
                inflater.fetchCachedView(dataViewContainer, directives);
            } else {
                dataViewContainer = inflater.fetchView(directives);
                mViewCache.put(navDoc, dataViewContainer);
            }
            mLastUsedDocs.add(navDoc);
        }
        return dataViewContainer;
    }

    /**
     * retainAll on the key set also removes the matching map entries. Clearing the used set starts
     * the next pass empty.
     */
    protected void removeUnusedCache() {
        mViewCache.keySet().retainAll(mLastUsedDocs);
        mLastUsedDocs.clear();
    }

    /**
     * A document whose view throws is logged and skipped. Since marking happens last in
     * getViewForNavDoc, that document is not marked, and any cached view for it is dropped by
     * removeUnusedCache.
     */
    public ArrayList<ViewGroup> getViewsForDocs(Collection<NavDocument> rowDocuments,
                                                JsonNode directives) {
        ArrayList<ViewGroup> views = new ArrayList<ViewGroup>(rowDocuments.size());
        for (NavDocument navDoc: rowDocuments) {
            try {
                ViewGroup dataViewContainer = getViewForNavDoc(navDoc, directives);
                if (dataViewContainer != null) {
                    views.add(dataViewContainer);
                }
            } catch (Exception e) {
                PrireRoLog.e(TAG, "There was an error compiling the views: ", e);
            }
        }
        removeUnusedCache();
        return views;
    }

    /**
     * mLastUsedDocs is left alone here because every getViewsForDocs pass empties it at the end.
     */
    public void clear() {
        mViewCache.clear();
    }
}
