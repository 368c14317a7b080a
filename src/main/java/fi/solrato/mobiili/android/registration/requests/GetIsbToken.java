/*
 * Posts an identity-provider registration to user-api/registration/isb and parses the reply as
 * UserRegistrationData. sendRegistration wraps the code, provider id and state in a Registration
 * body and then fetches. The body carries a Device that is an ANDROID PHONE by default and becomes
 * a TABLET when the app's isTabletChecked boolean resource is true.
 */
package fi.solrato.mobiili.android.registration.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import operation.JsonBody;

import api.HttpMethod;

import parser.JsonResponseParser;

public class GetIsbToken extends SessionOperationModel {

    public GetIsbToken() {
        setHttpMethod(HttpMethod.POST);
        setResponseParser(new JsonResponseParser(UserRegistrationData.class));
        setUrl("user-api/registration/isb");
    }


    public OperationCacheEntry sendRegistration(String idpCode,
                                                String idpId,
                                                String state) {
        Registration registration = new Registration(idpCode, idpId, state);
        setParams(new JsonBody(registration));
        // setParams has to run before fetch so that the request goes out with this body; fetch
        // receives the code, not the provider id.
        return fetch(idpCode);
    }


    public static class Registration {

        @JsonProperty("provider")
        private final String mProvider;

        @JsonProperty("code")
        private final String mCode;

        @JsonProperty("state")
        private final String mState;

        @JsonProperty("device")
        private final Device mDevice;

        Registration(String code, String idpId, String state) {
            // The first constructor argument is the code and the second is the provider id,
            // serialised as "code" and "provider".
            mProvider = idpId;
            mCode = code;
            mState = state;
            mDevice = new Device();
            // The type stays PHONE unless the resource flag is true; os is ANDROID in both cases.
            if (PoTeApp.getAppContext().getResources().getBoolean(R.bool.isTabletChecked)) {
                Device.setTablet(mDevice);
            }
        }

    }

    public static class Device {
        @JsonProperty("os")
        private String mOs = "ANDROID";

        @JsonProperty("type")
        private String mType = "PHONE";

        private void switchToTablet() {
            mType = "TABLET";
        }

        /**
         * Static entry point that lets Registration change the private type field; it affects only
         * the given instance.
         */
        static void setTablet(Device device) {
            device.switchToTablet();
        }
    }
}
