package fi.solrato.mobiili.android.main;

import android.app.Activity;
import android.os.Bundle;

import fi.solrato.mobiili.android.R;

/**
 * Tells the user that this version of the app can no longer be used and must be updated.
 */
public class VersionTooOldActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_too_old);
    }
}
