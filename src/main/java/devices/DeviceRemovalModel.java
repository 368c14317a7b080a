/*
 * Removes a device in two chained steps. removeDevice stores the device id and flag and calls
 * fetchDefault. createCommand builds a chain whose first operation fetches a client-credentials
 * access token. A TokenHandler holds the id and flag, and when the token arrives it appends a
 * DeleteDeviceRequest that carries the token.
 */
package devices;

import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.OperationModelWrapperOperation;

import operation.NetworkRequest;
import operations.OperationChain;
import operations.ResultHandler;

public class DeviceRemovalModel extends OperationModel {
  private String deviceId;
  private boolean invalidLogin;

  private static OperationCacheEntry accessTokenModel() {
    return PoTeApp.getSingleton(GetAccessToken.class).loginWithClientCredentials();
  }


  @Override
  protected NetworkRequest createCommand() {
    // Fetch an access token first; the handler then queues the device removal with it.
    OperationChain operation = new OperationChain();
    // The handler copies deviceId and invalidLogin here, so clearing the field afterwards does not
    // affect the pending removal.
    TokenHandler tokenHandler = new TokenHandler(operation, deviceId, invalidLogin);
    operation.setResultHandler(tokenHandler);
    operation.addOperation(new OperationModelWrapperOperation(DeviceRemovalModel::accessTokenModel));
    // Only deviceId is cleared; invalidLogin keeps its last value until removeDevice sets it
    // again.
    deviceId = null;
    return operation;
  }


  public OperationCacheEntry removeDevice(final String deviceId, boolean invalidLogin) {
    this.deviceId = deviceId;
    this.invalidLogin = invalidLogin;
    return fetchDefault();
  }

  private static class TokenHandler implements ResultHandler {
    private OperationChain operation;
    private String deviceId;
    private boolean invalidLogin;

    TokenHandler(OperationChain operation, String deviceId, boolean invalidLogin) {
      this.operation = operation;
      this.deviceId = deviceId;
      this.invalidLogin = invalidLogin;
    }

    private OperationCacheEntry buildDeviceRequest(Object result) {
      // Converts the token string to bytes using the default charset; withDevice converts them
      // back into a String.
      byte[] accessToken = ((GetAccessToken.Token) result).getAccessToken().getBytes();
      return PoTeApp.getSingleton(DeleteDeviceRequest.class).withDevice(deviceId, accessToken, invalidLogin);
    }

    @Override
    public void onResult(NetworkRequest request, Object result) {
      // Any result other than a Token adds nothing to the chain, so no delete request is sent.
      if (result instanceof GetAccessToken.Token) {
        // The lambda delays building the delete request until the wrapper operation runs.
        this.operation.addOperation(new OperationModelWrapperOperation(() -> buildDeviceRequest(result)));
      }
    }

    @Override
    public Object initialValue() {
      return null;
    }
  }

}
