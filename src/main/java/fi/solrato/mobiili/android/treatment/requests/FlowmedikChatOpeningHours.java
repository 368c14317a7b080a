/*
 * Fetches chat opening-hours status with a GET request to the relative path
 * "user-api/flowmedik/status" and parses the JSON reply into OpeningHours. The constructor fixes
 * the method and the parser; fetchStatus sets the URL and then calls fetchDefault.
 */
package fi.solrato.mobiili.android.treatment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import api.HttpMethod;

import parser.JsonResponseParser;

public class FlowmedikChatOpeningHours extends NetworkOperationModel
{
  public FlowmedikChatOpeningHours()
  {
    setHttpMethod(HttpMethod.GET);
    setResponseParser(new JsonResponseParser<>(OpeningHours.class));
  }

  /**
   * Set the URL before fetchDefault so the request goes to the status path.
   */
  public OperationCacheEntry fetchStatus()
  {
    setUrl("user-api/flowmedik/status");
    return fetchDefault();
  }

  public static class OpeningHours
  {
    @JsonProperty
    private String time;

    @JsonProperty
    private boolean open;

    @JsonProperty
    private String openingAt;

    @JsonProperty
    private int openingSeconds;

    @JsonProperty
    private String closingAt;

    @JsonProperty
    private int closingSeconds;

    @JsonProperty
    private String openNext;

    @JsonProperty
    private String openNextInfo;

    @JsonProperty
    private String averageWait;

    /**
     * Read by callers through getActiveChatUrl.
     */
    @JsonProperty
    private String activeChatUrl;

    public boolean isOpen()
    {
      return open;
    }

    public String getOpeningAt()
    {
      return openingAt;
    }

    public int getOpeningSeconds() { return openingSeconds; }

    public String getClosingAt()
    {
      return closingAt;
    }

    public int getClosingSeconds() { return closingSeconds; }

    public String getActiveChatUrl() { return activeChatUrl; }
  }
}
