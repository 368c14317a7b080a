package fi.solrato.mobiili.android.treatment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.HttpMethod;
import fi.solrato.mobiili.android.util.ModelParser;
import fi.solrato.mobiili.android.util.model.ApiRequest;
import fi.solrato.mobiili.android.util.model.ApiResponse;

public class FlowmedikChatOpeningHours extends ApiRequest
{
  public FlowmedikChatOpeningHours()
  {
    setMethod(HttpMethod.GET);
    setParser(new ModelParser(OpeningHours.class));
  }

  public ApiResponse fetchStatus()
  {
    setPath("user-api/flowmedik/status");
    return execute();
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
