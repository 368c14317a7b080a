package bankdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The bank selection page: its texts, an optional link for other banks, and the banks.
 */
public class BankListResponse {
    private String title;
    private String body;
    private String linkText;
    private String linkUrl;
    private List<BankInfo> banks = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public List<BankInfo> getBanks() {
        return banks;
    }
}
