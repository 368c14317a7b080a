/*
 * Exercises the reservation flow end to end under Robolectric against stub server APIs: choosing a
 * clinic, listing its services and free times, picking a day in the calendar, searching
 * practitioners, booking, checking in and cancelling. Each test logs in through AppTest, seeds the
 * shared ReservationState singleton that all reservation screens read and write, builds one
 * activity and drives its views. Requests finish asynchronously, so results are polled with
 * waitUntil. Started screens are checked through the intents Robolectric records. When a screen is
 * not itself under test, helpers book times directly through the request singletons, and error
 * dialogs are read back as string resource ids.
 */
package fi.solrato.mobiili.android.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.reservation.requests.ClinicDetails;
import fi.solrato.mobiili.android.reservation.requests.MakeAppointment;
import fi.solrato.mobiili.android.reservation.requests.Services;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import prefs.UserPrefs;
import stubs.server.Account;
import stubs.server.ReservationApi;

public class ReservationTest extends AppTest {

    @Test
    public void pickingClinicFromGridOpensBookingAndStoresIt() {
        logIn();
        LocationSelectionActivity activity = Robolectric.buildActivity(LocationSelectionActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.cityGrid);
        // The three tiles come from the asynchronous cities request; clicking before they exist
        // would hit no child.
        waitUntil(() -> grid.getChildCount() == 3);

        // Position 1 is the second tile, which must be Tampere with code "2". It is saved in both
        // the reservation state and UserPrefs, and the chooser finishes after opening the booking
        // screen.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        assertStarted(activity, MakeReservationActivity.class);
        assertEquals("Tampere", state().getCity().getTitle());
        assertEquals("2", PoTeApp.getSingleton(UserPrefs.class).getCityCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatLinkWithClinicSkipsGrid() {
        logIn();
        // The preset code matches a city already in state, and the data is marked loaded, so with
        // code "3" on both sides the screen goes straight to booking and finishes.
        state().setCity(new Cities.Element("", "3"));
        state().markDataLoaded();
        Intent intent = new Intent(PoTeApp.getAppContext(), LocationSelectionActivity.class).putExtra("pt.lsa.presetClinicCode", "3");
        LocationSelectionActivity activity = Robolectric.buildActivity(LocationSelectionActivity.class, intent).setup().get();

        waitUntil(activity::isFinishing);

        assertStarted(activity, MakeReservationActivity.class);
        assertEquals("3", state().getCity().getCode());
        assertEquals("3", PoTeApp.getSingleton(UserPrefs.class).getCityCode());
    }

    @Test
    public void unknownPresetClinicShowsTheGrid() {
        logIn();
        // Code "99" matches no clinic, so the screen falls back to the normal grid of three cities
        // and stays open.
        Intent intent = new Intent(PoTeApp.getAppContext(), LocationSelectionActivity.class).putExtra("pt.lsa.presetClinicCode", "99");
        LocationSelectionActivity activity = Robolectric.buildActivity(LocationSelectionActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.cityGrid);

        waitUntil(() -> grid.getChildCount() == 3);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recycledExpandedRowShowsOnlyItsOwnService() {
        logIn();
        state().setCity(new Cities.Element("Helsinki", "1"));
        MakeReservationActivity activity = Robolectric.buildActivity(MakeReservationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.reservation_time_selection_list);
        // Until the services request returns, the list may hold another adapter, so the wait
        // checks both the adapter type and the three service rows.
        waitUntil(() -> list.getAdapter() instanceof ServicesAdapter && list.getChildCount() == 3);
        ViewGroup doctor = (ViewGroup) list.getChildAt(0);
        // Clicking the row's first child expands it, adding child views under the title, which the
        // next assertion checks.
        doctor.getChildAt(0).performClick();
        assertTrue(doctor.getChildCount() > 1);

        // the expanded row's holder is reused for the dental care row
        ((ServicesAdapter) list.getAdapter()).onBindViewHolder((ServicesAdapter.ServiceViewHolder) list.getChildViewHolder(doctor), 1);

        // Rebinding the same holder to position 1 must drop the children left from the earlier
        // expansion, leaving only the title view with the dental care text.
        assertEquals(1, doctor.getChildCount());
        assertEquals("Dental care", ((TextView) doctor.getChildAt(0)).getText().toString());
    }

    @Test
    public void clinicServicesThenFreeTimesByDay() {
        logIn();
        state().setCity(new Cities.Element("Helsinki", "1"));
        MakeReservationActivity activity = Robolectric.buildActivity(MakeReservationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.reservation_time_selection_list);
        waitUntil(() -> list.getAdapter() instanceof ServicesAdapter && list.getChildCount() == 3);
        assertEquals("Physiotherapy", ((TextView) list.getChildAt(2)).getText().toString());

        // Tapping the third service swaps the adapter from services to free times; the wait then
        // needs more than three children because day headers and time rows share the list.
        list.getChildAt(2).performClick();

        waitUntil(() -> list.getAdapter() instanceof AppointmentAdapter && list.getChildCount() > 3);
        // The chosen service is kept in ReservationState with specialty "physio", and its title is
        // copied into the service field above the list.
        assertEquals("physio", state().getService().getSpecialty());
        assertEquals("Physiotherapy", text(activity, R.id.reservation_time_selection_service_edittext));
        // Practitioner names arrive after the times themselves, so the third row's practitioner
        // text is polled separately.
        waitUntil(() -> ((TextView) list.getChildAt(2).findViewById(R.id.practitioner)).getText().toString().equals("Jari Mäkinen"));
        String firstHeader = firstHeader(list);
        // A header reads a weekday name ending in "day", then day and month with dots and an
        // optional four-digit year, then " · " and the count with "time" or "times".
        assertTrue(firstHeader, firstHeader.matches("\\w+day \\d+\\.\\d+\\.(\\d{4})? · \\d+ free times?"));
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        // Placing position 3 at the top and then scrolling one pixel runs the list's scroll
        // handling, after which the separate header view above the list must become visible.
        list.scrollBy(0, 1);
        waitUntil(() -> activity.findViewById(R.id.reservation_time_selection_list_header).getVisibility() == View.VISIBLE);
    }

    @Test
    public void calendarMarksDaysWithFreeTimesAndPicksOne() {
        logIn();
        state().setCity(new Cities.Element("Helsinki", "1"));
        state().setService(new Services.Element("urgent care", "urgent"));
        // With city and service already in state, the screen loads urgent care free times at once
        // instead of showing the services list.
        MakeReservationActivity activity = Robolectric.buildActivity(MakeReservationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.reservation_time_selection_list);
        waitUntil(() -> list.getChildCount() > 0);

        activity.findViewById(R.id.reservation_time_selection_date_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView days = dialog.findViewById(R.id.calendar_day_grid_fr);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // On the last day of a month no later day of that month is left to mark, so the calendar
        // is moved to the next month and the main looper runs its redraw.
        if (today == Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)) {
            dialog.findViewById(R.id.calendar_next_fr).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Scanning starts at cell 7 and stops at the first cell that is enabled and drawn in the
        // potered colour, which the test takes as a day with free times.
        int cell = 7;
        while (!days.getAdapter().isEnabled(cell) || ((TextView) days.getChildAt(cell)).getCurrentTextColor() != ContextCompat.getColor(activity, R.color.potered)) {
            cell++;
        }
        String day = ((TextView) days.getChildAt(cell)).getText().toString();
        // Picking the day must close the dialog, store the day in state, reload so the first
        // header shows " <day>.", and update the date button's label.
        days.performItemClick(days.getChildAt(cell), cell, cell);

        assertFalse(dialog.isShowing());
        assertEquals(day, String.valueOf(state().getDate().get(Calendar.DAY_OF_MONTH)));
        waitUntil(() -> firstHeader(list) != null && firstHeader(list).contains(" " + day + "."));
        assertTrue(text(activity, R.id.reservation_time_selection_date_button).contains(day + "."));
    }

    @Test
    public void searchFiltersPractitionersAndPickReturns() {
        logIn();
        state().setCity(new Cities.Element("Helsinki", "1"));
        // The extra marks the search as opened from the appointments list; the test then expects
        // the pick to end the screen with RESULT_OK.
        Intent intent = new Intent(PoTeApp.getAppContext(), ServiceSearchActivity.class).putExtra("pt.tsa.startedFromAppointmentsList", true);
        ServiceSearchActivity activity = Robolectric.buildActivity(ServiceSearchActivity.class, intent).setup().get();
        TextView field = activity.findViewById(R.id.searchField);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Typing is held back until the field is enabled, which the test treats as the search data
        // being ready.
        waitUntil(field::isEnabled);

        field.setText("korh");
        // Idling the main looper lets the filter run. "korh" then leaves a "Practitioners" header
        // plus one match, whose tap stores practitioner P101 and clears any chosen service.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        assertEquals("Practitioners", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals("P101", state().getPractitioner().getCode());
        assertNull(state().getService());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookingTakesTheTimeAndShowsResult() {
        Account account = logIn();
        // This is a free time of P102 one to seven days ahead, read through the same search the
        // app uses, so its ptr is one the stub accepts for booking.
        Appointments.Appointment slot = freeSlots("P102", 1, 7).get(0);
        state().setCity(new Cities.Element("Helsinki", "1"));
        state().setAppointment(slot);
        // The child id set here must come back as the person on the stored reservation.
        state().setChildId("child-1");
        AppointmentDetailsActivity activity = Robolectric.buildActivity(AppointmentDetailsActivity.class).setup().get();
        assertEquals("Nieminen Laura", text(activity, R.id.practitioner_name));
        // The practitioner name shows at once from the appointment, while the clinic address needs
        // a clinic details request and is polled.
        waitUntil(() -> text(activity, R.id.clinic_address).equals("Health clinic Helsinki\nMannerheimintie 12, Helsinki"));

        activity.findViewById(R.id.appointment_book_button).performClick();
        waitUntil(activity::isFinishing);

        // The started intent is kept and later fed to a real AppointmentResultActivity, to check
        // that the result screen shows the booked practitioner.
        Intent result = assertStarted(activity, AppointmentResultActivity.class);
        ReservationApi.Reservation held = ReservationApi.reservationsOf(account).get(0);
        assertEquals(slot.getPtr(), held.slot.ptr());
        assertEquals("child-1", held.person);
        assertTrue(state().isConfirmed());
        // A second search over the same range must no longer return the booked ptr.
        assertTrue(freeSlots("P102", 1, 7).stream().noneMatch(a -> a.getPtr() == slot.getPtr()));
        AppointmentResultActivity resultScreen = Robolectric.buildActivity(AppointmentResultActivity.class, result).setup().get();
        assertEquals("Nieminen Laura", text(resultScreen, R.id.doctorName));
    }

    @Test
    public void changeListsThisPractitionersTimes() {
        logIn();
        // Change on a time's details clears the service and sets the slot's practitioner, so the
        // booking flow next lists that practitioner's times.
        state().setService(new Services.Element("dentist", "dental"));
        state().setAppointment(freeSlots("P102", 1, 7).get(0));
        AppointmentDetailsActivity activity = Robolectric.buildActivity(AppointmentDetailsActivity.class).setup().get();

        activity.findViewById(R.id.appointment_change_button).performClick();

        assertNull(state().getService());
        assertEquals("P102", state().getPractitioner().getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookingErrorsShowTheirDialogs() {
        logIn();
        // After three direct bookings from P200's list, the fourth, made on the details screen, is
        // expected to show the too-many-reservations message.
        List<Appointments.Appointment> tampere = freeSlots("P200", 2, 9);
        for (int i = 0; i < 3; i++) {
            book(tampere.get(i), false);
        }
        assertEquals(R.string.too_many_rearvations_for_appointment_time_error, bookOnScreen(tampere.get(3)));

        logIn();
        Appointments.Appointment helsinki = freeSlots("P101", 3, 4).get(0);
        book(helsinki, false);
        // The Turku slot is chosen with exactly the same start as the booked Helsinki slot, so
        // booking it gives the already-reserved message.
        Appointments.Appointment turku = freeSlots("P301", 3, 4).stream()
                .filter(a -> a.getStartingAt().equals(helsinki.getStartingAt())).findFirst().get();
        assertEquals(R.string.already_reserved_spot_for_time_slot_error, bookOnScreen(turku));

        logIn();
        // After logging in again, the Helsinki slot is still held by the earlier booking, so
        // booking it yields the general booking error.
        assertEquals(R.string.appointment_booking_error, bookOnScreen(helsinki));
    }

    @Test
    public void checkInGivesArrivalCodeKeptOnDevice() {
        logIn();
        // A slot between today and tomorrow lets the result screen offer check-in. Clinic details
        // are fetched first so the calendar event can carry the clinic's location.
        String webCode = book(freeSlots("P101", 0, 1).get(0), false);
        await(PoTeApp.getSingleton(ClinicDetails.class).fetchDetails("1"));
        AppointmentResultActivity activity = openResult(webCode);
        TextView button = activity.findViewById(R.id.checkInButton);
        assertEquals("I have arrived", button.getText().toString());

        // The calendar view starts an ACTION_INSERT intent whose end time must lie after its begin
        // time.
        activity.findViewById(R.id.calendarView).performClick();
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertTrue(calendar.getLongExtra("endTime", 0) > calendar.getLongExtra("beginTime", 0));
        assertEquals("Health clinic Helsinki, Mannerheimintie 12, Helsinki", calendar.getStringExtra("eventLocation"));

        // Checking in hides the button and shows an arrival code of "A" plus digits. Opening the
        // result again by the same web code must show that same code.
        button.performClick();
        waitUntil(() -> activity.findViewById(R.id.checkedInView).getVisibility() == View.VISIBLE);
        String code = text(activity, R.id.checkInCodeText);
        assertTrue(code, code.matches("A\\d+"));
        assertEquals(View.GONE, button.getVisibility());

        AppointmentResultActivity again = openResult(webCode);
        assertEquals(code, text(again, R.id.checkInCodeText));
        assertEquals(View.VISIBLE, again.findViewById(R.id.checkedInView).getVisibility());
    }

    @Test
    public void checkInWithoutReservationOrAtDeskOnly() {
        logIn();
        List<Appointments.Appointment> soon = freeSlots("P101", 0, 1);
        String webCode = book(soon.get(0), false);
        AppointmentResultActivity activity = openResult(webCode);
        // The stub cancels the reservation after the screen has loaded, so the check-in request
        // finds no appointment and the no-appointment dialog appears.
        ReservationApi.clinicCancels(webCode);
        activity.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> dialogMessage() != null && dialogMessage().equals(activity.getString(R.string.check_in_no_appointment)));

        // The second slot is booked as occupational, for which check-in is refused: the desk error
        // dialog appears, the button goes away, and the hint shows the desk error body text.
        AppointmentResultActivity occupational = openResult(book(soon.get(1), true));
        occupational.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> occupational.getString(R.string.check_in_desk_error).equals(dialogMessage()));
        assertEquals(View.GONE, occupational.findViewById(R.id.checkInButton).getVisibility());
        assertEquals(occupational.getString(R.string.check_in_desk_error_body), text(occupational, R.id.hintText));
    }

    @Test
    public void cancellingFreesTheTime() {
        Account account = logIn();
        // A slot three to nine days away gets no check-in, so the same button offers cancelling
        // instead.
        AppointmentResultActivity activity = openResult(book(freeSlots("P100", 3, 9).get(0), false));
        TextView button = activity.findViewById(R.id.checkInButton);
        assertEquals("Cancel the appointment", button.getText().toString());

        button.performClick();
        // button1 is the positive button of the confirmation dialog; after it, the status text
        // changes and the account holds no reservation.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        waitUntil(() -> text(activity, R.id.statusText).equals(activity.getString(R.string.appointment_canceled_text)));
        assertTrue(ReservationApi.reservationsOf(account).isEmpty());
    }

    @Test
    public void unknownWebCodeIsNotFound() {
        logIn();
        // An unknown web code makes the screen show the not-found dialog, and confirming it closes
        // the screen.
        Intent intent = new Intent(PoTeApp.getAppContext(), AppointmentResultActivity.class).putExtra("pt.ada.webCode", "NOSUCH");
        AppointmentResultActivity activity = Robolectric.buildActivity(AppointmentResultActivity.class, intent).setup().get();

        waitUntil(() -> activity.getString(R.string.appointment_not_found_text).equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void isBeforeTodayComparesWholeDates() {
        // January 1 of next year is in the future whatever the time of day, while yesterday is
        // before today.
        Calendar nextYear = Calendar.getInstance();
        nextYear.set(nextYear.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        assertFalse(DateUtils.isBeforeToday(nextYear));
        assertTrue(DateUtils.isBeforeToday(yesterday));
    }

    private static ReservationState state() {
        // All reservation screens share this one state object, so tests seed it before building an
        // activity and read back what the screens wrote.
        return PoTeApp.getSingleton(ReservationState.class);
    }

    private static Intent assertStarted(Activity activity, Class<?> screen) {
        // Robolectric hands out each started intent once, so a second call for the same start
        // would get the next one or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String firstHeader(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows whose holder is a header count; null means no header is laid out yet,
            // which callers treat as not ready.
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof AppointmentAdapter.HeaderViewHolder) {
                return ((TextView) list.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result is null when no dialog has been shown or the latest one is no longer showing,
        // so polls keep waiting instead of reading stale text.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The practitioner's free times from today + fromDays to today + toDays, through the app's search. */
    @SuppressWarnings("unchecked")
    private static List<Appointments.Appointment> freeSlots(String practitioner, int fromDays, int toDays) {
        // Both ends count whole days from now. For example, 1 and 7 search from tomorrow to a week
        // ahead, with null and false for the search's other parameters.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, fromDays);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, toDays);
        return (List<Appointments.Appointment>) await(PoTeApp.getSingleton(Appointments.class).search(DateUtils.isoDateFormat.format(from),
                DateUtils.isoDateFormat.format(to), null, practitioner, null, false));
    }

    private static String book(Appointments.Appointment slot, boolean occupational) {
        // Books straight through the MakeAppointment request without any screen and returns the
        // web code that later opens the result screen.
        return ((MakeAppointment.AppointmentResult) await(PoTeApp.getSingleton(MakeAppointment.class)
                .submit(slot.getPtr(), occupational, null, null))).getWebCode();
    }

    /** Books the time on the details screen and returns the text of the error dialog it shows. */
    private static int bookOnScreen(Appointments.Appointment slot) {
        // The details screen reads the slot from shared state, so it is set before the activity is
        // built.
        state().setAppointment(slot);
        AppointmentDetailsActivity activity = Robolectric.buildActivity(AppointmentDetailsActivity.class).setup().get();
        activity.findViewById(R.id.appointment_book_button).performClick();
        int[] shown = {R.string.too_many_rearvations_for_appointment_time_error, R.string.already_reserved_spot_for_time_slot_error,
                R.string.appointment_booking_error};
        // The dialog is dismissed after reading so the next case's wait does not see this message.
        // A text matching none of the three ids gives 0, which fails the caller's assertion.
        waitUntil(() -> dialogMessage() != null);
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        for (int id : shown) {
            if (activity.getString(id).equals(message)) {
                return id;
            }
        }
        return 0;
    }

    private static AppointmentResultActivity openResult(String webCode) {
        Intent intent = new Intent(PoTeApp.getAppContext(), AppointmentResultActivity.class).putExtra("pt.ada.webCode", webCode);
        AppointmentResultActivity activity = Robolectric.buildActivity(AppointmentResultActivity.class, intent).setup().get();
        // && binds tighter than ||, so this waits either for loading to end with the check-in
        // button shown, or for the checked-in view, which replaces the button after a check-in.
        waitUntil(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE
                && activity.findViewById(R.id.checkInButton).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.checkedInView).getVisibility() == View.VISIBLE);
        return activity;
    }
}
