/*
 * Date helpers for scripts, built on Joda-Time. format renders a timestamp with a pattern, an
 * optional zone and an optional locale. convert shifts an epoch time by the difference between two
 * zone offsets, and the timezone getter reports the event zone id. Strings and JS numbers are read
 * as epoch seconds; other values are converted to java.util.Date by Rhino.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TimeZoneHelper;

import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class AsDatetime extends AsScriptableObject {

    private static final long serialVersionUID = 1890624279652228700L;

    @JSGetter
    public String getTimezone() {
        DateTimeZone eventTimeZone = TimeZoneHelper.getEventTimeZone();
        // Returns an empty string, not null, when TimeZoneHelper has no event zone.
        return eventTimeZone != null ? eventTimeZone.getID() : "";
    }

    @JSFunction
    public String format(Object date, Object pattern, Object timeZone, Object locale) {
        DateTime dt = null;
        //check whether date instance is Date or number and convert accordingly
        if (!(date instanceof String) && !(date instanceof Double)) {
            Object javaDate = Context.jsToJava(date, java.util.Date.class);
            dt = new DateTime(javaDate);

        } else {
            // Strings and numbers are epoch seconds, so 1500000000 becomes 1500000000000 ms.
            long toMillis = TimeUnit.SECONDS.toMillis(CouchTyper.toLong(date));
            dt = new DateTime(toMillis);
        }
        String format = CouchTyper.toString(pattern);
        DateTimeFormatter dtf = null;
        // Zone and locale are applied independently. When neither is given, the plain pattern
        // formats in Joda's default zone.
        if (!(isNullOrUndefined(timeZone))) {
            dtf = DateTimeFormat.forPattern(format).withZone(DateTimeZone.forID(CouchTyper.toString(timeZone)));
        }
        if (!(isNullOrUndefined(locale))) {
            dtf = (dtf != null ? dtf : DateTimeFormat.forPattern(format)).withLocale(stringToLocale(CouchTyper.toString(locale)));
        }
        if (dtf == null) {
            dtf = DateTimeFormat.forPattern(format);
        }
        return dt.toString(dtf);
    }

    @JSFunction
    public Long convert(Object date, Object fromZone, Object toZone) {
        Long result;

        // A null date returns null; the result is otherwise epoch seconds.
        if (date == null) {
            result = null;
        } else {
            long epoch;
            //check whether date instance is Date or number and convert accordingly
            if (!(date instanceof String) && !(date instanceof Double)) {
                Date javaDate = (Date) Context.jsToJava(date, java.util.Date.class);
                epoch = javaDate.getTime();
            } else  {
                epoch = TimeUnit.SECONDS.toMillis(CouchTyper.toLong(date));
            }

            long renderedTime = epoch;
            // Both offsets are taken at the original instant. For example, going from a +02:00
            // zone to UTC adds 7200000 ms, so 1500000000 s returns 1500007200 s.
            if(!isNullOrUndefined(fromZone) && !isNullOrUndefined(toZone)) {
                renderedTime += DateTimeZone.forID(CouchTyper.toString(fromZone)).getOffset(epoch);
                renderedTime -= DateTimeZone.forID(CouchTyper.toString(toZone)).getOffset(epoch);
            } else {
                // Without both zones, the event zone offset is added and the device zone offset
                // subtracted. The device offset is looked up at the already shifted time.
                renderedTime += TimeZoneHelper.getEventTimeZoneOffset(renderedTime);
                renderedTime -= TimeZoneHelper.getDeviceTimeZoneOffset(renderedTime);
            }

            // Whole seconds; leftover milliseconds are truncated.
            result = TimeUnit.MILLISECONDS.toSeconds(renderedTime);
        }

        return result;
    }

    @JSFunction
    private Locale stringToLocale(String localeString) {
        StringTokenizer tempStringTokenizer = new StringTokenizer(localeString, "_");
        String language = "";
        String country = "";
        if (tempStringTokenizer.hasMoreTokens()) {
            language = CouchTyper.toString(tempStringTokenizer.nextElement());
        }
        if (tempStringTokenizer.hasMoreTokens()) {
            country = CouchTyper.toString(tempStringTokenizer.nextElement());
        }
        return new Locale(language, country);
    }

}
