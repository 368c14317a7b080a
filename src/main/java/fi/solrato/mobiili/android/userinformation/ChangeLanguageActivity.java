/*
 * Lets the user choose the UI language among Finnish, Swedish and English with three radio
 * buttons, preselecting the one that matches the active locale. Selecting a button sets the locale
 * from its tag, invalidates the cached request singletons so later fetches are made afresh, and
 * refreshes the label text. The screen overrides the base login check, and when it finishes it
 * calls logout if the session is logged in and a device id is stored.
 */
package fi.solrato.mobiili.android.userinformation;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.AllServices;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.reservation.requests.ClinicDetails;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.reservation.requests.AppointmentRequest;
import fi.solrato.mobiili.android.reservation.requests.Appointments;
import fi.solrato.mobiili.android.reservation.requests.ServiceContentRequest;
import fi.solrato.mobiili.android.session.Session;

import app.base.BaseActivity;
import app.util.LocaleUtils;
import app.util.PrefsStore;
import app.util.StringUtils;

import auth.LogoutRequest;

public class ChangeLanguageActivity extends BaseActivity {

    private TextView languageText;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected boolean shouldSkipLoginCheck() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_language);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        languageText = findViewById(R.id.lc_language_info);

        RadioButton finnish = findViewById(R.id.lc_fi_button);
        RadioButton swedish = findViewById(R.id.lc_sv_button);
        RadioButton english = findViewById(R.id.lc_en_button);

        // English is the fallback whenever neither Finnish nor Swedish is active.
        if (LocaleUtils.isFinnishActive()) {
            finnish.setChecked(true);
        } else if (LocaleUtils.isSwedishActive()) {
            swedish.setChecked(true);
        } else {
            english.setChecked(true);
        }

        // Listeners are attached only after the initial setChecked, so preselecting a button does
        // not change the locale or clear the caches.
        finnish.setOnCheckedChangeListener(this::onFinnishSelected);
        swedish.setOnCheckedChangeListener(this::onSwedishSelected);
        english.setOnCheckedChangeListener(this::onEnglishSelected);
    }

    @Override
    protected void onPause() {
        // isFinishing tells leaving the screen apart from other pauses; logout runs only when a
        // session is logged in and a non-blank device id is stored.
        if (isFinishing()
                && PoTeApp.getSingleton(Session.class).isLoggedIn()
                && StringUtils.isNotBlank(PrefsStore.getStringPref("pt.la.deviceId"))) {
            PoTeApp.getSingleton(LogoutRequest.class).logout();
        }

        super.onPause();
    }

    private void onFinnishSelected(CompoundButton button, boolean selected) {
        // Calls with selected false are ignored, so only a button becoming checked changes the
        // locale.
        if (selected) {
            LocaleUtils.setLocaleFromTag("fi_FI");
            clearCaches();
            refreshLanguageLabel();
        }
    }

    private void onSwedishSelected(CompoundButton button, boolean selected) {
        if (selected) {
            LocaleUtils.setLocaleFromTag("sv_SE");
            clearCaches();
            refreshLanguageLabel();
        }
    }

    private void onEnglishSelected(CompoundButton button, boolean selected) {
        if (selected) {
            LocaleUtils.setLocaleFromTag("en_US");
            clearCaches();
            refreshLanguageLabel();
        }
    }

    private void refreshLanguageLabel() {
        // The text is looked up through the application context rather than through this
        // activity's resources.
        languageText.setText(PoTeApp.getAppContext().getString(R.string.lc_ui_language));
    }

    /**
     * Invalidates cached request data after the language has been changed.
     */
    private void clearCaches() {
        // Seven request singletons are invalidated; any request type not listed here keeps
        // whatever it had loaded before the switch.
        PoTeApp.getSingleton(PractitionerDetails.class).invalidate();
        PoTeApp.getSingleton(AppointmentRequest.class).invalidate();
        PoTeApp.getSingleton(Appointments.class).invalidate();
        PoTeApp.getSingleton(ClinicDetails.class).invalidate();
        PoTeApp.getSingleton(ServiceContentRequest.class).invalidate();
        PoTeApp.getSingleton(AllServices.class).invalidate();
        PoTeApp.getSingleton(Cities.class).invalidate();
    }
}
