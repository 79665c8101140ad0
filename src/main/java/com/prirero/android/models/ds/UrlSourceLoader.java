/*
 * Fetches a data source over HTTP as JSON. Both load methods run the request in a background
 * AsyncTask. loadSource flattens the raw response into row maps with parseRawResponse, while
 * loadTypedSource deserializes straight into the requested type. Failures pass through fillDetails
 * to the consumer's handleError, and results go to its handle method. The URL and each configured
 * header key and value are rendered as Mustache templates before the request is sent.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlSourceLoader extends SourceLoader {

    protected UrlSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    private Object loadRemoteData() throws IOException {
        return loadRemoteData(new PrireRoDatabase.RawObjectTypeReference());
    }

    /**
     * The JSON headers go in first, so a configured header with the same name replaces them
     * through putAll.
     */
    private <T> T loadRemoteData(final TypeReference<T> typeReference) throws IOException {
        final HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "application/json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.putAll(getRenderedHeaders());

        final String url = MustacheHelper.execute(mDataSource.getSourceUrl(), new RenderValues());
        return new UrlLoader(url, httpHeaders).get(typeReference);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {

        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(final Void... none) throws Exception {
                // Fetched as a raw object so that parseRawResponse can handle both a map holding
                // "rows" and a bare list.
                final Object responseObject = loadRemoteData();
                return parseRawResponse(responseObject);
            }


            @Override
            protected void onError(final Throwable t) {
                sourceConsumer.handleError(fillDetails(t));
            }

            @Override
            protected void onSuccess(final List<Map<String, Object>> rows) {
                sourceConsumer.handleSource(rows);
            }
        }.execute();
    }

    @Override
    public <T> void loadTypedSource(final TypeReference<? extends T> typeReference,
                                    final TypedSourceConsumer<T> sourceConsumer) {

        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(final Void... none) throws Exception {
                // No row flattening happens here: the body is deserialized directly into the
                // requested type.
                return loadRemoteData(typeReference);
            }


            @Override
            protected void onError(final Throwable t) {
                sourceConsumer.handleError(fillDetails(t));
            }

            @Override
            protected void onSuccess(final T typedResponse) {
                sourceConsumer.handleTypedSource(typedResponse);
            }
        }.execute();
    }


    /**
     * The source's header map must be non-null. An empty map returns an immutable empty map
     * without rendering. Keys are rendered as well as values, so two keys that render to the same
     * text collapse into one entry, and the later one in iteration order wins.
     */
    protected Map<String, String> getRenderedHeaders() {
        final Map<String, String> headers = mDataSource.getSourceHeaders();
        final Map<String, String> renderedHeaders;
        if (headers.isEmpty()) {
            renderedHeaders = Collections.emptyMap();
        } else {
            renderedHeaders = new HashMap<>();
            final RenderValues rv = new RenderValues();
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                renderedHeaders.put(
                        MustacheHelper.execute(key, rv),
                        MustacheHelper.execute(value, rv)
                );
            }
        }
        return renderedHeaders;
    }

}
