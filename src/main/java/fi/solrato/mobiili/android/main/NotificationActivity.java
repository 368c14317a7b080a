/*
 * Shows information about notification settings with two buttons: one opens the system details
 * screen for this app, where its notifications can be changed, and the other only closes. Either
 * button finishes the activity.
 */
package fi.solrato.mobiili.android.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import app.base.BaseActivity;

public class NotificationActivity extends BaseActivity {
	public static String NOTIFICATION_INFO_SHOWN_KEY = "pt.ma.notificationInfoShown";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notification_settings);
		
		findViewById(R.id.notificationSettingsButton).setOnClickListener(this::openAppSettings);
		findViewById(R.id.notificationOkButton).setOnClickListener(this::closeNotification);
	}
	
	private void openAppSettings(View view) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The app-details settings action uses a package: URI built from this app's package name
		// to choose which app to show.
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
		// The activity is finished right away, so returning from the settings screen does not land
		// back here.
		finish();
	}
	
	private void closeNotification(View view) {
		finish();
	}
	
	@Override
	public boolean onEvent(EventQueue.Event event) {
		// No queue events needed for this activity
		return false;
	}
}
