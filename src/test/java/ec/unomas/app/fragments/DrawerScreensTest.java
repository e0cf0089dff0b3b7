/*
 * Opens the screens of the main activity's navigation drawer and checks each one's main action
 * against the harness's api. It covers the password change with wrong, right and mismatched input,
 * feedback, the apps list, the terms dialog, orders and publications. open signs in, launches
 * MainActivity, selects the drawer item, waits until the container holds the expected fragment
 * class and stores the activity in main for later steps. Rows are seeded through record before a
 * screen loads. Results are read from toasts, visible texts, field errors or the requests the api
 * received.
 */
package ec.unomas.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ec.unomas.app.LoginActivity;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.utils.SessionManager;

/** The drawer's own screens: each opens from its entry and does its main work. */
public class DrawerScreensTest extends ScreenHarness {

    /**
     * The activity of the latest open call; it is replaced on each call and read by the test steps
     * after it.
     */
    private MainActivity main;

    /**
     * A null username keeps the current session, so a test can seed rows tied to an already
     * signed-in user before the screen loads.
     */
    private <T extends Fragment> T open(String username, int entry, Class<T> screen) {
        if (username != null) signIn(username);
        main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(entry));
        // Waits until the container's fragment is of the requested class, so the cast on return
        // cannot fail.
        waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        settle();
        return screen.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /**
     * The confirm field gets the same text as the new field, so only the current password can be
     * wrong.
     */
    private static void change(ChangePasswordFragment screen, String current, String next) {
        ((EditText) screen.getView().findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.getView().findViewById(R.id.new_password)).setText(next);
        ((EditText) screen.getView().findViewById(R.id.confirm_password)).setText(next);
        screen.getView().findViewById(R.id.change_password_button).performClick();
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndThenSignsInWithTheNew() {
        ChangePasswordFragment screen = open("ernesto", R.id.nav_change_password, ChangePasswordFragment.class);
        // A wrong current password must bring the server's error toast; the right one then brings
        // the change_success string.
        change(screen, "secreto9", "secreto2");
        waitFor(() -> "La contraseña actual es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        change(screen, "secreto1", "secreto2");
        waitFor(() -> main.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast()));
        // Logging out sends the next steps through the login screen.
        new SessionManager(main).logoutUser();

        // After the change, the old password is refused and the new one leads to a logged-in
        // session.
        LoginActivity old = logIn("ernesto", "secreto1");
        waitFor(() -> texts(old).contains("La contraseña es incorrecta"));
        LoginActivity renewed = logIn("ernesto", "secreto2");
        waitFor(() -> new SessionManager(renewed).isLoggedIn());
    }

    @Test
    public void changePasswordKeepsAMismatchOnScreen() {
        ChangePasswordFragment screen = open("fabiola", R.id.nav_change_password, ChangePasswordFragment.class);
        ((EditText) screen.getView().findViewById(R.id.current_password)).setText("secreto1");
        ((EditText) screen.getView().findViewById(R.id.new_password)).setText("secreto2");
        EditText confirm = screen.getView().findViewById(R.id.confirm_password);
        confirm.setText("otra");
        // Requests sent before the tap are counted, so only a request made by this tap could
        // change the number.
        int before = api.received("profile/change/password").size();
        screen.getView().findViewById(R.id.change_password_button).performClick();
        settle();

        // A confirm that differs from the new password must send nothing and leave an error on the
        // confirm field.
        assertEquals(before, api.received("profile/change/password").size());
        assertTrue(confirm.getError() != null);
    }

    @Test
    public void feedbackSendsTheMessage() {
        FeedbackFragment screen = open("gonzalo", R.id.nav_feedback, FeedbackFragment.class);
        ((EditText) screen.getView().findViewById(R.id.feedback)).setText("Muy buena app");
        screen.getView().findViewById(R.id.send_feedback_button).performClick();

        waitFor(() -> !api.received("feedback").isEmpty());
        // The first feedback request the api received carries the typed text in its message field.
        assertEquals("Muy buena app", api.received("feedback").get(0).get("message"));
    }

    @Test
    public void appsListsTheAppsOfTheApi() {
        open("hector", R.id.nav_apps, AppsFragment.class);

        waitFor(() -> texts(main).contains("Administre su negocio"));
    }

    @Test
    public void aboutShowsTheTermsOfUse() {
        AboutFragment screen = open("ines", R.id.nav_about, AboutFragment.class);
        screen.getView().findViewById(R.id.terms_and_conditions).performClick();

        waitFor(() -> {
            androidx.fragment.app.DialogFragment terms = (androidx.fragment.app.DialogFragment)
                    main.getSupportFragmentManager().findFragmentByTag("terms_of_use");
            // Both null checks are needed because the fragment can be found under its tag before
            // its view exists; the title must then read the terms heading.
            return terms != null && terms.getView() != null && "Términos y condiciones".contentEquals(
                    ((android.widget.TextView) terms.getView().findViewById(R.id.title)).getText());
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theTermsClosedBeforeAFailedLoadEndsLeaveAboutStanding() {
        // A user who reads the app in Portuguese, for which the server keeps no terms.
        ((Map<String, Object>) api.addUser("julia", "secreto1", "0997770011", "test-device").get("profile")).put("lang", "pt");
        // The user gets a profile whose lang is pt before open signs them in, so the About screen
        // runs under that language.
        AboutFragment screen = open("julia", R.id.nav_about, AboutFragment.class);
        androidx.fragment.app.DialogFragment terms = closedBeforeItsAnswer(main, screen.getView().findViewById(R.id.terms_and_conditions), "terms_of_use");

        // The dialog's private mTermsTask field is read by reflection until it is null; About must
        // then still be the container's fragment.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(terms, "mTermsTask") == null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) == screen);
    }

    /** A record as the stand-in stores what a write sends. */
    private static Map<String, Object> record(String table, String... pairs) {
        // The id is 90000 plus the table's current size, so a table holding two rows gives its
        // next row 90002. Ids stay distinct only while rows are added and never removed.
        Map<String, Object> rec = new java.util.LinkedHashMap<>();
        String id = String.valueOf(90000 + api.table(table).size());
        rec.put("id", id);
        // The same id is stored under both id and _id.
        rec.put("_id", id);
        // Pairs are read two by two as key and value, so their count must be even. A pair named id
        // replaces the generated id but leaves _id as it was.
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        // created_at is set after the pairs, so a pair of that name is overwritten.
        rec.put("created_at", "2024-05-02 10:00:00");
        api.table(table).add(rec);
        return rec;
    }

    @Test
    public void ordersListsTheUsersOrdersAndOpensOne() {
        signIn("jacinto");
        record("business", "name", "Panadería Central", "account", "panaderia");
        // The business just recorded is the table's last row; its id becomes the order's biz_id.
        String biz = String.valueOf(api.table("business").get(api.table("business").size() - 1).get("id"));
        Map<String, Object> order = record("pedidos", "biz_id", biz, "observacion", "Sin azúcar", "delivery", "0",
                "lat", "-0.18", "lng", "-78.47", "user_id", String.valueOf(user("jacinto").get("id")));
        // With null, jacinto stays signed in, so the seeded rows already exist when the list
        // loads.
        open(null, R.id.nav_orders, OrdersFragment.class);

        waitFor(() -> texts(main).contains("Panadería Central"));
        androidx.recyclerview.widget.RecyclerView list = findRecycler(main.getWindow().getDecorView());
        // Clicks the first item row; the next activity started must carry the order's id as its
        // order_id extra.
        list.findViewHolderForAdapterPosition(firstRow(list)).itemView.findViewById(R.id.item).performClick();
        assertEquals(order.get("id"), nextStarted().getStringExtra("order_id"));
    }

    /**
     * Depth-first search of the view tree; it returns the first RecyclerView met, or null when
     * there is none.
     */
    private static androidx.recyclerview.widget.RecyclerView findRecycler(android.view.View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) return (androidx.recyclerview.widget.RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView r = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The first row that holds an item (the list may start with a header). */
    private static int firstRow(androidx.recyclerview.widget.RecyclerView list) {
        // Only holders that are already bound are found; positions without one return null and are
        // skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.findViewById(R.id.item) != null) return i;
        }
        // No bound row holds an item view, so the test fails.
        throw new AssertionError("sin filas");
    }

    @Test
    public void pubListsAPublishedAd() {
        signIn("karina");
        // The publication belongs to karina and is seeded before the screen opens.
        record("publications", "category", "Deportes", "type", "V", "title", "Bicicleta de montaña",
                "description", "Poco uso", "value", "120", "images", "[]", "lat", "-0.2", "lng", "-78.5",
                "user_id", String.valueOf(user("karina").get("id")));
        open(null, R.id.nav_pub, PubFragment.class);

        waitFor(() -> texts(main).contains("Bicicleta de montaña"));
    }
}
