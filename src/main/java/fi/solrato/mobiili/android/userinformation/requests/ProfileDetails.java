package fi.solrato.mobiili.android.userinformation.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.List;

import parser.JsonResponseParser;

/**
 * Model for fetching user profile details.
 */
public class ProfileDetails extends SessionOperationModel
{
    public ProfileDetails()
    {
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser<>(fi.solrato.mobiili.android.userinformation.requests.ProfileDetails.Data.class));
    }

    /**
     * Fetches profile details for current user.
     *
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry fetchProfileDetails()
    {
        setUrl("user-api/profile/details");
        return fetchDefault();
    }


    /**
     * User profile details data class
     *
     */
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
    @SuppressWarnings("PMD")
    public static class Data
    {
        /**
         * NON_EMPTY on the class leaves null fields, empty strings and empty lists out when this
         * object is written as a request body. A blank field is therefore not sent at all, rather
         * than sent as empty.
         */
        @com.fasterxml.jackson.annotation.JsonProperty("firstNames")
        private List<String> mFirstNames;

        @com.fasterxml.jackson.annotation.JsonProperty("lastName")
        private String mLastName;

        /**
         * The JSON key phoneNumber maps to mMobileNumber and city maps to mPostOffice. Keep the
         * keys if the fields are renamed.
         */
        @com.fasterxml.jackson.annotation.JsonProperty("phoneNumber")
        private String mMobileNumber;

        @com.fasterxml.jackson.annotation.JsonProperty("email")
        private String mEmail;

        @com.fasterxml.jackson.annotation.JsonProperty("streetAddress")
        private String mStreetAddress;

        @com.fasterxml.jackson.annotation.JsonProperty("postalCode")
        private String mPostCode;

        @com.fasterxml.jackson.annotation.JsonProperty("city")
        private String mPostOffice;

        /**
         * Empty constructor for Jackson.
         */
        public Data() { }

        /**
         * Constructor.
         *
         * @param mobileNumber Mobile number.
         * @param email E-mail.
         * @param streetAddress Street address.
         * @param postCode Post code.
         * @param postOffice Post office.
         */
        public Data(String mobileNumber, String email, String streetAddress, String postCode, String postOffice)
        {
            // Names are not taken here and stay null. With NON_EMPTY, an update body built from
            // this constructor carries no firstNames or lastName.
            mMobileNumber  = mobileNumber;
            mEmail         = email;
            mStreetAddress = streetAddress;
            mPostCode      = postCode;
            mPostOffice    = postOffice;
        }

        /**
         * Getter for email.
         *
         * @return User's e-mail.
         */
        @com.fasterxml.jackson.annotation.JsonIgnore
        public String getEmail()
        {
            // Returns "" instead of null so callers can use the result directly. The mobile
            // number, post code, post office and street address getters follow the same rule.
            // getFirstNames and getLastName may return null.
            String email = mEmail;
            if (email == null)
            {
                email = "";
            }
            return email;
        }

        /**
         * Getter for first names.
         *
         * @return List of user's first names.
         */
        @com.fasterxml.jackson.annotation.JsonIgnore
        public List<String> getFirstNames()
        {
            return mFirstNames;
        }

        /**
         * Getter for last name.
         *
         * @return User's last name.
         */
        @JsonIgnore
        public String getLastName()
        {
            return mLastName;
        }

        /**
         * Getter for mobile number.
         *
         * @return User's mobile number.
         */
        @JsonIgnore
        public String getMobileNumber()
        {
            String mobile = mMobileNumber;
            if (mobile == null)
            {
                mobile = "";
            }
            return mobile;
        }

        /**
         * Getter for post code.
         *
         * @return The post code.
         */
        @JsonIgnore
        public String getPostCode()
        {
            String postCode = mPostCode;
            if (postCode == null)
            {
                postCode = "";
            }
            return postCode;
        }

        /**
         * Getter for post office.
         *
         * @return The post office.
         */
        @JsonIgnore
        public String getPostOffice()
        {
            String postOffice = mPostOffice;
            if (postOffice == null)
            {
                postOffice = "";
            }
            return postOffice;
        }

        /**
         * Getter for street address.
         *
         * @return The street address.
         */
        @JsonIgnore
        public String getStreetAddress()
        {
            String streetAddress = mStreetAddress;
            if (streetAddress == null)
            {
                streetAddress = "";
            }
            return streetAddress;
        }

        /**
         * Checks if all necessary profile details are filled in
         * @return true if mobile number, street address, post code and post office are all non-empty, otherwise false
         */
        @JsonIgnore
        public boolean isComplete()
        {
            // Email and names do not count toward completeness. An empty string counts as missing,
            // but a whitespace-only value counts as filled in. Example: mobile, post code and post
            // office set but street address "" gives false.
            return mMobileNumber != null && !mMobileNumber.isEmpty() &&
                    mStreetAddress != null && !mStreetAddress.isEmpty() &&
                    mPostCode != null && !mPostCode.isEmpty() &&
                    mPostOffice != null && !mPostOffice.isEmpty();
        }

        /**
         * Setter for email.
         *
         * @param email E-mail.
         */
        @JsonIgnore
        public void setEmail(String email)
        {
            // The setters are hidden from Jackson, which uses the annotated fields directly.
            mEmail = email;
        }

        /**
         * Setter for user's mobile number.
         *
         * @param mobile The mobile number to set.
         */
        @JsonIgnore
        public void setMobileNumber(String mobile)
        {
            mMobileNumber = mobile;
        }

        /**
         * Setter for user's post code.
         *
         * @param postCode The post code.
         */
        @JsonIgnore
        public void setPostCode(String postCode)
        {
            mPostCode = postCode;
        }

        /**
         * setter for user's post office.
         *
         * @param postOffice The post office.
         */
        @JsonIgnore
        public void setPostOffice(String postOffice)
        {
            mPostOffice = postOffice;
        }

        /**
         * Setter for user's street address.
         *
         * @param streetAddress The street address to set.
         */
        @JsonIgnore
        public void setStreetAddress(String streetAddress)
        {
            mStreetAddress = streetAddress;
        }
    }
}
