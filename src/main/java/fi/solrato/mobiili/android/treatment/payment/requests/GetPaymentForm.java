/*
 * Requests the card-payment form for an order. The constructor fixes a POST to the card payment
 * path and a JSON parser for PaymentFormResponse, and fetchForm puts the order ID into the request
 * body before calling fetch. The reply gives the form's target (action), the HTTP method name and
 * the form's field name/value pairs.
 */
package fi.solrato.mobiili.android.treatment.payment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import java.util.Map;

import operation.JsonBody;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Get payment page form (url, fields etc) from the payment service.
 */

public class GetPaymentForm extends NetworkOperationModel {

    public static class RequestData {
        /**
         * Serialized as the body's only property, so the body has the shape {"orderId": <id>}.
         */
        @JsonProperty("orderId")
        private String mOrderId;

        public RequestData(String orderId) {
            mOrderId = orderId;
        }
    }


    public static class PaymentFormResponse {
        @JsonProperty("action")
        private String mAction;
        @JsonProperty("method")
        private String mMethod;

        /**
         * Form field names mapped to their values; getFields returns this same map, not a copy.
         */
        @JsonProperty("fields")
        private Map<String, String> mFields;

        public String getAction() {
            return mAction;
        }

        public Map<String, String> getFields() {
            return mFields;
        }
    }

    public GetPaymentForm() {
        super();

        this.setHttpMethod(HttpMethod.POST);
        this.setUrl("payment-api/transaction/cardpayment");

        this.setResponseParser(new JsonResponseParser<PaymentFormResponse>(PaymentFormResponse.class));
    }

    public OperationCacheEntry fetchForm(String orderId) {
        // The body has to be set before fetch so that the request carries this order ID; fetch
        // also receives the order ID itself.
        this.setParams(new JsonBody(new RequestData(orderId)));

        return fetch(orderId);
    }

}
