/*
 * Shows a help screen whose HTML message has clickable links and whose up arrow acts like back.
 * The call button gets a click handler only when the device has telephony and a ready SIM, and a
 * click opens the dialer with a fixed number rather than placing the call.
 */
package fi.solrato.mobiili.android.frontpage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;

import app.util.StringUtils;

import app.base.BaseActivity;

public class HelpActivity extends BaseActivity {

    /**
     * Empty numbers are ignored, and the "tel:" scheme is added only when it is missing, so "0123"
     * and "tel:0123" give the same dial URI; ACTION_DIAL only fills in the dialer, so no call
     * permission is involved.
     */
    private void dial(String number) {
        if (StringUtils.isEmpty(number)) {
            return;
        }

        Intent intent;
        if (number.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        }
        startActivity(intent);
    }

    private boolean hasSimCard() {
        boolean hasFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasFeature) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A null manager or any SIM state other than READY counts as having no SIM.
            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                return true;
            }
        }
        return false;
    }

    private void onCallClick(View v) {
        dial("tel:+3580000000");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_help);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView messageView = findViewById(R.id.message);
        messageView.setText(Html.fromHtml(getString(R.string.help_message), 0));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Without a ready SIM no listener is set here, so tapping the button runs no code from
        // this class.
        if (hasSimCard()) {
            findViewById(R.id.callButton).setOnClickListener(v -> onCallClick(v));
        }
    }
}
