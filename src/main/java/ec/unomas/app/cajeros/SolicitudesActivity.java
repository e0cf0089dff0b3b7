package ec.unomas.app.cajeros;

import ec.unomas.app.R;
import ec.unomas.app.utils.TabsActivity;

/**
 * The cashier's requests in four tabs: fundings, withdrawals, accepted and history.
 */
public class SolicitudesActivity extends TabsActivity {

    @Override
    protected int layout() {
        return R.layout.activity_solicitudes;
    }

    @Override
    protected void addTabs(ViewPagerAdapter tabs) {
        tabs.addFragment(FondeosFragment.newInstance(), R.string.fondeos);
        tabs.addFragment(RetirosFragment.newInstance(), R.string.retiros);
        tabs.addFragment(AceptadosFragment.newInstance(), R.string.aceptados);
        tabs.addFragment(HistorialFragment.newInstance(), R.string.historial);
    }
}
