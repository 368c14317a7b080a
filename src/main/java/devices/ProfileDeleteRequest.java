/*
 * Builds an authenticated DELETE request for the user profile with an empty-response parser;
 * prepare returns fetchDefault's entry.
 */
package devices;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;
import parser.EmptyResponseParser;

public class ProfileDeleteRequest extends SessionOperationModel {

  public ProfileDeleteRequest() {
    setHttpMethod(HttpMethod.DELETE);
    setUrl("user-api/profile");
    setResponseParser(new EmptyResponseParser());
  }

  public OperationCacheEntry prepare() {
    return fetchDefault();
  }
}
