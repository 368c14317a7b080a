/*
 * Fetches the receipt of an order with a GET to the receipt path. The order ID is sent as a URL
 * parameter and is also passed to fetch. Unlike the other payment requests here, it is built with
 * the USE_CACHE configuration. The reply is parsed into ReceiptResponse, which exposes the JSON
 * values only through getters.
 */
package fi.solrato.mobiili.android.treatment.payment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import java.util.Date;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Model to fetch receipt by order ID
 */

public class GetReceipt extends NetworkOperationModel {

    public static class ReceiptResponse {
        @JsonProperty("transactionId")
        private String mTransactionId;

        @JsonProperty("referenceNumber")
        private String mReferenceNumber;

        @JsonProperty("payer")
        private String mPayer;

        @JsonProperty("description")
        private String mDescription;

        @JsonProperty("timestamp")
        private Date mTimestamp;

        @JsonProperty("paymentMethod")
        private String mPaymentMethod;

        /**
         * The JSON key "original" maps to this field, even though its getter is named
         * getOriginalAmount.
         */
        @JsonProperty("original")
        private String mOriginalAmount;

        @JsonProperty("insurance")
        private String mInsurance;

        @JsonProperty("kela")
        private String mKela;

        /**
         * Money values are kept as the strings the service sends; nothing here parses them or does
         * arithmetic on them.
         */
        @JsonProperty("amount")
        private String mAmount;

        @JsonProperty("totalAmount")
        private String mTotalAmount;


        public String getTransactionId() {
            return mTransactionId;
        }

        public String getReferenceNumber() {
            return mReferenceNumber;
        }

        public String getPayer() {
            return mPayer;
        }

        public String getDescription() {
            return mDescription;
        }

        public Date getTimestamp() {
            return mTimestamp;
        }

        public String getPaymentMethod() {
            return mPaymentMethod;
        }

        public String getOriginalAmount() {
            return mOriginalAmount;
        }

        public String getInsurance() {
            return mInsurance;
        }

        public String getKela() {
            return mKela;
        }

        public String getAmount() {
            return mAmount;
        }

        public String getTotalAmount() {
            return mTotalAmount;
        }
    }


    public GetReceipt() {
        // Passing USE_CACHE sets this model apart from the other payment requests, which call
        // super() with no argument.
        super(OperationModel.Config.USE_CACHE);
        this.setHttpMethod(HttpMethod.GET);
        this.setUrl("payment-api/transaction/receipt");

        this.setResponseParser(new JsonResponseParser<ReceiptResponse>(ReceiptResponse.class));
    }

    public OperationCacheEntry fetchReceipt(String orderId) {
        // The order ID goes in the query string rather than in a body, since this is a GET.
        this.addUrlParam("orderId", orderId);

        return fetch(orderId);
    }

}
