/*
 * Shows the audit screen from its layout and finishes when the up arrow is tapped; other items go
 * to the superclass.
 */
package ec.unomas.app.tracking.auditoria;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

/**
 * Holds the audit log of the vehicle in unomas.currentCar (AuditoriaFragment).
 */
public class AuditoriaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_auditoria);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the up arrow as handled here, so the superclass does not process
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
