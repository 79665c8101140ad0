/*
 * Fallback loader for data sources whose type has no dedicated loader. Both load methods log a
 * warning and at once report an IllegalStateException to the consumer on the calling thread, with
 * no background work.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.PrireRoLog;

public class UnExpectedSourceLoader extends SourceLoader {

    protected UnExpectedSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        PrireRoLog.w(TAG, "Unable to load source from DataSource with an unexpected type: " + mDataSource);
        sourceConsumer.handleError(new IllegalStateException("Unable to load source from DataSource with an unexpected type"));
    }

    /**
     * Behaves the same as loadSource; the type reference is not used.
     */
    @Override
    public <T> void loadTypedSource(final TypeReference<? extends T> typeReference,
                                    final TypedSourceConsumer<T> sourceConsumer) {

        PrireRoLog.w(TAG, "Unable to load source from DataSource with an unexpected type: " + mDataSource);
        sourceConsumer.handleError(new IllegalStateException("Unable to load source from DataSource with an unexpected type"));
    }
}
