/*
 * Robolectric tests drive the Cursos section through real screens against the harness's api
 * tables. Each test seeds a teacher with addUser and courses with course, signs a student in, then
 * opens either CursoActivity directly or MainActivity's Cursos drawer item through cursos. The
 * purchase test chains both screens: it opens the course from the list, pays through the price
 * dialogs, checks that the wallet row was debited, and relaunches the drawer to find the course
 * under the my-courses card. Each step waits on displayed text rather than on fixed delays.
 */
package ec.unomas.app.cursos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The drawer's Cursos: the course list with its search, a course's screen, and getting a course into my courses. */
public class CursosTest extends ScreenHarness {

    /** A course of the teacher, stored as the stand-in keeps it: no videos yet. */
    private static void course(String id, String name, Object teacherId, String amount) {
        Map<String, Object> course = record("courses", "id", id, "name", name, "user_id", teacherId, "amount", amount,
                "category", "Arte", "description", "Aprende paso a paso");
    }

    /**
     * Launches a fresh MainActivity and calls onNavigationItemSelected with the nav_cursos item
     * directly, without tapping the drawer, then settles so the Cursos content is in place before
     * the caller waits on its rows.
     */
    private static MainActivity cursos() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_cursos));
        settle();
        return main;
    }

    @Test
    public void aCourseShowsItsName() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
        signIn("yolanda");
        course("8200", "Fotografía básica", teacher.get("id"), "5");
        // The course id travels as the curso_id extra, and CursoActivity is launched on its own
        // without the drawer.
        CursoActivity screen = launch(CursoActivity.class, intent(CursoActivity.class).putExtra("curso_id", "8200"));

        // The texts are joined into one string so the name is found even inside a longer text; the
        // check below needs the teacher's text to be a whole view.
        waitFor(() -> String.join(" ", texts(screen)).contains("Fotografía básica"));
        assertTrue(texts(screen).contains("xavier Prueba"));
    }

    @Test
    public void theDrawersCursosListsTheCoursesAndItsSearchFindsOne() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
        course("8200", "Fotografía básica", teacher.get("id"), "5");
        course("8201", "Cocina criolla", teacher.get("id"), "0");
        signIn("yolanda");
        MainActivity main = cursos();
        waitFor(() -> texts(main).contains("Fotografía básica") && texts(main).contains("Cocina criolla"));

        // The search item is clicked first so its action view is in place; setQuery with submit
        // true then runs the search for cocina.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search_topic);
        ((SearchView) ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search_topic).getActionView())
                .setQuery("cocina", true);
        // Waiting for the other course to vanish, not for Cocina criolla to appear, proves the
        // filter ran, since Cocina criolla was already shown.
        waitFor(() -> !texts(main).contains("Fotografía básica"));
        assertTrue(texts(main).contains("Cocina criolla"));
    }

    @Test
    public void aCoursePaidFromTheWalletShowsInMyCourses() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
        course("8200", "Fotografía básica", teacher.get("id"), "5");
        signIn("yolanda");
        // A balance of 8.00 against a course priced 5 leaves 3.00, asserted below.
        api.table("wallet/amount").add(new LinkedHashMap<>(Map.of("user_id", idOfUser("yolanda"), "usd", "8.00")));
        MainActivity main = cursos();
        waitFor(() -> texts(main).contains("Fotografía básica"));
        // The my-courses card stays hidden while the student holds no course.
        assertFalse(main.findViewById(R.id.card_view_courses).isShown());
        rowOf(main.getWindow().getDecorView(), "Fotografía básica").performClick();

        // The screen is launched from the intent that the row's click started, so it gets the same
        // curso_id.
        CursoActivity screen = launch(CursoActivity.class, started(CursoActivity.class));
        // The price button is clicked only once it has a listener, so the click is not lost.
        waitFor(() -> screen.findViewById(R.id.precio).hasOnClickListeners());
        screen.findViewById(R.id.precio).performClick();
        // Choice 0 of the first dialog leads to the password dialog, which is taken next as the
        // latest dialog.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        MaterialDialog pay = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) pay.findViewById(R.id.password)).setText("mala1234");
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        // A wrong password only shows this toast, so the same pay dialog is reused for the second
        // try.
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> screen.getString(R.string.obtained).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3.00", api.table("wallet/amount").get(0).get("usd"));

        // A new MainActivity reloads the list; the card shows once the paid course is among the
        // student's courses.
        MainActivity again = cursos();
        waitFor(() -> again.findViewById(R.id.card_view_courses).isShown());
        assertTrue(textsIn(again.findViewById(R.id.card_view_courses)).contains("Fotografía básica"));
    }
}
