/*
 * Drives a meeting proposal screen. The view wires a duration button, an optional topic field, a
 * start time label and a day pager, then starts two asynchronous loads. Loaded durations preselect
 * the first entry. Availability rows become timeframes, which are split into whole days in the
 * schedule time zone; a background task then fetches busy slots for the span from the first to the
 * last day. Every change to the duration, start time, days or slots calls refreshPages, which
 * rebuilds all pages with arguments taken from the shared fields. The send item checks that a
 * start time and a duration were chosen, then stores the meeting document in a background task.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.TimeZoneHelper;
import com.prirero.android.models.MeetingBusySlots;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;
import com.squareup.okhttp.Response;
import com.viewpagerindicator.TitlePageIndicator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Schedules a meeting: the user picks a duration (from "durations_list"), a start time on one of
 * the available days (one page per day of the "availability" timeframes, showing the busy slots
 * of the user and the invited participants, as the node tells them) and, with "topic_enabled", a
 * topic. Sending stores the meeting document in the event database for upstream replication and
 * runs the nav's success events; a failure shows "newmeeting_nav.create.error" and runs the fail
 * events.
 */
public class NewMeetingNavFragment extends NavFragment<NavFragmentView> {
    protected static final String TAG = NewMeetingNavFragment.class.getSimpleName();

    /**
     * Height in dp of one schedule row, converted to pixels in createPageArguments: 24 dp at
     * density 2.0 gives 48.5, truncated to 48 px.
     */
    protected static final int ROW_HEIGHT_DP = 24;
    /**
     * Used as "fp_type" when the schedule configuration gives none or an empty one.
     */
    protected static final String DEFAULT_FP_TYPE = "meeting";

    /**
     * One proposed value (e.g. a duration with its "duration" in minutes and "title"); shown by its
     * title.
     */
    public static class SuggestionItem {
        /**
         * Row as delivered by the source loader; "duration" and "title" are read from it.
         */
        protected final Map<String, Object> mValues;

        public SuggestionItem(Map<String, Object> values) {
            mValues = values;
        }

        public Map<String, Object> getValues() {
            return mValues;
        }

        @Override
        public String toString() {
            // ArrayAdapter renders items through toString, so a row without a title shows as an
            // empty line.
            return CouchTyper.toString(mValues.get("title"), "");
        }
    }

    /**
     * One day of the schedule; the chosen start time goes to the meeting screen it belongs to.
     */
    public static class SchedulePage extends NewMeetingScheduleFragmentPage {
        @Override
        protected void onTimeScheduled(long timestamp) {
            // Pages are created in this fragment's child fragment manager, so the parent is the
            // meeting screen; any other parent drops the chosen time.
            Fragment parent = getParentFragment();
            if (parent instanceof NewMeetingNavFragment) {
                ((NewMeetingNavFragment) parent).onTimeScheduled(timestamp);
            }
        }
    }

    public static class DurationDialogFragment extends DurationSelectDialogFragment {
        @Override
        protected void onDurationSelected(int durationMinutes, String defaultText) {
            // showDurationDialog sets this fragment as target; with no such target the choice is
            // ignored.
            Fragment target = getTargetFragment();
            if (target instanceof NewMeetingNavFragment) {
                ((NewMeetingNavFragment) target).onDurationSelected(durationMinutes, defaultText);
            }
        }
    }

    /**
     * Filled by loadDurations and handed to the dialog adapter; cleared before each refill.
     */
    protected final List<SuggestionItem> mDurations = new ArrayList<SuggestionItem>();
    /**
     * Availability intervals in epoch milliseconds; only rows whose end is after their start are
     * kept.
     */
    protected final ArrayList<Interval> mTimeframes = new ArrayList<Interval>();
    /**
     * Distinct whole days in the schedule zone, in order of first appearance; both the page count
     * and the busy slot request range come from it.
     */
    protected final List<Interval> mDays = new ArrayList<Interval>();
    /**
     * Busy slots of all requested persons merged into one list; replaced only after a successful
     * fetch.
     */
    protected final List<MeetingBusySlots.BusySlot> mBusySlots = new ArrayList<MeetingBusySlots.BusySlot>();

    /**
     * Chosen start in epoch seconds; 0 means none chosen and makes createMeeting stop.
     */
    protected int mStartTime = 0;
    /**
     * 0 means no duration chosen; set by the first loaded duration or by the dialog.
     */
    protected int mDurationMinutes = 0;

    protected EditText mTopicEdit;
    protected Button mDurationButton;
    protected TextView mStartTimeText;
    protected ViewPager mPager;
    protected TitlePageIndicator mIndicator;
    protected DaysAdapter mDaysAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_new_meeting_nav);
        mTopicEdit = (EditText) view.findViewById(R.id.meeting_topic);
        mDurationButton = (Button) view.findViewById(R.id.meeting_duration);
        mStartTimeText = (TextView) view.findViewById(R.id.meeting_start_time);
        mPager = (ViewPager) view.findViewById(R.id.meeting_pager);
        mIndicator = (TitlePageIndicator) view.findViewById(R.id.meeting_pager_indicator);

        // With topics disabled the field is hidden and createMeeting leaves "topic" out of the
        // document.
        mTopicEdit.setVisibility(getNavDoc().isMeetingTopicEnabled() ? View.VISIBLE : View.GONE);
        mTopicEdit.setHint(getTrHelper().find("newmeeting_nav.topic"));
        mDurationButton.setText(getTrHelper().find("newmeeting_nav.select_duration"));
        mStartTimeText.setText(getTrHelper().find("newmeeting_nav.start_time"));
        mDurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDurationDialog();
            }
        });

        // The child fragment manager makes the pages children of this fragment, which SchedulePage
        // relies on.
        mDaysAdapter = new DaysAdapter(getChildFragmentManager());
        mPager.setAdapter(mDaysAdapter);
        mIndicator.setViewPager(mPager);

        // Both loads finish asynchronously in either order. They start after the adapter exists,
        // because refreshPages does nothing while mDaysAdapter is null.
        loadDurations();
        loadAvailability();
        return view;
    }

    @Override
    public void setNavMenu() {
        Menu menu = inflateMenu(R.menu.new_meeting_menu);
        MenuItem send = menu.findItem(R.id.menu_send);
        send.setTitle(getTrHelper().find("general.send"));
        send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                createMeeting();
                return true;
            }
        });
    }

    /**
     * A reload trigger does nothing here; durations and availability load only when the view is
     * created.
     */
    @Override
    protected void onReloadTriggered() {
    }

    // --------------------------------------------------------------------------- durations

    protected void loadDurations() {
        // Without a durations document or data source the list stays empty, and showDurationDialog
        // then returns early.
        NavDocument durationsDoc = getNavDoc().getDurationsList();
        if (durationsDoc == null || durationsDoc.getDataSource() == null) return;

        durationsDoc.getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                // Cleared first so a repeated delivery does not duplicate entries.
                mDurations.clear();
                for (Map<String, Object> item : sourceItems) {
                    mDurations.add(new SuggestionItem(item));
                }
                // the first duration is the proposed one
                if (mDurationMinutes == 0 && !mDurations.isEmpty()) {
                    // Preselects only while nothing is chosen, so a later delivery never overrides
                    // the user's pick. A first row {"duration": 30, "title": "Half hour"} selects
                    // 30 minutes.
                    Map<String, Object> first = mDurations.get(0).getValues();
                    // A non-numeric duration becomes 0. mDurationMinutes then stays 0, so sending
                    // still reports the form as incomplete.
                    onDurationSelected(CouchTyper.toInt(first.get("duration"), 0), CouchTyper.toString(first.get("title")));
                }
            }
        });
    }

    protected void showDurationDialog() {
        // Nothing to offer before durations arrive, or once the fragment is detached.
        if (mDurations.isEmpty() || getFragmentManager() == null) return;
        DurationDialogFragment dialog = new DurationDialogFragment();
        dialog.setDurationsAdapter(new ArrayAdapter<SuggestionItem>(getActivity(), android.R.layout.simple_list_item_1, mDurations));
        // The target lets DurationDialogFragment call onDurationSelected on this fragment.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "duration_select");
    }

    protected void onDurationSelected(int durationMinutes, String defaultText) {
        mDurationMinutes = durationMinutes;
        if (mDurationButton != null) {
            // A duration of 45 with no title shows "45 min".
            mDurationButton.setText(Strings.isNullOrEmpty(defaultText) ? durationMinutes + " min" : defaultText);
        }
        // The title becomes the topic hint only while nothing is typed; createMeeting uses the
        // hint as the topic when the text is blank.
        if (mTopicEdit != null && mTopicEdit.getText().length() == 0 && !Strings.isNullOrEmpty(defaultText)) {
            mTopicEdit.setHint(defaultText);
        }
        // Pages carry the duration in their arguments, so they must be rebuilt.
        refreshPages();
    }

    // ------------------------------------------------------------------------ availability

    /**
     * Timeframes come from the "availability" source as rows with "start" and "end" in seconds;
     * without any the current day is offered whole.
     */
    protected void loadAvailability() {
        NavDocument availability = getNavDoc().getAvailability();
        // Without an availability source there are no timeframes, so today becomes the only page.
        if (availability == null || availability.getDataSource() == null) {
            onTimeframesLoaded();
            return;
        }
        availability.getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            protected void onError() {
                // After a failed load the timeframes already held (none on a first load) still
                // produce days, so the pager always gets at least one page.
                super.onError();
                onTimeframesLoaded();
            }

            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                mTimeframes.clear();
                for (Map<String, Object> item : sourceItems) {
                    // Missing or unparsable values become 0, so a row without "end" fails the end
                    // > start check and is dropped.
                    long start = CouchTyper.toLong(item.get("start"), 0);
                    long end = CouchTyper.toLong(item.get("end"), 0);
                    if (end > start) {
                        // Seconds become milliseconds for Joda: start 3600 and end 7200 give
                        // 3,600,000 to 7,200,000.
                        mTimeframes.add(new Interval(TimeUnit.SECONDS.toMillis(start), TimeUnit.SECONDS.toMillis(end)));
                    }
                }
                onTimeframesLoaded();
            }
        });
    }

    protected void onTimeframesLoaded() {
        // Days are cut at the event zone's midnight when that zone is known, otherwise at the
        // device zone's.
        DateTimeZone zone = getScheduleTimeZone();
        mDays.clear();
        if (mTimeframes.isEmpty()) {
            // Fallback: one page from today's midnight to the next midnight.
            DateTime today = new DateTime(zone).withTimeAtStartOfDay();
            mDays.add(new Interval(today, today.plusDays(1)));
        } else {
            for (Interval timeframe : mTimeframes) {
                // Starts at the local midnight on or before the timeframe start, so a timeframe
                // from 14:00 to 10:00 next morning yields two days.
                DateTime day = timeframe.getStart().withZone(zone).withTimeAtStartOfDay();
                // Stops once a day starts at or after the timeframe end; a timeframe ending
                // exactly at midnight adds no following day.
                while (day.isBefore(timeframe.getEnd())) {
                    Interval dayInterval = new Interval(day, day.plusDays(1));
                    // Overlapping timeframes share days; Interval equality compares start, end and
                    // chronology, so each day is added once.
                    if (!mDays.contains(dayInterval)) {
                        mDays.add(dayInterval);
                    }
                    day = day.plusDays(1);
                }
            }
        }
        // Pages show at once, before the busy slots arrive.
        refreshPages();
        // The request range is read from mDays, so it must run after the days are built.
        loadBusySlots();
    }

    protected DateTimeZone getScheduleTimeZone() {
        DateTimeZone zone = TimeZoneHelper.getEventTimeZone();
        return zone != null ? zone : TimeZoneHelper.getDeviceTimeZone();
    }

    /**
     * Asks the node for the busy slots of the user and the invited participants over the shown
     * days: POST {"pids": [...], "start": s, "end": s} to the event's appointment/busyslots.
     */
    protected void loadBusySlots() {
        // onTimeframesLoaded always adds at least one day; this guards other callers.
        if (mDays.isEmpty()) return;
        // The first and last entries of mDays follow the order in which the timeframes arrived.
        final long start = TimeUnit.MILLISECONDS.toSeconds(mDays.get(0).getStartMillis());
        final long end = TimeUnit.MILLISECONDS.toSeconds(mDays.get(mDays.size() - 1).getEndMillis());

        new SimpleTask() {
            // Collected in doInBackground and copied into mBusySlots only in onSuccess, so a
            // failed request keeps the previous slots.
            protected final List<MeetingBusySlots.BusySlot> mLoadedSlots = new ArrayList<MeetingBusySlots.BusySlot>();

            @Override
            protected void doInBackground() throws Exception {
                PrireRoEvent event = mApp.getActiveEvent();
                Map<String, Object> body = new LinkedHashMap<String, Object>();
                // The user's own id comes first, then the invitees, without repeats.
                body.put("pids", getMeetingPersonIds(event));
                body.put("start", start);
                body.put("end", end);

                Response response = new RemoteUrlLoader(PrireRoApi.getOthersMeetingScheduleUrl(event)).post(body);
                // A status outside 200–299 becomes an exception and is handled by onError.
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("Busy slots request failed: " + response.code());
                }
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                MeetingBusySlots busySlots = mapper.readValue(response.body().string(), MeetingBusySlots.class);
                if (busySlots.getBusySlots() != null) {
                    // Per-person lists are merged, so mBusySlots no longer tells owner slots from
                    // invitee slots.
                    for (List<MeetingBusySlots.BusySlot> personSlots : busySlots.getBusySlots().values()) {
                        if (personSlots != null) {
                            mLoadedSlots.addAll(personSlots);
                        }
                    }
                }
            }

            @Override
            protected void onError(Throwable t) {
                // The schedule still works without them, only the busy times are not shown.
                PrireRoLog.w(TAG, "Unable to load the busy slots", t);
            }

            @Override
            protected void onSuccess() {
                mBusySlots.clear();
                mBusySlots.addAll(mLoadedSlots);
                // Each page gets its day's slots through its arguments, so pages are rebuilt.
                refreshPages();
            }
        }.execute();
    }

    protected List<String> getMeetingPersonIds(PrireRoEvent event) {
        List<String> pids = new ArrayList<String>();
        // The user's id is always first; invitees with a null pid or a repeated one are skipped.
        // Owner "a" with invitees "b", "a", "b" gives ["a", "b"].
        pids.add(event.getPersonId());
        List<Map<String, Object>> invited = getNavDoc().getInvitedParticipants();
        if (invited != null) {
            for (Map<String, Object> participant : invited) {
                String pid = CouchTyper.toString(participant.get("pid"));
                if (pid != null && !pids.contains(pid)) {
                    pids.add(pid);
                }
            }
        }
        return pids;
    }

    // ---------------------------------------------------------------------------- schedule

    protected void onTimeScheduled(long timestamp) {
        // Seconds are stored as an int, and 0 stays the "not chosen" marker.
        mStartTime = (int) timestamp;
        if (mStartTimeText != null) {
            // The label shows the prefix followed by a time such as "Tue 3 Mar 14:30" in the
            // schedule zone.
            mStartTimeText.setText(getTrHelper().find("newmeeting_nav.start_time") + ": "
                    + DateTimeFormat.forPattern("EEE d MMM HH:mm").print(new DateTime(TimeUnit.SECONDS.toMillis(timestamp), getScheduleTimeZone())));
        }
        // Pages receive the new value as "current_meeting_timestamp".
        refreshPages();
    }

    protected void refreshPages() {
        // Async callbacks can arrive after detach; isAdded stops updates then. mIndicator is set
        // in onCreateView together with the adapter.
        if (mDaysAdapter != null && isAdded()) {
            mDaysAdapter.notifyDataSetChanged();
            mIndicator.notifyDataSetChanged();
        }
    }

    protected Bundle createPageArguments(Interval day) {
        // A missing schedule configuration counts as empty, so the defaults below apply.
        Map<String, Object> schedule = getNavDoc().getSchedule() != null ? getNavDoc().getSchedule() : new HashMap<String, Object>();

        HashMap<String, String> paginationMapping = new HashMap<String, String>();
        Map<String, Object> pagination = CouchTyper.toNullableMap(schedule.get("pagination"));
        if (pagination != null) {
            for (Map.Entry<String, Object> entry : pagination.entrySet()) {
                // Values are converted to strings because the page takes a String-to-String
                // mapping.
                paginationMapping.put(entry.getKey(), CouchTyper.toString(entry.getValue()));
            }
        }
        // Without a configured template, the picked time is mapped to "selected_start_time" as
        // "{{value}}".
        if (!paginationMapping.containsKey("selected_start_time")) {
            paginationMapping.put("selected_start_time", "{{value}}");
        }

        HashMap<String, Object> renderMapping = new HashMap<String, Object>();
        Map<String, Object> render = CouchTyper.toNullableMap(schedule.get("render"));
        if (render != null) {
            renderMapping.putAll(render);
        }
        // Each slot kind without its own render entry gets the translated busy title; configured
        // entries are kept.
        for (String slotKind : new String[]{"owner_slots", "invitees_slots"}) {
            if (!renderMapping.containsKey(slotKind)) {
                HashMap<String, String> titleMapping = new HashMap<String, String>();
                titleMapping.put("title", getTrHelper().find("newmeeting_nav.busy"));
                renderMapping.put(slotKind, titleMapping);
            }
        }

        ArrayList<MeetingBusySlots.BusySlot> daySlots = new ArrayList<MeetingBusySlots.BusySlot>();
        long dayStart = TimeUnit.MILLISECONDS.toSeconds(day.getStartMillis());
        long dayEnd = TimeUnit.MILLISECONDS.toSeconds(day.getEndMillis());
        for (MeetingBusySlots.BusySlot slot : mBusySlots) {
            // A slot belongs to the day in which it starts, within [dayStart, dayEnd); one
            // crossing midnight appears only on its starting day.
            if (slot.getStartTime() >= dayStart && slot.getStartTime() < dayEnd) {
                daySlots.add(slot);
            }
        }

        // An empty NavDocument stands in when no availability document exists.
        NavDocument availability = getNavDoc().getAvailability() != null ? getNavDoc().getAvailability() : new NavDocument();
        float density = getResources().getDisplayMetrics().density;

        Bundle arguments = new Bundle();
        arguments.putSerializable("availability", availability);
        arguments.putSerializable("pagination_mapping", paginationMapping);
        arguments.putSerializable("render_mapping", renderMapping);
        arguments.putInt("current_meeting_timestamp", mStartTime);
        // Minutes become seconds: 30 becomes 1800.
        arguments.putInt("current_meeting_duration", (int) TimeUnit.MINUTES.toSeconds(mDurationMinutes));
        arguments.putInt("density_height", (int) (ROW_HEIGHT_DP * density + 0.5f));
        // Copied into a new list, so a later reload, which clears mTimeframes, does not change
        // these arguments.
        arguments.putSerializable("timeframes", new ArrayList<Interval>(mTimeframes));
        arguments.putSerializable("day", day);
        arguments.putSerializable("slots", daySlots);
        return arguments;
    }

    // ------------------------------------------------------------------------------ create

    protected void createMeeting() {
        // Both values must be chosen, otherwise a toast is shown and nothing is stored.
        if (mStartTime == 0 || mDurationMinutes == 0) {
            ErrorUiNotifier.toast(1260, "newmeeting_nav.incomplete");
            return;
        }

        // Read before the task starts. Blank text falls back to the hint, which onDurationSelected
        // may have replaced with the duration title.
        final String topic = mTopicEdit.getText().toString().trim().isEmpty()
                ? CouchTyper.toString(mTopicEdit.getHint(), "")
                : mTopicEdit.getText().toString().trim();

        new SimpleTask() {
            protected Map<String, Object> mMeeting;

            @Override
            protected void doInBackground() throws Exception {
                PrireRoEvent event = mApp.getActiveEvent();
                Map<String, Object> schedule = getNavDoc().getSchedule();
                // The schedule configuration may name its own document type.
                String fpType = schedule != null ? CouchTyper.toString(schedule.get("fp_type")) : null;

                mMeeting = new LinkedHashMap<String, Object>();
                mMeeting.put("fp_type", Strings.isNullOrEmpty(fpType) ? DEFAULT_FP_TYPE : fpType);
                // The owner is the "_id" of the activated person.
                mMeeting.put("fp_owner", event.getActivatedPerson().get("_id"));
                mMeeting.put("start", mStartTime);
                // End is start plus the duration in seconds: a start of 1,000,000 with 30 minutes
                // gives 1,001,800.
                mMeeting.put("end", mStartTime + (int) TimeUnit.MINUTES.toSeconds(mDurationMinutes));
                mMeeting.put("duration", mDurationMinutes);
                if (getNavDoc().isMeetingTopicEnabled()) {
                    mMeeting.put("topic", topic);
                }
                // The same list as in the busy slot request; removing the user's id leaves only
                // the invitees.
                List<String> participants = getMeetingPersonIds(event);
                participants.remove(event.getPersonId());
                mMeeting.put("participants", participants);
                // Creation time in epoch seconds, stored as an int like start and end.
                mMeeting.put("timestamp_created", (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                mMeeting.put("fp_repl", "unsafe");
                mMeeting.put("status", "sandbox");

                // Written to the event's device database, then upstream replication is flushed
                // through mSmgr.
                PrireRoDatabase db = event.getDeviceDatabase();
                db.create(mMeeting);
                mSmgr.flushReplication(ReplStreamType.UPSTREAM);
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.e(TAG, "Unable to create the meeting", t);
                ErrorUiNotifier.showDialog(1260, "newmeeting_nav.create.error");
                // Fail events get empty render values because no meeting was created.
                executeEvents(NavEvent.NavEventType.Fail, new RenderValues());
            }

            @Override
            protected void onSuccess() {
                // Success events render with the fields of the stored meeting.
                executeEvents(NavEvent.NavEventType.Success, new RenderValues(mMeeting));
                if (getFragmentManager() != null) {
                    // Leaves the screen after success; skipped when the fragment is detached.
                    getFragmentManager().popBackStack();
                }
            }
        }.execute();
    }

    /**
     * One schedule page a day; pages are rebuilt whenever the choice or the busy slots change.
     */
    protected class DaysAdapter extends FragmentStatePagerAdapter {

        public DaysAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new page every time, with arguments built from the current state.
            SchedulePage page = new SchedulePage();
            page.setArguments(createPageArguments(mDays.get(position)));
            return page;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and recreate every page on
            // notifyDataSetChanged; this is how new arguments reach the pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mDays.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles such as "Tue 3 Mar", printed in the schedule zone so they match the day
            // boundaries.
            return DateTimeFormat.forPattern("EEE d MMM").print(mDays.get(position).getStart().withZone(getScheduleTimeZone()));
        }
    }
}
