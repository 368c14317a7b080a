/*
 * Fetches the amounts of an order's pending transaction with a GET to the pending path. The order
 * ID is sent as a URL parameter and is also passed to fetch. The reply is parsed into
 * PendingTransactionResponse, whose amount fields stay as strings.
 */
package fi.solrato.mobiili.android.treatment.payment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Model for fetching information about a pending transaction.
 */

public class PaymentInfo extends NetworkOperationModel {

    public static class PendingTransactionResponse {
        @JsonProperty("amount")
        private String mAmount;

        @JsonProperty("insurance")
        private String mInsurance;

        @JsonProperty("kela")
        private String mKela;

        /**
         * Read through getOriginal; here both the key and the getter use "original", without the
         * "Amount" suffix that GetReceipt's getter adds.
         */
        @JsonProperty("original")
        private String mOriginal;

        @JsonProperty("description")
        private String mDescription;


        /**
         * The explicit public no-argument constructor lets the JSON parser create the object
         * before it fills in the annotated fields.
         */
        public PendingTransactionResponse() {
        }

        public String getAmount() {
            return mAmount;
        }

        public String getInsurance() {
            return mInsurance;
        }

        public String getKela() {
            return mKela;
        }

        public String getOriginal() {
            return mOriginal;
        }

    }

    public PaymentInfo() {
        super();

        this.setHttpMethod(HttpMethod.GET);
        this.setUrl("payment-api/transaction/pending");

        this.setResponseParser(new JsonResponseParser<PendingTransactionResponse>(PendingTransactionResponse.class));
    }

    public OperationCacheEntry fetchPending(String orderId) {
        this.addUrlParam("orderId", orderId);
        return fetch(orderId);
    }



}
