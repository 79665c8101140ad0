/*
 * Reads data for a DataSource from a Couch-style database by building a design-document URL (view,
 * list or show) on the database's UrlBuilder. Mustache templates in the doc id, view name and
 * query parameters are rendered with mRenderValues, which is filled through addMapping or replaced
 * by setRenderMapping. Headers and POST bodies are rendered with a new RenderValues instance
 * instead. queryRaw and show send GET or POST according to the source's method and deserialize the
 * response, while getDocMap fetches a single document by its rendered id. IO failures are logged
 * and yield null, an empty list or an empty map rather than an exception.
 */
package com.prirero.android.couchbase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrireRoRepositorySupport {
    protected static final String TAG = PrireRoRepositorySupport.class.getSimpleName();
    protected PrireRoDatabase mDatabase;
    protected DataSource mDataSource;
    protected RenderValues mRenderValues;

    public PrireRoRepositorySupport(PrireRoDatabase db, DataSource ds) {
        mRenderValues = new RenderValues();
        mDatabase = db;
        mDataSource = ds;
    }

    /**
     * Mappings go into whichever RenderValues is current, so after setRenderMapping they land in
     * the caller's object.
     */
    public void addMapping(String key, Object item) {
        mRenderValues.put(key, item);
    }

    public void addMapping(Map<String, Object> map) {
        mRenderValues.putAll(map);
    }

    public Map<String, Object> getDocMap() {
        try {
            // The doc id is a template; for example, "user-{{id}}" with id mapped to 7 renders to
            // "user-7".
            String docId = MustacheHelper.execute(mDataSource.getDocId(), mRenderValues);
            return mDatabase.get(Map.class, docId);
        } catch (IOException ioie) {
            PrireRoLog.e(TAG, "Failed to get doc from db in DataSource", ioie);
            // On failure an immutable empty map is returned, so callers get no null but cannot
            // modify the result.
            return Collections.emptyMap();
        }
    }

    public Object queryRaw() {
        Object o = queryRaw(new PrireRoDatabase.RawObjectTypeReference());
        // A null from the typed overload, which means an IO failure, becomes an empty ArrayList.
        // Any other result passes through unchanged.
        return (o == null) ? new ArrayList() : o;
    }

    public <T> T queryRaw(TypeReference<T> typeReference) {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        UrlBuilder builder = buildQueryUrl(mDatabase.getUrlBuilder());
        // This stays empty if toUrlString fails, so the error log then shows an empty URL.
        String urlToQuery = "";
        T result;
        Date d1 = new Date();
        try {
            Map headers = getRenderedHeaders();
            // Any method other than "POST" in any letter case, including null, sends a GET with no
            // body.
            if ("POST".equalsIgnoreCase(mDataSource.getMethod())) {
                Map<String, Object> postBody = mDataSource.getBody();
                // The body is rendered against a new RenderValues rather than mRenderValues, and
                // only afterwards serialized to JSON.
                Map<String, Object> postRenderedBody = MustacheHelper.renderMap(postBody, new RenderValues());
                String postString = mapper.writeValueAsString(postRenderedBody);

                result = mDatabase.getObject(builder,
                        "POST",
                        new ByteArrayInputStream(postString.getBytes("UTF-8")),
                        headers,
                        typeReference);
            } else { // not out of the ordinary request
                result = mDatabase.getObject(builder, "GET", null, headers, typeReference);
            }

        } catch (IOException e) {
            try {
                urlToQuery = builder.toUrlString();
            } catch(CharacterCodingException ce) {
                PrireRoLog.e(TAG, "Failed to toUrlString()", ce);
            }
            PrireRoLog.e(TAG, "Failed to obtain query result for url: " + urlToQuery, e);
            return null;
        }
        // Timing is logged only on success, because the failure path has already returned.
        Date d2 = new Date();
        try {
            PrireRoLog.i(TAG, "queryRaw: " + builder.toUrlString() + " took " + (d2.getTime() - d1.getTime()) + " ms");
        } catch(CharacterCodingException e) {

        }
        return result;
    }

    /**
     * This replaces the reference without copying, so later addMapping calls modify the passed
     * object.
     */
    public void setRenderMapping(RenderValues mappings) {
        mRenderValues = mappings;
    }

    public Object show() {
        return show(new PrireRoDatabase.RawObjectTypeReference());
    }

    public <T> T show(TypeReference<T> typeReference) {
        T result = null;
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        UrlBuilder builder = buildShowUrl(mDatabase.getUrlBuilder());
        InputStream is = null;
        try {
            final Map headers = getRenderedHeaders();
            if ("POST".equalsIgnoreCase(mDataSource.getMethod())) {
                final Writer writer = new StringWriter();
                mapper.writeValue(writer, mDataSource.getBody());
                // Here the body is serialized to JSON first, and the resulting JSON text is then
                // used as the template, which is the reverse of the order in queryRaw.
                String json = MustacheHelper.execute(writer.toString(), new RenderValues());
                is = mDatabase.getStream(builder,
                        "POST",
                        new ByteArrayInputStream(json.getBytes("UTF-8")),
                        headers);
                writer.close();
            } else {
                is = mDatabase.getStream(builder, "GET", null, headers);
            }

            // If any step above throws IOException, parsing is skipped and result stays null.
            result = mapper.readValue(is, typeReference);

        } catch (IOException e) {
            PrireRoLog.e(TAG, "Failed to convert show stream", e);
        } finally {
            // The response stream is closed whether or not parsing succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    PrireRoLog.w(TAG, "Unable to close input stream", e);
                }
            }
        }

        return result;
    }

    protected Map<String, String> getRenderedHeaders() {
        Map<String, String> headers = mDataSource.getSourceHeaders();
        // The source headers must be non-null. An empty map yields an immutable empty map.
        if (headers.isEmpty()) {
            return Collections.emptyMap();
        } else {
            Map<String, String> renderedHeaders = new HashMap<>();
            RenderValues rv = new RenderValues();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                // Both names and values are rendered. Two names that render to the same string
                // collapse into one entry, and whichever comes last in iteration order wins.
                renderedHeaders.put(MustacheHelper.execute(key, rv), MustacheHelper.execute(value, rv));
            }
            return renderedHeaders;
        }

    }

    protected UrlBuilder buildParamsUrl(UrlBuilder builder, Map<String, Object> params) {
        if (params != null) {
            for (Map.Entry<String, Object> paramPair : params.entrySet()) {
                // Null values stay null. Other values go through String.valueOf before rendering,
                // so Integer 10 becomes "10".
                String s = (paramPair.getValue() != null) ? MustacheHelper.execute(String.valueOf(paramPair.getValue()), mRenderValues) : null;
                builder.queryParam(MustacheHelper.execute(paramPair.getKey(), mRenderValues), s);
            }
        }
        return builder;
    }

    protected UrlBuilder buildQueryUrl(UrlBuilder builder) {
        String list = mDataSource.getList();
        String view = mDataSource.getView();
        Map<String, Object> params = mDataSource.getParams();
        // The design doc name is appended as is, while the view name is rendered. With view v and
        // list l the path is _design/d/_list/l/v, with view v and no list it is _design/d/_view/v,
        // and with a null view it is just _design/d.
        builder.pathSegment("_design").pathSegment(mDataSource.getDesignDoc());

        if (view != null) {
            if (!Strings.isNullOrEmpty(list)) {
                builder.pathSegment("_list").pathSegment(list);
            } else {
                builder.pathSegment("_view");
            }

            builder.pathSegment(MustacheHelper.execute(view, mRenderValues));
        }

        return (params != null) ? buildParamsUrl(builder, params) : builder;
    }

    protected UrlBuilder buildShowUrl(UrlBuilder builder) {
        // This builds _design/d/_show/s/<rendered doc id>. Only the doc id is rendered here; the
        // design doc and show names are appended as is.
        builder.pathSegment("_design").pathSegment(mDataSource.getDesignDoc())
                .pathSegment("_show").pathSegment(mDataSource.getShow())
                .pathSegment(MustacheHelper.execute(mDataSource.getDocId(), mRenderValues));

        return buildParamsUrl(builder, mDataSource.getParams());
    }
}
