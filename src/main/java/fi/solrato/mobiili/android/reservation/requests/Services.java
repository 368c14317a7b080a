/*
 * Builds the reservation service menu for one city by fetching clinic details and grid content
 * together, then marking which menu entries the clinic offers. loadForCity stores the city before
 * calling fetch, because both sub-request helpers read that field. The CompositeRequest runs both
 * wrapped operation models and passes each result to ServiceDataCollector. Its collect method
 * marks an element or sub-item selected when one of its comma-separated specialties is an
 * available clinic specialty, then returns details and content as a pair. It implements
 * Session.SessionScoped, the interface that logout passes to PoTeApp.removeSingleton.
 */
package fi.solrato.mobiili.android.reservation.requests;

import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import network.CompositeRequest;
import operation.NetworkRequest;
import network.ResponseCollector;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.OperationModelWrapperOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Services extends OperationModel implements Session.SessionScoped {

    /**
     * Read-only view of a menu entry: its title and its nested entries.
     */
    public interface ElementAccess {
        String getTitle();
        List<Element> getSubItems();
    }

    /**
     * Set by loadForCity and read by both sub-request helpers; null until the first load.
     */
    private Cities.Element city;

    @SuppressWarnings("ConstantConditions")
    public static class Element implements ElementAccess {
        /**
         * Holds the action's meta map from JSON; getSpecialty reads its "specialty" key.
         */
        public static class Action {

            @JsonProperty("meta")
            private Map<String, String> mMeta;

            public Map<String,String> getMeta() {
                return mMeta;
            }

            /*package*/ static void setMetaOf(Action action, Map meta) {
                action.mMeta = meta;
            }

            /*package*/ static Map getMetaOf(Action action) {
                return action.mMeta;
            }
        }

        @JsonProperty("title")
        private String mTitle;
        @JsonProperty("icon")
        /*package*/ String mIcon;
        @JsonProperty("action")
        private Action mAction;

        @JsonProperty("subItems")
        private List<Element> mSubItems;

        /**
         * Computed on the client from clinic availability, never read from or written to JSON.
         */
        @JsonIgnore
        private boolean selected;

        public Element() {

        }

        /**
         * Builds an entry in code whose action meta maps "specialty" to the given value, so
         * getSpecialty returns it.
         */
        public Element(String title, String specialty) {
            mTitle = title;
            mAction = new Action();
            Action.setMetaOf(mAction, new HashMap<>());
            Action.getMetaOf(mAction).put("specialty", specialty);
        }

        @Override
        public List<Element> getSubItems() {
            return mSubItems;
        }

        public String getIcon() {
            return mIcon != null ? mIcon : "";
        }

        public String getSpecialty() {
            // Returns null when there is no action or no meta map. A value may list several names
            // separated by commas.
            if (mAction != null && mAction.mMeta != null) {
                return mAction.mMeta.get("specialty");
            }
            return null;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @JsonIgnore
        public boolean isSelected() {
            // An entry with a sub-item list gets its state only from its sub-items, and its own
            // flag is ignored. For example, sub-items false and true give true, and an empty list
            // gives false.
            if (mSubItems != null) {
                for (Element sub: mSubItems) {
                    if (sub.isSelected()) {
                        return true;
                    }
                }
                return false;
            }
            return selected;
        }

        @JsonIgnore
        /*package*/void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static class Content {

        @JsonProperty("elements")
        private List<Element> mElements;

        public List<Element> getElements() {
            return mElements;
        }
    }

    /**
     * Both helpers read city, so they work only after loadForCity has set it.
     */
    private OperationCacheEntry clinicDetailsRequest() {
        return PoTeApp.getSingleton(ClinicDetails.class).fetchDetails(
                city.getCode());
    }

    private OperationCacheEntry serviceContentRequest() {
        return PoTeApp.getSingleton(ServiceContentRequest.class).loadContent(city);
    }

    /**
     * Stores each sub-result by its type, whatever order they arrive in; collect reads both.
     */
    private class ServiceDataCollector implements ResponseCollector {

        private ClinicDetails.Details details;
        private Content content;

        @Override
        public void onResult(NetworkRequest request, Object result) {
            if (result instanceof ClinicDetails.Details) {
                details = (ClinicDetails.Details)result;
            }
            else if (result instanceof Content) {
                content = (Content)result;
            }
        }

        @Override
        public Pair<ClinicDetails.Details, Content> collect() {
            for (Element element: content.getElements()) {
                // Specialty may list several names, e.g. "a,b"; the entry is selected if any
                // listed name is available at the clinic.
                // A group that only holds sub-items may have no specialty of its own.
                String[] allowed = element.getSpecialty() != null
                        ? element.getSpecialty().split(",") : new String[0];
                // determine active status for parent menu groups
                for (String group: allowed) {
                    // The break below leaves only this inner loop, so the remaining listed names
                    // are still checked; they can only set true again.
                    for (ClinicDetails.Specialty specialty: details.getSpecialties()) {
                        // Names must match exactly, including case and spaces. For example, "a, b"
                        // splits into "a" and " b", and " b" does not match "b".
                        if (specialty.getName().equals(group)) {
                            if (specialty.isAvailable()) {
                                // Selection is only ever set true here, never reset to false.
                                element.setSelected(true);
                                break;
                            }
                        }
                    }
                }
                if (element.getSubItems() != null) {
                    // determine active status for menu sub-items
                    for (Element item: element.getSubItems()) {
                        // Reuses the array for each sub-item's own specialty list, with the same
                        // matching rules as for the parent.
                        allowed = item.getSpecialty() != null
                                ? item.getSpecialty().split(",") : new String[0];
                        for (String group: allowed) {
                            for (ClinicDetails.Specialty specialty: details.getSpecialties()) {
                                if (specialty.getName().equals(group)) {
                                    if (specialty.isAvailable()) {
                                        item.setSelected(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The returned content is the same object whose entries were just marked.
            return Pair.create(details, content);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected NetworkRequest createCommand() {
        // A new collector per command, so results from an earlier run do not carry over.
        CompositeRequest command = new CompositeRequest(new ServiceDataCollector());
        // The helpers are passed as method references rather than called here; city must be set by
        // then.
        command.add(new OperationModelWrapperOperation(this::clinicDetailsRequest));
        command.add(new OperationModelWrapperOperation(this::serviceContentRequest));
        return command;
    }

    public OperationCacheEntry loadForCity(Cities.Element city) {
        this.city = city;
        // The city code is the key passed to fetch.
        return fetch(city.getCode());
    }
}
