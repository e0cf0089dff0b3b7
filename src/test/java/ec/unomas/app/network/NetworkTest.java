package ec.unomas.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The network (multilevel) screens the back office opens: tree, spouse, heirs, subscription, points. */
public class NetworkTest extends ScreenHarness {

    private static String userId(String username) {
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        throw new AssertionError(username);
    }

    private static Map<String, Object> record(String table, String... pairs) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        api.table(table).add(rec);
        return rec;
    }

    @Test
    public void treeShowsTheMemberAndTheOnesItSponsors() {
        signIn("nadia");
        api.addUser("pablo", "secreto1", "0991110001", "otro").put("patrocinador_id", userId("nadia"));

        NetworkTreeActivity tree = launch(NetworkTreeActivity.class,
                intent(NetworkTreeActivity.class).putExtra("user_id", userId("nadia")));

        waitFor(() -> texts(tree).toString().contains("pablo"));
        assertTrue(texts(tree).toString().contains("nadia"));
    }

    @Test
    public void spouseIsShownAndItsEditIsSentWithThePassword() {
        signIn("olga");
        record("network/conyuge", "id", "71", "user_id", userId("olga"), "cedula", "1712345678",
                "first_name", "Lucía", "last_name", "Mora", "email", "lucia@correo.ec", "phone", "0998887776",
                "born", "1990-05-01");
        ConyugeActivity shown = launch(ConyugeActivity.class, intent(ConyugeActivity.class));
        waitFor(() -> texts(shown).contains("Lucía"));

        EditConyugeActivity edit = launch(EditConyugeActivity.class, intent(EditConyugeActivity.class));
        waitFor(() -> ((EditText) edit.findViewById(R.id.first_name)).getText().toString().equals("Lucía"));
        ((EditText) edit.findViewById(R.id.first_name)).setText("Lucía Elena");
        edit.findViewById(R.id.save_btn).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> !api.received("network/conyuge/update").isEmpty());
        Map<String, String> sent = api.received("network/conyuge/update").get(0);
        assertEquals("Lucía Elena", sent.get("first_name"));
        assertEquals("1990-05-01", sent.get("born"));
        assertEquals("secreto1", sent.get("password"));
    }

    @Test
    public void heirsListShowsEachHeirWithItsShare() {
        signIn("pilar");
        record("network/herederos", "id", "81", "user_id", userId("pilar"), "fullname", "Tomás Ruiz",
                "parentesco", "HIJO", "porcentaje", "50");

        HerederosActivity heirs = launch(HerederosActivity.class, intent(HerederosActivity.class));

        waitFor(() -> texts(heirs).contains("Tomás Ruiz"));
        assertTrue(texts(heirs).contains("HIJO  50%"));
    }

    @Test
    public void subscriptionChangeIsSent() {
        signIn("quique");
        record("network/suscription", "id", "91", "user_id", userId("quique"), "payment", "MENSUAL",
                "payment_each", "1", "payment_method", "WALLET", "price", "30", "days", "30", "renew", "1");
        EditSuscriptionActivity screen = launch(EditSuscriptionActivity.class, intent(EditSuscriptionActivity.class));
        waitFor(() -> ((EditText) screen.findViewById(R.id.payment_cicle)).getText().toString().equals("1"));

        ((EditText) screen.findViewById(R.id.payment_cicle)).setText("3");
        screen.findViewById(R.id.update_btn).performClick();

        waitFor(() -> !api.received("network/suscription/update").isEmpty());
        Map<String, String> sent = api.received("network/suscription/update").get(0);
        assertEquals("3", sent.get("payment_each"));
        assertEquals("MENSUAL", sent.get("payment"));
    }

    @Test
    public void pointsOfASideListTheirMovements() {
        signIn("rosa");
        record("network/puntos/lista", "id", "61", "user_id", userId("rosa"), "description", "Activación combo",
                "value", "120", "comisionable", "1", "first_name", "Sara", "last_name", "Paz", "motivo", "");

        PuntosActivity points = launch(PuntosActivity.class, intent(PuntosActivity.class).putExtra("lado", "L"));

        waitFor(() -> texts(points).toString().contains("Activación combo"));
        assertEquals("L", api.received("network/puntos/lista").get(0).get("lado"));
    }

    @Test
    public void winnerSharesShowTheBalance() {
        signIn("santi");
        record("acciones/amount", "id", "51", "user_id", userId("santi"), "wnr", "120");

        AccionesWinnerActivity shares = launch(AccionesWinnerActivity.class, intent(AccionesWinnerActivity.class));

        waitFor(() -> texts(shares).contains("120 WNR"));
    }

    @Test
    public void billingListsEachClosingAndOpensItsInvoice() {
        signIn("tania");
        Map<String, Object> cierre = new LinkedHashMap<>();
        cierre.put("id", "11");
        cierre.put("name", "Cierre de marzo");
        cierre.put("desde", "2026-03-01");
        cierre.put("hasta", "2026-03-31");
        Map<String, Object> factura = record("network/facturacion", "id", "1101", "user_id", userId("tania"),
                "estado", "PENDIENTE", "filename", "", "subtotal", "100", "iva", "12", "importeTotal", "112",
                "impuesto_renta", "1", "impuesto_iva", "0", "totalRecibir", "111");
        factura.put("cierre", cierre);
        ec.unomas.app.MainActivity main = launch(ec.unomas.app.MainActivity.class, intent(ec.unomas.app.MainActivity.class));

        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new ec.unomas.app.fragments.FacturacionFragment()).commitNow();
        waitFor(() -> texts(main).contains("Cierre de marzo"));
        main.findViewById(R.id.item).performClick();

        android.content.Intent opened = nextStarted();
        assertEquals(FacturarActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1101", opened.getStringExtra("id"));
        assertEquals("Cierre de marzo", opened.getStringExtra("name"));
    }
}
