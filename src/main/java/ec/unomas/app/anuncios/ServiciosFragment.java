package ec.unomas.app.anuncios;

import ec.unomas.app.UNOMAS;

/**
 * The services tab of AnunciosFragment: ArriendosFragment's list, of the publications of type O.
 */
public class ServiciosFragment extends ArriendosFragment {
    public static ServiciosFragment newInstance() {
        return new ServiciosFragment();
    }

    @Override
    protected String tipo() {
        return "O";
    }

    @Override
    protected void register(UNOMAS unomas) {
        unomas.serviciosFragment = this;
    }
}
