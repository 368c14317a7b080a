package fi.solrato.mobiili.android.userinformation.requests;

/**
 * Container for payment card data
 */
public class PaymentCardData
{
    @com.fasterxml.jackson.annotation.JsonProperty("cardToken")
    private String mToken;

    @com.fasterxml.jackson.annotation.JsonProperty("cardNumber")
    private String mCardNumber;

    /**
     * Only Jackson fills this field; the constructor leaves the masked number null.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("maskedCardNumber")
    private String mMaskedCardNumber;

    /**
     * Month and year are kept as the strings the service sends; no range or format is checked.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("lastValidityMonth")
    private String mValidMonth;

    @com.fasterxml.jackson.annotation.JsonProperty("lastValidityYear")
    private String mValidYear;

    /**
     * Empty constructor for Jackson.
     */
    public PaymentCardData() { }

    /**
     * Constructor
     *
     * @param token The card token.
     * @param cardNumber The card number.
     * @param validMonth The month this card expires.
     * @param validYear The year this card expires.
     */
    public PaymentCardData(String token, String cardNumber, String validMonth, String validYear)
    {
        mToken        = token;
        mCardNumber   = cardNumber;
        mValidMonth   = validMonth;
        mValidYear    = validYear;
    }
}
