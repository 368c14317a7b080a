/*
 * Lets the user pick a city for a new reservation and then either opens MakeReservationActivity or
 * returns to the caller. When not launched from the appointments list or user info, and with no
 * preset clinic code, a city already saved in UserPrefs skips the screen entirely. The city list
 * is fetched on each resume. With a preset code, the city carrying that code is chosen
 * automatically. A choice is written to ReservationState, and the launch flags decide whether the
 * prefs are updated and what happens next.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.List;

import app.base.BaseActivity;
import operation.ResultCallback;
import prefs.UserPrefs;
import androidx.appcompat.content.res.AppCompatResources;
import app.util.StringUtils;

public class LocationSelectionActivity extends BaseActivity {
	
	private GridView cityGrid;
	private ContentLoadingProgressBar progressBar;
	private View retryView;
	private List<Cities.Element> cities;
	
	private boolean fromAppointmentsList;
	private boolean fromUserInfo;
	private String presetClinicCode;
	
	private void onRetryClicked(View v) {
		loadCities();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fromAppointmentsList = getIntent().getBooleanExtra("pt.tsa.startedFromAppointmentsList", false);
		fromUserInfo = getIntent().getBooleanExtra("pt.lsa.startedFromUserInfo", false);
		presetClinicCode = getIntent().getStringExtra("pt.lsa.presetClinicCode");

		UserPrefs prefs = PoTeApp.getSingleton(UserPrefs.class);

		// All four conditions must hold to skip the picker. Calling finish() inside onCreate keeps
		// onResume from running, so loadCities never touches the views that stay unset here.
		if (!fromUserInfo && !fromAppointmentsList &&
				StringUtils.isEmpty(presetClinicCode) && StringUtils.isNotBlank(prefs.getCityName())) {
			PoTeApp.getSingleton(ReservationState.class).setCity(
					new Cities.Element(prefs.getCityName(), prefs.getCityCode()));

			Intent intent = new Intent(this, MakeReservationActivity.class);
			startActivity(intent);

			finish();
		} else {
			setContentView(R.layout.activity_location_selection);

			// Both callers expect a finished result rather than back navigation, so the back
			// button is hidden for them.
			if (fromAppointmentsList || fromUserInfo) {
				findViewById(R.id.backButton).setVisibility(View.GONE);
			}

			cityGrid = findViewById(R.id.cityGrid);
			cityGrid.setOnItemClickListener((parent, view, position, id) -> onCityItemClicked(parent, view, position, id));

			progressBar = findViewById(R.id.progressBar);
			retryView = findViewById(R.id.retryView);
			retryView.setOnClickListener(v -> onRetryClicked(v));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		loadCities();
	}
	
	/**
	 * Remembers the city so that the next plain launch can skip this screen.
	 */
	private void storeCityPreferences(Cities.Element city) {
		UserPrefs prefs = PoTeApp.getSingleton(UserPrefs.class);

		prefs.setCityName(city.getTitle());
		prefs.setCityCode(city.getCode());
	}
 	
	/**
	 * Shows the progress bar and hides retry before each fetch. On error the retry view comes back
	 * and calls this again.
	 */
	private void loadCities() {
		progressBar.show();
		retryView.setVisibility(View.GONE);
		
		PoTeApp.getSingleton(Cities.class).fetchCities().subscribe(new ResultCallback<Cities.Content>() {
			
			@Override
			public void onSuccess(Cities.Content result) {
				// With a preset code the grid is filled only when no city has that code. Otherwise
				// that city is selected and the reservation starts.
				if (presetClinicCode != null) {
					List<Cities.Element> cityElements = result.getElements();

					Cities.Element clinic = null;
					for (Cities.Element candidate : cityElements) {
						if (candidate.getCode().equals(presetClinicCode)) {
							clinic = candidate;
							break;
						}
					}

					if (clinic != null) {
						ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);
						reservationState.setCity(new Cities.Element(clinic.getName(), clinic.getCode()));

						// A preset choice saves the city to prefs only when no city name has been
						// saved yet, so an earlier choice is kept.
						if (StringUtils.isEmpty(PoTeApp.getSingleton(UserPrefs.class).getCityName())) {
							storeCityPreferences(clinic);
						}

						Intent intent = new Intent(LocationSelectionActivity.this, MakeReservationActivity.class);
						startActivity(intent);

						finish();
						return;
					}
				}
				progressBar.hide();
				cities = result.getElements();
				cityGrid.setAdapter(new CityAdapter(LocationSelectionActivity.this, cities));
			}
			
			@Override
			public void onError(CmdError err) {
				progressBar.hide();
				retryView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void onCityItemClicked(AdapterView parent, View view, int position, long id) {
		ReservationState state = PoTeApp.getSingleton(ReservationState.class);
		// The position indexes the same list the adapter was built from, which is stored in cities
		// on every successful load.
		Cities.Element city = cities.get(position);
		state.setCity(city);
		
		// The appointments list launched this screen for a result, so RESULT_OK is set and the
		// flow is not restarted.
		if (fromAppointmentsList) {
			//invalidate whatever was chosen before
			state.setService(null);
			state.setPractitioner(null);
			
			setResult(RESULT_OK);
		} else {
			// From user info the city is only saved to prefs; otherwise the reservation flow
			// starts as well.
			if (!fromUserInfo) {
				Intent intent = new Intent(this, MakeReservationActivity.class);
				startActivity(intent);
			}

			storeCityPreferences(city);
		}
		
		finish();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
	
	
	
	/**
	 * Renders each city as a text item with its icon above the title. convertView is reused when
	 * given.
	 */
	private class CityAdapter extends BaseAdapter {
		
		private Context context;
		private List<Cities.Element> cities;
		
		CityAdapter(Context context, List<Cities.Element> cities) {
			this.context = context;
			this.cities = cities;
		}

		@Override
		public Cities.Element getItem(int position) {
			return cities.get(position);
		}
		
		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = (TextView) inflater.inflate(R.layout.city_grid_item, parent, false);
			}
			
			Cities.Element city = getItem(position);
			
			view.setText(city.getTitle());
			
			// Any icon name not matched below keeps the helsinki drawable, e.g. "pote_oulu" maps
			// to pote_oulu and an unknown name falls back to helsinki.
			int icon = R.drawable.pote_helsinki;
			switch (city.getIcon()) {
			case "pote_helsinki":
				icon = R.drawable.pote_helsinki;
				break;
			case "pote_kuopio":
				icon = R.drawable.pote_kuopio;
				break;
			case "pote_oulu":
				icon = R.drawable.pote_oulu;
				break;
			case "pote_tampere":
				icon = R.drawable.pote_tampere;
				break;
			case "pote_turku":
				icon = R.drawable.pote_turku;
				break;
			}
			
			Drawable iconDrawable = AppCompatResources.getDrawable(context, icon);
			// setCompoundDrawables uses the drawable's own bounds, so without this the icon would
			// be drawn with zero size.
			iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
			view.setCompoundDrawables(null, iconDrawable, null, null);
			
			return view;
		}
	}

}
