package ec.unomas.app.network;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** An invoice to issue for a period's close, the user's issued invoices and the deleted points. */
public class FacturarTest extends ScreenHarness {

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
    public void invoiceToIssueShowsItsCloseClientAndAmounts() {
        signIn("fabian");
        record("cierres", "id", "31", "name", "Cierre de mayo", "desde", "2024-05-01", "hasta", "2024-05-31");
        record("clients", "id", "41", "razon_social", "Comercial Andes", "identification", "1790011223001",
                "email", "andes@correo.ec", "phone", "022345678", "address", "Quito");
        record("network/facturacion", "id", "21", "user_id", userId("fabian"), "cierre_id", "31", "client_id", "41",
                "descripcion", "Comisiones de mayo", "estado", "GENERADO", "filename", "", "subtotal", "100",
                "iva", "12", "importeTotal", "112", "impuesto_renta", "2", "impuesto_iva", "3.6",
                "totalRecibir", "106.4", "retenido", "0", "claveAcceso", "0105202401");

        FacturarActivity screen = launch(FacturarActivity.class,
                intent(FacturarActivity.class).putExtra("id", "21").putExtra("name", "Cierre de mayo"));

        waitFor(() -> texts(screen).contains("Comisiones de mayo"));
        assertTrue(texts(screen).contains("GENERADO"));
        assertTrue(texts(screen).toString(), texts(screen).contains(String.format("%,.2f USD", 106.4)));
        assertTrue(screen.findViewById(R.id.upload_factura_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deletedPointsShowTheirSum() {
        signIn("gisela");
        record("network/puntos/eliminados/load", "id", "51", "user_id", userId("gisela"), "puntos", "350");

        DeletedPointsActivity screen = launch(DeletedPointsActivity.class, intent(DeletedPointsActivity.class));

        waitFor(() -> texts(screen).contains("350 PTS"));
    }

    @Test
    public void issuedInvoicesAreListed() {
        signIn("hugo");
        record("network/facturas", "id", "61", "user_id", userId("hugo"), "code", "001-001-000123",
                "fecha_emision", "2024-06-01", "claveAcceso", "0106202401", "total", "45.5");

        FacturasActivity screen = launch(FacturasActivity.class, intent(FacturasActivity.class));

        waitFor(() -> texts(screen).contains("001-001-000123"));
        assertTrue(texts(screen).toString(), texts(screen).contains(String.format("$ %,.2f USD", 45.5)));
    }
}
