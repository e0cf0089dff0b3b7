package ec.unomas.app.activaciones;

import ec.unomas.app.R;
import ec.unomas.app.utils.TabsActivity;

/**
 * Activation of sponsored users in two tabs: subscribe a new one and renew the existing ones.
 */
public class ActivarPatrocinadoActivity extends TabsActivity {

    @Override
    protected int layout() {
        return R.layout.activity_activar_patrocinado;
    }

    @Override
    protected void addTabs(ViewPagerAdapter tabs) {
        tabs.addFragment(SuscribirPatrocinadosFragment.newInstance(), R.string.suscribir);
        tabs.addFragment(RenovarPatrocinadosFragment.newInstance(), R.string.renovar);
    }
}
