/*
 * Requests per-date appointment counts from the reservation API and parses them into a list of
 * AppointmentDate. The constructor fixes the method, path, parser and a TTL of 60000 (60 × 1000).
 * search adds the query parameters and fetches under a key built from every argument.
 * MakeAppointment invalidates this model's cache in its onSuccess.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import app.util.StringUtils;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.Date;
import java.util.List;

import parser.ListResponseParser;

public class AppointmentDates extends SessionOperationModel {

    public static class AppointmentDate {
        @JsonProperty("count")
        private int mCount;
        @JsonProperty("date")
        @JsonFormat(pattern = "yyyy-MM-dd")
        private Date mDate;

        public int getCount() {
            return mCount;
        }

        public Date getDate() {
            return mDate;
        }
    }

    public AppointmentDates() {
        super(Config.USE_CACHE);
        setTtl(60 * 1000L);
        setHttpMethod(HttpMethod.GET);
        setUrl("reservation-api/appointments/dates/search");
        setResponseParser(new ListResponseParser(new TypeReference<List<AppointmentDate>>() {}));
    }

    /**
     * Blank filters are left out of the query but still go into the cache key.
     */
    public OperationCacheEntry search(String from, String to, String clinics, String practitioners, String specialties, boolean occupational) {
        // from and to are always added, even when blank, unlike the three filters below.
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
        // The key joins the values with no separator and turns null into "null": from "a", to "b",
        // clinics null, practitioners "", specialties "c" and occupational true give
        // "abnullctrue". occupational affects only the key, not the query.
        return fetch(from + to + clinics + practitioners + specialties + occupational);
    }
}
