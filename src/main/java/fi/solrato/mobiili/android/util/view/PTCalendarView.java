/*
 * Month calendar view with a title, previous and next buttons, and a day grid backed by
 * CalendarAdapter. It is configured through setAppointments, setCalendar and setListener, and then
 * build creates the adapter. Until build is called the grid has no adapter and the month buttons
 * do nothing. The calendar field tracks the shown month next to the adapter's own month helper,
 * and the two are moved together. Tapping a day gives the listener a copy of calendar set to that
 * day.
 */
package fi.solrato.mobiili.android.util.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.reservation.requests.AppointmentDates;

import java.util.Calendar;
import java.util.List;

import app.util.DateUtils;
import app.util.LocaleUtils;

public class PTCalendarView extends FrameLayout {
    private Calendar calendar;
    private List<AppointmentDates.AppointmentDate> appointments;
    private CalendarAdapter adapter;
    private GridView gridView;
    private View nextButton, previousButton;
    private TextView titleView;
    private CalendarListener listener;

    public PTCalendarView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.pt_calendar_view, this, true);

        previousButton = findViewById(R.id.calendar_previous_fr);
        previousButton.setOnClickListener(v -> onPreviousClick(v));

        nextButton = findViewById(R.id.calendar_next_fr);
        nextButton.setOnClickListener(v -> onNextClick(v));

        titleView = findViewById(R.id.calendar_title_fr);

        // If setCalendar is never called, the calendar opens on the current month.
        calendar = DateUtils.getMidnightCalendar();

        gridView = findViewById(R.id.calendar_day_grid_fr);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    //hogy ne üsse el a mindenit a null pointernél
                    Calendar currentCal = Calendar.getInstance();
                    // The listener gets a fresh Calendar rather than the field, which month
                    // navigation keeps changing.
                    currentCal.setTime(calendar.getTime());
                    // For day cells, getItem returns the day number as text. Integer.valueOf would
                    // throw on a weekday header, so this relies on the grid not reporting clicks
                    // on cells the adapter marks as disabled.
                    currentCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(adapter.getItem(position)));
                    listener.onDateSelected(currentCal);
                }
            }
        });

    }

    private void onPreviousClick(View view) {
        showPreviousMonth();
    }

    private void onNextClick(View view) {
        showNextMonth();
    }

    private void showNextMonth() {
        if (adapter != null) {
            adapter.nextMonth();
            // The field moves with the adapter so that the title and the picked dates match the
            // grid. Calendar.add clamps the day, so 31 January plus one month gives the last day
            // of February, and the tap handler then sets the day anyway.
            calendar.add(Calendar.MONTH, 1);
            updateTitle();
        }
    }

    private void showPreviousMonth() {
        if (adapter != null) {
            adapter.previousMonth();
            calendar.add(Calendar.MONTH, -1);
            updateTitle();
        }
    }

    private void updateTitle() {
        titleView.setText(DateUtils.formatMonthYear(calendar, LocaleUtils.getCurrentLocale()));
    }

    public PTCalendarView setAppointments(List<AppointmentDates.AppointmentDate> appointments) {
        this.appointments = appointments;
        return this;
    }

    public PTCalendarView setCalendar(Calendar calendar) {

        // The passed Calendar is copied, so changes the caller makes later do not move this view.
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(calendar.getTime());
        return this;
    }

    public PTCalendarView setListener(CalendarListener listener) {
        this.listener = listener;
        return this;
    }

    public PTCalendarView build() {
        updateTitle();
        // Today at midnight is the selected date, so the adapter blocks days before today and
        // highlights today. The month comes from calendar as it is at this point, which is why the
        // setters must come first.
        adapter = new CalendarAdapter(getContext(), calendar, DateUtils.getMidnightCalendar(), appointments);
        gridView.setAdapter(adapter);
        return this;
    }

    public interface CalendarListener {
        void onDateSelected(Calendar calendar);
    }
}
