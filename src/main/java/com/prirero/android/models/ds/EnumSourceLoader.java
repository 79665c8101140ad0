/*
 * Serves rows stored inline in the DataSource itself instead of fetching them. loadSource runs
 * synchronously on the caller's thread and drops null entries through
 * CollectionHelper.removeNulls. loadTypedSource converts the source with Jackson's convertValue on
 * a background AsyncTask, so a shape that does not fit the TypeReference ends in handleError.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.Map;

public class EnumSourceLoader extends SourceLoader {

    protected EnumSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void loadSource(SourceConsumer sourceConsumer) {
        sourceConsumer.handleSource(CollectionHelper.removeNulls(mDataSource.<Map<String, Object>>getSourceAsList()));
    }

    @Override
    public <T> void loadTypedSource(final TypeReference<? extends T> typeReference,
                                    final TypedSourceConsumer<T> sourceConsumer) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... none) throws Exception {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                // convertValue throws IllegalArgumentException on a mismatch, which the task
                // routes to onError.
                return mapper.convertValue(mDataSource.getSource(), typeReference);
            }

            @Override
            protected void onError(Throwable t) {
                sourceConsumer.handleError(fillDetails(t));
            }

            @Override
            protected void onSuccess(T result) {
                sourceConsumer.handleTypedSource(result);
            }
        }.execute();
    }
}
