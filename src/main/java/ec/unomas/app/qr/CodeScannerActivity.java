/*
 * Scans a code and routes its text to a wallet screen registered on the application object.
 * onCreate starts a single decode and requests camera permission if it is missing. The camera runs
 * only between onResume and onPause, and only once permission exists; the permission result either
 * starts the camera or closes the screen. onScanned chooses the receiver from the "activity" extra
 * and finishes the screen in every case.
 */
package ec.unomas.app.qr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

/**
 * Scans one QR code with the camera and hands its text to the screen named by the "activity"
 * extra, through the application object, then closes.
 */
public class CodeScannerActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's camera
     * request.
     */
    private static final int CAMERA_PERMISSION = 31;

    private DecoratedBarcodeView barcodeView;
    private UNOMAS unomas;
    private String origen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scanner);
        unomas = (UNOMAS) getApplication();
        origen = getIntent().getStringExtra("activity");
        // A missing extra becomes "", which matches no receiver, so a scan then only shows a
        // toast.
        if (origen == null) origen = "";

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.scan_code);
        }

        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.scan_code_hint));
        // decodeSingle delivers only the first decoded result, so onScanned runs at most once for
        // this decode.
        barcodeView.decodeSingle(result -> onScanned(result.getText()));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission the camera stays off here; the permission callback resumes it once
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera whenever the screen leaves the foreground.
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            // An empty result array counts as a denial and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.camera_permission_needed), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The wallets look the scanned hash up themselves.
     */
    private void onScanned(String text) {
        // A receiver is used only when the extra names it and its reference on the application
        // object is non-null; otherwise the text is just shown.
        if (origen.equals("WalletUsdtFragment") && unomas.walletUsdtFragment != null) {
            unomas.walletUsdtFragment.searchHash(text);
        } else if (origen.equals("WalletMultichainFragment") && unomas.walletMultichainFragment != null) {
            unomas.walletMultichainFragment.searchHash(text);
        } else if (origen.equals("BizWalletActivity") && unomas.bizWalletActivity != null) {
            unomas.bizWalletActivity.searchHash(text);
        } else if (origen.equals("WalletTransactions") && unomas.bizWalletActivity != null) {
            unomas.bizWalletActivity.searchTransaction(text);
        } else {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
        // Closes after every scan, whether or not a receiver took the text.
        finish();
    }
}
