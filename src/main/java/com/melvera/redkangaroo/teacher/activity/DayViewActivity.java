/*
 * Shows a one-day WeekView calendar for the date passed in the "time" extra. It fills the calendar
 * with plans fetched through the bound message service for that date's year and month. Message 141
 * triggers requestEvents, and the reply arrives as message 118 with request code 1403.
 * handleEventsResult stores the parsed plans and tells the week view to refresh, and onMonthChange
 * turns the stored plans into WeekViewEvents. Tapping an empty slot opens EventCreateActivity,
 * tapping an event opens EventEditActivity, and an OK result from either fetches the plans again.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.PlanListApi;
import com.melvera.redkangaroo.teacher.model.PlanEvent;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayViewActivity extends BaseActivity implements WeekView.EmptyViewClickListener,
        WeekView.EventClickListener, WeekView.EventLongPressListener,
        MonthLoader.MonthChangeListener {

    /**
     * Passed with messageCodes to both MessengerConnection and unbindMessageService, so bind and
     * unbind use the same name and code set.
     */
    public static final String canonicalName = DayViewActivity.class.getCanonicalName();
    // messages in queue to handle
    private static final int[] messageCodes = {141, 117, 118, 102, 103};

    // Handler
    private DayViewHandler handler;

    private WeekView weekView;

    /**
     * The year that is currently displayed in the calendar
     */
    int year;
    /**
     * The month that is currently displayed in the calendar
     */
    int month;


    /**
     * The loading layout is inflated from this stub only on the first showLoading; loadingView
     * stays null until then.
     */
    private ViewStub loadingStub;
    private LinearLayout loadingView;

    // request codes
    private static final int REQUEST_EDIT_EVENT = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult refetches plans for either one
     * when the result is OK.
     */
    private static final int REQUEST_CREATE_EVENT = 2;

    // Plans
    private final ArrayList<PlanEvent> plans = new ArrayList<PlanEvent>();

    /**
     * Holds color resource ids, not color values; onMonthChange resolves them through
     * getResources().getColor.
     */
    private int[] eventColors = new int[20];

    // messenger service connection.
    private ServiceConnection connection = new MessengerConnection(canonicalName, messageCodes);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dayview_layout);

        // Get a reference for the week view in the layout.
        Long receivedTime = 0L;
        // If the "time" extra is missing, receivedTime stays 0 and the view opens on the epoch
        // date in the local time zone.
        final Intent intent = getIntent();
        if (intent != null) {
            receivedTime = intent.getLongExtra("time", receivedTime);
        }
        weekView = (WeekView) findViewById(R.id.weekView);
        // 显示从上个界面传来的时间
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(receivedTime));
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added: March is 2 in Calendar and stored as 3.
        // This value is sent as "month" in requestEvents and compared in onMonthChange.
        month = cal.get(Calendar.MONTH) + 1;

        // create message handler
        handler = new DayViewHandler(this);
        // Created on the main thread, so replies sent to clientMessenger run on the UI thread;
        // assigned before bindMessageService is called.
        clientMessenger = new Messenger(handler);

        // bind message service
        bindMessageService(connection);


        // 跳到指定的时间
        weekView.goToDate(cal);
        // Set an action when any event is clicked.
        weekView.setOnEventClickListener(this);
        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        weekView.setMonthChangeListener(this);
        // Set long press listener for events.
        weekView.setEventLongPressListener(this);
        // One visible day turns the week view into a single-day view.
        weekView.setNumberOfVisibleDays(1);
        // Set an action when any empty view is clicked.
        weekView.setEmptyViewClickListener(this);
        // Converts 8 dp to pixels for the current display. At density 2.0 this gives 16 px; the
        // int cast truncates any fraction.
        weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
        weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));

        loadingStub = (ViewStub) findViewById(R.id.loading_stub);


        // Set color for plans
        eventColors[0] = R.color.keyword_background_0;
        // Each entry pairs a plan position with a color resource; indices 0 to 19 fill the whole
        // array.
        eventColors[1] = R.color.keyword_background_1;
        eventColors[2] = R.color.keyword_background_2;

        eventColors[3] = R.color.keyword_background_3;
        eventColors[4] = R.color.keyword_background_4;
        eventColors[5] = R.color.keyword_background_5;

        eventColors[6] = R.color.keyword_background_6;
        eventColors[7] = R.color.keyword_background_7;
        eventColors[8] = R.color.keyword_background_8;

        eventColors[9] = R.color.keyword_background_9;
        eventColors[10] = R.color.keyword_background_10;
        eventColors[11] = R.color.keyword_background_11;

        eventColors[12] = R.color.keyword_background_12;
        eventColors[13] = R.color.keyword_background_13;
        eventColors[14] = R.color.keyword_background_14;

        eventColors[15] = R.color.keyword_background_15;
        eventColors[16] = R.color.keyword_background_16;
        eventColors[17] = R.color.keyword_background_17;

        eventColors[18] = R.color.keyword_background_18;
        eventColors[19] = R.color.keyword_background_19;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindMessageService(connection, canonicalName, messageCodes);
    }

    @Override
    public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        Log.d("rk", "onMonthChange :");
        Log.d("rk", "newYear=" + newYear);
        Log.d("rk", "newMonth=" + newMonth);

        // Populate the week view with some events.
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

        // plans only ever holds the one requested month, so any other month the view asks for gets
        // an empty list. Otherwise that month's plans would be drawn in every month.
        if (newYear != year || !(month == newMonth)) {
            return events;
        }

        PlanEvent pe;
        int mp = plans.size();
        for (int i = 0; i < mp; i++) {
            pe = plans.get(i);
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(pe.startTime);

            // end starts as a copy of start, keeping its calendar settings, and is then moved to
            // the plan's own end time.
            Calendar end = (Calendar) start.clone();
            end.setTimeInMillis(pe.endTime);

            // The event id is the plan's index in plans; onEventClick relies on this to find the
            // plan again.
            WeekViewEvent event = new WeekViewEvent(i, pe.description, start, end);
            event.setName(pe.description);

            event.setId(i);
            // colors repeat when there are more plans than colors
            event.setColor(getResources().getColor(eventColors[i % eventColors.length]));

            events.add(event);

            Log.d("rk", "name :" + pe.description);
        }
        return events;
    }

    @Override
    public void onEmptyViewClicked(Calendar time) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("key_date", time.getTimeInMillis());
        intent.setClass(DayViewActivity.this, EventCreateActivity.class);
        startActivityForResult(intent, REQUEST_CREATE_EVENT);
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(this, EventEditActivity.class);
        // Turns the event id back into an index into plans. This matches only while plans is
        // unchanged since the events were built.
        final int eid = (int) event.getId();
        intent.putExtra("key_id", plans.get(eid).planId);
        intent.putExtra("key_title", event.getName());
        intent.putExtra("key_start_date", event.getStartTime().getTimeInMillis());
        intent.putExtra("key_end_date", event.getEndTime().getTimeInMillis());
        startActivityForResult(intent, REQUEST_EDIT_EVENT);
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
    }


    // 显示loading view
    private final void showLoading() {
        // On the first call the stub is inflated, and inflate already makes the layout visible.
        // Later calls only change visibility, because a ViewStub can be inflated just once.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
    }

    // 隐藏loading view
    private final void hideLoading() {
        // Does nothing before the first showLoading, because loadingView is still null.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always asks for the year and month taken from the intent in onCreate; the reply is routed
     * back with request code 1403.
     */
    private final void requestEvents() {
        showLoading();
        final String token = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("year", year);
        params.put("month", month);
        sendBundle(PlanListApi.createRequest(params));
    }

    /**
     * plans is replaced only when status "200", valid JSON, "code" 1 and a "plans" array all hold;
     * otherwise the old plans stay. The loading view is hidden in every case, including a null
     * bundle or a parse error.
     */
    private final void handleEventsResult(Bundle result) {
        boolean shouldUpdate = false;
        final ArrayList<PlanEvent> items = new ArrayList<PlanEvent>();
        if (result != null) {
            String[] received = result.getStringArray("key_received_data");

            if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
                try {
                    final JSONObject json = new JSONObject(received[1]);

                    int code = json.getInt("code");
                    switch (code) {
                        case 1:
                            if (json.has("plans")) {

                                final JSONArray jSchools = json.getJSONArray
                                        ("plans");
                                final int ms = jSchools.length();
                                for (int i = 0; i < ms; i++) {
                                    PlanEvent pe = PlanEvent.fromJson
                                            (jSchools.getJSONObject(i));
                                    if (pe != null) {
                                        items.add(pe);
                                    }
                                }
                                // Clearing happens after the whole array has parsed, so an
                                // exception partway through jumps to the catch and the previous
                                // plans are kept.
                                plans.clear();
                                plans.addAll(items);
                                shouldUpdate = true;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse classes: " + e.getMessage());
                }
            }
        }

        hideLoading();

        if (shouldUpdate) {
            // Runs only after plans was replaced; the week view reloads its events, which go
            // through onMonthChange again.
            weekView.notifyDatasetChanged();
            Log.e("rk", "mWeekView.notifyDatasetChanged()");
        }
    }

    // handle activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches refetch only on RESULT_OK, so cancelling the create or edit screen leaves
        // the shown plans as they are.
        switch (requestCode) {
            case REQUEST_EDIT_EVENT:
                if (resultCode == Activity.RESULT_OK) {
                    requestEvents();
                }
                break;
            case REQUEST_CREATE_EVENT:
                if (resultCode == Activity.RESULT_OK) {
                    requestEvents();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handler for DayViewActivity
     */
    private static final class DayViewHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a destroyed activity; messages
         * arriving after it is collected are dropped.
         */
        private final WeakReference<DayViewActivity> activityRef;

        public DayViewHandler(DayViewActivity activity) {
            activityRef = new WeakReference<DayViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DayViewActivity activity = activityRef.get();
            if (activity != null) {
                final Bundle data = msg.getData();
                final int code = data.getInt("key_request_code");
                final int message = msg.what;
                switch (message) {
                    case 141:
                        activity.requestEvents();
                        break;
                    case 118:
                        // Only request code 1403, the plan list, is handled here; other 118
                        // replies are ignored.
                        if (code == 1403) {
                            activity.handleEventsResult(data);
                        }
                        break;
                    // Message 102 closes the calendar screen regardless of its state.
                    case 102:
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
