/*
 * Fetches the full practitioner list from the content API and keeps it as the default cached
 * result. findDetails searches that cached list by code and serves Practitioner.getDisplayName.
 * onSuccess dispatches an UpdateEvent on the app's EventQueue, so listeners learn that names and
 * details drawn from the cache may have changed.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import app.util.LocaleUtils;
import app.util.StringUtils;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.util.Collections;
import java.util.List;

import api.HttpMethod;

import parser.ListResponseParser;

public class PractitionerDetails extends NetworkOperationModel {

    /**
     * Detailed practitioner entry; the JSON "id" is the code that findDetails matches against.
     */
    static public class Details {
        @JsonProperty("id")
        private String mCode;
        @JsonProperty("lastName")
        private String mLastName;
        @JsonProperty("firstName")
        private String mFirstName;
        @JsonProperty("imageUrl")
        private String mImageUrl;
        @JsonProperty("jobTitle")
        private String mJobTitle;
        @JsonProperty("description")
        private String mDescription;
        @JsonProperty("specialtyDescription")
        private String mSpecialtyDescription;
        @JsonProperty("languages")
        private List<String> mLanguages;

        public String getCode() {
            return mCode;
        }

        /**
         * The plain description is used only when Finnish is active. With specialty "S" and
         * description "D", Finnish gives "S\n\nD" and any other locale gives "S". A blank
         * specialty gives "D" in Finnish and "" otherwise, and a null description counts as
         * absent.
         */
        public String getFullDescription() {
            String description = LocaleUtils.isFinnishActive() ? mDescription : null;
            return StringUtils.isNotBlank(mSpecialtyDescription) ?
                   mSpecialtyDescription + ((description != null) ? "\n\n" + description : "") :
                   (description != null) ? description : "";
        }

        public String getImageUrl() {
            String url = mImageUrl;
            if (url == null) {
                return null;
            }

            if (url.startsWith("//")) {
                mImageUrl = "https:" + mImageUrl;
            }

            return mImageUrl;
        }

        public String getJobTitle() {
            return mJobTitle;
        }

        public List<String> getLanguages() {
            return mLanguages;
        }

        /**
         * Joins the first and last name with a space; a missing part prints as "null", as in "A
         * null".
         */
        public String getFullName() {
            return String.format("%s %s", mFirstName, mLastName);
        }
    }

    /**
     * Marker event with no data; as an inner class, each instance refers to the
     * PractitionerDetails that created it.
     */
    public class UpdateEvent implements EventQueue.Event { }

    public PractitionerDetails() {
        super(Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new ListResponseParser(new TypeReference<List<Details>>() {}));
    }

    /**
     * Scans the cached list in order and returns the first case-insensitive code match. Before any
     * successful fetch the cache is not a List, so the loop runs over an empty list and returns
     * null; null also means no match.
     */
    public Details findDetails(String code) {
        for (Object details : getDefaultCached() instanceof List ?
                              (List) getDefaultCached() :
                              Collections.emptyList()) {
            if (code.equalsIgnoreCase(((Details) details).getCode())) {
                return (Details) details;
            }
        }

        return null;
    }

    /**
     * The path is set on each call, just before the default fetch.
     */
    public OperationCacheEntry fetchPractitioners() {
        setUrl("content-api/content/practitioners");
        return fetchDefault();
    }

    @Override
    protected void onSuccess(Object result) {
        PoTeApp.getSingleton(EventQueue.class).dispatch(new UpdateEvent());
    }

}
