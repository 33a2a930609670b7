package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans a QR code through a scanner app (the ZXing scan intent) and returns the decoded texts.
 * Finishes cancelled when no scanner app is installed or the scan is cancelled.
 */
public class QRCodeActivity extends Activity {
    private static final Log LOG = new Log(QRCodeActivity.class);

    /** The decoded texts of the result, an ArrayList of String. */
    public static final String EXTRA_RESULTS = "qr_results";

    static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    static final String SCAN_RESULT = "SCAN_RESULT";
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        Intent scan = new Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(scan, REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            LOG.warning("No QR scanner available");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN)
            return;
        String text = data != null ? data.getStringExtra(SCAN_RESULT) : null;
        if (resultCode == RESULT_OK && text != null) {
            ArrayList<String> results = new ArrayList<>();
            results.add(text);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULTS, results));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Starts the scanner; the result is the list of decoded texts, empty when nothing was scanned.
     */
    public static class Contract extends ActivityResultContract<Void, List<String>> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @Nullable Void input) {
            return new Intent(context, QRCodeActivity.class);
        }

        @Override
        public List<String> parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode != RESULT_OK || intent == null)
                return Collections.emptyList();
            ArrayList<String> results = intent.getStringArrayListExtra(EXTRA_RESULTS);
            return results != null ? results : Collections.emptyList();
        }
    }
}
