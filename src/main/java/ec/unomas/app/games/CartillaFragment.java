/*
 * Displays one bingo card, chosen by the "cartilla_id" argument, from the card list held by the
 * application object. It turns 24 of that card's fields into Nro cells and hands them to a
 * CartillasAdapter in a GridView. reloadGrid rebuilds the cells on the UI thread; setWin reacts
 * only when the given id matches this card. Both rely on fields that onCreateView sets, so they
 * must run after the view exists.
 */
package ec.unomas.app.games;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Cartilla;
import ec.unomas.app.models.Nro;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartillaFragment extends Fragment {

    private Button iwon;
    private GridView gridView;
    /**
     * Rebuilt from scratch by each fillData call, so it always holds exactly 24 cells in the order
     * fillData adds them.
     */
    private List<Nro> nros = new ArrayList<>();
    private Activity activity;
    private Cartilla item;
    private String host;

    private UNOMAS unomas;

    private User usuario = new User();

    SessionManager session;

    /**
     * Identifies the card this fragment shows; fillData uses it to pick the card and setWin uses
     * it to filter win events.
     */
    private String cartilla_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_cartilla, container, false);

        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        activity = getActivity();

        TextView header_text = rootView.findViewById(R.id.header_text);
        iwon = rootView.findViewById(R.id.iwon);
        // The arguments must supply the strings "tabla", which is shown in the header, and
        // "cartilla_id".
        header_text.setText(getResources().getString(R.string.tabla) + " #" + getArguments().getString("tabla"));

        cartilla_id = getArguments().getString("cartilla_id");

        // Nothing in this class enables the button; setWin only changes its color.
        iwon.setEnabled(false);

        gridView = rootView.findViewById(R.id.grid);

        // Runs last, because it needs gridView and cartilla_id to be set already.
        fillData();

        return rootView;
    }

    private void fillData() {
        item = new Cartilla();
        // The loop does not stop at the first match, so with duplicate ids the last one wins. With
        // no match, item stays an empty new Cartilla.
        for(Cartilla c : unomas.cartillas) {
            if(c.getId().equals(this.cartilla_id)) {
                item = c;
            }
        }

        // Cells are added in groups of six, with the letters u, n, o, m, a, s for index 1, then
        // for index 2, and so on. List position is (index − 1) × 6 + letter position. For example,
        // getM3 lands at (3 − 1) × 6 + 3 = 15, counting from zero.
        nros = new ArrayList<>();
        Nro n1 = new Nro();
        n1.setActive(item.is_u1());
        n1.setValue(item.getU1());
        nros.add(n1);

        Nro n2 = new Nro();
        n2.setActive(item.is_n1());
        n2.setValue(item.getN1());
        nros.add(n2);

        Nro n3 = new Nro();
        n3.setActive(item.is_o1());
        n3.setValue(item.getO1());
        nros.add(n3);

        Nro n4 = new Nro();
        n4.setActive(item.is_m1());
        n4.setValue(item.getM1());
        nros.add(n4);

        Nro n5 = new Nro();
        n5.setActive(item.is_a1());
        n5.setValue(item.getA1());
        nros.add(n5);

        Nro n6 = new Nro();
        n6.setActive(item.is_s1());
        n6.setValue(item.getS1());
        nros.add(n6);

        Nro n7 = new Nro();
        n7.setActive(item.is_u2());
        n7.setValue(item.getU2());
        nros.add(n7);

        Nro n8 = new Nro();
        n8.setActive(item.is_n2());
        n8.setValue(item.getN2());
        nros.add(n8);

        Nro n9 = new Nro();
        n9.setActive(item.is_o2());
        n9.setValue(item.getO2());
        nros.add(n9);

        Nro n10 = new Nro();
        n10.setActive(item.is_m2());
        n10.setValue(item.getM2());
        nros.add(n10);

        Nro n11 = new Nro();
        n11.setActive(item.is_a2());
        n11.setValue(item.getA2());
        nros.add(n11);

        Nro n12 = new Nro();
        n12.setActive(item.is_s2());
        n12.setValue(item.getS2());
        nros.add(n12);

        Nro n13 = new Nro();
        n13.setActive(item.is_u3());
        n13.setValue(item.getU3());
        nros.add(n13);

        Nro n14 = new Nro();
        n14.setActive(item.is_n3());
        n14.setValue(item.getN3());
        nros.add(n14);

        Nro n15 = new Nro();
        n15.setActive(item.is_o3());
        n15.setValue(item.getO3());
        nros.add(n15);

        Nro n16 = new Nro();
        n16.setActive(item.is_m3());
        n16.setValue(item.getM3());
        nros.add(n16);

        Nro n17 = new Nro();
        n17.setActive(item.is_a3());
        n17.setValue(item.getA3());
        nros.add(n17);

        Nro n18 = new Nro();
        n18.setActive(item.is_s3());
        n18.setValue(item.getS3());
        nros.add(n18);

        Nro n19 = new Nro();
        n19.setActive(item.is_u4());
        n19.setValue(item.getU4());
        nros.add(n19);

        Nro n20 = new Nro();
        n20.setActive(item.is_n4());
        n20.setValue(item.getN4());
        nros.add(n20);

        Nro n21 = new Nro();
        n21.setActive(item.is_o4());
        n21.setValue(item.getO4());
        nros.add(n21);

        Nro n22 = new Nro();
        n22.setActive(item.is_m4());
        n22.setValue(item.getM4());
        nros.add(n22);

        Nro n23 = new Nro();
        n23.setActive(item.is_a4());
        n23.setValue(item.getA4());
        nros.add(n23);

        Nro n24 = new Nro();
        n24.setActive(item.is_s4());
        n24.setValue(item.getS4());
        nros.add(n24);

        // A new adapter is built on every call, along with the current bingo id from the
        // application object.
        gridView.setAdapter(new CartillasAdapter(getContext(), this.unomas.bingo.getId(), item, nros));
    }

    public void reloadGrid() {
        // fillData touches views, so a call from any thread is moved onto the UI thread.
        activity.runOnUiThread(() -> fillData());
    }

    public void setWin(String cartilla_id) {
        // Events for other cards are ignored. For a match it shows a toast, speaks a message
        // through mainActivity when one is registered, and tints the button red.
        if(this.cartilla_id.equals(cartilla_id)) {
            activity.runOnUiThread(() -> {
                try {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.congratulations), Toast.LENGTH_SHORT).show();
                    if(this.unomas.mainActivity!= null) {
                        String congratulation = getResources().getString(R.string.congratulations_you_won);
                        this.unomas.mainActivity.speak(congratulation);
                    }
                    // From Lollipop on the button's background is tinted; older versions get a
                    // flat red background. Any exception in this block is only printed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iwon.setBackgroundTintList(activity.getResources().getColorStateList(R.color.red));
                    } else {
                        iwon.setBackgroundColor(activity.getResources().getColor(R.color.red));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    }


}
