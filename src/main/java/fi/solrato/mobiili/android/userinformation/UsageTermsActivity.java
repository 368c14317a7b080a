/*
 * Shows the register description and usage rights from HTML-formatted string resources, a fixed
 * version label, and a link to the open-source licenses screen.
 */
package fi.solrato.mobiili.android.userinformation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import fi.solrato.mobiili.android.R;

public class UsageTermsActivity extends BaseActivity {
    /**
     * Up closes the screen directly, since there is nothing to save.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Returns true so the base activity skips its login check for this screen.
     */
    @Override
    protected boolean shouldSkipLoginCheck() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_terms);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setHtmlText(R.id.registerTitle, R.string.usage_terms_register);
        setHtmlText(R.id.registerDetails1, R.string.usage_terms_register_details_1);
        setHtmlText(R.id.registerDetails2, R.string.usage_terms_register_details_2);
        setHtmlText(R.id.registerDetails3, R.string.usage_terms_register_details_3);
        setHtmlText(R.id.registerDetails4, R.string.usage_terms_register_details_4);
        // This resource takes three format arguments, each passed as 12.
        setHtmlText(R.id.registerDetails5, R.string.usage_terms_register_details_5,
                12,
                12,
                12);
        setHtmlText(R.id.registerDetails6, R.string.usage_terms_register_details_6);
        setHtmlText(R.id.registerDetails7, R.string.usage_terms_register_details_7);
        setHtmlText(R.id.registerDetails8, R.string.usage_terms_register_details_8);

        setHtmlText(R.id.usageTitle, R.string.usage_terms_rights);
        setHtmlText(R.id.usageDetails1, R.string.usage_terms_rights_details_1);
        setHtmlText(R.id.usageDetails2, R.string.usage_terms_rights_details_2);

        ((TextView) findViewById(R.id.version)).setText("2.5");
        findViewById(R.id.openSourceDetails).setOnClickListener(c -> onLicensesClick(c));
    }

    private void onLicensesClick(View view) {
        // The title is set before the licenses activity starts so its screen uses the localized
        // string.
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.usage_terms_open_source_license));
        startActivity(new Intent(this, OssLicensesMenuActivity.class));
    }

    /**
     * Formats the string resource with formatArgs, parses the result as HTML with flags 0, and
     * sets LinkMovementMethod so links in the text respond to taps.
     */
    private void setHtmlText(int id, int resId, Object... formatArgs) {
        String text = getString(resId, formatArgs);
        TextView view = findViewById(id);
        view.setText(Html.fromHtml(text, 0));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
