/*
 * Checks where SplashActivity sends the user. Without a session it opens LoginActivity, and with
 * one it opens MainActivity. ACTION_VIEW links are routed by their host and path. Each test sets
 * or leaves the login flag, launches SplashActivity with a launcher or link intent, and reads the
 * next started intent.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ec.unomas.app.games.ContestActivity;
import ec.unomas.app.utils.SessionManager;

/** The start: the launcher routes by session, and deep links as SplashActivity's code says. */
public class StartTest extends ScreenHarness {

    /**
     * Takes no username and only sets the login flag in SessionManager.
     */
    private static void signIn() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin();
    }

    @Test
    public void theLauncherOpensLoginWhenSignedOut() {
        // The launcher intent comes from the manifest through the package manager, so the test
        // also checks that SplashActivity is the declared launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ec.unomas.app");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = launch(SplashActivity.class, launcher);

        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The splash screen must be finishing once it has routed, so it does not stay behind the
        // screen it opened.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theLauncherOpensMainWhenSignedIn() {
        signIn();
        launch(SplashActivity.class, intent(SplashActivity.class));

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void marketplaceLinkOpensTheMarketplaceWhenSignedIn() {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marketplace.unomas.app/"));
        // setClass makes the link explicit, so Robolectric delivers it to SplashActivity without
        // matching the URL against intent filters.
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        launch(SplashActivity.class, link);

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The marketplace host must reach MainActivity as a menu extra with the value marketplace.
        assertEquals("marketplace", next.getStringExtra("menu"));
    }

    @Test
    public void profileLinkAsksForLoginWhenSignedOut() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://unomas.app/user/7"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        launch(SplashActivity.class, link);

        // Without a session, a profile link must still lead to LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void contestLinkOpensThatContest() {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://unomas.app/concursos/42"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        launch(SplashActivity.class, link);

        Intent next = nextStarted();
        assertEquals(ContestActivity.class.getName(), next.getComponent().getClassName());
        // The last path segment, 42, must arrive as the concurso_id string extra, and a link that
        // names no participant must add no participante_id extra.
        assertEquals("42", next.getStringExtra("concurso_id"));
        assertFalse(next.hasExtra("participante_id"));
    }

    @Test
    public void contestsLinkWithoutAnIdDoesNotStopTheStart() {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://unomas.app/concursos"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = launch(SplashActivity.class, link);

        // A contests path with no id segment must still let the splash finish rather than stopping
        // the start.
        assertTrue(splash.isFinishing());
    }
}
