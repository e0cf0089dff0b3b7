package ec.unomas.app.banks;

import ec.unomas.app.R;
import ec.unomas.app.utils.TabsActivity;

/**
 * Transfer history in four tabs: bank, PayPal, AirTM and Western Union. Each tab reads type (and
 * biz_id for type "biz") from this screen's intent.
 */
public class HistorialTransferenciasActivity extends TabsActivity {

    @Override
    protected int layout() {
        return R.layout.activity_historial_transferencias;
    }

    @Override
    protected void addTabs(ViewPagerAdapter tabs) {
        tabs.addFragment(TransferenciasBancariasFragment.newInstance(), R.string.transferencias_bancarias);
        tabs.addFragment(TransferenciasPayPalFragment.newInstance(), R.string.paypal);
        tabs.addFragment(TransferenciasAirtmFragment.newInstance(), R.string.airtm);
        tabs.addFragment(TransferenciasWesternFragment.newInstance(), R.string.western_union);
    }
}
