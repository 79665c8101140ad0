/*
 * Builds a vertical day view of fifteen-minute rows for picking a new meeting's start, taking the
 * day, allowed timeframes, busy slots and text templates from the fragment arguments. onCreateView
 * builds the rows inside a SimpleTask. Its onSuccess attaches them to a RelativeLayout, and once
 * layout has run, loadSlots overlays busy-slot labels positioned from the first row's measured
 * line image. Tapping an allowed row goes through setSlot, which either passes the time straight
 * to the subclass's onTimeScheduled or opens TimePickerFragment. The picker reaches back to the
 * page through a static field and only confirms times inside mTimeframes.
 */
package com.prirero.android.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.MeetingBusySlots;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Interval;

/**
 * Subclasses supply onTimeScheduled, which receives the chosen start as epoch seconds.
 */
abstract class NewMeetingScheduleFragmentPage extends Fragment {
    protected static final TrHelper mTrHelper = TrHelper.getInstance();
    protected static final String TAG = NewMeetingScheduleFragmentPage.class.getSimpleName();

    /**
     * This is run through the selected_start_time template, and the result is compared with the
     * day bounds in seconds to find the highlighted rows.
     */
    protected Integer mCurrentMeetingTimestamp;
    /**
     * Duration in seconds, since it is divided by 900 to count rows.
     */
    protected Integer mCurrentMeetingDuration;
    protected Context mContext;
    protected float mDensity;
    /**
     * Pixel height of one row; slot overlay heights and offsets are multiples of it, so it must
     * match the inflated rows.
     */
    protected int mDensityRowHeight;
    /**
     * Allowed intervals; when empty, every row is clickable and the picker accepts any time.
     */
    protected List<Interval> mTimeframes = new ArrayList<Interval>();
    protected List<MeetingBusySlots.BusySlot> mDaySlots;

    protected Map<String, String> mPaginationMapping;
    protected HashMap<String, Object> mRenderMapping;
    protected ScrollView mScrollView;
    protected LinearLayout mLinearLayout;
    protected RelativeLayout mRelativeLayout;
    protected NavDocument mAvailabilityDoc;
    /**
     * The day shown: its start is row 0, and its length divided by 900 seconds gives the row
     * count.
     */
    protected Interval mDay;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();

        mAvailabilityDoc =  (NavDocument)getArguments().getSerializable("availability");
        mPaginationMapping = (Map<String, String>)getArguments().getSerializable("pagination_mapping");
        mRenderMapping = (HashMap<String, Object>)getArguments().getSerializable("render_mapping");
        // Bundle.getInt yields 0 for absent keys, so a missing timestamp or duration simply
        // selects nothing.
        mCurrentMeetingTimestamp = getArguments().getInt("current_meeting_timestamp");
        mCurrentMeetingDuration = getArguments().getInt("current_meeting_duration");
        mDensityRowHeight = getArguments().getInt("density_height");
        mTimeframes = (List<Interval>) getArguments().getSerializable("timeframes");
        mDay = (Interval)getArguments().getSerializable("day");
        mDaySlots = (List<MeetingBusySlots.BusySlot>)getArguments().getSerializable("slots");
        mDensity = getResources().getDisplayMetrics().density;

        mScrollView = new ScrollView(mContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mScrollView.setLayoutParams(params);
        mScrollView.setFillViewport(true);
        mScrollView.setWillNotCacheDrawing(true);

        mRelativeLayout = new RelativeLayout(mContext);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinning the rows to the top-left makes row coordinates equal RelativeLayout coordinates,
        // which loadSlots relies on when placing overlays.
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT); params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mLinearLayout = new LinearLayout(mContext);
        mLinearLayout.setLayoutParams(params2);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setClipChildren(false);
        mLinearLayout.setClipToPadding(false);

        (new SimpleTask(){
            @Override protected void doInBackground() throws Exception {
                // With both at -1, the check i >= selectedRow && i < -1 is never true, so no row
                // is highlighted.
                int selectedRow = -1, endRowSelection = -1;
                try {
                    String template = mPaginationMapping.get("selected_start_time");
                    RenderValues rm = new RenderValues();
                    rm.put("value", mCurrentMeetingTimestamp);
                    // A template result that is not an integer throws here; the empty catch then
                    // leaves no selection.
                    int selectedTimestamp = Integer.valueOf(MustacheHelper.execute(template, rm));

                    int start = (int)(mDay.getStartMillis()/1000);
                    int end = (int)(mDay.getEndMillis()/1000);
                    // Bounds are strict, so a meeting starting exactly at the day's start is not
                    // highlighted.
                    if (selectedTimestamp > start && selectedTimestamp < end){
                        // 15 represents the minute timeframe after which a new row is displayed
                        selectedRow = findClosestMultiple((selectedTimestamp - start), 15*60) / (15*60);
                        // Example: an offset of 2000 s rounds to 1800, giving row 2; a 3600 s
                        // duration gives end row 6, highlighting rows 2 to 5. For 900 s or less,
                        // end equals start, so the half-open check highlights nothing.
                        if (mCurrentMeetingDuration > 15*60)
                            endRowSelection = selectedRow + (mCurrentMeetingDuration/(15*60));
                        else
                            endRowSelection = selectedRow;
                    }
                }catch(Exception e){}

                // Row count is the whole number of quarter hours in the day, e.g. 86400 / 900 = 96
                // for a 24-hour day.
                int count = (int)((mDay.getEndMillis() - mDay.getStartMillis()) / 1000) / (60 * 15);
                PrireRoLog.v(TAG, "Returning count: "+count);

                // Formats in the device's default time zone.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                for (int i=0;i<count;i++) {
                    final int time = (int)(mDay.getStartMillis() / 1000) + ((60 * 15) * i);
                    View convertView = inflater.inflate(R.layout.row_meeting_schedule, mLinearLayout, false);

                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDensityRowHeight));
                    // This highlight can still be overwritten below by the timeframe colouring.
                    if (i >= selectedRow && i < endRowSelection)
                        convertView.setBackgroundColor(Color.parseColor("#9EB9DB"));

                    TextView timeTextView = (TextView)convertView.findViewById(R.id.time);
                    String time_text = dateFormat.format(new Date((long)time * 1000));
                    timeTextView.setText(time_text);
                    // Only every fourth row, one per hour counted from the day start, shows its
                    // time label.
                    if (i % 4 != 0)
                        timeTextView.setVisibility(View.INVISIBLE);
                    ImageView line = (ImageView)convertView.findViewById(R.id.line);
                    // Pattern by row index: odd rows have no line, rows where i % 4 == 2 get a
                    // dashed line, and rows where i % 4 == 0 get a solid line.
                    if ((i+1) % 2 == 0)
                        line.setVisibility(View.INVISIBLE);
                    else if ((i+2) % 4 == 0)
                        line.setImageResource(R.drawable.black_dashed_line);
                    else
                        line.setImageResource(R.drawable.black_simple_line);

                    convertView.setTag(i);

                    // A row whose time lies in any timeframe, both ends inclusive, becomes
                    // transparent and clickable, and the loop stops. Otherwise each non-matching
                    // frame paints it grey and it gets no listener. With no timeframes, every row
                    // is clickable and keeps any highlight.
                    if (!mTimeframes.isEmpty()){
                        for (Interval f : mTimeframes){
                            if (time >= (f.getStartMillis()/1000) && time <= (f.getEndMillis()/1000)){
                                convertView.setBackgroundColor(Color.TRANSPARENT);
                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        setSlot(time);
                                    }
                                });
                                break;
                            }else
                                convertView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                        }
                    }else{
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                setSlot(time);
                            }
                        });
                    }
                    mLinearLayout.addView(convertView, i);
                }
            }// end doInBackground

            // The rows layout goes in at index 0 because loadSlots removes every child after the
            // first.
            @Override protected void onSuccess() {
                mRelativeLayout.addView(mLinearLayout, 0);
                // Posting defers loadSlots until the rows have been laid out, so the line image
                // reports real positions. With timeframes present, it scrolls to row 40, ten hours
                // after the day start.
                mRelativeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        loadSlots();
                        if (!mTimeframes.isEmpty())
                            mScrollView.smoothScrollTo(0, mDensityRowHeight * 40);
                    }
                });
            }
        }).execute();

        // The scroll view is returned right away; the rows are attached later in onSuccess.
        mScrollView.addView(mRelativeLayout);

        return mScrollView;
    }

    /**
     * time is in epoch seconds. With start dates enabled, the picker opens preset to the tapped
     * row's time.
     */
    protected void setSlot(long time){
        //If the start date is not enabled we don't ask for a time and schedule right away
        if (mAvailabilityDoc.isStartDateEnabled()){
            TimePickerFragment.newInstance(time, this).show(getFragmentManager(), "timePicker");
        }else {
            onTimeScheduled(time);
        }
    }

    protected abstract void onTimeScheduled(long timestamp);

    protected void loadSlots(){

        // Clears earlier slot overlays while keeping the rows layout at index 0; with only that
        // child present, the count is 0 and nothing is removed.
        mRelativeLayout.removeViews(1, mRelativeLayout.getChildCount() - 1);

        /* Get the dimensions of a linear child */
        View firstView = mLinearLayout.getChildAt(0);
        // The first row's line image is the reference: its width is split into two columns, and
        // its bottom and left give the grid origin, so at least one row must exist.
        ImageView line = (ImageView) firstView.findViewById(R.id.line);
        int lineWidth  = line.getRight() - line.getLeft();
        int topOffset  = line.getBottom();
        int leftOffset = line.getLeft();

        TextView textSlot;
        RelativeLayout.LayoutParams textParams;

        // Title templates for the two slot kinds, rendered with each slot's own properties.
        Map<String, String> own = (Map<String, String>) mRenderMapping.get("owner_slots");
        Map<String, String> other  = (Map<String, String>) mRenderMapping.get("invitees_slots");

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        int i = 0;

        if (mDaySlots != null) {
            for (MeetingBusySlots.BusySlot slot : mDaySlots){
                // Converting the slot into a map lets its properties fill the mustache
                // placeholders.
                final Map<String, Object> slotInfo = mapper.convertValue(slot, Map.class);

                RenderValues rm = new RenderValues();
                rm.putAll(slotInfo);

                textSlot = new TextView(mContext);
                // Width is half the line minus 4dp. Height covers whole quarter hours only, e.g. a
                // 1800 s slot with 90 px rows gives 180 px minus 3dp.
                textParams = new RelativeLayout.LayoutParams(lineWidth /2 - toDensity(4), ((slot.getDuration()/(60 * 15)) * mDensityRowHeight) - toDensity(3));
                // Pixel offset of the quarter-hour row in which the slot starts.
                int rowOffset = ((slot.getStartTime() - (int)(mDay.getStartMillis() / 1000)) / (60 * 15)) * mDensityRowHeight;
                long slotNb = (slot.getStartTime() - (mDay.getStartMillis() / 1000))/(60 * 15);
                long calSlotStartTime = (mDay.getStartMillis() / 1000) + slotNb * (60 * 15);
                // Extra offset for starts between quarter hours: 300 s past a boundary with 90 px
                // rows gives 300/900 × 90 = 30 px, plus 1dp.
                int topPadding = Math.round(((float)(slot.getStartTime() - calSlotStartTime))/(60 * 15) * mDensityRowHeight) + toDensity(1);

                // The user's own meetings fill the left half of the line; other busy slots are
                // shifted into the right half.
                if (slot.getSlotType() == MeetingBusySlots.SlotType.PersonalMeeting) {
                    textSlot.setBackgroundResource(R.drawable.meeting_schedule_own);
                    textSlot.setText(MustacheHelper.execute(own.get("title"), rm));
                    textParams.setMargins(toDensity(1) + leftOffset, topOffset + rowOffset + topPadding, 0, 0);
                } else {
                    textSlot.setBackgroundResource(R.drawable.meeting_schedule_other);
                    textSlot.setText(MustacheHelper.execute(other.get("title"), rm));
                    textParams.setMargins(lineWidth/2 + leftOffset + toDensity(1), topOffset + rowOffset + topPadding, 0, 0);
                }

                textSlot.setLayoutParams(textParams);
                textSlot.setEllipsize(TextUtils.TruncateAt.END);
                textSlot.setGravity(android.view.Gravity.TOP | android.view.Gravity.LEFT);
                textSlot.setPadding(toDensity(4), toDensity(2), toDensity(4) , toDensity(2));
                textSlot.setTextColor(Color.WHITE);
                textSlot.setTypeface(null, Typeface.BOLD);

                // Inserting at i + 1 keeps the overlays in list order after the rows layout.
                mRelativeLayout.addView(textSlot, i + 1);
                i++;
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest; 4dp at density 2.0 gives 8.5, truncated to 8.
     */
    protected int toDensity(int in){
        return (int)(in * mDensity + 0.5f);
    }

    /**
     * Rounds num to the closest multiple of multiple
     *
     * @param num the number to evaluate
     * @param multiple the multiple
     * @return the multiple closest to num, or num if multiple is 0
     */
    protected int findClosestMultiple(int num, int multiple)
    {
        if(multiple == 0) {
            return num;
        }

        // Ties round up: 2000 with 900 gives remainder 200 and returns 1800, while 2500 gives
        // remainder 700 and returns 2700.
        int remainder = num % multiple;
        if (remainder >= multiple / 2.0) {
            num += multiple - remainder;
        } else {
            num -= remainder;
        }

        return num;
    }


    /**
     * This dialog requests the user to select a time
     */
    public static class TimePickerFragment extends DialogFragment {

        /**
         * A single static reference shared by every picker; each newInstance call replaces it with
         * the latest page, and the null checks cover the time before any is set.
         */
        protected static NewMeetingScheduleFragmentPage mNewMeetingScheduleFragmentPage;
        /**
         * Holds the tapped row's date, so hour and minute edits keep the same day.
         */
        protected Calendar mCalendar;

        /**
         * time is in epoch seconds and is carried in the arguments.
         */
        static TimePickerFragment newInstance(long time, NewMeetingScheduleFragmentPage newMeetingScheduleFragmentPage){
            mNewMeetingScheduleFragmentPage = newMeetingScheduleFragmentPage;
            TimePickerFragment timePickerFragment = new TimePickerFragment();

            Bundle bundle = new Bundle();
            bundle.putLong("time", time);
            timePickerFragment.setArguments(bundle);

            return timePickerFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(mTrHelper.find("newmeeting_nav.start_time"));

            mCalendar = new GregorianCalendar();
            // Converts the stored seconds to milliseconds; the calendar uses the default time
            // zone.
            mCalendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(getArguments().getLong("time")));

            View rootView = inflater.inflate(R.layout.timepicker_dialog, container, false);

            final TimePicker timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
            // Matches the device's 12/24-hour setting.
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
            timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

            final Button doneButton = (Button)rootView.findViewById(R.id.done);

            doneButton.setText(mTrHelper.find("general.done"));
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The button stays enabled until the first time change, so onTimeSet validates
                    // the time again before accepting it.
                    onTimeSet(timePicker.getCurrentHour(),timePicker.getCurrentMinute());
                }
            });

            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override public void onTimeChanged(TimePicker view, int hour, int minute) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mCalendar.set(Calendar.MINUTE, minute);
                    // Re-validates on every change so Done is only enabled for times inside a
                    // timeframe.
                    long time = TimeUnit.MILLISECONDS.toSeconds(mCalendar.getTimeInMillis());

                    // Only allow confirming a time that falls inside an available timeframe
                    if (checkValidDate(time))
                        doneButton.setEnabled(true);
                    else
                        doneButton.setEnabled(false);
                }
            });

            return rootView;
        }

        private void onTimeSet(int hour, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hour);
            mCalendar.set(Calendar.MINUTE, minute);

            long time = TimeUnit.MILLISECONDS.toSeconds(mCalendar.getTimeInMillis());

            // The dialog is dismissed before the page is notified; an invalid time leaves it open.
            if (checkValidDate(time) && mNewMeetingScheduleFragmentPage != null) {
                dismiss();
                mNewMeetingScheduleFragmentPage.onTimeScheduled(time);
            }
        }

        private boolean checkValidDate(long timestamp){
            // Returns false when no page is set, true when there are no timeframes, and otherwise
            // true if any interval contains the time.
            boolean dateValid = false;
            if (mNewMeetingScheduleFragmentPage == null)
                return dateValid;
            if (!mNewMeetingScheduleFragmentPage.mTimeframes.isEmpty()){
                for (Interval f : mNewMeetingScheduleFragmentPage.mTimeframes){
                    if (checkTimeInsideInterval(TimeUnit.SECONDS.toMillis(timestamp), f))
                        dateValid = true;
                }
            } else // we don't have any timeframes
                dateValid = true;

            return dateValid;
        }

        private boolean checkTimeInsideInterval(long time, Interval interval) {
            // Both ends are inclusive, matching the row check in onCreateView.
            return time >= interval.getStartMillis() && time <= interval.getEndMillis();
        }
    }

}
