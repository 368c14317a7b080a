/*
 * Holds the choices made during one reservation flow: city, date, service or practitioner,
 * appointment and child id, plus flags for how far the flow has got. Screens share one instance
 * through PoTeApp.getSingleton. Getters return the stored objects themselves. The three mark
 * methods only ever set their flags to true, and this class has no way to reset them.
 */
package fi.solrato.mobiili.android.reservation;

import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.reservation.requests.Practitioner;
import fi.solrato.mobiili.android.reservation.requests.Services;

import java.util.Calendar;

import app.util.DateUtils;

public class ReservationState {
    private Cities.Element selectedCity;
    /**
     * A private copy of the chosen day, set only through setDate and null until then.
     */
    private Calendar date;
    /**
     * The ISO text of date, computed once in setDate so it stays in step with date.
     */
    private String dateText;
    private Practitioner selectedPractitioner;
    private Services.Element selectedService;
    private Appointments.Appointment selectedAppointment;
    private String childId;
    private boolean confirmed;
    private boolean dataLoaded;
    private boolean finished;
    private boolean occupational;

    String getChildId() {
        return childId;
    }

    Calendar getDate() {
        return date;
    }

    public Cities.Element getCity() {
        return selectedCity;
    }


    /**
     * Adds days to a copy of date, so the stored date stays unchanged, and formats the result.
     * Month ends roll over, so an offset of 1 from the 31st gives the 1st of the next month, and
     * negative values go backwards. setDate must have run first.
     */
    String getDateOffsetText(int days) {
        Calendar temp = Calendar.getInstance();
        temp.setTime(date.getTime());
        temp.add(Calendar.DAY_OF_MONTH, days);
        return DateUtils.isoDateFormat.format(temp);
    }

    Practitioner getPractitioner() {
        return selectedPractitioner;
    }

    Services.Element getService() {
        return selectedService;
    }

    String getDateText() {
        return dateText;
    }

    Appointments.Appointment getAppointment() {
        return selectedAppointment;
    }

    boolean isConfirmed() {
        return confirmed;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    boolean isOccupational() {
        return occupational;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markDataLoaded() {
        dataLoaded = true;
    }

    public void markFinished() {
        finished = true;
    }

    void markConfirmed() {
        confirmed = true;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setOccupational(boolean occupational) {
        this.occupational = occupational;
    }

    public void setCity(Cities.Element selectedCity) {
        this.selectedCity = selectedCity;
    }

    /**
     * Copies the caller's time into a new Calendar, so later changes to the argument do not alter
     * the stored date.
     */
    public void setDate(Calendar date) {
        this.date = Calendar.getInstance();
        this.date.setTime(date.getTime());
        dateText = DateUtils.isoDateFormat.format(date);
    }

    public void setPractitioner(Practitioner selectedPractitioner) {
        this.selectedPractitioner = selectedPractitioner;
    }

    public void setService(Services.Element selectedService) {
        this.selectedService = selectedService;
    }

    void setAppointment(Appointments.Appointment selectedAppointment) {
        this.selectedAppointment = selectedAppointment;
    }
}
