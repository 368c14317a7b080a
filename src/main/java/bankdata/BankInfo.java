package bankdata;

/**
 * One bank of the bank sign-in service: its identity provider id and logo.
 */
public class BankInfo {
    private String providerId;
    private String logoUrl;

    public String getProviderId() {
        return providerId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
