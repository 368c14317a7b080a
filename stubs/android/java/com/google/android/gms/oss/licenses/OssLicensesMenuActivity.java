// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses, not
// served by Maven Central here). Shows the title set before it starts and a scrollable list of
// the open source libraries the app ships with their licences, built in code.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {

    /**
     * A fixed list in code; the library's screen lists the licences gathered from the app's
     * dependencies at build time.
     */
    private static final String[][] LICENSES = {
        {"AndroidX libraries", "Apache License 2.0"},
        {"Material Components for Android", "Apache License 2.0"},
        {"Glide", "BSD License, parts MIT License and Apache License 2.0"},
        {"OkHttp", "Apache License 2.0"},
        {"Okio", "Apache License 2.0"},
        {"Jackson", "Apache License 2.0"},
        {"AndroidSVG", "Apache License 2.0"},
        {"Kotlin Standard Library", "Apache License 2.0"},
    };

    private static String activityTitle;

    /** Sets the title of the screens started after this call. */
    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (activityTitle != null) {
            setTitle(activityTitle);
            TextView title = new TextView(this);
            title.setText(activityTitle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(0, 0, 0, padding);
            content.addView(title);
        }
        StringBuilder text = new StringBuilder();
        for (String[] license : LICENSES) {
            text.append(license[0]).append('\n').append(license[1]).append("\n\n");
        }
        TextView list = new TextView(this);
        list.setText(text.toString().trim());
        list.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.addView(list);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
