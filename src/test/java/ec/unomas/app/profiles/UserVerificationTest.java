/*
 * Checks that a verification record in state VERIFICADO with only a front photo disables the
 * front-photo button and leaves the back-photo button enabled.
 */
package ec.unomas.app.profiles;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** Account verification: a verified account keeps its uploaded photos. */
public class UserVerificationTest extends ScreenHarness {

    @Test
    public void aVerifiedAccountLocksTheUploadedPhotosOnly() {
        signIn("norma");
        Object me = null;
        // The id is looked up by username in the users table; if no row matches, me stays null and
        // the record gets the string "null".
        for (Map<String, Object> u : api.table("users")) if ("norma".equals(u.get("username"))) me = u.get("id");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("user_id", String.valueOf(me));
        v.put("estado", "VERIFICADO");
        v.put("front", "frente.jpg");
        // Empty back and selfie values stand for photos not yet uploaded, so their buttons must
        // stay enabled.
        v.put("back", "");
        v.put("selfie", "");
        api.table("account/verification").add(v);

        UserVerificationActivity screen = launch(UserVerificationActivity.class, intent(UserVerificationActivity.class));
        waitFor(() -> !screen.findViewById(R.id.front_photo_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.back_photo_btn).isEnabled());
    }
}
