/*
 * Shows the appointment held in the shared ReservationState and lets the user either book it or go
 * back to change the choice. onCreate fills the views from the appointment, from cached
 * practitioner details when there are any, and from clinic details once they are fetched. Without
 * an appointment the screen closes at once. Booking submits appointmentId through MakeAppointment
 * and, on success, opens AppointmentResultActivity and updates the reservation, chat and session
 * singletons. Failures are mapped by error code or message text to dialogs, and the slot-related
 * cases invalidate the cached Appointments and AppointmentDates.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import app.base.BaseActivity;

import app.util.DateUtils;
import app.util.StringUtils;

import fi.solrato.mobiili.android.BuildConfig;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.AppointmentDates;
import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.ClinicDetails;
import fi.solrato.mobiili.android.reservation.requests.MakeAppointment;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.util.CmdError;

import operation.ResultCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class AppointmentDetailsActivity extends BaseActivity {

    /**
     * Pointer of the displayed appointment, set in onCreate and sent by bookAppointment; it stays
     * 0 when there is no appointment, and in that case the book button never gets a listener.
     */
    private int appointmentId;

    /**
     * True only when the device reports telephony and the SIM is in the ready state; showError
     * uses this to decide whether to offer the call button.
     */
    private boolean hasSim() {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // getSystemService can return null, and that case counts as having no SIM.
            return (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);

        }
        return false;
    }

    @SuppressWarnings("UNUSED_PARAMETER")
    private void onBookingConfirmed(ReservationState model, Appointments.Appointment appointment, View v) {
        model.setService(null);
        model.setPractitioner(appointment.getPractitioner());
        finish();
    }

    @SuppressWarnings("UNUSED_PARAMETER")
    private void onBookClicked(View v) {
        bookAppointment();
    }

    @SuppressWarnings("UNUSED_PARAMETER")
    private void onErrorDismissed(DialogInterface dialog, int which) {
        errorDialog = null;
        finish();
    }

    /**
     * ACTION_DIAL only opens the dialer with the fixed number filled in and does not place the
     * call; the screen then closes.
     */
    private void onCallClinic(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+358100000000"));
        startActivity(intent);
        finish();
    }


    @SuppressWarnings("NullableProblems")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_details);

        // The appointment comes from the shared reservation singleton, not from the intent; when
        // none is selected, the else branch finishes immediately.
        final ReservationState model = PoTeApp.getSingleton(ReservationState.class);
        final Appointments.Appointment appointment = model.getAppointment();
        if (appointment != null) {
            // Called before the views are filled; the image view below takes the appointment's
            // unique id as its transition name.
            deferSharedElementTransition();
            appointmentId = appointment.getPtr();
            TextView practitionerName = findViewById(R.id.practitioner_name);
            practitionerName.setText(appointment.getPractitioner().getName());

            // The date line is the short weekday, one space, then the long date format of the same
            // start time.
            String theDateAndTime = DateUtils.getWeekdayShort(this, appointment.getStartingAt())
                    + " " + DateUtils.longDateFormat.format(appointment.getStartingAt());
            TextView date = findViewById(R.id.appointment_date_and_time);
            date.setText(theDateAndTime);

            String theTime = DateUtils.timeFormat.format(appointment.getStartingAt());
            TextView time = findViewById(R.id.appointment_time);
            time.setText(theTime);

            // The length line is the localised title, a space, the minutes and "min"; 30 minutes
            // gives "<title> 30 min".
            String theLength = this.getString(R.string.length_title) + " " +
                    appointment.getLengthMinutes() + " min";
            TextView length = findViewById(R.id.appointment_length);
            length.setText(theLength);

            TextView clinicAddress = findViewById(R.id.clinic_address);
            // First built from the appointment's own clinic fields (details null); it is
            // overwritten if the clinic details fetch below succeeds.
            clinicAddress.setText(formatLocation(appointment.getClinic(), null));

            TextView clinicName = findViewById(R.id.clinic_name);
            clinicName.setText(appointment.getClinic().getName());

            findViewById(R.id.appointment_change_button)
                    .setOnClickListener(v -> onBookingConfirmed(model, appointment, v));

            findViewById(R.id.appointment_book_button)
                    .setOnClickListener(this::onBookClicked);

            ImageView imageView = findViewById(R.id.practitioner_image);

            ViewCompat.setTransitionName(imageView, appointment.getUniqueId());

            // Practitioner details are looked up by practitioner code. When they are missing, the
            // else branch shows the appointment's specialty in sentence case as the title instead.
            PractitionerDetails.Details practitionerDetails = PoTeApp.getSingleton(PractitionerDetails.class).findDetails(appointment.getPractitioner().getCode());
            if (practitionerDetails != null) {
                TextView practitionerDescription = findViewById(R.id.practitioner_description);
                practitionerDescription.setText(practitionerDetails.getFullDescription());

                TextView professionalTitle = findViewById(R.id.practitioner_professional_title);
                professionalTitle.setText(practitionerDetails.getJobTitle());

                // The languages header appears only for a non-empty list, and names are joined
                // with a comma and a space; ["fi", "sv"] gives "fi, sv".
                if (practitionerDetails.getLanguages() != null && practitionerDetails.getLanguages().size() > 0) {
                    findViewById(R.id.language_header_text_view).setVisibility(View.VISIBLE);

                    StringBuilder languageNames = new StringBuilder();
                    for (String s : practitionerDetails.getLanguages()) {
                        if (languageNames.length() > 0) {
                            languageNames.append(", ");
                        }
                        languageNames.append(s);
                    }
                    TextView languages = findViewById(R.id.practitioner_languages);
                    languages.setText(languageNames);
                }

                // The image loads only for a non-blank URL, cropped to a circle, into the view
                // that carries the transition name.
                if (StringUtils.isNotBlank(practitionerDetails.getImageUrl())) {
                    RequestOptions opt = RequestOptions.circleCropTransform();
                    Glide.with(this).load(practitionerDetails.getImageUrl()).apply(opt).into(imageView);
                }

            } else {
                TextView title = findViewById(R.id.practitioner_professional_title);
                title.setText(StringUtils.toSentenceCase(appointment.getSpecialty()));
            }

            // Details are requested only for a non-blank clinic code. Only onSuccess is handled,
            // so on failure the address built earlier from the appointment stays.
            if (StringUtils.isNotBlank(appointment.getClinic().getCode())) {

                PoTeApp.getSingleton(ClinicDetails.class).fetchDetails(appointment.getClinic().getCode())
                        .subscribe(new ResultCallback<ClinicDetails.Details>() {
                            @Override
                            public void onSuccess(ClinicDetails.Details details) {
                                final TextView clinicLocationView = findViewById(R.id.clinic_address);
                                clinicLocationView.setText(buildClinicLocation(AppointmentDetailsActivity.this,
                                        appointment.getClinic(), details));
                            }
                        });
            }

        } else {
            finish();
        }
    }

    static String buildClinicLocation(AppointmentDetailsActivity context,
                                      Appointments.Clinic clinic,
                                      ClinicDetails.Details details) {
        return context.formatLocation(clinic, details);
    }

    private void bookAppointment() {
        // The overlay covers the screen until one of the two callbacks removes it.
        showOverlayView();
        final ReservationState model = PoTeApp.getSingleton(ReservationState.class);
        // Sends the stored pointer with the occupational flag and child id from the reservation
        // state; the third argument is always null here.
        PoTeApp.getSingleton(MakeAppointment.class).submit(appointmentId, model.isOccupational(), null, model.getChildId()).
                subscribe(new ResultCallback<MakeAppointment.AppointmentResult>() {
                    @Override
                    public void onError(CmdError error) {
                        removeOverlayView();

                        // Checked in order: this code, then a phrase in the error text, then
                        // ERR_RESERVATION_FAILED, then anything else. The first two use showError
                        // below, whose OK button closes the screen. The first three also
                        // invalidate the cached Appointments and AppointmentDates so the slot
                        // lists reload.
                        if ("ERR_TOO_MANY_RESERVATIONS".equals(error.getCodeString())) {

                            PoTeApp.getSingleton(Appointments.class).invalidate();
                            PoTeApp.getSingleton(AppointmentDates.class).invalidate();

                            showError(getString(R.string.too_many_rearvations_for_appointment_time_error));

                        } else if (error.getErrorString() != null
                                && error.getErrorString().contains("ietoihisi on merkitty")) {

                            // Reached when the error text contains the matched phrase; a null text
                            // skips this case before contains is called.
                            PoTeApp.getSingleton(Appointments.class).invalidate();
                            PoTeApp.getSingleton(AppointmentDates.class).invalidate();

                            showError(getString(R.string.already_reserved_spot_for_time_slot_error));

                        } else if ("ERR_RESERVATION_FAILED".equals(error.getCodeString())) {

                            PoTeApp.getSingleton(Appointments.class).invalidate();
                            PoTeApp.getSingleton(AppointmentDates.class).invalidate();

                            // The only case that calls showErrorDialogAndFinish; unmatched errors
                            // fall through to the plain showErrorDialog without clearing any
                            // cache.
                            showErrorDialogAndFinish(getString(R.string.appointment_booking_error));
                        } else {
                            showErrorDialog(getString(R.string.appointment_booking_error));
                        }
                    }

                    @Override
                    public void onSuccess(MakeAppointment.AppointmentResult result) {
                        removeOverlayView();
                        // Order after success: start the result screen, mark the reservation
                        // confirmed, store the new web code as the chat note, move an
                        // ONGOING info state to FINISHED, lock the session, then close.
                        final Intent intent = new Intent(AppointmentDetailsActivity.this, AppointmentResultActivity.class);
                        // The child id is read from the reservation state and passed to the result
                        // screen before markConfirmed runs.
                        intent.putExtra("pt.ada.childId", PoTeApp.getSingleton(ReservationState.class).getChildId());
                        startActivity(intent);
                        PoTeApp.getSingleton(ReservationState.class).markConfirmed();
                        PoTeApp.getSingleton(ChatTaskModel.class).setNote(result.getWebCode());
                        Session session = PoTeApp.getSingleton(Session.class);
                        if (session.getCurrentInfoState() == Session.InfoState.ONGOING) {
                            session.setCurrentInfoState(Session.InfoState.FINISHED);
                        }
                        // The session is locked after every successful booking, whatever its info
                        // state.
                        session.setUnlocked(false);
                        finish();
                    }
                });
    }


    /**
     * Returns the clinic name, followed on a new line by "street, city" only when both parts are
     * non-blank. When details are given they are the only address source, so details with a blank
     * city show just the name even if the clinic has an address. For example, name Keskus, street
     * Katu 1 and city Oulu give "Keskus\nKatu 1, Oulu".
     */
    private String formatLocation(Appointments.Clinic clinic, ClinicDetails.Details details) {
        StringBuilder sb = new StringBuilder();
        sb.append(clinic.getName());

        if (details != null) {
            if (StringUtils.isNotBlank(details.getStreetAddress()) &&
                    StringUtils.isNotBlank(details.getCity())) {
                sb.append("\n");
                sb.append(details.getStreetAddress());
                sb.append(", ");
                sb.append(details.getCity());
            }
        } else {
            if (StringUtils.isNotBlank(clinic.getAddress()) &&
                    StringUtils.isNotBlank(clinic.getCity())) {
                sb.append("\n");
                sb.append(clinic.getAddress());
                sb.append(", ");
                sb.append(clinic.getCity());
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("JavadocReference")
    protected void showError(String message) {
        if (!isFinishing()) {
            final AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_button_string,
                            this::onErrorDismissed)
                    .setCancelable(false);
            if (hasSim()) {
                exitBuilder.setNegativeButton(R.string.call_clinic_button_text,
                        this::onCallClinic);
            }
            errorDialog = exitBuilder.show();
        } else {
            if (BuildConfig.DEBUG) {
                Log.i("BaseActivity", "Trying to show error, but activity is already finishing: " + this);
            }
        }
    }
}
