/*
 * Loads the message-of-the-day list through the Motds request, shows it in a divided vertical list
 * and lets the user mark every message as seen. onCreate sets up the toolbar and list, then
 * subscribes to the request. On success it keeps the list, fills the adapter and shows the OK
 * button only when some fetched id is not in the stored seen list. The button's handler,
 * acceptMotds, saves the current ids and closes the screen.
 */
package fi.solrato.mobiili.android.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.requests.Motds;

import app.base.BaseActivity;
import app.util.PrefsStore;

import java.util.List;
import java.util.stream.Collectors;

import operation.ResultCallback;

import ui.ListDivider;
import ui.MotdAdapter;

public class MotdActivity extends BaseActivity {
	/**
	 * Preference key for the list of message ids already accepted; onCreate reads it and
	 * acceptMotds writes it.
	 */
	public static String MOTDS_SHOWN_KEY = "pt.ma.motdsShown";
	/**
	 * Stays null until the request succeeds; acceptMotds reads it to know which ids to save.
	 */
	private List<Motds.Motd> motds;
	
	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar's up arrow behaves like the back key.
		onBackPressed();
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motd_view);
		
		//setup toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.motdOkButton).setOnClickListener(this::acceptMotds);
		
		RecyclerView messageList = findViewById(R.id.motds);
		
		messageList.setLayoutManager(new LinearLayoutManager(this));
		int dividerColor = getResources().getColor(R.color.lightGrey, null);
		messageList.addItemDecoration(
			new ListDivider(this, dividerColor, LinearLayoutManager.VERTICAL, 16)
		);
		
		PoTeApp.getSingleton(Motds.class).requestMotds().subscribe(new ResultCallback<List<Motds.Motd>>() {
			@Override
			public void onSuccess(List<Motds.Motd> motds) {
				MotdActivity.this.motds = motds;
				
				MotdAdapter adapter = new MotdAdapter(motds, getApplicationContext());
				messageList.setAdapter(adapter);
				
				Button motdOkButton = findViewById(R.id.motdOkButton);
				
				// Show button if there is new motds that are not marked as read
				List<String> motdsAlreadyShown = PrefsStore.readObjectPref(MotdActivity.MOTDS_SHOWN_KEY, List.class);
				// A message counts as unseen when no seen list is stored or its id is absent from
				// it; for example stored [a, b] and fetched [a, b, c] counts 1, so the button is
				// shown.
				int countOfUnseenMotds = (int) motds.stream().map(motd -> {
								if (motdsAlreadyShown == null)
									return true;
								return !motdsAlreadyShown.contains(motd.getId());
				}).filter(e -> e == true).count();
				if (countOfUnseenMotds > 0) {
					motdOkButton.setVisibility(View.VISIBLE);
				} else
					motdOkButton.setVisibility(View.INVISIBLE);
			}
		});
		
	}
	
	private void acceptMotds(View view) {
		// If the request has not succeeded yet, nothing is saved and the screen just closes.
		if (this.motds != null) {
			List<String> motdIds = this.motds.stream().map(Motds.Motd::getId).collect(Collectors.toList());
			PrefsStore.putObject(MotdActivity.MOTDS_SHOWN_KEY, motdIds);
		}
		finish();
	}
}
