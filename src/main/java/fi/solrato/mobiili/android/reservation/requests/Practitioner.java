/*
 * Practitioner as embedded in appointment data, with name, code, gender and languages read from
 * JSON. getDisplayName prefers the full name from the cached PractitionerDetails list, so its
 * result depends on whether that list has been fetched.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.main.PoTeApp;

import java.util.ArrayList;
import java.util.List;

public class Practitioner {

    public enum Gender {
        MALE, FEMALE, UNKNOWN
    }

    @JsonProperty("name")
    private String mName;
    @JsonProperty("code")
    private String mCode;
    @JsonProperty("gender")
    private Gender mGender;
    @JsonProperty("otherLanguages")
    private String mOtherLanguages;
    @JsonProperty("serviceLanguages")
    private List<String> mLanguages;

    public Practitioner() {
        // Needed for Jackson
    }

    /**
     * Builds a practitioner in code, with gender UNKNOWN and an empty language list in place of
     * nulls.
     */
    public Practitioner(String name, String code) {
        mName = name;
        mCode = code;
        mGender = Gender.UNKNOWN;
        mLanguages = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    public String getDisplayName() {
        // Codes are matched case-insensitively; with no cached match, the plain "name" field is
        // used.
        PractitionerDetails.Details details = PoTeApp.getSingleton(PractitionerDetails.class).findDetails(mCode);
        return details != null ? details.getFullName() : mName;
    }

}
