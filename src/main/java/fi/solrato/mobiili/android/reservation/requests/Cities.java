/*
 * Loads the elements of a content-API grid into Content. Each entry carries a title, a text, an
 * icon name, a meta map holding a code and an optional action with its own meta. The URL, method
 * and parser are fixed in the constructor, so fetchCities only runs the default fetch. The
 * two-argument Element constructor builds an entry in code with just the title and code that
 * getTitle and getCode read.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import parser.JsonResponseParser;

public class Cities extends SessionOperationModel {

    static public class Element {
        @JsonProperty("action")
        private Action mAction;
        @JsonProperty("meta")
        private Map<String, String> mMeta;
        @JsonProperty("title")
        private String mTitle;
        @JsonProperty("text")
        private String mText;
        @JsonProperty("icon")
        private String mIcon;
        @JsonProperty("name")
        private String mName;

        public Element() {
            // Needed for Jackson
        }

        /**
         * Sets only the title and the meta "code": ("X", "7") gives getTitle "X" and getCode "7",
         * while getName and getActionName return null and getIcon returns "".
         */
        public Element(String city, String code) {
            mTitle = city;
            mMeta = new HashMap<>();
            mMeta.put("code", code);
        }

        static public class Action {
            @JsonProperty("meta")
            private Map<String, String> mMeta;

            public Map<String, String> getMeta() {
                return mMeta;
            }
        }

        /**
         * JsonIgnore keeps Jackson from treating these computed getters as properties. Returns
         * null when the action or its meta is absent, and the meta's "name" value otherwise.
         */
        @JsonIgnore
        public String getActionName() {
            return mAction == null || mAction.getMeta() == null ? null : mAction.getMeta().get("name");
        }

        @JsonIgnore
        public String getCode() {
            return mMeta == null ? null : mMeta.get("code");
        }

        /**
         * Never null: a missing icon becomes "".
         */
        public String getIcon() {
            return mIcon != null ? mIcon : "";
        }

        public String getName() {
            return mName;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    static public class Content {
        @JsonProperty("elements")
        private List<Cities.Element> mElements;

        public List<Cities.Element> getElements() {
            return mElements;
        }
    }

    public Cities() {
        super(Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setUrl("content-api/elements/reservation-private-grid/clinics");
        setResponseParser(new JsonResponseParser(Content.class));
    }

    public OperationCacheEntry fetchCities() {
        return fetchDefault();
    }

}
