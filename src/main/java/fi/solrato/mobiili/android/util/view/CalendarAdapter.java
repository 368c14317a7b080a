/*
 * Feeds a seven-column grid with 49 cells: positions 0 to 6 are weekday name headers running
 * Monday to Sunday, and positions 7 to 48 are the six weeks that MonthDisplayHelper lays out for
 * the shown month. getView takes each cell's text from getItem and colours it in styleCell, which
 * checks isEnabled, the selected date and the appointment list. isEnabled blocks the headers, days
 * that belong to a neighbouring month, and days before selectedDate. nextMonth and previousMonth
 * move only the helper and redraw, so a caller that tracks the month separately must move its own
 * copy in step.
 */
package fi.solrato.mobiili.android.util.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.reservation.requests.AppointmentDates;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

import app.util.StringUtils;

class CalendarAdapter extends BaseAdapter {
    private Context context;
    private MonthDisplayHelper monthHelper;
    private List<AppointmentDates.AppointmentDate> appointments;
    private Calendar selectedDate;


    CalendarAdapter(Context context, Calendar monthCal, Calendar selectedDate, List<AppointmentDates.AppointmentDate> appointments) {
        this.context = context;
        // Weeks start on Monday so that day column 0 lines up under header position 0, which is
        // Monday.
        this.monthHelper = new MonthDisplayHelper(monthCal.get(Calendar.YEAR), monthCal.get(Calendar.MONTH), Calendar.MONDAY);
        this.selectedDate = selectedDate;
        this.appointments = appointments;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the grid ask isEnabled for each position, because headers and some
        // day cells cannot be clicked.
        return false;
    }

    @Override
    public String getItem(int position) {
        // getShortWeekdays is indexed by the Calendar constants and not by position, so each case
        // picks its day by name to turn the array into a Monday-first order.
        DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance();
        switch (position) {
            case 0:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.MONDAY]);
            case 1:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.TUESDAY]);
            case 2:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.WEDNESDAY]);
            case 3:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.THURSDAY]);
            case 4:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.FRIDAY]);
            case 5:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.SATURDAY]);
            case 6:
                return StringUtils.capitalize(dateFormatSymbols.getShortWeekdays()[Calendar.SUNDAY]);
            default:
                // Example: position 17 gives index 10, which is row 1 and column 3, so the
                // Thursday of the second week. Cells outside the month return a day number from
                // the previous or next month.
                int index = position - 7;
                return "" + monthHelper.getDayAt(index / 7, index % 7);
        }


    }

    void nextMonth() {
        monthHelper.nextMonth();
        notifyDataSetChanged();
    }

    void previousMonth() {
        monthHelper.previousMonth();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 7 * 7; // weekday header row plus six weeks
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, so this cast relies on item_text having a TextView
        // as its root.
        TextView text = (TextView) convertView;
        if (text == null) {
            text = (TextView) LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
        }
        String item = getItem(position);
        text.setText(item);
        // Styling runs on every bind because a recycled cell keeps the colour and background of
        // its last position.
        styleCell(text, position);

        return text;
    }


    /**
     * Checks each appointment for the same year, month and day as a cell in the shown month, and
     * stops at the first match. One Calendar instance is reused for the whole loop.
     */
    private boolean hasAppointmentOn(int day) {
        Calendar calendar = Calendar.getInstance();

        int year = monthHelper.getYear();
        int month = monthHelper.getMonth();

        for (AppointmentDates.AppointmentDate date : appointments) {
            calendar.setTime(date.getDate());
            if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DAY_OF_MONTH) == day) {
                return true;
            }
        }
        return false;
    }

    private void styleCell(TextView text, int position) {
        // Positions 0 to 6 are the header row.
        if (position > 6) {
            text.setTypeface(text.getTypeface(), Typeface.NORMAL);
            int index = position - 7;
            if (isEnabled(position)) {
                // The selected day's highlight wins over the appointment highlight. The early
                // return keeps its red circle from being cleared at the end of the method.
                if (selectedDate != null && selectedDate.get(Calendar.YEAR) == monthHelper.getYear() && selectedDate.get(Calendar.MONTH) == monthHelper.getMonth() && selectedDate.get(Calendar.DAY_OF_MONTH) == monthHelper.getDayAt(index / 7, index % 7)) {
                    text.setTextColor(Color.WHITE);
                    text.setBackgroundResource(R.drawable.bg_circle_red);
                    return;

                }
                // When the appointment list is null, the appointment check is skipped and the day
                // is drawn as a plain day.
                if (appointments != null) {
                    if (hasAppointmentOn(monthHelper.getDayAt(index / 7, index % 7))) {
                        text.setTextColor(context.getResources().getColor(R.color.potered));
                        text.setBackgroundResource(R.drawable.bg_circle);
                        return;
                    }
                }
                text.setTextColor(Color.BLACK);
            } else {
                text.setTextColor(Color.GRAY);
            }
        } else {
            // Weekday header
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setTextColor(Color.BLACK);
        }
        // Plain days, disabled days and headers reach this line. It removes any circle left over
        // from a recycled cell.
        text.setBackground(null);
    }

    @Override
    public boolean isEnabled(int position) {
        if (position <= 6) {
            return false; // ne lehetne kattintgatni a címeken..
        }
        int index = position - 7;
        // Leading and trailing days that belong to the neighbouring months cannot be clicked.
        if (!monthHelper.isWithinCurrentMonth(index / 7, index % 7)) {
            return false;
        }
        // Days strictly before selectedDate are disabled. For example, with 15 March selected,
        // every month of an earlier year is blocked, February of the same year is blocked, 1 to 14
        // March are blocked, and days from 15 March on are allowed. A null selectedDate allows
        // every day in the month.
        if (selectedDate != null) {
            if (monthHelper.getYear() < selectedDate.get(Calendar.YEAR)) {
                return false;
            }
            if (monthHelper.getYear() == selectedDate.get(Calendar.YEAR)) {
                if (monthHelper.getMonth() < selectedDate.get(Calendar.MONTH)) {
                    return false;
                }
                if (monthHelper.getMonth() == selectedDate.get(Calendar.MONTH)) {
                    if (monthHelper.getDayAt(index / 7, index % 7) < selectedDate.get(Calendar.DAY_OF_MONTH)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
