/*
 * Loads data-source rows from a Couchbase-backed database in a background task and hands them to a
 * consumer. getPrireRoRepository picks the active event's device database, or a remote server when
 * a remote name and URL are both set, and wraps it with the data source and any extra render
 * mapping. loadSource then chooses, in order, a show call, the raw document, a parsed query
 * response or the raw query map; loadTypedSource only picks between show and query and passes the
 * TypeReference on. Results and errors reach the consumer through onSuccess and onError.
 */
package com.prirero.android.models.ds;

import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.couchbase.PrireRoRepositorySupport;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CouchSourceLoader extends SourceLoader {

    protected CouchSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Throws IllegalStateException for a null data source; the debug ID is stored through
     * setNavDocId.
     */
    public static SourceLoader forDataSource(DataSource dataSource, String idForDebug) throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("Source loading error, no DataSource found");
        }

        CouchSourceLoader couchSourceLoader = new CouchSourceLoader(dataSource);
        couchSourceLoader.setNavDocId(idForDebug);
        return couchSourceLoader;
    }

    @Override
    public SourceLoader withAdditionalRenderMapping(Map<String, Object> mAdditionalRenderMapping) {
        this.mAdditionalRenderMapping = mAdditionalRenderMapping;
        return this;
    }

    private PrireRoRepositorySupport getPrireRoRepository(PrireRoEvent activeEvent) throws DatabaseAccessException, IllegalArgumentException {
        PrireRoDatabase db;

        // Falls back to the event's device database when either the remote name or the remote URL
        // is empty.
        if (mDataSource.getRemoteDbName().isEmpty() ||
            mDataSource.getRemoteDbUrl().isEmpty()) {
            db = activeEvent.getDeviceDatabase();
        } else {
            RenderValues rv = new RenderValues();
            // The URL and, below, the database name are rendered as Mustache templates with the
            // same fresh RenderValues.
            String remoteDbUrl = MustacheHelper.execute(mDataSource.getRemoteDbUrl(), rv);
            Uri url = Uri.parse(remoteDbUrl);

            String scheme = url.getScheme();
            String host = url.getHost();
            int port = url.getPort();

            // Uri.getPort returns -1 when the URL has no explicit port; only then must the scheme
            // be HTTP or HTTPS, whose default port is used, while a URL with an explicit port is
            // accepted with any scheme.
            if (port == -1) {
                UriScheme urlScheme = UriScheme.fromSchemeString(url.getScheme());

                if (urlScheme != UriScheme.HTTP && urlScheme != UriScheme.HTTPS) {
                    throw new IllegalArgumentException("Unpexted url's protocol : " + url);
                }

                port = urlScheme.getDefaultPort();
            }

            PrireRoServer server = new PrireRoServer(scheme, host, port);
            db = server.openDatabase(MustacheHelper.execute(mDataSource.getRemoteDbName(), rv));
        }

        PrireRoRepositorySupport repo = new PrireRoRepositorySupport(db, mDataSource);

        // The extra mapping from withAdditionalRenderMapping is applied only when one was set.
        if (mAdditionalRenderMapping != null) {
            repo.addMapping(mAdditionalRenderMapping);
        }
        return repo;
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(Void... none) throws Exception {

                PrireRoEvent activeEvent = mApp.getActiveEvent();
                List<Map<String, Object>> sourceRows;
                // With no active event the consumer still receives a success, with an empty list.
                if (activeEvent == null) {
                    sourceRows = Collections.emptyList();
                } else {
                    PrireRoRepositorySupport repo = getPrireRoRepository(activeEvent);
                    // A non-empty show name takes precedence; its rows go through
                    // CouchTyper.toListWithoutNulls.
                    if (!Strings.isNullOrEmpty(mDataSource.getShow())) {
                        sourceRows = CouchTyper.toListWithoutNulls(repo.<Map<String, Object>>show());
                    }
                    else if (mDataSource.isRawDocument()) {
                        Map<String, Object> mapResponse = repo.getDocMap();

                        sourceRows = Collections.singletonList(mapResponse);
                    } else if (!mDataSource.isRawResponse()) {
                        Object rawResponse = repo.<Object>queryRaw();

                        sourceRows = parseRawResponse(rawResponse);

                    } else {
                        // For a raw response the whole query result becomes a single row if it is
                        // a Map; any other type yields an empty list.
                        sourceRows = new ArrayList<Map<String, Object>>();

                        Object rawResponse = repo.<Object>queryRaw();
                        if (rawResponse instanceof Map) {
                            sourceRows.add((Map<String, Object>) rawResponse);
                        }

                    }
                }
                return sourceRows;
            }

            @Override
            protected void onError(Throwable t) {
                sourceConsumer.handleError(fillDetails(t));
            }

            @Override
            protected void onSuccess(List<Map<String, Object>> sourceRows) {
                sourceConsumer.handleSource(sourceRows);
            }
        }.executeForCbl();
    }

    @Override
    public <T> void loadTypedSource(final TypeReference<? extends T> typeReference,
                                    final TypedSourceConsumer<T> sourceConsumer) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... none) throws Exception {

                PrireRoEvent activeEvent = mApp.getActiveEvent();
                T sourceRows;

                // Typed loads deliver null when there is no active event, and ignore the
                // raw-document and raw-response flags.
                if (activeEvent == null) {
                    sourceRows = null;
                } else {
                    PrireRoRepositorySupport repo = getPrireRoRepository(activeEvent);
                    if (!Strings.isNullOrEmpty(mDataSource.getShow())) {
                        sourceRows = repo.show(typeReference);
                    } else {
                        sourceRows = repo.queryRaw(typeReference);
                    }
                }

                return sourceRows;
            }

            @Override
            protected void onError(Throwable t) {
                sourceConsumer.handleError(fillDetails(t));
            }

            @Override
            protected void onSuccess(T sourceRows) {
                sourceConsumer.handleTypedSource(sourceRows);
            }
        }.executeForCbl();
    }
}
