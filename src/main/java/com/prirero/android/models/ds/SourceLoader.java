/*
 * Picks a loader for a DataSource by its source type and gives every loader shared helpers.
 * Callers use the public forDataSource overloads, which build the loader and record the nav
 * document id. They then call loadSource or loadTypedSource with a consumer, and subclasses report
 * results or failures to that consumer. parseRawResponse flattens a raw response into row maps.
 * fillDetails wraps a load failure with the nav doc id and data source so the error can be traced.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public abstract class SourceLoader {
    protected static final String TAG = SourceLoader.class.getSimpleName();
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected final DataSource mDataSource;
    /**
     * Set after construction by setNavDocId and read only by fillDetails for its error message, so
     * it stays null when only the one-argument factory is used.
     */
    protected String mNavDocId;
    protected Map<String, Object> mAdditionalRenderMapping;

    protected SourceLoader(DataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * Delegates to the two-argument factory, so the same null check and type dispatch apply.
     */
    public static SourceLoader forDataSource(final DataSource dataSource, Map<String, Object> additionalRenderMapping,
                                             final String docId)
            throws IllegalStateException {
        return forDataSource(dataSource, docId).withAdditionalRenderMapping(additionalRenderMapping);
    }

    public static SourceLoader forDataSource(final DataSource dataSource, final String docId)
            throws IllegalStateException {
        final SourceLoader newSourceLoader = forDataSource(dataSource);
        newSourceLoader.setNavDocId(docId);
        return newSourceLoader;
    }


    /**
     * Throws for a null data source instead of returning null. Any source type without its own
     * case falls to UnExpectedSourceLoader, whose loads report an error to the consumer rather
     * than throwing.
     */
    protected static SourceLoader forDataSource(final DataSource dataSource)
            throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("Source loading error, no DataSource found");
        }

        final SourceLoader sourceLoader;
        switch (dataSource.getSourceType()) {
            case JavaScript:
                sourceLoader = new JavaScriptSourceLoader(dataSource);
                break;
            case Enum:
                sourceLoader = new EnumSourceLoader(dataSource);
                break;
            case Couch:
                sourceLoader = new CouchSourceLoader(dataSource);
                break;
            case URL:
                sourceLoader = new UrlSourceLoader(dataSource);
                break;
            default:
                sourceLoader = new UnExpectedSourceLoader(dataSource);
                break;
        }
        return sourceLoader;
    }

    public SourceLoader withAdditionalRenderMapping(Map<String, Object> mAdditionalRenderMapping) {
        return this;
    }

    public void setNavDocId(final String navDocId) {
        mNavDocId = navDocId;
    }

    public abstract void loadSource(final SourceConsumer sourceConsumer);

    public abstract <T> void loadTypedSource(final TypeReference<? extends T> typeReference,
                                             final TypedSourceConsumer<T> sourceConsumer);


    /**
     * A null input gives an empty immutable list. A map that holds "rows" is unwrapped to that
     * list; otherwise the response itself is treated as the list.
     */
    protected List<Map<String, Object>> parseRawResponse(final Object rawResponse) {
        final List<Map<String, Object>> finalResult;
        if (rawResponse == null) {
            finalResult = Collections.emptyList();
        } else {
            final Map<String, Object> resultMap = CouchTyper.toMap(rawResponse, CouchTyper.FAIL.SKIP);
            final List<Map<String, Object>> resultList;
            if (resultMap.containsKey("rows")) {
                final Object rows = resultMap.get("rows");
                resultList = CouchTyper.toListWithoutNulls(rows);
            } else {
                resultList = CouchTyper.toListWithoutNulls(rawResponse);
            }


            finalResult = new ArrayList<>();

            // A row with "value" but no "doc" is replaced by its value map, and dropped if that
            // value is not a map; any other row is kept whole. For example, rows
            // [{"id":"a","value":{"n":1}}, {"id":"b","value":{},"doc":{"n":2}}] give [{"n":1}]
            // followed by the whole second row.
            for (final Map<String, Object> item : resultList) {
                if (item.containsKey("value") && !item.containsKey("doc")) {
                    final Map<String, Object> valueMap = CouchTyper.toNullableMap(item.get("value"));

                    if (valueMap != null) {
                        finalResult.add(valueMap);
                    }
                } else {
                    finalResult.add(item);
                }
            }
        }

        return finalResult;
    }

    /**
     * An ExecutionException is unwrapped to its cause, so the IOException's cause is the
     * underlying failure; the message carries mNavDocId and mDataSource's string form.
     */
    protected Throwable fillDetails(final Throwable t) {
        final Throwable e = t instanceof ExecutionException ? t.getCause() : t;
        return new IOException("Unable to load source for navDoc's id: " + mNavDocId
                + ", from data source" + mDataSource, e);
    }

}
