package fi.solrato.mobiili.android.main;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;

import fi.solrato.mobiili.android.R;


/**
 * The launcher: the front page for a new user.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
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
