/*
 * Fetches one clinic's details by clinic code from the content API: its city, its address and a
 * list of specialties. Unlike the session models in this package it extends NetworkOperationModel.
 * The constructor fixes the method and parser, and fetchDetails sets a URL for each code and
 * caches the result under that code.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import java.util.List;

import api.HttpMethod;

import parser.JsonResponseParser;

public class ClinicDetails extends NetworkOperationModel {

    /**
     * One specialty entry of a clinic, with its name and the "available" flag from the JSON.
     */
    static public class Specialty {
        @JsonProperty("name")
        private String mName;
        @JsonProperty("available")
        private boolean mAvailable;
        @JsonProperty("text")
        private String mText;

        public String getName() {
            return mName;
        }

        public boolean isAvailable() {
            return mAvailable;
        }
    }

    static public class Details {
        @JsonProperty("code")
        private String mCode;
        @JsonProperty("city")
        private String mCity;
        /**
         * The JSON key "address" maps to mStreetAddress.
         */
        @JsonProperty("address")
        private String mStreetAddress;
        @JsonProperty("specialties")
        private List<Specialty> mSpecialties;

        public String getCity() {
            return mCity;
        }

        public String getStreetAddress() {
            return mStreetAddress;
        }

        public List<Specialty> getSpecialties() {
            return mSpecialties;
        }
    }

    public ClinicDetails() {
        super(Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser(Details.class));
    }

    /**
     * The code is both the last path segment and the cache key, so each clinic is cached apart:
     * code "abc" fetches ".../clinics/abc" under key "abc".
     */
    public OperationCacheEntry fetchDetails(String code) {
        setUrl("content-api/content/clinics/" + code);
        return fetch(code);
    }

}
