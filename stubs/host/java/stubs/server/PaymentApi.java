// Part of the local replacement backend (see StubServer): the user's orders and their card payments.
// The card payment provider is a billing service and has only a plain stand-in here: the payment form
// names the provider's page, which nothing serves, and an order stays unpaid (PENDING) until a test
// calls markPaid(orderId); nothing the app sends can pay it.
package stubs.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentApi {
    /** The provider's pages; its result pages are the fixed URLs the app watches for. */
    private static final String PROVIDER = "https://payment.prod.provider.example/transaction/";
    private static final Map<String, Order> orders = new ConcurrentHashMap<>();
    private static final AtomicInteger references = new AtomicInteger(1000);

    private static class Order {
        final String id = UUID.randomUUID().toString();
        String accountId, payer, service, original, insurance, kela, amount;
        volatile String status = "PENDING";
        volatile Date paid;
        String transactionId, referenceNumber;
    }

    /**
     * Creates an unpaid order of the account for a service (the chat's bot calls this when it posts a
     * payment button) and returns its id. The price is the original one; {@code insurance} is the
     * insurance company's share and {@code kela} the price after Kela's reimbursement, each null when
     * there is none. The user pays the Kela price, else the price less the insurance share.
     */
    public static String createOrder(Account a, String service, BigDecimal price, BigDecimal insurance, BigDecimal kela) {
        Order o = new Order();
        o.accountId = a.id;
        o.payer = a.firstName + " " + a.lastName;
        o.service = service;
        o.original = text(price);
        o.insurance = text(insurance);
        o.kela = text(kela);
        o.amount = text(kela != null ? kela : insurance != null ? price.subtract(insurance) : price);
        orders.put(o.id, o);
        return o.id;
    }

    /** Test hook: the provider reports the order paid by card. */
    public static void markPaid(String orderId) {
        Order o = orders.get(orderId);
        o.transactionId = UUID.randomUUID().toString();
        o.referenceNumber = String.valueOf(references.incrementAndGet());
        o.paid = new Date();
        o.status = "PAID";
    }

    /** Whether the order has been paid (the chat's bot then posts its receipt). */
    public static boolean isPaid(String orderId) {
        return orders.get(orderId).paid != null;
    }

    private static String text(BigDecimal value) {
        return value == null ? null : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static void register(StubServer s) {
        s.on("GET", "payment-api/transaction/pending", x -> {
            Order o = order(x, x.query().get("orderId"));
            if (o == null) {
                return;
            }
            if (o.paid != null) {
                x.error(409, "already_paid", "The order has already been paid");
                return;
            }
            x.json(200, prices(o));
        });
        s.on("POST", "payment-api/transaction/cardpayment", x -> {
            Order o = order(x, x.jsonBody() == null ? null : x.jsonBody().path("orderId").asText());
            if (o == null) {
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("orderId", o.id);
            fields.put("amount", o.amount);
            fields.put("description", o.service);
            fields.put("successUrl", PROVIDER + "resultsuccess?orderId=" + o.id);
            fields.put("failureUrl", PROVIDER + "result?orderId=" + o.id);
            x.json(200, Map.of("action", PROVIDER + "card", "method", "POST", "fields", fields));
        });
        s.on("GET", "payment-api/transaction/status", x -> {
            Order o = order(x, x.query().get("orderId"));
            if (o != null) {
                x.json(200, Map.of("status", o.status));
            }
        });
        s.on("GET", "payment-api/transaction/receipt", x -> {
            Order o = order(x, x.query().get("orderId"));
            if (o == null) {
                return;
            }
            if (o.paid == null) {
                x.error(404, "no_receipt", null);
                return;
            }
            Map<String, Object> receipt = prices(o);
            receipt.put("transactionId", o.transactionId);
            receipt.put("referenceNumber", o.referenceNumber);
            receipt.put("payer", o.payer);
            receipt.put("timestamp", o.paid.getTime());
            receipt.put("paymentMethod", "Card");
            receipt.put("totalAmount", o.amount);
            x.json(200, receipt);
        });
    }

    /** The order's service and prices, as both the pending payment and the receipt give them. */
    private static Map<String, Object> prices(Order o) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("description", o.service);
        map.put("original", o.original);
        map.put("insurance", o.insurance);
        map.put("kela", o.kela);
        map.put("amount", o.amount);
        return map;
    }

    /** The signed-in user's order of that id; answers 404 and gives null when there is none. */
    private static Order order(Exchange x, String id) throws java.io.IOException {
        Order o = id == null ? null : orders.get(id);
        if (o == null || x.account() == null || !o.accountId.equals(x.account().id)) {
            x.error(404, "not_found", "No such order");
            return null;
        }
        return o;
    }
}
