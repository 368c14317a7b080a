/*
 * Turns a list of appointments into one flat RecyclerView list that mixes three kinds of item:
 * String day headers, appointment rows, and a BigDecimal marker that shows the no-result layout.
 * setAppointments groups consecutive appointments by day and rebuilds that list. getItemViewType
 * maps each item's class to a layout id. onCreateViewHolder inflates that id and picks the holder,
 * and onBindViewHolder binds by holder class. getAppointment and findHeaderBefore let callers map
 * a position back to its appointment or to its day header.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.util.DateUtils;
import app.util.StringUtils;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class AppointmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Holds String headers, Appointment rows and at most one leading BigDecimal marker; it is null
     * until setAppointments or clear runs, which getItemCount reports as empty.
     */
    private List<Object> items;
    private ClickableViewHolder.ItemClickListener listener;

    AppointmentAdapter(Context context, ClickableViewHolder.ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds the header text: the weekday, then the date without a year when time falls in
     * currentYear or with the full date otherwise, then the appointment count text. Example: a
     * date in the current year with 2 appointments gives the weekday, the day-month text and the
     * quantity string chosen for 2.
     */
    private String buildHeaderTitle(int currentYear, Date date, int appointmentAmount, Calendar time) {
        String dayName = DateUtils.getWeekdayLong(context, date);
        String dayDetailFormatted;

        if (time.get(Calendar.YEAR) == currentYear) {
            dayDetailFormatted = String.format("%s %s", dayName, DateUtils.dayMonthFormat.format(date));
        } else {
            dayDetailFormatted = String.format("%s %s", dayName, DateUtils.longDateFormat.format(date));
        }

        // getQuantityString picks the plural form for appointmentAmount and also formats the
        // number into it, which is why the count is passed twice.
        String appointmentAmountFormatted =
                context.getResources().getQuantityString(R.plurals.item_appointment_header_title_appointment_amount,
                        appointmentAmount, appointmentAmount);

        // No separator is added here, so any spacing between date and count must come from the
        // plural resource.
        return dayDetailFormatted + appointmentAmountFormatted;
    }

    /**
     * Walks back from position to the nearest String item. Example: for [marker, "Mon…", a1, a2,
     * "Tue…", a3], position 3 checks 2, then 1, and returns "Mon…". Returns null for position 0,
     * an out-of-range position, a position that is itself a header, or when no header precedes it.
     */
    String findHeaderBefore(int position) {
        if (items == null || position <= 0 || position >= items.size()) {
            return null;
        }

        if (items.get(position) instanceof String) {
            return null;
        }

        for (int i = position - 1; i >= 0; i--) {
            if (items.get(i) instanceof String) {
                return (String) items.get(i);
            }
        }
        return null;
    }

    /**
     * Rebuilds items from scratch. Whenever an appointment's day or month differs from the
     * previous one, an empty header slot is appended before it, and the previous slot is titled
     * once its count is known. Example: 9:00 and 11:00 on one day plus 10:00 the next give
     * [header(2), a, a, header(1), a]. A leading marker is added when the first appointment is not
     * on targetDate. An empty list leaves items empty.
     */
    void setAppointments(List<Appointments.Appointment> appointments, Calendar targetDate) {
        items = new ArrayList<>();

        // Read once, so every header in this pass compares against the same year.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Marks that the first appointment is not on the requested day
        if (appointments.size() > 0
                && !DateUtils.isSameDayAsDate(targetDate, appointments.get(0).getStartingAt())) {
            items.add(BigDecimal.ZERO);
        }

        Calendar day = Calendar.getInstance();
        int dayAppointmentCounter = 0;
        // Zero never equals a DAY_OF_MONTH, which starts at 1, so the first appointment always
        // opens a header.
        int markedDay = 0;
        int markedMonth = 0;
        // -1 means no header is open yet, so the first day change has no earlier header to finish.
        int headerPosition = -1;
        Date appointmentHeaderStartingAt = null;
        for (Appointments.Appointment a : appointments) {
            day.setTime(a.getStartingAt());
            int d = day.get(Calendar.DAY_OF_MONTH);
            int m = day.get(Calendar.MONTH);
            if (d != markedDay || m != markedMonth) {
                if (headerPosition > -1) {
                    String header = buildHeaderTitle(currentYear, appointmentHeaderStartingAt, dayAppointmentCounter,
                            DateUtils.toCalendar(appointmentHeaderStartingAt));
                    items.set(headerPosition, header);
                }

                markedDay = d;
                markedMonth = m;
                dayAppointmentCounter = 0;
                // Placeholder header, titled once the day's appointments are counted
                items.add("");
                headerPosition = items.size() - 1;
                appointmentHeaderStartingAt = a.getStartingAt();
            }
            dayAppointmentCounter++;
            items.add(a);
        }

        // The loop titles a header only when the next day begins, so the last day's header is
        // titled here; day still holds the last appointment's start time for the year check.
        if (headerPosition > -1 && dayAppointmentCounter > 0) {
            String header = buildHeaderTitle(currentYear, appointments.get(appointments.size() - 1).getStartingAt(), dayAppointmentCounter, day);
            items.set(headerPosition, header);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids double as view types. Anything that is neither an appointment nor a String,
        // which here is only the BigDecimal marker, gets the no-result layout.
        Object item = items.get(position);

        if (item instanceof Appointments.Appointment) {
            return R.layout.item_appointment;
        }

        return item instanceof String ? R.layout.item_appointment_header : R.layout.item_appointment_no_result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppointmentViewHolder) {
            AppointmentViewHolder vh = (AppointmentViewHolder) holder;
            // The position is stored on every bind so a tap reports the index the row currently
            // has.
            vh.setPosition(position);
            vh.bind((Appointments.Appointment) items.get(position));
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.bindTitle((String) items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(viewType, parent, false);

        if (viewType == R.layout.item_appointment) {
            return new AppointmentViewHolder(root, listener);
        }

        if (viewType == R.layout.item_appointment_header) {
            return new HeaderViewHolder(root);
        }

        if (viewType == R.layout.item_appointment_no_result) {
            return new EmptyViewHolder(root);
        }

        // Reached for any view type other than the three layout ids that getItemViewType returns.
        throw new IllegalStateException("Unknown view type: " + viewType);
    }

    public void clear() {
        // A non-null empty list makes getItemCount return 0.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Returns null for header and marker positions instead of failing on the cast; the position
     * must still be within range.
     */
    Appointments.Appointment getAppointment(int position) {
        Object item = items.get(position);
        if(item instanceof Appointments.Appointment) {
            return (Appointments.Appointment) items.get(position);
        }

        return null;
    }

    static class AppointmentViewHolder extends ClickableViewHolder {
        private ImageView image;
        private TextView locationView;
        private TextView nameView;
        private TextView timeView;
        private TextView durationView;

        AppointmentViewHolder(View v, ClickableViewHolder.ItemClickListener l) {
            super(v, l);
            image = v.findViewById(R.id.image);
            nameView = v.findViewById(R.id.practitioner);
            locationView = v.findViewById(R.id.location);
            timeView = v.findViewById(R.id.time);
            durationView = v.findViewById(R.id.duration);
        }

        /**
         * The location line shows the practitioner's job title from the cached details, or the
         * appointment's specialty when findDetails returns null. In that null case Glide gets a
         * null model and shows the placeholder user icon.
         */
        void bind(Appointments.Appointment appointment) {
            nameView.setText(appointment.getPractitioner().getDisplayName());
            PractitionerDetails.Details details = PoTeApp.getSingleton(PractitionerDetails.class)
                    .findDetails(appointment.getPractitioner().getCode());

            locationView.setText(StringUtils.toSentenceCase(details == null
                    ? appointment.getSpecialty()
                    : details.getJobTitle()));

            timeView.setText(DateUtils.timeFormat.format(appointment.getStartingAt()));
            // Formatting with the app's FINNISH locale keeps the minutes text independent of the
            // device locale.
            durationView.setText(String.format(PoTeApp.FINNISH, "%d min", appointment.getLengthMinutes()));

            Glide.with(image)
                    .load(details == null ? null : details.getImageUrl())
                    .placeholder(R.drawable.ic_user)
                    .apply(RequestOptions.circleCropTransform())
                    .into(image);
            // A transition name unique to the appointment lets the image act as a shared element,
            // and setTag hands the image to the click listener.
            ViewCompat.setTransitionName(image, appointment.getUniqueId());
            setTag(image);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View v) {
            super(v);
        }

        /**
         * The header layout's root view must itself be a TextView for this cast to succeed.
         */
        void bindTitle(String title) {
            ((TextView) itemView).setText(title);
        }
    }

    /**
     * onBindViewHolder skips this holder, so the no-result layout shows exactly as inflated.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View v) {
            super(v);
        }
    }
}
