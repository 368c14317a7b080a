/*
 * Robolectric tests for the payment flow: the amount screen, the card payment web screen and the
 * receipt, all run against the server stubs. Each test logs in through AppTest and creates a
 * 60-unit order with PaymentApi, then starts a screen with the order id as an intent extra.
 * Background work is awaited with waitUntil, or driven by advancing the main looper's virtual
 * clock. Outcomes are checked on the screen, in the dialog it shows, in whether it finishes, and
 * in the shared ChatTaskModel singleton.
 */
package fi.solrato.mobiili.android.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.payment.CardPaymentActivity;
import fi.solrato.mobiili.android.treatment.payment.PaymentActivity;
import fi.solrato.mobiili.android.treatment.payment.ReceiptActivity;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PaymentApi;

public class PaymentTest extends AppTest {
    /**
     * Prefix of the provider's result URLs. The card screen reads what follows it:
     * "resultsuccess?orderId=…" counts as success and "result?orderId=…" as failure.
     */
    private static final String PROVIDER = "https://payment.prod.provider.example/transaction/";

    /**
     * Every order has service "Physiotherapy" and price 60. A null kela means no reimbursement,
     * and the paid receipt then totals 60.00.
     */
    private String order(BigDecimal kela) {
        return PaymentApi.createOrder(logIn(), "Physiotherapy", new BigDecimal("60"), null, kela);
    }

    private static <T extends Activity> T start(Class<T> type, String orderId) {
        // The order id travels under the "pt.pa.orderId" extra. setup() runs the lifecycle through
        // resume, so the screen has already sent its first requests when this returns.
        return Robolectric.buildActivity(type, new Intent().putExtra("pt.pa.orderId", orderId)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Advances the clock a second at a time until the condition holds. */
    private static void tickUntil(BooleanSupplier condition) {
        // Each check first moves the main looper's clock on one second, so callbacks the screens
        // post with a delay get to run. Thirty checks therefore equal thirty seconds of uptime.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** The error dialog's message; its OK button is pressed. */
    private static String dismissDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's click handling before the caller looks at isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The card payment screen for the order, with the provider's page (had it loaded) leaving for {@code url}. */
    private CardPaymentActivity payAndLeaveFor(String orderId, String url) {
        // The ChatTaskModel singleton is reset before the screen starts, so the payment fields
        // read afterwards reflect only this screen.
        PoTeApp.getSingleton(ChatTaskModel.class).reset(null);
        CardPaymentActivity activity = start(CardPaymentActivity.class, orderId);
        WebView web = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true result means the app takes over the URL itself rather than letting the WebView
        // load it. The provider page is never loaded; the client is only told the page is leaving.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return activity;
    }

    /**
     * With a kela amount of 20 on a 60 order, the screen shows 20.00 and a reason naming the
     * original 60.00. The button appears only once the order has loaded, hence the wait. Pressing
     * it hands the same order id to the card screen and closes this one.
     */
    @Test
    public void amountDueOpensCardPayment() {
        String orderId = order(new BigDecimal("20"));
        PaymentActivity activity = start(PaymentActivity.class, orderId);
        View button = activity.findViewById(R.id.details_button);
        waitUntil(() -> button.getVisibility() == View.VISIBLE);

        assertEquals("20.00", text(activity, R.id.payment_amount));
        assertEquals("Kela reimbursement deducted from the original price 60.00", text(activity, R.id.payment_reason));
        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardPaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderId, next.getStringExtra("pt.pa.orderId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardPaymentIsRecordedOnceTheOrderIsPaid() throws InterruptedException {
        String orderId = order(null);
        CardPaymentActivity activity = payAndLeaveFor(orderId, PROVIDER + "resultsuccess?orderId=" + orderId);
        // Three one-second ticks with short real sleeps give the payment checks time to run while
        // the order is still unpaid, and the screen must stay open through them.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertFalse(activity.isFinishing());

        // Only after the server reports the order as paid does the screen finish. It then records
        // a CARD payment with the order id as the reference.
        PaymentApi.markPaid(orderId);
        tickUntil(activity::isFinishing);
        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        assertEquals(ChatTaskModel.PaymentType.CARD, model.getPaymentType());
        assertEquals(orderId, model.getPaymentReference());
    }

    @Test
    public void paymentStillPendingAfterThirtyChecksShowsError() {
        String orderId = order(null);
        // The start time is taken before the screen opens, so the elapsed uptime covers every
        // check. The check below requires at least 30 000 ms to pass before the generic error
        // shows, and no payment is recorded.
        long start = SystemClock.uptimeMillis();
        CardPaymentActivity activity = payAndLeaveFor(orderId, PROVIDER + "resultsuccess?orderId=" + orderId);
        tickUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(SystemClock.uptimeMillis() - start >= 30_000);
        assertEquals(activity.getString(R.string.error_dialog_generic), dismissDialog());
        assertTrue(activity.isFinishing());
        assertEquals(ChatTaskModel.PaymentType.NOT_MADE, PoTeApp.getSingleton(ChatTaskModel.class).getPaymentType());
    }

    @Test
    public void failedFormRequestShowsError() {
        // An order id the server doesn't know makes the payment form request fail, so the error
        // shows without the web page ever being reached.
        logIn();
        CardPaymentActivity activity = start(CardPaymentActivity.class, "no-such-order");

        assertEquals(activity.getString(R.string.error_dialog_generic), dismissDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void providerFailureUrlShowsError() {
        String orderId = order(null);
        // Only the missing "success" in the result URL separates this from the paid case.
        CardPaymentActivity activity = payAndLeaveFor(orderId, PROVIDER + "result?orderId=" + orderId);

        assertEquals(activity.getString(R.string.error_dialog_generic), dismissDialog());
        assertTrue(activity.isFinishing());
        assertEquals(ChatTaskModel.PaymentType.NOT_MADE, PoTeApp.getSingleton(ChatTaskModel.class).getPaymentType());
    }

    @Test
    public void receiptShowsAndIsSharedAsPng() throws Exception {
        String orderId = order(null);
        PaymentApi.markPaid(orderId);
        ComponentName viewer = new ComponentName("com.example.gallery", "com.example.gallery.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        ReceiptActivity activity = start(ReceiptActivity.class, orderId);
        waitUntil(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // The receipt date is today's date in d.M.yyyy form, for example 5.3.2024.
        assertEquals(new SimpleDateFormat("d.M.yyyy").format(new Date()), text(activity, R.id.receipt_date));
        assertEquals("Physiotherapy", text(activity, R.id.receipt_service_name));
        assertEquals("Maija Meikäläinen", text(activity, R.id.receipt_payer_value));
        assertEquals("Total 60.00 € (VAT included)", text(activity, R.id.receipt_total));
        assertTrue(text(activity, R.id.receipt_transaction_id).matches("Transaction ID: \\d+"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share_receipt));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action starts a chooser, and the real ACTION_VIEW intent rides inside it as
        // EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("fi.solrato.mobiili.android.provider", view.getData().getAuthority());
        // The URI's path carries a "/files/" prefix before the file's path under getFilesDir();
        // dropping that prefix gives the file the app wrote.
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), view.getData().getPath().replace("/files/", "")).toPath());
        // Comparing the first four bytes with the PNG signature's start shows the shared file is
        // an image, not text.
        assertTrue(Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4)));
    }

    @Test
    public void missingReceiptShowsError() {
        // The order is never marked paid, so the receipt request has nothing to return and the
        // receipt-specific error shows.
        String orderId = order(null);
        ReceiptActivity activity = start(ReceiptActivity.class, orderId);

        assertEquals(activity.getString(R.string.error_dialog_receipt), dismissDialog());
        assertTrue(activity.isFinishing());
    }
}
