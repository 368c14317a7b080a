/*
 * Lets the user pick a service or a practitioner for a reservation, either from the city's
 * services or by searching the full service catalogue and the practitioner list. Each onResume
 * reloads all data, and only when every request succeeds is the search field enabled and watched.
 * An empty field shows the city's selected services; any text filters the catalogue and the
 * practitioners. A tap stores the choice in the shared ReservationState and clears the other kind
 * of choice. It then returns RESULT_OK or opens MakeReservationActivity, depending on the launch
 * extra.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.util.StringUtils;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.AllServices;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.reservation.requests.ClinicDetails;
import fi.solrato.mobiili.android.reservation.requests.Practitioner;
import fi.solrato.mobiili.android.reservation.requests.PractitionersRequest;
import fi.solrato.mobiili.android.reservation.requests.Services;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import operation.ResultCallback;

public class ServiceSearchActivity extends BaseActivity implements ClickableViewHolder.ItemClickListener {
    private EditText searchField;
    private TextWatcher searchWatcher;
    private ContentLoadingProgressBar progressBar;
    private View emptyView;
    private SearchResultsAdapter adapter;
    /**
     * The selected city's services, shown while the field is empty; set by the second request in
     * loadData.
     */
    private List<Services.Element> services;
    /**
     * The full catalogue, sorted by title; searched when text is typed and also read by
     * resolveTitle.
     */
    private List<AllServices.Element> allServices;
    /**
     * Practitioners sorted by display name, searched alongside the catalogue.
     */
    private List<Practitioner> practitioners;
    /**
     * True when the activity was launched with the appointments-list extra; a selection then
     * returns a result instead of opening MakeReservationActivity.
     */
    private boolean fromAppointmentsList;

    /**
     * Expects text already trimmed and lowercased by the watcher, and matches it as a substring of
     * each Finnish-lowercased title or name. Example: typing " Lab" yields "lab", which finds a
     * title such as "Laboratory tests". Results keep the sorted order. The services shown here are
     * catalogue elements, so taps on them reach the AllServices branch of onItemClick.
     */
    private void filterResults(String text) {
        List<AllServices.Element> filteredServices = new ArrayList<>();
        List<Practitioner> filteredPractitioners = new ArrayList<>();
        for(AllServices.Element service : allServices) {
            if(service.getTitle().toLowerCase(PoTeApp.FINNISH).contains(text)) {
                filteredServices.add(service);
            }
        }
        for(Practitioner practitioner : practitioners) {
            if(practitioner.getDisplayName().toLowerCase(PoTeApp.FINNISH).contains(text)){
                filteredPractitioners.add(practitioner);
            }
        }
        adapter.showItems(filteredServices, filteredPractitioners);
    }

    /**
     * Called only at the end of the loadData chain, so by the time the field is enabled, services,
     * allServices and practitioners are all set for the filters.
     */
    private void attachTextWatcher() {
        searchField.setEnabled(true);
        // A reload after resume replaces the earlier watcher rather than adding another.
        searchField.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable != null) {
                    String text = editable.toString().trim().toLowerCase(PoTeApp.FINNISH);
                    // Whitespace-only input trims to empty and falls back to the city's services.
                    if (text.length() >= 1) {
                        filterResults(text);
                    } else {
                        showServicesOnly();
                    }
                }
            }
        };

        searchField.addTextChangedListener(searchWatcher);

        // Gives an empty field its first list without waiting for an edit.
        if(searchField.length() == 0) {
            showServicesOnly();
        }
    }

    /**
     * The requests run as a chain: cities, then services for the resolved city, then the full
     * catalogue, then practitioners. Each starts only after the previous one succeeds. Any failure,
     * or cities without elements, hides the progress bar and shows the empty view, and tapping that
     * view retries through onRetryClick.
     */
    private void loadData() {
        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);
        progressBar.show();
        emptyView.setVisibility(View.GONE);

        PoTeApp.getSingleton(Cities.class).fetchCities().subscribe(new ResultCallback<Cities.Content>() {
            @Override
            public void onSuccess(Cities.Content data) {
                if(data != null && data.getElements() != null) {
                    for(Cities.Element city : data.getElements()) {
                        // Replaces the stored city with the fetched element that has the same
                        // code, and keeps the stored one if none matches. A city must already be
                        // in ReservationState, or this comparison fails.
                        if(city.getCode().equals(reservationState.getCity().getCode())) {
                            reservationState.setCity(city);
                            break;
                        }
                    }

                    PoTeApp.getSingleton(Services.class).loadForCity(reservationState.getCity()).subscribe(new ResultCallback<Pair<ClinicDetails.Details, Services.Content>>() {
                        @Override
                        public void onSuccess(Pair<ClinicDetails.Details, Services.Content> data) {
                            // Only the Services part of the pair is used here.
                            services = data.second.getElements();
                            PoTeApp.getSingleton(AllServices.class).fetchServices().subscribe(new ResultCallback<AllServices.Content>() {
                                @Override
                                public void onSuccess(AllServices.Content data) {
                                    allServices = data.getElements();
                                    // The case-insensitive sort here, and the one on practitioners
                                    // below, makes search results appear alphabetically without
                                    // further sorting.
                                    Collections.sort(allServices, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
                                    PoTeApp.getSingleton(PractitionersRequest.class).loadPractitioners().subscribe(new ResultCallback<List<Practitioner>>() {
                                        @Override
                                        public void onSuccess(List<Practitioner> data) {
                                            practitioners = data;
                                            Collections.sort(practitioners, (a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
                                            progressBar.hide();
                                            attachTextWatcher();
                                        }

                                        @Override
                                        public void onError(CmdError error) {
                                            progressBar.hide();
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                @Override
                                public void onError(CmdError error) {
                                    progressBar.hide();
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onError(CmdError error) {
                            progressBar.hide();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });

                } else {
                    progressBar.hide();
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(CmdError error) {
                progressBar.hide();
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Prefers the catalogue title of the entry whose name equals the element's specialty. Example:
     * specialty S matches the catalogue entry named S, and that entry's title is returned. Falls
     * back to the element's own title when nothing matches or the catalogue has not loaded.
     */
    private String resolveTitle(Services.Element serviceElement) {
        String serviceTitle = serviceElement.getTitle();
        if(allServices != null) {

            for(AllServices.Element element : allServices) {
                if(element.getName().equals(serviceElement.getSpecialty())) {
                    serviceTitle = element.getTitle();
                    break;
                }
            }
        }
        return serviceTitle;
    }

    private void onRetryClick(View view) {
        loadData();
    }

    /**
     * Service and practitioner are kept mutually exclusive: setting one clears the other, here and
     * in onItemClick.
     */
    private void selectService(Services.Element service) {
        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);
        reservationState.setService(service);
        reservationState.setPractitioner(null);
        if(fromAppointmentsList) {
            // The watcher is removed first, so writing the chosen title into the field does not
            // trigger filtering while the screen exits.
            searchField.removeTextChangedListener(searchWatcher);
            searchField.setText(StringUtils.toSentenceCase(service.getTitle()));
            setResult(RESULT_OK);
            supportFinishAfterTransition();
        } else {
            // finish takes the search screen off the back stack, so going back from the
            // reservation screen skips it.
            startActivity(new Intent(this, MakeReservationActivity.class));
            finish();
        }
    }

    private void showServicesOnly() {
        // Only services flagged selected are shown, and an empty practitioner list drops that
        // section.
        List<Services.Element> filteredServices = new ArrayList<>();
        for(Services.Element service : services) {
            if(service.isSelected()) {
                filteredServices.add(service);
            }
        }
        adapter.showItems(filteredServices, new ArrayList<>());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_service);
        deferSharedElementTransition();

        searchField = findViewById(R.id.searchField);
        progressBar = findViewById(R.id.progressBar);
        emptyView = findViewById(R.id.emptyState);

        adapter = new SearchResultsAdapter(this, this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(adapter);

        // Defaults to false, so without the extra a selection opens MakeReservationActivity.
        fromAppointmentsList = getIntent().getBooleanExtra("pt.tsa.startedFromAppointmentsList",false);
        emptyView.setOnClickListener(this::onRetryClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every resume, including the first one after onCreate, so the lists are fetched
        // again whenever the user returns.
        loadData();
    }

    @Override
    public void onItemClick(int position, Object tag) {
        ReservationState reservationState = PoTeApp.getSingleton(ReservationState.class);

        // Tags come from SearchResultsAdapter: a Practitioner, a Services.Element for a city
        // service or an unwrapped sub item, or an AllServices.Element for a catalogue result. Any
        // other tag is ignored.
        if(tag instanceof Practitioner) {
            reservationState.setPractitioner((Practitioner) tag);
            reservationState.setService(null);
            if(fromAppointmentsList) {
                searchField.removeTextChangedListener(searchWatcher);
                searchField.setText(((Practitioner) tag).getDisplayName());
                setResult(RESULT_OK);
                supportFinishAfterTransition();
            } else {
                startActivity(new Intent(this, MakeReservationActivity.class));
                finish();
            }

        } else if (tag instanceof Services.Element) {
            Services.Element serviceElement = (Services.Element) tag;
            String serviceTitle = resolveTitle(serviceElement);

            // A fresh element is built, so the stored service carries the resolved catalogue title
            // together with the tapped element's specialty.
            Services.Element service = new Services.Element(serviceTitle, serviceElement.getSpecialty());
            selectService(service);

        } else if (tag instanceof AllServices.Element) {
            AllServices.Element element = (AllServices.Element) tag;
            // The catalogue name goes into the same constructor slot that the specialty fills in
            // the Services.Element branch.
            Services.Element service = new Services.Element(element.getTitle(), element.getName());
            selectService(service);
        }
    }
}
