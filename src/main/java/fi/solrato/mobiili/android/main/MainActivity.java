package fi.solrato.mobiili.android.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.util.PrefsStore;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.login.LoginActivity;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import fragments.HelpTermsFragment;

/**
 * The launcher: the front page for a new user; a registered user who is not logged in is sent to
 * the login screen.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        route();
    }

    @Override
    public boolean onEvent(EventQueue.Event event) {
        if (event instanceof Session.LoggedOutEvent) {
            route();
        }
        return super.onEvent(event);
    }

    private void route() {
        if (!PrefsStore.getBooleanPref("registration_done_2")) {
            show(new HelpTermsFragment());
        } else if (!PoTeApp.getSingleton(Session.class).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    private void show(Fragment page) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (current == null || current.getClass() != page.getClass()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commit();
        }
    }

    @Override
    protected boolean shouldSkipLoginCheck() {
        return true;
    }
}
