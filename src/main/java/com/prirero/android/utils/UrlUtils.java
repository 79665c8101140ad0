/*
 * Converts between URLs and query-parameter maps. It can append a map of parameters to a URL, turn
 * a loosely typed map from script code into string keys and values, or parse a URL's query string
 * back into an ordered map.
 */
package com.prirero.android.utils;

import com.google.common.collect.ImmutableMap;
import com.palominolabs.http.url.UrlBuilder;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlUtils {
    protected static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * When the map is null or empty, the url is returned as given without being parsed. Otherwise
     * UrlBuilder parses it and adds each entry as a query parameter in the map's iteration order.
     */
    public static String buildQueryParams(String url, Map<String,String> queryParams) throws MalformedURLException,
            CharacterCodingException {
        String result = url;
        if (queryParams != null && !queryParams.isEmpty()) {
            UrlBuilder urlBuilder = UrlBuilder.fromUrl(new URL(url));
            for (Map.Entry<String, String> entry: queryParams.entrySet()) {
                urlBuilder.queryParam(entry.getKey(), entry.getValue());
            }
            result = urlBuilder.toUrlString();
        }
        return result;
    }

    /**
     * A null input gives an empty immutable map, and any other input gives a mutable HashMap. Keys
     * that convert to the same string overwrite each other: 2.0 and "2" both become "2", and the
     * later entry wins.
     */
    public static Map<String, String> fromJsToStringQueryParams(
            Map<?, ?> jsQueryParams) {
        Map<String, String> params;
        if (jsQueryParams == null) {
            params = ImmutableMap.of();
        } else {
            params = new HashMap<String, String>(jsQueryParams.size());
            for (Map.Entry<?, ?> e : jsQueryParams.entrySet()) {
                params.put(jsDataToStringSafe(e.getKey()),
                        jsDataToStringSafe(e.getValue()));
            }

        }
        return params;
    }

    /**
     * Returns 10.0 as "10", 3.5 as "3.5" and true as "true". A null input passes the check and
     * becomes the string "null" through String.valueOf. Lists, maps and other objects are logged
     * and return null.
     */
    public static String jsDataToStringSafe(Object rawValue) {
        String json;
        if (rawValue instanceof CharSequence || rawValue instanceof Number
                || rawValue instanceof Boolean || rawValue == null) {

            // Script numbers are doubles: whole ones go without a fraction ("2", not "2.0"), as
            // the database's integer options (limit, skip) need.
            json = rawValue instanceof Number && ((Number) rawValue).doubleValue() == ((Number) rawValue).longValue()
                    ? String.valueOf(((Number) rawValue).longValue()) : String.valueOf(rawValue);
        } else {
            PrireRoLog.w(TAG, "Only strings, number, boolean and null are supported. But got: " +
                    rawValue);
            json = null;
        }
        return json;
    }

    /**
     * Names and values are decoded as UTF-8 and kept in query order. A repeated name keeps only
     * its last value.
     */
    public static Map<String, Object> getQueryParams(URL url) throws URISyntaxException {
        List<NameValuePair> params = URLEncodedUtils.parse(url.toURI(), "UTF-8");
        Map<String, Object> queryPairs = new LinkedHashMap<String, Object>(params.size());
        for (NameValuePair paramPair: params) {
            queryPairs.put(paramPair.getName(), paramPair.getValue());
        }
        return queryPairs;
    }
}
