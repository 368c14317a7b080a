/*
 * Polls the payment status of an order with a GET to the status path. The order ID is sent as a
 * URL parameter, and the reply is parsed into a Status that holds one StatusCode.
 */
package fi.solrato.mobiili.android.treatment.payment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Model to poll for payment status from the payment service.
 */

public class GetPaymentStatus extends NetworkOperationModel {

    public enum StatusCode {
        PENDING,
        CARD_RESERVATION_MADE,
        PAID,
        CANCELED,
        ERROR
    }

    public static class Status {
        /**
         * The JSON "status" string is mapped onto the StatusCode constant of the same name; for
         * example, "PAID" gives PAID.
         */
        @JsonProperty("status")
        private StatusCode mStatusCode;

        public StatusCode getStatusCode() {
            return mStatusCode;
        }
    }

    public GetPaymentStatus() {
        super();

        this.setHttpMethod(HttpMethod.GET);
        this.setUrl("payment-api/transaction/status");

        this.setResponseParser(new JsonResponseParser<Status>(Status.class));
    }


    public OperationCacheEntry fetchStatus(String orderId) {
        this.addUrlParam("orderId", orderId);

        return fetch(orderId);
    }

}
