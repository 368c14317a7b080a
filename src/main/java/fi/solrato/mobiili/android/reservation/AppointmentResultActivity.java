/*
 * Shows one appointment and, depending on its state, lets the user add it to the calendar, cancel
 * it or check in. It has two entry modes. With no webCode and an apptId of 0, the appointment is
 * the one held by ReservationState and is bound once in onCreate. Otherwise onResume reloads it
 * from AppointmentRequest on every resume until check-in succeeds, and bindAppointmentViews
 * decides the role of the single action button. A successful check-in code is stored in
 * CheckInCache under the appointment's ptr, so a later bind shows the checked-in state straight
 * away.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.AppointmentDeleteRequest;
import fi.solrato.mobiili.android.reservation.requests.AppointmentRequest;
import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.CheckIn;
import fi.solrato.mobiili.android.reservation.requests.ClinicDetails;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.Calendar;
import java.util.TimeZone;

import app.base.BaseActivity;
import operation.ResultCallback;
import operation.ResultListener;
import app.util.DateUtils;
import app.util.StringUtils;

public class AppointmentResultActivity extends BaseActivity {
	
	/**
	 * Reloads the appointment through loadAppointment. It is posted on checkInButton by
	 * scheduleRetry and removed again in onDestroy.
	 */
	private Runnable retryTask;
	
	private Appointments.Appointment appointment;
	
	/**
	 * webCode being null together with apptId being 0 marks the just-made appointment from
	 * ReservationState, and every branch on the mode tests both values.
	 */
	private String webCode;
	private int apptId;
	
	/**
	 * Stays null until the clinic details fetch in bindAppointmentViews succeeds. Until then
	 * addToCalendar and formatLocation fall back to the clinic's own address.
	 */
	private ClinicDetails.Details details;
	
	/**
	 * Once true, onResume stops reloading the appointment, so the checked-in view is not rebound
	 * away.
	 */
	private boolean checkedIn;
	
	private View loadingView;
	/**
	 * Assigned only in bindAppointmentViews, so it is null before the first bind; onDestroy checks
	 * for that.
	 */
	private TextView checkInButton;
	private TextView statusText;
	private View calendarButton;
	private View extraView;
	private TextView hintText;
	
	private View checkedInView;
	private TextView checkInCodeText;
	
	private String childId;
	
	private void onAddToCalendarClicked(View v) {
		addToCalendar();
	}
	
	/**
	 * Both the "beginTime"/"dtstart" pair and the "endTime"/"dtend" pair are filled with the same
	 * millisecond values. The end is the start plus the length in minutes, e.g. a 10:00 start with
	 * lengthMinutes 30 gives an end of 10:30.
	 */
	private void addToCalendar() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		
		intent.putExtra("title", getString(R.string.title_personal_reservation));
		intent.putExtra("description", appointment.getPractitioner().getName());
		// Uses ", " instead of a line break because the location is a single calendar field.
		intent.putExtra("eventLocation", formatLocation(appointment.getClinic(), details, ", "));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(appointment.getStartingAt());
		intent.putExtra("beginTime", calendar.getTimeInMillis());
		intent.putExtra("dtstart", calendar.getTimeInMillis());
		
		// A fresh Calendar is used so that adding minutes does not shift the begin time, which has
		// already been read.
		calendar = Calendar.getInstance();
		calendar.setTime(appointment.getStartingAt());
		calendar.add(Calendar.MINUTE, appointment.getLengthMinutes());
		intent.putExtra("endTime", calendar.getTimeInMillis());
		intent.putExtra("dtend", calendar.getTimeInMillis());
		
		intent.putExtra("eventTimezone", TimeZone.getDefault().getID());
	    
		// Without a calendar app, startActivity throws and the click does nothing.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no calendar app available
		}
	}

	private void onCancelClicked(View v) {
		showCancelDialog();
	}
	
	private void showCancelDialog() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.cancel_generic_warning)
			.setPositiveButton(R.string.ok_cancel_appointment, (dialog, which) -> onCancelConfirmed(dialog, which))
			.setNegativeButton(R.string.go_back, null)
			.show();
	}
	
	private void onCancelConfirmed(DialogInterface dialog, int which) {
		cancelAppointment();
	}

	/**
	 * Hides the button while the request runs so the user cannot cancel twice. The button
	 * reappears on success and on error alike.
	 */
	private void cancelAppointment() {
		loadingView.setVisibility(View.VISIBLE);
		checkInButton.setVisibility(View.GONE);
		
		PoTeApp.getSingleton(AppointmentDeleteRequest.class).deleteAppointment(
					appointment.getPtr(), childId
					).subscribe(new ResultListener() {
			
			@Override
			public void onSuccess(Object result) {
				checkInButton.setVisibility(View.VISIBLE);
				
				loadingView.setVisibility(View.GONE);
				statusText.setText(R.string.appointment_canceled_text);
				setStatusIcon();
				statusText.setVisibility(View.VISIBLE);
				calendarButton.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);
				// After a cancel the same button now only closes the screen.
				checkInButton.setText(R.string.reservations);
				
				checkInButton.setOnClickListener(v -> onCloseClicked(v));
				
				// Clearing both ids switches the screen to the state-held mode, so a later
				// onResume no longer reloads the canceled appointment.
				webCode = null;
				apptId = 0;
			}
			
			@Override
			public void onError(CmdError err) {
				checkInButton.setVisibility(View.VISIBLE);
				
				loadingView.setVisibility(View.GONE);
				showErrorDialog(getString(R.string.appointment_cancel_error_text));
			}
		});
	}

	private void onCheckInClicked(View v) {
		checkIn();
	}

	private void onCloseClicked(View v) {
		finish();
	}
	
	/**
	 * The overlay covers the screen until either callback removes it. Error extra code 204 and
	 * extra code 422 get their own messages, and 422 also hides the button and shows the desk hint
	 * in its place. Any other error gets the generic check-in message.
	 */
	private void checkIn() {
		showOverlayView();
		PoTeApp.getSingleton(CheckIn.class).checkIn(appointment.getPtr(), childId)
				.subscribe(new ResultCallback<CheckIn.Data>() {
			
			@Override
			public void onError(CmdError err) {
				removeOverlayView();
				if (err.getExtraCode() == 204) {
					showErrorDialog(getString(R.string.check_in_no_appointment));
				} else if (err.getExtraCode() == 422) {
					showErrorDialog(getString(R.string.check_in_desk_error));
					checkInButton.setVisibility(View.GONE);
					hintText.setText(R.string.check_in_desk_error_body);
				} else {
					showErrorDialog(getString(R.string.check_in_error_text));
				}
			}
			
			@Override
			public void onSuccess(CheckIn.Data resp) {
				// Set first, so that onResume skips reloading from here on.
				checkedIn = true;
				removeOverlayView();
				statusText.setText(R.string.checked_in_text);
				setStatusIcon();
				calendarButton.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);
				checkInButton.setVisibility(View.GONE);
				
				checkedInView.setVisibility(View.VISIBLE);
				checkInCodeText.setText(resp.getInfo());
				
				// Same clinic-code rule as the cached checked-in branch of bindAppointmentViews,
				// so both paths look alike.
				String clinicId = appointment.getClinic().getCode();
				if ("2".equals(clinicId)) {
					extraView.setVisibility(View.GONE);
				}
				
				Animation anim = new ScaleAnimation(
						1.0f, 1.0f, // Start and end values for the X axis scaling
						0.0f, 1.0f); // Start and end values for the Y axis scaling
				anim.setDuration(250);
				
				checkedInView.startAnimation(anim);
				
				// Remembered per appointment so that a reopened screen shows this code without
				// another check-in request.
				CheckInCache.putCheckIn(appointment.getPtr(), resp.getInfo());
			}
		});
	}
	
	/**
	 * Puts the tick drawable at the start of the status text; if the drawable cannot be loaded,
	 * the text stays without an icon.
	 */
	private void setStatusIcon() {
		Drawable icon = AppCompatResources.getDrawable(this, R.drawable.tick_outlined_16);
		if (icon != null) {
			statusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}
	
	/**
	 * With details present, only their street and city are used, after lineBreak. If either is
	 * blank, nothing is appended and the clinic's own address is not used. Example: "Clinic" +
	 * "Street 1" + "City" with "\n" gives "Clinic\nStreet 1, City".
	 */
	private String formatLocation(Appointments.Clinic clinic, ClinicDetails.Details details, String lineBreak) {
		String loc = clinic.getName();
		if (details != null) {
			if (StringUtils.isNotBlank(details.getStreetAddress()) && StringUtils.isNotBlank(details.getCity())) {
				loc += lineBreak + details.getStreetAddress() + ", " + details.getCity();
			}
		} else if (StringUtils.isNotBlank(clinic.getAddress()) && StringUtils.isNotBlank(clinic.getCity())) {
			loc += lineBreak + clinic.getAddress() + ", " + clinic.getCity();
		}
		
		return loc;
	}
	
	/**
	 * Fires after 61 seconds. Because the reload binds again and binding schedules again while
	 * arrival is still disabled, this repeats until arrival is enabled or the activity is
	 * destroyed.
	 */
	private void scheduleRetry() {
		checkInButton.postDelayed(retryTask, 61*1000L);
	}
	
	private void loadAppointment() {
		// Invalidates the request before loading, which the onResume load does not do.
		PoTeApp.getSingleton(AppointmentRequest.class).invalidate();
		PoTeApp.getSingleton(AppointmentRequest.class).loadAppointment(webCode, apptId, childId).subscribe(new ResultCallback<Appointments.Appointment>() {
			@Override
			public void onSuccess(Appointments.Appointment result) {
				// The retry can finish after the activity is gone, so binding is skipped in that
				// case.
				if (isDestroyed()) {
					return;
				}
				appointment = result;
				bindAppointmentViews();
			}
		});
	}
	
	/**
	 * Can run several times for one activity (onResume, retries), so each branch sets the
	 * visibility and text it relies on. The location is first shown with the clinic's own address
	 * and is replaced once the clinic details arrive.
	 */
	private void bindAppointmentViews() {
		if (webCode != null || apptId != 0) {
			statusText.setText(R.string.checking_in_text);
		}
		
		((TextView) findViewById(R.id.doctorName)).setText(appointment.getPractitioner().getName());
		
		String date = DateUtils.getWeekdayShort(this, appointment.getStartingAt()) + " " + DateUtils.longDateFormat.format(appointment.getStartingAt());
		((TextView) findViewById(R.id.dateText)).setText(date);
		
		String time = DateUtils.timeFormat.format(appointment.getStartingAt());
		((TextView) findViewById(R.id.timeText)).setText(time);
		
		String duration = getString(R.string.health_check_duration_prefix) + " " + appointment.getLengthMinutes() + " min";
		((TextView) findViewById(R.id.durationText)).setText(duration);
		
		Appointments.Clinic clinic = appointment.getClinic();
		
		((TextView) findViewById(R.id.locationText)).setText(formatLocation(clinic, null, "\n"));
		
		calendarButton.setOnClickListener(v -> onAddToCalendarClicked(v));
		
		checkInButton = findViewById(R.id.checkInButton);
		checkInButton.setVisibility(View.VISIBLE);
		
		// The state-held, just-made appointment only offers a close button.
		if (webCode == null && apptId == 0) {
			setStatusIcon();
			checkInButton.setOnClickListener(v -> onCloseClicked(v));
		} else {
			//check if already checked in
			String checkInCode = CheckInCache.getCheckInText(appointment.getPtr());
			// A cached code wins over every other state, including a cancellable one.
			if (checkInCode != null) {
				checkedIn = true;
				statusText.setText(R.string.checked_in_text);
				setStatusIcon();
				calendarButton.setVisibility(View.GONE);
				hintText.setVisibility(View.GONE);
				checkInButton.setVisibility(View.GONE);
				
				checkedInView.setVisibility(View.VISIBLE);
				checkInCodeText.setText(checkInCode);
				
				String clinicId = appointment.getClinic().getCode();
				if ("2".equals(clinicId)) {
					extraView.setVisibility(View.GONE);
				}
			} else if (appointment.isCancellable()) {
				checkInButton.setText(R.string.cancel_appointment);
				checkInButton.setOnClickListener(v -> onCancelClicked(v));
			} else if (appointment.isSignUpInDesk()) {
				checkInButton.setVisibility(View.GONE);
				
				hintText.setText(R.string.check_in_desk_error_body);
			} else {
				checkInButton.setText(R.string.check_in);
				
				// While arrival is not accepted the button is greyed and has no click listener,
				// and a reload is scheduled to check again.
				if (!appointment.isArrivalEnabled()) {
					hintText.setText(R.string.arrival_not_accepted);
					checkInButton.setTextColor(getResources().getColor(R.color.dark_grey));
					
					scheduleRetry();
				} else {
					hintText.setText(R.string.click_when_arrive);
					checkInButton.setTextColor(getResources().getColor(R.color.white));
					
					checkInButton.setOnClickListener(v -> onCheckInClicked(v));
				}
			}
		}
		
		
		// When no practitioner details are found, the specialty in sentence case is shown in their
		// place.
		final PractitionerDetails.Details practitionerDetails = PoTeApp.getSingleton(PractitionerDetails.class)
				.findDetails(appointment.getPractitioner().getCode());
		
		if (practitionerDetails != null) {
			((TextView) findViewById(R.id.detailsText)).setText(practitionerDetails.getFullName());
			
			if (StringUtils.isNotBlank(practitionerDetails.getImageUrl())) {
				ImageView imageView = findViewById(R.id.doctorPic);
				Glide.with(this)
						.load(practitionerDetails.getImageUrl())
						.apply(RequestOptions.circleCropTransform()).into(imageView);
			}
		} else {
			((TextView) findViewById(R.id.detailsText)).setText(
					StringUtils.toSentenceCase(appointment.getSpecialty()));
		}
		
		// The fetch needs a clinic code, so a blank code keeps the address taken from the
		// appointment.
		if (StringUtils.isNotBlank(appointment.getClinic().getCode())) {
			PoTeApp.getSingleton(ClinicDetails.class).fetchDetails(appointment.getClinic().getCode())
					.subscribe(new ResultCallback<ClinicDetails.Details>() {
				@Override
				public void onSuccess(ClinicDetails.Details result) {
					details = result;
					((TextView) findViewById(R.id.locationText)).setText(formatLocation(appointment.getClinic(), details, "\n"));
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_reservation_result);
		
		loadingView = findViewById(R.id.loadingView);
		
		statusText = findViewById(R.id.statusText);
		calendarButton = findViewById(R.id.calendarView);
		hintText = findViewById(R.id.hintText);
		checkedInView = findViewById(R.id.checkedInView);
		checkInCodeText = findViewById(R.id.checkInCodeText);
		extraView = findViewById(R.id.extraView);
		
		// Only the state-held mode binds here; the other mode binds from onResume after loading.
		webCode = getIntent().getStringExtra("pt.ada.webCode");
		apptId = getIntent().getIntExtra("pt.ada.apptId", 0);
		childId = getIntent().getStringExtra("pt.ada.childId");
		
		String who = getIntent().getStringExtra("pt.ada.who");
		if (StringUtils.isNotBlank(who)) {
			TextView whoView = findViewById(R.id.forPerson);
			whoView.setVisibility(View.VISIBLE);
			whoView.setText(who);
		}
		
		if (webCode == null && apptId == 0) {
			appointment = PoTeApp.getSingleton(ReservationState.class).getAppointment();
			if (appointment != null) {
				bindAppointmentViews();
			} else {
				// With neither ids nor a held appointment there is nothing to show.
				finish();
			}
		}
		
		// Assigned after any bind in onCreate. This is harmless because scheduleRetry is reached
		// only in the id mode, which binds from onResume.
		retryTask = () -> loadAppointment();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops a pending retry from reloading and binding after destroy.
		if (checkInButton != null && retryTask != null) {
			checkInButton.removeCallbacks(retryTask);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from the calendar app or another screen refreshes the
		// state unless check-in already succeeded.
		if (!checkedIn && (webCode != null || apptId != 0)) {
			loadingView.setVisibility(View.VISIBLE);
			
			PoTeApp.getSingleton(AppointmentRequest.class).loadAppointment(webCode, apptId, childId).subscribe(new ResultCallback<Appointments.Appointment>() {
				@Override
				public void onError(CmdError err) {
					// A 404 status gets the not-found message. Every error closes the screen after
					// its dialog.
					if (err.getStatusCode() == 404) {
						showErrorDialogAndFinish(getString(R.string.appointment_not_found_text));
					} else {
						showErrorDialogAndFinish(getString(R.string.appointment_loading_error_text));
					}
				}
				
				@Override
				public void onSuccess(Appointments.Appointment result) {
					loadingView.setVisibility(View.GONE);
					
					appointment = result;
					if (isDestroyed()) {
						return;
					}
					bindAppointmentViews();
				}
			});
		}
	}

}
