/*
 * Obtains rows by running an app script: the code is fetched from AppScripts by the data source's
 * JS path and run with its params, and the result arrives in a callback built on UiThreader. The
 * untyped path turns the result into rows with parseRawResponse, while the typed path converts it
 * with Jackson. A failure to read the script, a script error and, on the typed path, a conversion
 * error are passed through fillDetails to the consumer's handleError.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.UiThreader;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JavaScriptSourceLoader extends SourceLoader {

    public JavaScriptSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        try {
            AsExecutor executor = new AsExecutor();

            // Reading the source can throw IOException, which is caught below and reported before
            // any script runs.
            String source = AppScripts.getInstance().getJsSourceCode(mDataSource.getJsPath());

            // The JS path is passed to runScript as well as used to fetch the code.
            executor.runScript(source,
                    mDataSource.getParams(),
                    mDataSource.getJsPath(),
                    new OnScriptExecutedCallBack(UiThreader.getInstance()) {

                        @Override
                        protected void onSuccessResult(Object resultObj) {
                            List<Map<String, Object>> list = parseRawResponse(resultObj);

                            sourceConsumer.handleSource(list);
                        }

                        @Override
                        protected void onErrorResult(Throwable error) {
                            sourceConsumer.handleError(fillDetails(error));
                        }
                    });
        }
        catch (IOException e) {
            sourceConsumer.handleError(fillDetails(e));
        }
    }

    @Override
    public <T> void loadTypedSource(final TypeReference<? extends T> typeReference,
                                    final TypedSourceConsumer<T> sourceConsumer) {

        try {
            AsExecutor executor = new AsExecutor();

            String jsSource = AppScripts.getInstance().getJsSourceCode(mDataSource.getJsPath());

            executor.runScript(jsSource,
                    mDataSource.getParams(),
                    mDataSource.getJsPath(),
                    new OnScriptExecutedCallBack(UiThreader.getInstance()) {

                        @Override
                        protected void onSuccessResult(Object resultObj) {
                            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                            try {
                                // convertValue throws IllegalArgumentException when the result
                                // does not fit the TypeReference; that case goes to handleError
                                // instead of handleTypedSource.
                                T typedResult = mapper.convertValue(resultObj, typeReference);

                                sourceConsumer.handleTypedSource(typedResult);
                            } catch (IllegalArgumentException e) {
                                sourceConsumer.handleError(fillDetails(e));
                            }
                        }

                        @Override
                        protected void onErrorResult(Throwable error) {
                            sourceConsumer.handleError(fillDetails(error));
                        }
                    });
        }
        catch (IOException e) {
            sourceConsumer.handleError(fillDetails(e));
        }
    }
}
