/*
 * Drives a RecyclerView list of events and invitations grouped under time-status section headers
 * (selected, current, upcoming, past). Rows are built as EventRowInfo values by the static
 * preCalculateRowInfo* helpers and handed in through addEvents or addEvent. The adapter keeps two
 * lists: every known row, and the rows currently shown, which also holds the section headers.
 * Filtering runs on a background task, but each insert or removal is posted to the main looper, so
 * only the main thread changes the shown list. Header rows are added or dropped after each pass.
 * Images and participant names load asynchronously, and each result checks that the row view still
 * shows the same row.
 */
package com.prirero.android.adapters.recyclerviews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.util.FileEncryptionUtils;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NumberUtils;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.PrireRoEvent.EventTimeStatus;
import com.prirero.android.models.PrireRoEvent.PaxName;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.ui.elements.gif.NoBitmapFailingLoadingListener;
import com.prirero.android.ui.elements.gif.SimpleOnFinishedLoadingListener;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static com.prirero.android.models.PrireRoEvent.UNKNOWN_DATE_TIME;

/**
 * Adapter whose shown list stays sorted by EventRowComparator, so newly shown rows land in their
 * section and header rows come first within their status.
 */
public class EventAdapter extends RecyclerModelAdapter<EventAdapter.EventViewHolder, RecyclerModelAdapter.BaseRowInfo>{

    /**
     * Application singleton used for the active event, storage paths and the device database
     * server.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * View type for the active-event row, which gets the row_event_header layout; section header
     * rows get VIEW_TYPE_SECTION.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_SECTION = 1;
    public static final int VIEW_TYPE_CONTENT = 2;
    private Drawable placeholderDrawable;
    private EventAdapterListener mEventAdapterListener;
    /**
     * One shared header row per status, built once per adapter; equality is by id, so contains and
     * indexOf find these same objects in the shown list.
     */
    private EventRowInfo headerSelected = preCalculateRowInfoForHeader(EventTimeStatus.SELECTED);
    private EventRowInfo headerCurrent = preCalculateRowInfoForHeader(EventTimeStatus.CURRENT);
    private EventRowInfo headerUpcoming = preCalculateRowInfoForHeader(EventTimeStatus.UPCOMING);
    private EventRowInfo headerPast = preCalculateRowInfoForHeader(EventTimeStatus.PAST);

    /**
     * Most recent filtering task, kept so a new query can cancel the one still running.
     */
    private AsyncTask mFilteringTask;

    /**
     * Rows as displayed, headers included; read and changed on the main thread through the posted
     * show/hide runnables.
     */
    private List<EventRowInfo> mEventRowInfosToShow = new ArrayList<EventRowInfo>();
    /**
     * Every event and invitation row known to the adapter, without headers; the source filtering
     * works from.
     */
    private List<EventRowInfo> mAllEventInfos = new ArrayList<EventRowInfo>();

    public EventAdapter(EventAdapterListener listener) {
        mEventAdapterListener = listener;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EventViewHolder holder;
        if (viewType == VIEW_TYPE_CONTENT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event, parent, false);
            holder = new EventViewHolder(v);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event_header, parent, false);
            holder = new EventViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_event_section, parent, false);
            holder = new EventViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder viewHolder, final int position) {
        // The row is stored as the view's tag so async callbacks can tell whether this holder has
        // since been rebound to another row.
        final EventRowInfo eventInfo = mEventRowInfosToShow.get(position);
        viewHolder.itemView.setTag(eventInfo);
        viewHolder.titleView.setText(eventInfo.title);
        // Header rows show only the title; they get no dates, image or click handling.
        if (eventInfo.type != EventRowInfo.Type.HEADER) {
            String eventDates;
            final DateTimeFormatter shortFormatter = DateTimeFormat.shortDate();
            // Reference comparison against the shared unknown-date sentinel; dates are printed
            // only when both ends are known, otherwise the date text is empty.
            if (eventInfo.eventStart != UNKNOWN_DATE_TIME && eventInfo.eventEnd != UNKNOWN_DATE_TIME) {
                eventDates = shortFormatter.print(eventInfo.eventStart) + " - " + shortFormatter.print(eventInfo.eventEnd);
            } else {
                eventDates = "";
            }
            // The expanded layout with separate date and username views is used only for the
            // active event, and only when the inflated layout has an event_date view.
            if (eventInfo.event == mApp.getActiveEvent() && viewHolder.eventDateView != null) {
                viewHolder.subtitleView.setText(eventInfo.subtitle);
                viewHolder.eventDateView.setText(eventDates);
                if (eventInfo.username != null) {
                    viewHolder.usernameView.setVisibility(View.VISIBLE);
                    viewHolder.usernameView.setText(eventInfo.username);
                } else {
                    viewHolder.usernameView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.subtitleView.setText(eventDates + " • " + eventInfo.subtitle + " • " +
                        Strings.nullToEmpty(eventInfo.username));
                // Invitations without a known participant name fetch it from the invitation's
                // node; the name is stored on the row, so later binds use it without another
                // request.
                if (eventInfo.type == EventRowInfo.Type.INVITATION && Strings.isNullOrEmpty(eventInfo.username) && eventInfo.invitation.nodeUrl != null) {
                    final String s = eventDates;
                    new SimpleTask(){
                        @Override protected void doInBackground() throws IOException {
                            String nodeUrl = eventInfo.invitation.nodeUrl + "/api/v1/";
                            Response response = PrireRoNode.paxName(nodeUrl, eventInfo.invitation.eid, eventInfo.invitation.pid);
                            PaxName paxName = ObjectMapperFactory.getObjectMapper().readValue(response.body().byteStream(), PaxName.class);
                            if(paxName != null)
                                eventInfo.username = paxName.getStringUserName();
                        }

                        @Override protected void onSuccess() {
                            // Stop if the holder was recycled for another row while the request
                            // ran, so this row's text isn't written into it.
                            if (viewHolder.itemView.getTag() != eventInfo) {
                                return;
                            }
                            viewHolder.subtitleView.setText(s + " • " + eventInfo.subtitle + " • " +
                                    Strings.nullToEmpty(eventInfo.username));
                        }
                    }.execute();
                }

            }
            // Cancels any image load still pending for this recycled ImageView before starting the
            // new one.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
            displayImage(viewHolder, eventInfo);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured when this row was bound.
                    mEventAdapterListener.onItemClick(view, position, eventInfo);
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override public boolean onLongClick(View view) {
                    mEventAdapterListener.onItemLongClick(view, position, eventInfo);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mEventRowInfosToShow.size();
    }

    @Override
    public int getItemViewType(int position) {
        EventRowInfo eventRowInfo = mEventRowInfosToShow.get(position);

        // Non-header rows whose status is SELECTED use VIEW_TYPE_HEADER, header rows use
        // VIEW_TYPE_SECTION, and all other rows use VIEW_TYPE_CONTENT.
        return eventRowInfo.type != EventRowInfo.Type.HEADER &&
            eventRowInfo.getTimeStatus() == EventTimeStatus.SELECTED ?
                VIEW_TYPE_HEADER : eventRowInfo.type == EventRowInfo.Type.HEADER ?
                VIEW_TYPE_SECTION : VIEW_TYPE_CONTENT;

    }

    /**
     * One holder type for all three layouts; the extra views are null in layouts that lack those
     * ids.
     */
    public static class EventViewHolder extends ViewHolder {
        public TextView eventDateView;
        public TextView usernameView;

        public EventViewHolder(View itemView) {
            super(itemView);
            eventDateView = (TextView) itemView.findViewById(R.id.event_date);
            usernameView = (TextView) itemView.findViewById(R.id.username);
        }
    }

    /**
     * Orders first by time-status ordinal, following the enum's declaration order. Within one
     * status, a header sorts before the events, and events sort by start date, latest first. For
     * example, starts of 10 May and 2 May give a negative result, so 10 May comes first.
     */
    public static class EventRowComparator implements Comparator<EventRowInfo> {

        @Override
        public int compare(EventRowInfo lEvent, EventRowInfo rEvent) {
            EventTimeStatus leftTimeStatus = lEvent.getTimeStatus();
            EventTimeStatus rightTimeStatus = rEvent.getTimeStatus();

            if (leftTimeStatus == rightTimeStatus) {
                if (lEvent.type == EventRowInfo.Type.HEADER) {
                    return -1;
                } else if (rEvent.type == EventRowInfo.Type.HEADER) {
                    return 1;
                } else {
                    // Negated so later starts sort first; both rows need non-null start dates
                    // here.
                    return -lEvent.eventStart.compareTo(rEvent.eventStart);
                }
            } else {
                return NumberUtils.compare(leftTimeStatus.ordinal(), rightTimeStatus.ordinal());
            }
        }
    }

    /**
     * Precomputed display data for one list row: an event, an invitation, or a section header
     * whose id is the status string.
     */
    public static class EventRowInfo extends BaseRowInfo {
        public enum Type {EVENT, INVITATION, HEADER};
        public Type type;
        public String id;
        public String imageId;
        public String imageBlobKey;
        public PrireRoEvent event;
        public Invitation invitation;
        public String username;
        public DateTime eventStart;
        public DateTime eventEnd;

        public EventRowInfo(Type type, String eid, String pid) {
            this.type = type;
            // Id is "eid:pid", so the same event and person always map to one row, whatever its
            // other fields hold.
            id = eid+":"+pid;
        }

        public EventRowInfo(String timeStatus) {
            id = timeStatus;
            type = EventRowInfo.Type.HEADER;
        }

        /**
         * Identity rests only on id, so equal rows in the two lists are treated as the same entry
         * by contains, indexOf and remove.
         */
        @Override public int hashCode() {
            return Objects.hashCode(id);
        }

        @Override public boolean equals(Object obj) {
            if (this == obj) { return true; }

            if (!(obj instanceof EventRowInfo)) { return false; }

            EventRowInfo that = (EventRowInfo) obj;

            return Objects.equal(this.id, that.id);
        }

        /**
         * Computed on each call, so status changes as the clock passes the start or end dates or
         * as the active event changes. A header maps its id back to its status. The active event
         * is SELECTED. An end before now is PAST, a start after now is UPCOMING, and anything in
         * between is CURRENT. Missing dates give UNKNOWN.
         */
        public EventTimeStatus getTimeStatus() {
            if (type == Type.HEADER) {
                return EventTimeStatus.fromString(id);
            } else if (event != null && event.equals(PrireRoApplication.getInstance().getActiveEvent())) {
                return EventTimeStatus.SELECTED;
            } else if (eventStart != UNKNOWN_DATE_TIME && eventEnd != UNKNOWN_DATE_TIME) {
                if (eventEnd.isBeforeNow()) {
                    return EventTimeStatus.PAST;
                } else if (eventStart.isAfterNow()) {
                    return EventTimeStatus.UPCOMING;
                } else {
                    return EventTimeStatus.CURRENT;
                }
            } else {
                return EventTimeStatus.UNKNOWN;
            }
        }

    }

    protected void displayImage(final EventViewHolder viewHolder, final EventRowInfo eventInfo) {
        // On Lollipop and later, the placeholder drawable is loaded once and reused. Earlier
        // versions set it by resource id.
        if (DeviceHelper.isLollipop()) {
            if (placeholderDrawable == null) {
                placeholderDrawable = viewHolder.imageView.getContext().getResources().getDrawable(R.drawable.event_placeholder, null);
            }

            viewHolder.imageView.setImageDrawable(placeholderDrawable);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.event_placeholder);
        }

        // Event rows with an encryption flag and a blob key are read straight from the attachment
        // file. Other event rows go through ImageLoader using img. Invitations load the icon from
        // their node.
        if (eventInfo.type == EventRowInfo.Type.EVENT) {
            if (eventInfo.event.getDbEncrypted()!=null && eventInfo.imageBlobKey != null) {
                displayImageFromFile(viewHolder, eventInfo);
            } else {
                displayImageFromDB(viewHolder, eventInfo);
            }
        } else if (eventInfo.type == EventRowInfo.Type.INVITATION && eventInfo.invitation.nodeUrl != null) {
            String nodeUrl = eventInfo.invitation.nodeUrl + "/api/v1/";
            ImageLoader.getInstance().displayImage(
                    PrireRoNode.eventIconUrl(nodeUrl, eventInfo.invitation.eid), viewHolder.imageView, new SimpleOnFinishedLoadingListener(){
                        @Override public void onLoadingFinished() { }

                        @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure the placeholder goes back in; this field is only set by
                            // the Lollipop branch above.
                            viewHolder.imageView.setImageDrawable(placeholderDrawable);
                        }
            });
        }
    }

    protected void displayImageFromFile(final EventAdapter.EventViewHolder viewHolder, final EventRowInfo eventInfo) {
        // Posting to the view defers the task start to a later main-thread turn. The view's width
        // and height, read during decoding, decide the sample size.
        viewHolder.imageView.post(new Runnable() {
            @Override
            public void run() {
                new SimpleTask(){
                    private Bitmap bitmap;
                    @Override
                    protected void doInBackground() throws Exception {
                        // The file name is the blob key stored under "_img" in the event
                        // description.
                        String blobKey = CouchTyper.toString(eventInfo.event.getEventDescription().get("_img"));
                        String imagePath = mApp.getExternalFilesDir("db").getAbsolutePath() + "/" + PrireRoApi.getEventLocalDatabaseName(eventInfo.event) + " attachments/" + blobKey; // Couchbase Lite 1.1.0 keeps blobs in "<dbname> attachments/"
                        File imgFile = new  File(imagePath);
                        if(imgFile.exists()){
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // First pass reads only the image bounds into options, so the full
                            // bitmap is never decoded at full size.
                            options.inJustDecodeBounds = true;
                            InputStream fullImageInputStream =
                                    FileEncryptionUtils.readFile(imgFile, eventInfo.event.getDbEncrypted()?PrireRoApi.getDeviceDatabasePassword():null);
                            BitmapFactory.decodeStream(fullImageInputStream, null, options);
                            fullImageInputStream.close();
                            options.inSampleSize = calculateInSampleSize(options, viewHolder.imageView.getWidth(), viewHolder.imageView.getHeight());
                            // The file is opened again because the bounds pass used up the first
                            // stream.
                            InputStream reducedImageInputStream =
                                    FileEncryptionUtils.readFile(imgFile, eventInfo.event.getDbEncrypted()?PrireRoApi.getDeviceDatabasePassword():null);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeStream(reducedImageInputStream, null, options);
                            reducedImageInputStream.close();
                        }
                    }

                    @Override
                    protected void onSuccess() {
                        // Drop the result if the holder now shows a different row; a missing file
                        // leaves bitmap null and shows the placeholder.
                        if (viewHolder.itemView.getTag() != eventInfo) {
                            return;
                        }
                        if(bitmap!=null) {
                            viewHolder.imageView.setImageBitmap(bitmap);
                        } else {
                            viewHolder.imageView.setImageDrawable(placeholderDrawable);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the requested size.
     * For a 2000x1500 image and a 200x200 request: halfHeight 750, halfWidth 1000; the factor goes
     * 1→2 (750>200, 1000>200), then 2→4 (375>200, 500>200), then stops (187 is not over 200),
     * giving 4. A view with zero size makes the loop stop only when a halved dimension reaches
     * zero.
     */
    static public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    protected void displayImageFromDB(EventViewHolder viewHolder, final EventRowInfo eventInfo) {
        // Loads from the img URL built by preCalculateRowInfo, which points into the event's local
        // database.
        ImageLoader.getInstance().displayImage(eventInfo.img, viewHolder.imageView, new NoBitmapFailingLoadingListener() {

            // After a successful load, the event is written into the cached me-document and saved,
            // then the event's local database is closed, all off the main thread.
            @Override public void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                 new SimpleTask(){
                     @Override protected void doInBackground() throws LocalDbTask.LocalDbException {
                         MeDocument meDoc = MeDocument.getCachedMeDocument();
                         meDoc.putEvent(eventInfo.event);
                         meDoc.saveMeDocument();
                         mApp.getDeviceServer().closeDatabase(PrireRoApi.getEventLocalDatabaseName(eventInfo.event));
                     }
                }.execute();
            }

            // On failure only the event's local database is closed.
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                 new SimpleTask(){
                    @Override protected void doInBackground() throws Exception {
                            mApp.getDeviceServer().closeDatabase(PrireRoApi.getEventLocalDatabaseName(eventInfo.event));
                    }
                }.execute();
            }
        });
    }

    /**
     * Builds an event row keyed by event and person id and fills its display fields from the
     * event.
     */
    public static EventRowInfo preCalculateRowInfoForEvent(PrireRoEvent event) {
        EventRowInfo eventRowInfo = new EventRowInfo(EventRowInfo.Type.EVENT, event.getEventId(), event.getPersonId());
        eventRowInfo.event = event;
        preCalculateRowInfo(eventRowInfo);
        return eventRowInfo;
    }

    /**
     * Builds an invitation row keyed by the invitation's eid and pid.
     */
    public static EventRowInfo preCalculateRowInfoForInvitation(Invitation invitation) {
        EventRowInfo eventRowInfo = new EventRowInfo(EventRowInfo.Type.INVITATION, invitation.eid, invitation.pid);
        eventRowInfo.invitation = invitation;
        preCalculateRowInfo(eventRowInfo);
        return eventRowInfo;
    }

    /**
     * Header rows take their title from the bundled string "eventslist.sections.<status in lower
     * case>".
     */
    public static EventRowInfo preCalculateRowInfoForHeader(EventTimeStatus timeStatus) {
        EventRowInfo eventRowInfo = new EventRowInfo(timeStatus.getStatusString());
        eventRowInfo.title = TrHelper.getInstance().findBundled("eventslist.sections."+timeStatus.getStatusString().toLowerCase());
        preCalculateRowInfo(eventRowInfo);
        return eventRowInfo;
    }

    /**
     * Fills title, subtitle, image and dates from the event description or the invitation. Header
     * rows fall through with no change.
     */
    public static void preCalculateRowInfo(EventRowInfo eventRowInfo) {
        if (eventRowInfo.type == EventRowInfo.Type.EVENT) {
            PrireRoEvent event = eventRowInfo.event;
            // When the description has no title, the event id is shown; when it has no subtitle,
            // the person id is shown.
            if (event.getEventDescription().containsKey("title")) {
                eventRowInfo.title = TrHelper.getInstance().findWithSystemLanguage("title", event.getEventDescription());
            } else {
                eventRowInfo.title = event.getEventId();
            }
            if (event.getEventDescription().containsKey("subtitle")) {
                eventRowInfo.subtitle = TrHelper.getInstance().findWithSystemLanguage("subtitle", event.getEventDescription());
            } else {
                eventRowInfo.subtitle = event.getPersonId();
            }
            // Image URLs are built only for image paths starting with "/". The local form is
            // "<couchbase_url>/<local db name>/<eventId><path>", so any other value leaves img
            // null. The username is taken from the participant name only inside this branch.
            if (event.getEventDescription().containsKey("img")) {
                String image = TrHelper.getInstance().findWithSystemLanguage("img", event.getEventDescription());
                Map<String, Object> globalMappings = RenderValues.globalMappings();
                String eventDbUrl = globalMappings.get("couchbase_url") + "/" + PrireRoApi.getEventLocalDatabaseName(event);
                String localImageUrl = null;
                if (image != null && image.startsWith("/")) {
                    localImageUrl = eventDbUrl + "/" + event.getEventId() + image;
                }
                String remoteImageUrl = null;
                if (image != null && image.startsWith("/")) {
                    remoteImageUrl = event.getEventDescription().get("event_node_database_url") +
                            "/" + event.getEventId() + image + "?auth_key=" + event.getAuthKey();
                }
                eventRowInfo.img = localImageUrl != null ? localImageUrl : remoteImageUrl;
                eventRowInfo.imageId = image;
                if (event.getEventDescription().containsKey("_img")) {
                    // The blob key, when present, lets displayImage read the attachment file
                    // directly.
                    eventRowInfo.imageBlobKey = CouchTyper.toString(event.getEventDescription().get("_img"));
                }
                if (event.getPaxName() != null) {
                    eventRowInfo.username = event.getPaxName().getStringUserName();
                }
            }

            eventRowInfo.eventStart = event.getStartDateTime();
            eventRowInfo.eventEnd = event.getEndDateTime();
        } else if (eventRowInfo.type == EventRowInfo.Type.INVITATION) {
            Invitation invitation = eventRowInfo.invitation;
            // Missing invitation title or subtitle becomes an empty string, not null.
            eventRowInfo.title = invitation.title != null ? TrHelper.getInstance().getStringByCurrentOrEventLocale(CouchTyper.toMap(invitation.title)) : "";
            eventRowInfo.subtitle = invitation.subtitle != null ? TrHelper.getInstance().getStringByCurrentOrEventLocale(CouchTyper.toMap(invitation.subtitle)) : "";
            // Invitation dates are in seconds since the epoch and are converted to milliseconds,
            // e.g. 1,000 s becomes 1,000,000 ms.
            eventRowInfo.eventStart = new DateTime(TimeUnit.SECONDS.toMillis(invitation.startDate));
            eventRowInfo.eventEnd = new DateTime(TimeUnit.SECONDS.toMillis(invitation.endDate));
        }
    }

    /**
     * Cancelling the previous task stops it scheduling further changes from that point. Rows it
     * has already posted still apply on the main thread.
     */
    public void filter(String query) {
        if (mFilteringTask != null) {
            mFilteringTask.cancel(true);
        }
        mFilteringTask = new FilterTask(query);
        mFilteringTask.executeSerial();
    }

    /**
     * Compares each known row with the query and posts show or hide runnables. The lists are
     * copied in the constructor on the calling thread, so the background loop never reads the live
     * lists.
     */
    private class FilterTask extends AsyncTask {

        private String query;
        private List<EventRowInfo> allInfos;
        private List<EventRowInfo> shownInfos;

        public FilterTask(String query) {
            this.query = query;
            this.allInfos = new ArrayList<EventRowInfo>(mAllEventInfos);
            this.shownInfos = new ArrayList<EventRowInfo>(mEventRowInfosToShow);
        }

        @Override
        protected Object doInBackground(Object[] objects) throws Exception {

            // An empty or null query shows every row. ShowEventRowTask skips rows already shown,
            // so this is safe to repeat.
            if (Strings.isNullOrEmpty(query)) {
                for (EventRowInfo eventRowInfo : allInfos) {
                        showEventRow(eventRowInfo);
                }
            } else {

                for (EventRowInfo eventRowInfo : allInfos) {
                    String title = eventRowInfo.title != null ? eventRowInfo.title : "";
                    String subtitle = eventRowInfo.subtitle != null ? eventRowInfo.subtitle : "";
                    String username = eventRowInfo.username != null ? eventRowInfo.username : "";
                    // Case-insensitive substring match on title, subtitle or username; null fields
                    // count as empty text.
                    if (title.toLowerCase().contains(query.toLowerCase()) || subtitle.toLowerCase().contains(query.toLowerCase()) || username.toLowerCase().contains(query.toLowerCase())) {
                        if (!shownInfos.contains(eventRowInfo)) {
                            showEventRow(eventRowInfo);
                        }
                    } else {
                        if (shownInfos.contains(eventRowInfo)) {
                            hideEventRow(eventRowInfo);
                        }
                    }
                }
            }
            // Posted after the row changes, so the header pass runs on the main thread once those
            // changes are in.
            showCategories();
            return null;
        }
    }


    /**
     * Replaces the full row set. The stored copy is taken before refreshEventList adds headers, so
     * headers never enter the full list.
     */
    public void addEvents(List<EventRowInfo> eventRowInfos) {
        mAllEventInfos.clear();
        mAllEventInfos.addAll(eventRowInfos);
        refreshEventList(eventRowInfos);

    }

    /**
     * Inserts headers directly into the given list and shows it as is, so that list must already
     * be sorted by status. The caller's list is modified.
     */
    public void refreshEventList(List<EventRowInfo> eventRowInfos) {
        mEventRowInfosToShow.clear();
        mEventRowInfosToShow.addAll(addCategoriesInList(eventRowInfos));
        notifyDataSetChanged();
    }

    /**
     * Rows already known, by id, are ignored; a new row is placed by ShowEventRowTask and the
     * headers are then updated.
     */
    public void addEvent(EventRowInfo eventRowInfo) {
        if (!mAllEventInfos.contains(eventRowInfo)) {
            mAllEventInfos.add(eventRowInfo);
            showEventRow(eventRowInfo);
            showCategories();
        }
    }

    /**
     * Drops the row from the full list, then removes it from the shown list on the main thread.
     */
    public void removeEvent(EventRowInfo eventRowInfo) {
        int position = mAllEventInfos.indexOf(eventRowInfo);
        if (position >= 0) {
            mAllEventInfos.remove(position);
            hideEventRow(eventRowInfo);
        }
    }

    private class HideEventRowTask implements Runnable {
        private EventRowInfo eventRowInfo;

        public HideEventRowTask(EventRowInfo eventRowInfo) {
            this.eventRowInfo = eventRowInfo;
        }

        @Override
        public void run() {
            // Looked up again when run, since earlier posted tasks may have shifted positions.
            int position = mEventRowInfosToShow.indexOf(eventRowInfo);
            if (position >= 0) {
                mEventRowInfosToShow.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    private class ShowEventRowTask implements Runnable {
        private EventRowInfo eventRowInfo;

        public ShowEventRowTask(EventRowInfo eventRowInfo) {
            this.eventRowInfo = eventRowInfo;
        }

        @Override
        public void run() {
            // Inserts before the first shown row the comparator ranks higher, or at the end if
            // there is none. That keeps the list sorted as long as it was sorted before.
            if (!mEventRowInfosToShow.contains(eventRowInfo)) {
                EventRowComparator comparator = new EventRowComparator();
                int pos = mEventRowInfosToShow.size();
                for (int i = 0; i < mEventRowInfosToShow.size(); i++) {
                    int cmp = comparator.compare(eventRowInfo, mEventRowInfosToShow.get(i));
                    if (cmp < 0) {
                        pos = i;
                        break;
                    }
                }
                mEventRowInfosToShow.add(pos, eventRowInfo);
                notifyItemInserted(pos);
                if (eventRowInfo.type == EventRowInfo.Type.HEADER) {
                    // The listener hears about it only when a header row is inserted.
                    mEventAdapterListener.categoriesShown();
                }
            }
        }
    }

    private void showEventRow(EventRowInfo eventRowInfo) {
        // All shown-list changes go through the main looper, in the order they were posted.
        new Handler(Looper.getMainLooper()).post(new ShowEventRowTask(eventRowInfo));
    }

    private void hideEventRow(EventRowInfo eventRowInfo) {
        new Handler(Looper.getMainLooper()).post(new HideEventRowTask(eventRowInfo));
    }

    /**
     * Walks a list sorted by status and, before the first row of each status, inserts that
     * status's shared header if it is not already present. After an insert at i, the same event
     * sits at i+1 and its found flag is set, so it gets no second header.
     */
    private List<EventRowInfo> addCategoriesInList(List<EventRowInfo> list){
        boolean foundSelected = false;
        boolean foundCurrent = false;
        boolean foundUpcoming = false;
        boolean foundPast = false;
        for (int i = 0; i < list.size(); i++) {
            EventRowInfo eventRowInfo = list.get(i);
            if (eventRowInfo.type == EventRowInfo.Type.HEADER) {
                continue;
            }
            if (foundCurrent && foundUpcoming && foundPast) {
                return list;
            }
            if (!foundSelected && eventRowInfo.getTimeStatus() == EventTimeStatus.SELECTED) {
                if (!list.contains(headerSelected)) {
                    list.add(i, headerSelected);
                }
                foundSelected = true;
            } else if (!foundCurrent && eventRowInfo.getTimeStatus() == EventTimeStatus.CURRENT) {
                if (!list.contains(headerCurrent)) {
                    list.add(i, headerCurrent);
                }
                foundCurrent = true;
            } else if (!foundUpcoming && eventRowInfo.getTimeStatus() == EventTimeStatus.UPCOMING) {
                if (!list.contains(headerUpcoming)) {
                    list.add(i, headerUpcoming);
                }
                foundUpcoming = true;
            } else if (!foundPast && eventRowInfo.getTimeStatus() == EventTimeStatus.PAST) {
                if (!list.contains(headerPast)) {
                    list.add(i, headerPast);
                }
                foundPast = true;
            }
        }
        return list;
    }

    private void showCategories() {
        // Runs on the main thread, scans the shown rows for the statuses present, then posts show
        // or hide for each of the four headers to match.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean foundSelected = false;
                boolean foundCurrent = false;
                boolean foundUpcoming = false;
                boolean foundPast = false;
                for (EventRowInfo eventRowInfo : mEventRowInfosToShow) {
                    if (eventRowInfo.type == EventRowInfo.Type.HEADER) {
                        continue;
                    }
                    if (foundCurrent && foundUpcoming && foundPast) {
                        break;
                    }
                    if (eventRowInfo.getTimeStatus() == EventTimeStatus.SELECTED) {
                        foundSelected = true;
                        continue;
                    }
                    if (eventRowInfo.getTimeStatus() == EventTimeStatus.CURRENT) {
                        foundCurrent = true;
                        continue;
                    }
                    if (eventRowInfo.getTimeStatus() == EventTimeStatus.UPCOMING) {
                        foundUpcoming = true;
                        continue;
                    }
                    if (eventRowInfo.getTimeStatus() == EventTimeStatus.PAST) {
                        foundPast = true;
                    }
                }

                if (foundSelected) {
                    showEventRow(headerSelected);
                } else {
                    hideEventRow(headerSelected);
                }

                if (foundCurrent) {
                    showEventRow(headerCurrent);
                } else {
                    hideEventRow(headerCurrent);
                }

                if (foundUpcoming) {
                    showEventRow(headerUpcoming);
                } else {
                    hideEventRow(headerUpcoming);
                }
                if (foundPast) {
                    showEventRow(headerPast);
                } else {
                    hideEventRow(headerPast);
                }
            }
        });
    }

    /**
     * Callbacks for row clicks and long clicks, and a notice each time a section header becomes
     * visible.
     */
    public interface EventAdapterListener {
        public void onItemClick(View view, int position, EventRowInfo eventRowInfo);
        public void onItemLongClick(View view, int position, EventRowInfo eventRowInfo);
        public void categoriesShown();
    }
}
