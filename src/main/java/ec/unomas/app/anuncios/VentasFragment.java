package ec.unomas.app.anuncios;

import ec.unomas.app.UNOMAS;

/**
 * The sales tab of AnunciosFragment: ArriendosFragment's list, of the publications of type V.
 */
public class VentasFragment extends ArriendosFragment {
    public static VentasFragment newInstance() {
        return new VentasFragment();
    }

    @Override
    protected String tipo() {
        return "V";
    }

    @Override
    protected void register(UNOMAS unomas) {
        unomas.ventasFragment = this;
    }
}
