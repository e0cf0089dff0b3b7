/*
 * Checks that a request screen opened by a request id shows the amounts of a pending fund request
 * that no cashier has taken yet. The test seeds the user's bank account and the request straight
 * into the fake API's tables, launches the screen with the id as an extra and waits for both
 * amounts.
 */
package ec.unomas.app.cajeros;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;

/** A cash request the user made, as the cashiers' screens open it by its id. */
public class TransferRequestTest extends ScreenHarness {

    private static String userId(String username) {
        // Finds the user's id by a linear search over the users table; an unknown name fails the
        // test.
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        throw new AssertionError(username);
    }

    private static Map<String, Object> record(String table, String... pairs) {
        Map<String, Object> rec = new LinkedHashMap<>();
        // Takes the arguments as key and value pairs in order; an odd count runs past the end of
        // the array.
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        api.table(table).add(rec);
        return rec;
    }

    @Test
    public void pendingRequestShowsItsAmountsWhileWaitingForACashier() {
        signIn("ivan");
        record("banks/accounts", "id", "81", "user_id", userId("ivan"), "bank_id", "1", "type", "AHORROS",
                "account", "2200112233", "beneficiario", "Iván Prueba", "identification", "1711111111");
        // A fund request, tipo F, still PENDIENTE, tied to the account seeded above by its id 81.
        record("cajeros/requests", "id", "91", "user_id", userId("ivan"), "tipo", "F", "user_bank_account_id", "81",
                "amount_to_send", "50", "amount_to_receive", "47.5", "moneda_send", "USD", "moneda_receive", "USD",
                "porcent", "5", "estado", "PENDIENTE", "voucher", "", "nro", "", "start_at", "2024-05-02 10:00:00");

        TransferRequestActivity screen = launch(TransferRequestActivity.class,
                intent(TransferRequestActivity.class).putExtra("request_id", "91"));

        // The stored 50 and 47.5 are both shown with two decimals and their currency.
        waitFor(() -> texts(screen).contains("50.00 USD"));
        assertTrue(texts(screen).toString(), texts(screen).contains("47.50 USD"));
    }
}
