/*
 * Builds a DELETE request for the device endpoint, sending device id, form factor and
 * invalid-login flag as URL parameters and the access token as a Bearer header, then returns
 * fetchDefault's entry.
 */
package devices;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;
import parser.EmptyResponseParser;

public class DeleteDeviceRequest extends SessionOperationModel {

  public DeleteDeviceRequest() {
    setHttpMethod(HttpMethod.DELETE);
    setUrl("user-api/devices/with-os/ANDROID");
    setResponseParser(new EmptyResponseParser());
  }

  public OperationCacheEntry withDevice(String deviceId, byte[] accessToken, boolean invalidLogin) {
    // Decodes the bytes with the platform default charset, the same one getBytes used when
    // DeviceRemovalModel encoded them.
    String auth = new String(accessToken);
    addUrlParam("deviceId", deviceId);
    // The value is TABLET when the is_tablet resource is true and PHONE otherwise.
    addUrlParam("type", PoTeApp.getAppContext().getResources().getBoolean(R.bool.is_tablet) ? "TABLET": "PHONE");
    addUrlParam("invalidLogin", String.valueOf(invalidLogin));
    // Unlike the other values, which go on the query, the token goes out as the Authorization
    // header.
    addHeader("Authorization", "Bearer "  +auth);
    return fetchDefault();
  }
}
