/*
 * Displays the receipt of a paid order and lets the user share it as an image. Each onResume runs
 * loadReceipt, which fetches the receipt for the intent's order id, stores it in receipt and fills
 * the views; on failure the activity shows an error dialog and closes. The share menu item calls
 * shareReceipt, which does nothing until a receipt has arrived. After that it renders the receipt
 * layout to a PNG, saves it and offers it to a viewer app through a FileProvider URI.
 */
package fi.solrato.mobiili.android.treatment.payment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.payment.requests.GetReceipt;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.ImageUtils;

import java.io.File;

import app.util.DateUtils;
import app.util.StringUtils;

import operation.ResultCallback;

import app.base.BaseActivity;

public class ReceiptActivity extends BaseActivity {

    private View detailsRow;
    private View loadingView;
    private TextView typeView, nameView, idView, valueView,
            statusView, dateView, totalView, noteView;

    /**
     * Stays null until the first successful fetch, which is the condition shareReceipt checks
     * before rendering.
     */
    private GetReceipt.ReceiptResponse receipt;

    private String orderId;

    private void loadReceipt() {
        // The loading view is hidden only in onSuccess; on error the activity closes instead.
        loadingView.setVisibility(View.VISIBLE);
        PoTeApp.getSingleton(GetReceipt.class).fetchReceipt(orderId).subscribe(new ResultCallback<GetReceipt.ReceiptResponse>() {
            @Override
            public void onError(CmdError error) {
                if (error.hasErrorMessage()) {
                    showErrorDialogAndFinish(error.getErrorMessage());
                } else {
                    showErrorDialogAndFinish(getString(R.string.error_dialog_receipt));
                }
            }

            @Override
            public void onSuccess(GetReceipt.ReceiptResponse response) {
                receipt = response;
                loadingView.setVisibility(View.GONE);

                dateView.setText(DateUtils.longDateFormat.format(response.getTimestamp()));

                // A receipt with a KELA value gets a shorter layout: payer rows are hidden, the
                // name is a fixed payment string and the type line shows the amount. Otherwise the
                // description, original amount and payer are shown.
                if (StringUtils.isNotBlank(response.getKela())) {
                    detailsRow.setVisibility(View.GONE);
                    valueView.setVisibility(View.GONE);

                    nameView.setText(R.string.receipt_pol_payment);
                    typeView.setText(response.getAmount());
                } else {
                    nameView.setText(response.getDescription());
                    typeView.setText(response.getOriginalAmount());
                    valueView.setText(response.getPayer());
                }

                idView.setText(response.getAmount());
                statusView.setText(response.getPaymentMethod());
                totalView.setText(getString(R.string.price_value_with_vat, response.getTotalAmount()));
                // A blank reference number hides the note rather than showing an empty transaction
                // id.
                if (StringUtils.isNotBlank(response.getReferenceNumber())) {
                    noteView.setText(getString(R.string.receipt_transaction_id, response.getReferenceNumber()));
                } else {
                    noteView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @SuppressLint("DefaultLocale")
    private void shareReceipt() {
        if (receipt != null) {
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When permission is missing the method only requests it and returns without saving.
            // From Android 10 on the receipt goes to the app's own files, which need no permission.
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4388);
            } else {
                // Render the receipt view into a bitmap and save it as an image
                View receiptView = findViewById(R.id.receipt);
                // The bitmap takes the view's last measured size, so the receipt must already be
                // laid out, because a zero size makes createBitmap throw. RGB_565 has no alpha, so
                // the white fill keeps areas the view leaves unpainted from staying black.
                Bitmap bitmap = Bitmap.createBitmap(receiptView.getMeasuredWidth(), receiptView.getMeasuredHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                receiptView.draw(canvas);

                // The name depends only on the transaction id's hash, so the same receipt always
                // gets the same name. For a hash of -42 the file is clinic_42.png.
                final String filename = String.format("clinic_%d.png", Math.abs(receipt.getTransactionId().hashCode()));
                String saved = ImageUtils.saveBitmap(bitmap, filename);
                // A null path means saving failed, so a short toast replaces the share step.
                if (saved != null) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                    File file = new File(saved);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The authority must match the FileProvider registered for this app, and the
                    // URI flags let the chosen app access the image.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                    viewIntent.setDataAndType(uri, "image/*");

                    Intent chooser = Intent.createChooser(viewIntent, getString(R.string.share));
                    // The chooser starts only if some app can view images; otherwise nothing
                    // visible happens.
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooser);
                    }
                } else {
                    Toast.makeText(this, R.string.error_saving_image, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderId = getIntent().getStringExtra("pt.pa.orderId");

        setContentView(R.layout.activity_receipt);

        final Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView = findViewById(R.id.loading_view);
        dateView = findViewById(R.id.receipt_date);
        nameView = findViewById(R.id.receipt_service_name);
        typeView = findViewById(R.id.receipt_service_type);
        detailsRow = findViewById(R.id.receipt_payer_details);
        valueView = findViewById(R.id.receipt_payer_value);
        idView = findViewById(R.id.receipt_payment_id);
        statusView = findViewById(R.id.receipt_status);
        totalView = findViewById(R.id.receipt_total);
        noteView = findViewById(R.id.receipt_transaction_id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.receipt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share_receipt) {
            shareReceipt();
            return true;
        }
        // Returning false for other items leaves them to default handling; the up arrow goes
        // through onSupportNavigateUp.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume fetches the receipt again, replacing the stored receipt and the shown
        // values.
        loadReceipt();
    }
}
