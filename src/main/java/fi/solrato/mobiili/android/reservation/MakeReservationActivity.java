/*
 * Shows the appointment search for one city, listing either the services offered there or the free
 * time slots for the chosen service or practitioner. onResume calls reload, which refreshes the
 * city from the Cities list and then calls loadAvailability. With nothing chosen, loadAvailability
 * fills the services adapter. Otherwise it first counts slots per day to shorten the date range,
 * then searches appointments in that range. The selection lives in the ReservationState singleton,
 * which every step re-reads, the item click and calendar handlers change, and onDestroy resets.
 */
package fi.solrato.mobiili.android.reservation;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import operation.ResultCallback;
import app.util.DateUtils;
import app.util.StringUtils;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.AllServices;
import fi.solrato.mobiili.android.reservation.requests.AppointmentDates;
import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.reservation.requests.ClinicDetails;
import fi.solrato.mobiili.android.reservation.requests.Practitioner;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.reservation.requests.Services;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.events.EventQueue;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;
import fi.solrato.mobiili.android.util.view.PTCalendarView;

import java.text.Format;
import java.util.Calendar;
import java.util.List;

/**
 * Appointment selection view.  Access to service/practitioner selection,
 * calendar, and list of time slots.
 */
public class MakeReservationActivity extends BaseActivity implements ClickableViewHolder.ItemClickListener {

    /**
     * View references bound in onCreate; onCreate must bind them before setDate triggers the first
     * reload.
     */
    private TextView specialtyText;
    private Button cityButton;
    private Button dateButton;
    private RecyclerView resultsList;
    private TextView sectionHeader;
    private ContentLoadingProgressBar progressBar;
    private View emptyView;
    private View retryView;

    // Data
    private AppointmentAdapter appointmentAdapter;
    /**
     * Last appointment search result; its size decides whether the empty view appears.
     */
    private List<Appointments.Appointment> appointments;
    private ServicesAdapter serviceAdapter;
    /**
     * Services last loaded for the city; the services adapter renders them.
     */
    private List<Services.Element> services;
    /**
     * Set by each reload call; when true, a finished appointment load scrolls the list back to the
     * top. Retry, date change and service click pass true, onResume passes false.
     */
    private boolean refreshing;

    // Popup stuff
    private AlertDialog dialog;
    /**
     * Routes a day picked in the calendar popup to onDateSelected, which stores the date, reloads
     * and closes the popup.
     */
    private PTCalendarView.CalendarListener calendarListener = (calendar) -> onDateSelected(calendar);

    /** Loads either the services or the free appointments for the current selection. */
    private void loadAvailability(ReservationState reservationState) {
        // No service or practitioner chosen; show services available for the chosen location.
        if (hasNoSelection()) {
            // Services offered for the selected city; the callback receives a pair whose second
            // element holds the service list.
            OperationCacheEntry entry =
                PoTeApp.getSingleton(Services.class).loadForCity(reservationState.getCity());

            // The list is cleared and its only decoration (the divider added for appointments)
            // removed, so services render without dividers. The appointment path adds a divider
            // only when none exists, so index 0 is that divider.
            serviceAdapter.clear();
            if (resultsList.getItemDecorationCount() > 0) {
                resultsList.removeItemDecorationAt(0);
            }

            entry.subscribe(new ResultCallback<Pair<ClinicDetails.Details, Services.Content>>() {
                @Override
                public void onSuccess(Pair<ClinicDetails.Details, Services.Content> arg) {
                    progressBar.hide();
                    // The sticky header belongs to the appointment list only, so it is hidden when
                    // switching over from appointments.
                    if (resultsList.getAdapter() != serviceAdapter) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    services = arg.second.getElements();
                    serviceAdapter.setItems(services);
                    resultsList.setAdapter(serviceAdapter);
                }

                @Override
                public void onError(CmdError e) {
                    // Failures show the retry view, whose click calls reload(true).
                    progressBar.hide();
                    retryView.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // Clears whichever adapter is showing so stale rows vanish while the new search runs.
            if (resultsList.getAdapter() == appointmentAdapter) {
                appointmentAdapter.clear();

            } else if (resultsList.getAdapter() == serviceAdapter) {
                serviceAdapter.clear();
            }

            // A missing practitioner or service is sent as null, so the search is filtered only by
            // what was chosen.
            String practitionerCode = reservationState.getPractitioner() != null
                ? reservationState.getPractitioner().getCode()
                : null;
            String specialty = reservationState.getService() != null
                ? reservationState.getService().getSpecialty()
                : null;

            // Count the appointments per day first to limit the range of the search.
            PoTeApp.getSingleton(AppointmentDates.class)
            .search(
                reservationState.getDateOffsetText(1),
                reservationState.getDateOffsetText(90),
                reservationState.getCity().getCode(),
                practitionerCode,
                specialty,
                reservationState.isOccupational()
            )
            .subscribe(new ResultCallback<List<AppointmentDates.AppointmentDate>>() {
                @Override
                public void onSuccess(List<AppointmentDates.AppointmentDate> arg) {

                    // Default end of the slot search is offset 90, kept when the counts are null
                    // or never add up to 100.
                    String isoEndDate = reservationState.getDateOffsetText(90);
                    if (arg != null) {
                        // Running total of slots per day; the search stops at the first day that
                        // reaches 100. Example: counts 40, 35, 30 give totals 40, 75, 105, so the
                        // third day becomes the end date.
                        int count = 0;
                        for (AppointmentDates.AppointmentDate dateCount : arg) {
                            count += dateCount.getCount();
                            if (count >= 100) {
                                isoEndDate = DateUtils.isoDateFormat.format(dateCount.getDate());
                                break;
                            }
                        }
                    }

                    // Call Appointments to search within that range.
                    PoTeApp.getSingleton(Appointments.class)
                    .search(
                        reservationState.getDateText(),
                        isoEndDate,
                        reservationState.getCity().getCode(),
                        practitionerCode,
                        specialty,
                        reservationState.isOccupational()
                    )
                    .subscribe(new ResultCallback<List<Appointments.Appointment>>() {
                        // This second search starts from the selected date (getDateText), not from
                        // offset 1, and ends at the day found above.
                        @Override
                        public void onSuccess(List<Appointments.Appointment> result) {
                            progressBar.hide();
                            // Stored so the empty check below and later callers see the latest
                            // result.
                            MakeReservationActivity.this.appointments = result;

                            // Adds the divider only once, so repeated reloads don't stack
                            // dividers.
                            if (resultsList.getItemDecorationCount() == 0) {
                                resultsList.addItemDecoration(
                                    new DividerItemDecoration(MakeReservationActivity.this, DividerItemDecoration.VERTICAL));
                            }

                            // The adapter is swapped in only when coming from the services list,
                            // so a reload over appointments keeps the same adapter.
                            if (resultsList.getAdapter() != appointmentAdapter) {
                                resultsList.setAdapter(appointmentAdapter);
                            }
                            appointmentAdapter.setAppointments(appointments, reservationState.getDate());

                            // An empty result shows the empty view; reload hides it again before
                            // the next search.
                            if (appointments.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            // Only refreshes jump to the top; returning via onResume keeps the
                            // scroll position.
                            if (refreshing) {
                                resultsList.scrollToPosition(0);
                            }
                        }

                        @Override
                        public void onError(CmdError error) {
                            progressBar.hide();
                            retryView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onError(CmdError error) {
                    // A failed day count never starts the slot search; the retry view is shown
                    // instead.
                    progressBar.hide();
                    retryView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Fills the specialty label when the chosen service has no title, by fetching the full service
     * catalogue. The catalogue entry whose name equals the specialty wins. For a comma-separated
     * specialty, the entry equal to its first part wins instead: "a,b" matches name "a". The match
     * is shown in sentence case.
     */
    private void loadServiceTitle() {
        PoTeApp.getSingleton(AllServices.class)
        .fetchServices()
        .subscribe(new ResultCallback<AllServices.Content>() {
            @Override
            public void onSuccess(AllServices.Content arg) {
                if (arg.getElements() != null) {
                    Services.Element selectedService =
                        PoTeApp.getSingleton(ReservationState.class).getService();
                    // The state is read again at callback time and skipped if a title is present,
                    // since the selection may have changed while the fetch ran.
                    if (selectedService != null &&
                        StringUtils.isEmpty(selectedService.getTitle())) {
                        for (AllServices.Element serviceInfo : arg.getElements()) {
                            if (serviceInfo.getName().equals(selectedService.getSpecialty()) ||
                                selectedService.getSpecialty().contains(",") && serviceInfo.getName().equals(selectedService.getSpecialty().split(",")[0])) {
                                specialtyText.setText(StringUtils.toSentenceCase(serviceInfo.getTitle()));
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * True when neither a service nor a practitioner is chosen; loadAvailability then shows
     * services instead of slots.
     */
    private boolean hasNoSelection() {
        ReservationState state = PoTeApp.getSingleton(ReservationState.class);
        return state.getService() == null && state.getPractitioner() == null;
    }

    /**
     * setDate already reloads; the popup is closed only if one is still open.
     */
    private void onDateSelected(Calendar calendar) {
        setDate(calendar);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onCityClicked(View ignored) {
        openLocationSelection();
    }

    private void onSpecialtyClicked(View ignored) {
        openServiceSearch();
    }

    private void onDateClicked(View ignored) {
        openCalendar();
    }

    /**
     * Retry repeats the whole chain from the city fetch, as a refresh.
     */
    private void onRetryClicked(View ignored) {
        reload(true);
    }

    private void openLocationSelection() {
        Intent intent = new Intent(this, LocationSelectionActivity.class);
        // Tells the location screen, through this boolean extra, that it was opened from this
        // list.
        intent.putExtra("pt.tsa.startedFromAppointmentsList", true);
        startActivity(intent);
    }

    /**
     * Loads per-day slot counts from today to six calendar months ahead, so the calendar can mark
     * the days that have free slots. Only after that load does it open the calendar popup.
     */
    private void openCalendar() {
        // Run a call for the next six months so we know which days have availability.
        Calendar date = Calendar.getInstance();
        Format dateFormat = DateUtils.isoDateFormat;
        String startDate = dateFormat.format(date);
        date.add(Calendar.MONTH, 6);
        String endDate = dateFormat.format(date);

        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);

        String practitionerCode = reservationState.getPractitioner() != null
            ? reservationState.getPractitioner().getCode()
            : null;
        String specialty = reservationState.getService() != null
            ? reservationState.getService().getSpecialty()
            : null;

        // The overlay covers the screen during the count search and is removed in both callbacks.
        showOverlayView();
        PoTeApp.getSingleton(AppointmentDates.class)
        .search(
            startDate,
            endDate,
            reservationState.getCity().getCode(),
            practitionerCode,
            specialty,
            reservationState.isOccupational()
        )
        .subscribe(new ResultCallback<List<AppointmentDates.AppointmentDate>>() {
            @Override
            public void onSuccess(List<AppointmentDates.AppointmentDate> result) {
                removeOverlayView();

                // The calendar gets the per-day counts and reports the picked day through
                // calendarListener.
                PTCalendarView calendarView = new PTCalendarView(MakeReservationActivity.this)
                    .setListener(calendarListener)
                    .setAppointments(result);

                ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);
                // Preselects the currently chosen date when there is one.
                if (reservationState.getDate() != null) {
                    calendarView.setCalendar(reservationState.getDate());
                }

                // The dialog is kept in a field so onDateSelected and onStop can dismiss it.
                dialog = new AlertDialog.Builder(MakeReservationActivity.this)
                    .setNegativeButton(R.string.select_date_title_old, null)
                    .setView(calendarView.build())
                    .setOnDismissListener((dialog) -> onDialogDismissed(dialog))
                    .show();
            }

            @Override
            public void onError(CmdError e) {
                removeOverlayView();
                // Without the counts no calendar is shown; an error dialog appears instead.
                showErrorDialog(getString(R.string.error_dialog_message));
            }

            private void onDialogDismissed(DialogInterface dialog) {
                // Clears the field once the popup closes, however it closed, so later dismiss
                // calls skip it.
                MakeReservationActivity.this.dialog = null;
            }
        });
    }

    /**
     * Opens service search with a shared-element transition from the specialty field. The field is
     * cleared first so the animation starts from an empty box.
     */
    private void openServiceSearch() {
        Intent intent = new Intent(this, ServiceSearchActivity.class);
        intent.putExtra("pt.tsa.startedFromAppointmentsList", true);

        // Start the transition animation to show the search field opening up.
        specialtyText.setText("");
        List<Pair<View, String>> mappings = getTransitionSystemBars();
        // The transition name must match the one used by the target screen's view; it is added to
        // the system bar mappings.
        mappings.add(Pair.create((View) specialtyText, "specialtyField"));
        // A typed empty array is passed so toArray returns a Pair array that
        // makeSceneTransitionAnimation accepts.
        Pair<View, String>[] mappingArray = mappings.toArray(new Pair[0]);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, mappingArray);
        startActivity(intent, options.toBundle());
    }

    /**
     * Restarts loading for the current state: it resets the retry, progress and empty views and
     * redraws the labels. It then fetches the city list and, on success, loads availability.
     */
    private void reload(boolean isRefresh) {
        this.refreshing = isRefresh;
        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);

        // Just in case someone managed to get here *without* choosing a city.
        if (reservationState.getCity() == null) {
            finish();
            return;
        }

        retryView.setVisibility(View.GONE);
        progressBar.show();
        emptyView.setVisibility(View.GONE);
        updateLabels();

        PoTeApp.getSingleton(Cities.class)
        .fetchCities()
        .subscribe(new ResultCallback<Cities.Content>() {
            @Override
            public void onSuccess(Cities.Content arg) {
                // Availability loads only when the city response has elements; a null response
                // stops here.
                if (arg != null && arg.getElements() != null) {
                    // Find the respective city in response and replace it.
                    for (Cities.Element cityInfo : arg.getElements()) {
                        // The stored city is replaced by the fresh entry with the same code; if
                        // none matches, the old one stays.
                        if (cityInfo.getCode().equals(reservationState.getCity().getCode())) {
                            reservationState.setCity(cityInfo);
                            break;
                        }
                    }

                    cityButton.setText(reservationState.getCity().getTitle());
                    loadAvailability(reservationState);
                }
            }

            @Override
            public void onError(CmdError e) {
                progressBar.hide();
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Draws the selection labels from the state, with the practitioner taking precedence over the
     * service. With neither chosen, it shows a hint and hides the date button, because services
     * are listed without a date.
     */
    private void updateLabels() {
        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);

        Practitioner practitioner = reservationState.getPractitioner();
        Services.Element service = reservationState.getService();

        if (practitioner != null) {
            specialtyText.setText(practitioner.getDisplayName());
            specialtyText.setHint("");
            dateButton.setVisibility(View.VISIBLE);

        } else if (service == null) {
            specialtyText.setText("");
            specialtyText.setHint(R.string.reservation_select_specialty_hint);
            dateButton.setVisibility(View.GONE);

        } else {
            if (StringUtils.isNotBlank(service.getTitle())) {
                specialtyText.setText(StringUtils.toSentenceCase(service.getTitle()));
            } else {
                // A service without a title gets one asynchronously from the full catalogue.
                loadServiceTitle();
            }
            specialtyText.setHint("");
            dateButton.setVisibility(View.VISIBLE);
        }

        // The city label falls back to empty text when no city is set.
        if (reservationState.getCity() != null) {
            cityButton.setText(reservationState.getCity().getTitle());
        } else {
            cityButton.setText("");
        }

        // Date label rules: the same day as today shows "today"; another day this year shows
        // weekday plus day and month; any other year shows weekday plus the long date. Without a
        // date, the label is left unchanged.
        Calendar date = reservationState.getDate();
        if (date != null) {
            Calendar now = Calendar.getInstance();
            if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                if (date.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                    date.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                    // Today, probably.
                    dateButton.setText(R.string.today);
                } else {
                    // Some other date, currently assumes this year's in the res'n period.
                    dateButton.setText(
                        String.format("%s %s",
                            DateUtils.getWeekdayLong(this, date.getTime()),
                            DateUtils.dayMonthFormat.format(date)));
                }

            } else {
                // Whole date
                dateButton.setText(
                    String.format("%s %s",
                        DateUtils.getWeekdayLong(this, date.getTime()),
                        DateUtils.longDateFormat.format(date)));
            }
        }
    }

    /**
     * Stores the date and reloads as a refresh, so the slot list jumps to the top.
     */
    private void setDate(Calendar date) {
        PoTeApp.getSingleton(ReservationState.class).setDate(date);
        reload(true);
    }

    /**
     * The current adapter decides the meaning of a click. An appointment row is stored in the
     * state and opens its details with the clicked view as the shared element. A service row
     * becomes the chosen service and reloads the list with slots.
     */
    @Override
    public void onItemClick(int position, Object object) {
        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);

        if (resultsList.getAdapter() == appointmentAdapter) {
            Appointments.Appointment appt = appointmentAdapter.getAppointment(position);

            // A null appointment at that position does nothing.
            if (appt != null) {
                reservationState.setAppointment(appt);
                Intent intent = new Intent(this, AppointmentDetailsActivity.class);

                List<Pair<View, String>> mappings = getTransitionSystemBars();
                // The clicked view is matched to the details screen under the appointment's unique
                // id.
                mappings.add(Pair.create((View) object, appt.getUniqueId()));
                Pair<View, String>[] mappingArray = mappings.toArray(new Pair[0]);
                ActivityOptions options =
                    ActivityOptions.makeSceneTransitionAnimation(this, mappingArray);
                startActivity(intent, options.toBundle());
            }

        } else if (resultsList.getAdapter() == serviceAdapter) {
            // For the services adapter the clicked object is the Services.Element itself.
            Services.Element service = (Services.Element) object;
            String title = service.getTitle();
            // The instanceof check also fails on an empty cache; then the service keeps its own
            // title.
            if (PoTeApp.getSingleton(AllServices.class).getDefaultCached() instanceof AllServices.Content) {
                AllServices.Content content = (AllServices.Content) PoTeApp.getSingleton(AllServices.class).getDefaultCached();
                if (content.getElements() != null) {
                    for (AllServices.Element candidate : content.getElements()) {
                        // The catalogue title for the same specialty replaces the row title when
                        // one is found.
                        if (candidate.getName().equals(service.getSpecialty())) {
                            title = candidate.getTitle();
                            break;
                        }
                    }
                }
            }

            // XXX: What if none selected?
            reservationState.setService(new Services.Element(title, service.getSpecialty()));
            // Clearing the practitioner makes the new service the active filter, since
            // updateLabels checks the practitioner first.
            reservationState.setPractitioner(null);
            reload(true);
        }
    }

    /**
     * Updates the labels when returning to this activity and delays the
     * enter transition until they have been drawn.
     *
     * @param requestCode Not used.
     * @param data Not used.
     */
    @Override
    public void onActivityReenter(int requestCode, Intent data) {
        // don't run the transition, instead wait until the system calls onPreDraw
        postponeEnterTransition();

        // refresh the labels
        updateLabels();
        // register onPreDrawListener and call startPostponedEnterTransition once the label is
        // drawn
        specialtyText.getViewTreeObserver()
        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the transition starts only once; returning true
                // lets the frame draw.
                specialtyText.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    /**
     * Leaves at once without a city. Otherwise it binds the views, creates both adapters and wires
     * the click handlers. The city and specialty buttons are locked according to the state's
     * flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_reservation);

        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);

        // Just in case someone managed to get here *without* choosing a city.
        if (reservationState.getCity() == null) {
            finish();
            return;
        }

        specialtyText = findViewById(R.id.reservation_time_selection_service_edittext);
        cityButton = findViewById(R.id.reservation_time_selection_city_button);
        dateButton = findViewById(R.id.reservation_time_selection_date_button);

        // Appointments list
        appointmentAdapter = new AppointmentAdapter(this, this);
        serviceAdapter = new ServicesAdapter(this, this);
        resultsList = findViewById(R.id.reservation_time_selection_list);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        sectionHeader = findViewById(R.id.reservation_time_selection_list_header);
        // Keeps the sticky header equal to the section of the first visible appointment row; it is
        // hidden when there is no header before that row.
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView r, int dx, int dy) {
                if (resultsList.getAdapter() == appointmentAdapter) {
                    int pos =
                        ((LinearLayoutManager) resultsList.getLayoutManager()).findFirstVisibleItemPosition();
                    // NO_POSITION occurs while the list is empty; the header is then left as it
                    // is.
                    if (pos != RecyclerView.NO_POSITION) {
                        String header = appointmentAdapter.findHeaderBefore(pos);
                        if (header != null) {
                            sectionHeader.setText(header);
                            sectionHeader.setVisibility(View.VISIBLE);
                        } else {
                            sectionHeader.setVisibility(View.GONE);
                        }
                    }

                }
            }
        });
        progressBar = findViewById(R.id.reservation_time_selection_progress);
        emptyView = findViewById(R.id.reservation_time_selection_empty_view);
        retryView = findViewById(R.id.reservation_time_selection_retry_button);

        // Practitioners' names, titles and pictures come from their details, read from the cache.
        PoTeApp.getSingleton(PractitionerDetails.class).fetchPractitioners();

        // In case data doesn't exist and/or has been reset somehow.
        if (PoTeApp.getSingleton(ReservationState.class).getDate() == null) {
            // Defaults the date to today; setDate also starts a reload, so it must follow the view
            // binding above.
            setDate(Calendar.getInstance());
        }

        Drawable cityIcon = AppCompatResources.getDrawable(this, R.drawable.icon_marker);
        cityButton.setCompoundDrawablesRelativeWithIntrinsicBounds(cityIcon, null, null, null);

        // Once the state reports its data as loaded, the city is shown greyed out and can't be
        // changed.
        if (reservationState.isDataLoaded()) {
            // Show greyed out city view.
            cityButton.setBackgroundResource(R.drawable.solid_grey_background_shape);
            cityButton.setEnabled(false);
        } else {
            cityButton.setOnClickListener((v) -> onCityClicked(v));
        }

        // Once the state reports it is finished, the specialty field is disabled and can't open
        // the search.
        if (reservationState.isFinished()) {
            specialtyText.setTextColor(getResources().getColor(R.color.pt_button_disabled));
            specialtyText.setEnabled(false);
        } else {
            specialtyText.setOnClickListener((v) -> onSpecialtyClicked(v));
        }

        dateButton.setOnClickListener((v) -> onDateClicked(v));
        Drawable dateIcon = AppCompatResources.getDrawable(this, R.drawable.icon_calendar_small);
        // The calendar icon is set only if the drawable resolves.
        if (dateIcon != null) {
            dateButton.setCompoundDrawablesWithIntrinsicBounds(dateIcon, null, null, null);
        }

        retryView.setOnClickListener((v) -> onRetryClicked(v));
    }

    @Override
    protected void onDestroy() {
        // Resets the shared reservation state when this screen is destroyed, so the next booking
        // starts empty.
        PoTeApp.resetSingleton(ReservationState.class);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);
        // A confirmed reservation closes this screen; otherwise the list reloads without scrolling
        // to the top.
        if (reservationState.isConfirmed()) {
            finish();
        } else {
            reload(false);
        }
    }

    @Override
    public boolean onEvent(EventQueue.Event event) {
        // New practitioner details change names and pictures, so labels and all visible rows are
        // redrawn.
        if (event instanceof PractitionerDetails.UpdateEvent) {
            updateLabels();
            if (resultsList.getAdapter() != null) {
                resultsList.getAdapter().notifyDataSetChanged();
            }
        }
        return super.onEvent(event);
    }

    @Override
    protected void onStop() {
        // Closes the calendar popup when the screen stops; its dismiss listener clears the field.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onStop();
    }

}
