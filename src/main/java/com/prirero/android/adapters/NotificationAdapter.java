/*
 * Feeds a list view with notice rows built from string-keyed maps, and accepts only notices whose
 * "notify_date" lies after the current time at the moment they are added. addAll stamps each
 * incoming map with status "processed" and then sends it through the same date check in add.
 * getView reuses the holder stored in a recycled row's tag, renders title and subtitle through
 * MustacheHelper with an empty RenderValues, and prints the notify date with a fixed pattern.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormat;

public class NotificationAdapter extends ArrayAdapter<Map<String,Object>> {

    /**
     * Holds the three TextViews of one row so a recycled row skips findViewById; it is stored as
     * the row view's tag.
     */
    static class NoticeViewHolder {
        private TextView title;
        private TextView subtitle;
        private TextView dateTime;
    }

    public NotificationAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Reads the raw value as whole seconds through CouchTyper, with 0L as the fallback, then
     * converts to epoch milliseconds; for example 1500 becomes 1500000, and a result of 0 is
     * always in the past.
     */
    private long getTimeStamp(Object notifyDateRaw) {
        long timestamp = CouchTyper.toLong(notifyDateRaw, 0L);
        return TimeUnit.SECONDS.toMillis(timestamp);
    }

    @Override
    public void add(Map<String, Object> object) {
        //only add notice if notice date is still in the future
        if (getTimeStamp(object.get("notify_date")) > System.currentTimeMillis()) {
            super.add(object);
        }
    }

    @Override
    public void addAll(Collection<? extends Map<String, Object>> notifiesCollection) {
        for (Map<String, Object> o : notifiesCollection) {
            // The caller's map is changed in place before the date check, so rejected notices are
            // stamped too.
            o.put("status", "processed");
            // Goes through the overridden add, so bulk inserts get the same future-date filter.
            add(o);
        }
    }

    @Override
    public View getView(int position, View listRow, ViewGroup parent) {
        View noticeView;
        NoticeViewHolder viewHolder;
        RenderValues rv = new RenderValues();

        if (listRow != null) {
            noticeView = listRow;
            viewHolder = (NoticeViewHolder) noticeView.getTag();
        } else {
            noticeView = LayoutInflater.from(getContext()).inflate(R.layout.row_diagnostic_notices, parent, false);
            viewHolder = new NoticeViewHolder();
            viewHolder.title = (TextView) noticeView.findViewById(R.id.notice_title);
            viewHolder.subtitle = (TextView) noticeView.findViewById(R.id.notice_subtitle);
            viewHolder.dateTime = (TextView) noticeView.findViewById(R.id.notice_date_time);

            noticeView.setTag(viewHolder);
        }

        Map<String, Object> notice = getItem(position);
        if (notice.containsKey("title") && notice.get("title") != null) {
            // The empty-text branches matter because a recycled row may still show another
            // notice's text.
            viewHolder.title.setText(MustacheHelper.execute(String.valueOf(notice.get("title")), rv));
        } else {
            viewHolder.title.setText("");
        }

        if (notice.containsKey("subtitle") && notice.get("subtitle") != null) {
            viewHolder.subtitle.setText(MustacheHelper.execute(String.valueOf(notice.get("subtitle")), rv));
        } else {
            viewHolder.subtitle.setText("");
        }

        if (notice.get("notify_date") != null) {
            long ts = getTimeStamp(notice.get("notify_date"));
            // Printed in the JVM default time zone; the ZZ element adds the offset with a colon,
            // such as +01:00.
            String dateTime = DateTimeFormat.forPattern("dd MMMM yyyy, HH:mm (ZZ)").print(ts);
            viewHolder.dateTime.setText(dateTime);
        } else {
            viewHolder.dateTime.setText("");
        }

        return noticeView;
    }
}
