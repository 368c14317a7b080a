/*
 * Searches appointments in the reservation API and parses the reply into Appointment objects, each
 * with its Clinic and Practitioner. search works as in AppointmentDates. The constructor sets the
 * method, path, parser and a TTL of 60000. Each call adds query parameters and uses a cache key
 * joined from every argument. MakeAppointment invalidates this cache in its onSuccess.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import app.util.StringUtils;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.Date;
import java.util.List;

import parser.ListResponseParser;

public class Appointments extends SessionOperationModel {

    /**
     * Clinic as embedded in an appointment; the JSON key "streetAddress" goes into mAddress.
     */
    public static class Clinic {
        @JsonProperty("name")
        private String mName;
        @JsonProperty("code")
        private String mCode;
        @JsonProperty("phoneNumber")
        private String mPhoneNumber;
        @JsonProperty("streetAddress")
        private String mAddress;
        @JsonProperty("city")
        private String mCity;

        public String getName() {
            return mName;
        }

        public String getCode() {
            return mCode;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getCity() {
            return mCity;
        }
    }

    /**
     * One appointment from the search reply; Jackson fills each field from the JSON key in its
     * annotation. A key missing from the reply leaves the field at its default: 0, false or null.
     */
    static public class Appointment {
        @JsonProperty("ptr")
        private int mPtr;
        @JsonProperty("cancellable")
        private boolean mCancellable;
        @JsonProperty("startingAt")
        private Date mStartingAt;
        /**
         * Length in minutes, read from the JSON key "length".
         */
        @JsonProperty("length")
        private int mLengthMinutes;
        @JsonProperty("specialty")
        private String mSpecialty;
        @JsonProperty("practitioner")
        private Practitioner mPractitioner;
        @JsonProperty("clinic")
        private Clinic mClinic;

        @JsonProperty("specialties")
        private List<String> mSpecialties;
        @JsonProperty("room")
        private String mRoom;
        @JsonProperty("webCode")
        private String mWebCode;
        @JsonProperty("typeCode")
        private String mTypeCode;
        @JsonProperty("typeDescription")
        private String mTypeDescription;
        @JsonProperty("description")
        private String mDescription;

        @JsonProperty("arrivalEnabled")
        private boolean mArrivalEnabled;
        @JsonProperty("signUpInDesk")
        private boolean mSignUpInDesk;

        public Clinic getClinic() {
            return mClinic;
        }

        public String getSpecialty() {
            return mSpecialty;
        }

        public int getPtr() {
            return mPtr;
        }

        public int getLengthMinutes() {
            return mLengthMinutes;
        }

        public Date getStartingAt() {
            return mStartingAt;
        }

        public Practitioner getPractitioner() {
            return mPractitioner;
        }

        public boolean isCancellable() {
            return mCancellable;
        }

        /**
         * Joins the practitioner's display name with the start time in epoch milliseconds: display
         * name "A B" and a start of 1000 ms give "A B1000". The display name comes from the
         * PractitionerDetails cache when it has a match, so the same appointment can give a
         * different id before and after practitioners are fetched. Returns "" when the
         * practitioner or the start time is missing.
         */
        public String getUniqueId() {
            if (mPractitioner != null &&
                    mStartingAt != null) {
                return mPractitioner.getDisplayName() + String.valueOf(mStartingAt.getTime());
            }
            return "";
        }

        public boolean isArrivalEnabled() {
            return mArrivalEnabled;
        }

        public boolean isSignUpInDesk() {
            return mSignUpInDesk;
        }
    }

    public Appointments() {
        super(Config.USE_CACHE);
        setTtl(60 * 1000L);
        setHttpMethod(HttpMethod.GET);
        setUrl("reservation-api/appointments/search");
        setResponseParser(new ListResponseParser(new TypeReference<List<Appointment>>() {}));
    }

    /**
     * Blank filters are left out of the query but still go into the cache key.
     */
    public OperationCacheEntry search(String from, String to, String clinics, String practitioners, String specialties, boolean occupational) {
        // As in AppointmentDates, from and to go in even when blank, while the three filters go in
        // only when not blank.
        addUrlParam("from", from);
        addUrlParam("to", to);
        if (StringUtils.isNotBlank(clinics)) {
            addUrlParam("clinics", clinics);
        }
        if (StringUtils.isNotBlank(practitioners)) {
            addUrlParam("practitioners", practitioners);
        }
        if (StringUtils.isNotBlank(specialties)) {
            addUrlParam("specialties", specialties);
        }
        // The key is built like the one in AppointmentDates: "a", "b", null, "", "c" and false
        // give "abnullcfalse".
        return fetch(from + to + clinics + practitioners + specialties + occupational);
    }

}
