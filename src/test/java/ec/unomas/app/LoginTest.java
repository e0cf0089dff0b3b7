/*
 * Drives LoginActivity's form against the stub API that ScreenHarness starts. Each test seeds one
 * user with api.addUser, submits credentials, and then waits on the main thread for either the
 * server's error text or a stored session.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ec.unomas.app.utils.SessionManager;

/** Signing in on LoginActivity against stubs/api. */
public class LoginTest extends ScreenHarness {

    /**
     * This overload takes a password and returns as soon as the button is clicked, without waiting
     * for the server's answer, so every caller follows it with waitFor.
     */
    private LoginActivity signIn(String username, String password) {
        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        // The fourth value matches the ANDROID_ID that the harness writes before each test, so the
        // stub sees this phone as the user's own device.
        api.addUser("ana", "secreto1", "0991234567", "test-device");
        LoginActivity login = signIn("ana", "otra-clave");

        // waitFor idles the main looper until Volley delivers the answer, for at most 10 seconds.
        waitFor(() -> texts(login).contains("La contraseña es incorrecta"));
        // A null here means the failed sign-in started no screen at all.
        assertEquals(null, nextStarted());
        assertTrue(!new SessionManager(login).isLoggedIn());
    }

    @Test
    public void aKnownUserOnAKnownDeviceReachesMain() {
        api.addUser("bruno", "secreto1", "0997654321", "test-device");
        LoginActivity login = signIn("bruno", "secreto1");

        // The session is polled because it is written only once the server accepts the login.
        waitFor(() -> new SessionManager(login).isLoggedIn());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The username is read back through the application context rather than the login screen,
        // so the stored session does not depend on that activity.
        assertEquals("bruno", new SessionManager(RuntimeEnvironment.getApplication())
                .getUserDetails().get(SessionManager.KEY_USERNAME));
    }
}
