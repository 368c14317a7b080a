/*
 * Jackson model for the registration reply: a device with id and disabled flag, a password, a
 * username, and a user with first names, last name and id. Only getters are exposed, so the fields
 * are filled by deserialisation.
 */
package fi.solrato.mobiili.android.registration.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UserRegistrationData {

    @JsonProperty("device")
    private Device mDevice;

    @JsonProperty("password")
    private String mPassword;

    @JsonProperty("user")
    private User mUser;

    @JsonProperty("username")
    private String mUsername;

    public Device getDevice() {
        return mDevice;
    }

    public String getPassword() {
        return mPassword;
    }

    public User getUser() {
        return mUser;
    }

    public String getUsername() {
        return mUsername;
    }

    public static class Device {
        @JsonProperty("deviceId")
        private String mDeviceId;

        @JsonProperty("disabled")
        private boolean mDisabled;

        public String getDeviceId() {
            return mDeviceId;
        }
    }

    public static class User {
        @JsonProperty("firstNames")
        private List<String> mFirstNames;

        @JsonProperty("lastName")
        private String mLastName;

        @JsonProperty("userId")
        private String mId;

        /**
         * Returns the first entry of firstNames, or an empty string when the list is null or
         * empty; for example ["Anna", "Maria"] gives "Anna".
         */
        public String getFirstName() {
            if (mFirstNames != null && mFirstNames.size() > 0) {
                return mFirstNames.get(0);
            }
            return "";
        }

        public String getLastName() {
            return mLastName;
        }
    }
}
