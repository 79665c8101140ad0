/*
 * Opens the calendar app's new-event screen prefilled from the function's parameters. Start and
 * end arrive as seconds, are converted to milliseconds, and fall back to the current time when
 * absent. The intent is only started after checking that some app can handle it.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.provider.CalendarContract;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

class AddToCalendarFunction extends PrireRoFunction {

    private static final String startSecondsKey = "start_date";
    private static final String endSecondsKey = "end_date";
    private static final String allDayKey = "is_all_day";
    private static final String titleKey = "title";
    private static final String descriptionKey = "notes";
    private static final String locationKey = "location";
    private static final String urlKey = "url";

    protected static final String TAG = AddToCalendarFunction.class.getSimpleName();

    @Override
	public void execute(Fragment frg, Activity activity) {
        Map<String, Object> eventData = getParameters();
        if (eventData == null) {
            return;
        }
        String title = CouchTyper.toString(eventData.get(titleKey));
        String description = CouchTyper.toString(eventData.get(descriptionKey));
        String location = CouchTyper.toString(eventData.get(locationKey));
        // Boolean.TRUE.equals makes a null result count as false instead of failing on unboxing.
        boolean isAllDay = Boolean.TRUE.equals(CouchTyper.toBoolean(eventData.get(allDayKey)));
        String url = CouchTyper.toString(eventData.get(urlKey));

        Long startDateSeconds = CouchTyper.toLong(eventData.get(startSecondsKey));
        long startDateMillis;
        if (startDateSeconds != null) {
            // For example, 1700000000 seconds becomes 1700000000000 ms, the unit the calendar
            // extras expect.
            startDateMillis = TimeUnit.SECONDS.toMillis(startDateSeconds);
        } else {
            startDateMillis = DateTime.now().getMillis();
        }

        Long endDateSeconds = CouchTyper.toLong(eventData.get(endSecondsKey));
        long endDateMillis;
        if (endDateSeconds != null) {
            endDateMillis = TimeUnit.SECONDS.toMillis(endDateSeconds);
        } else {
            // With both dates missing, start and end are both taken from the current time, which
            // gives an event of almost zero length.
            endDateMillis = DateTime.now().getMillis();
        }

        // The description is the notes, then a blank line, then the url. The event is marked busy.
        Intent addEventintent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDateMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDateMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description + "\n\n" + url)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        // resolveActivity returns null when no installed app handles the intent, so checking first
        // avoids an ActivityNotFoundException from startActivity. This uses the fragment's
        // activity, not the activity argument.
        boolean calendarAppExists = addEventintent.resolveActivity(frg.getActivity().getPackageManager()) != null;

        if (calendarAppExists) {
            frg.startActivity(addEventintent);
        } else {
            PrireRoLog.e(TAG, "Calendar app not found");
        }
    }
}
