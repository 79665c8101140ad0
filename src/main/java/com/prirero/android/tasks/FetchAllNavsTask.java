/*
 * Preloads every navigation document of the active event's device database into the application's
 * shared nav cache. doInBackground builds the URL of the nav design document's allnavs view from
 * the device server's host and port and the database name. It reads that view through the
 * database's stream API when the server is local and through the app's HTTP client otherwise, then
 * merges each row into the cache keyed by the document's _id. Any exception is caught and logged,
 * so the task never reports a failure, and a run that stops partway leaves the entries already
 * merged in the cache.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalTime;

public class FetchAllNavsTask extends SimpleTask {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = FetchAllNavsTask.class.getSimpleName();

    public FetchAllNavsTask() {
    }

    @Override
    protected void doInBackground() throws Exception {

        try {

            PrireRoLog.v(TAG, "Featching all navs: " + LocalTime.now());

            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

            // The cache map is updated in place: entries whose _id comes back from the view are
            // replaced, and all other cached entries are kept.
            Map<String, Map<String, Object>> allCachedNavs = mApp.getAllNavs();

            PrireRoServer server = mApp.getDeviceServer();
            PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();

            String host = server.getHost();
            String port = String.valueOf(server.getPort());
            String dbName = db.getDatabaseName();

            String url = String.format("http://%s:%s/%s/_design/nav/_view/allnavs", host, port,
                    dbName);

            Map<String, Object> json;
            if (server.isLocal()) {
                InputStream resultStream = db.getStream(UrlBuilder.fromUrl(new URL(url)), "GET", null, null);
                json = mapper.readValue(resultStream, Map.class);
            } else {
                Request request = new Request.Builder().url(url).get().build();
                Response response = mApp.getHttpClient().newCall(request).execute();
                json = mapper.readValue(response.body().byteStream(), Map.class);
            }

            // The view emits each whole nav document as the row value; a value whose _id is null
            // or empty is not cached.
            for(Object obj: (List<Object>) json.get("rows")) {
                Map<String, Object> obj_map = (Map<String, Object>) obj;
                Map<String, Object> nav = (Map<String, Object>) obj_map.get("value");

                if (!Strings.isNullOrEmpty((String) nav.get("_id"))) {
                    allCachedNavs.put((String) nav.get("_id"), nav);
                }
            }

            PrireRoLog.v(TAG, "all navs fetched: " + LocalTime.now());
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to precache NavDocument's from database!", e);
        }
    }
}
