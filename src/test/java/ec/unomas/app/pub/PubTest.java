/*
 * Tests of ads: the caller's own ads by type in the drawer's "Mis anuncios", a user's ads on his
 * profile, the new-ad form, its meeting point and the popup an ad link opens. The static helpers
 * seed records straight into the fake server's publications table and open screens the way a user
 * does. Each test seeds data first, then opens a screen, because the screens load their lists on
 * start. card and page find views and fragments inside what those screens render.
 */
package ec.unomas.app.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.fragments.PubFragment;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.profiles.user.PubsFragment;

/** Ads: the user's own by type (drawer "Mis anuncios"), a user's ads on his profile, an ad's popup. */
public class PubTest extends ScreenHarness {

    /** An ad of the user, as publications/store keeps it. */
    private static void ad(Object userId, String type, String title, boolean active) {
        Map<String, Object> rec = new LinkedHashMap<>();
        // Ids start at 7700 and grow with the table size: an empty table gives "7700", the next ad
        // "7701", as long as rows are only appended.
        String id = String.valueOf(7700 + api.table("publications").size());
        rec.put("id", id);
        // _id carries the same value as id.
        rec.put("_id", id);
        rec.put("user_id", String.valueOf(userId));
        rec.put("type", type);
        rec.put("title", title);
        rec.put("description", "Poco uso");
        rec.put("value", "120");
        rec.put("category_name", "Deportes");
        rec.put("images", new ArrayList<>());
        rec.put("tags", new ArrayList<>());
        rec.put("lat", "-0.2");
        rec.put("lng", "-78.5");
        // is_active is stored as the string "true" or "false".
        rec.put("is_active", String.valueOf(active));
        api.table("publications").add(rec);
    }

    private static Object signedIn(String username) {
        signIn(username);
        // The signed-in user is taken to be the last row of the users table.
        return api.table("users").get(api.table("users").size() - 1).get("id");
    }

    /** The ad form, opened from the drawer's ads screen as a user does. */
    private static PublishActivity adForm() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_pub));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PubFragment);
        // The add item of the activity's options menu starts the form; nextStarted hands its
        // intent to launch.
        shadowOf(main).clickMenuItem(R.id.action_add_publication);
        return launch(PublishActivity.class, nextStarted());
    }

    private static Object other(String username) {
        // The other user gets a fixed password and phone number.
        return api.addUser(username, "secreto1", "0990000002", "otro").get("id");
    }

    private static <T extends Fragment> T page(List<Fragment> pages, Class<T> type) {
        // The first fragment of the class is returned; with none, the test fails with "sin" and
        // the class name.
        for (Fragment f : pages) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("sin " + type.getSimpleName());
    }

    /** The card that shows the text, in the list. */
    private static View card(View view, String text) {
        // The search goes down from the list, each time into the last child that shows the text,
        // as long as that child still holds a menu_more view. It stops at the smallest view with
        // both: for a list, a card and the card's text block, the text block has no menu button,
        // so the card is returned.
        View found = view;
        while (found instanceof ViewGroup && ((ViewGroup) found).getChildCount() > 0) {
            View next = null;
            for (int i = 0; i < ((ViewGroup) found).getChildCount(); i++) {
                View child = ((ViewGroup) found).getChildAt(i);
                if (textsIn(child).contains(text)) next = child;
            }
            if (next == null || next.findViewById(R.id.menu_more) == null) return found;
            found = next;
        }
        return found;
    }

    /** The "se vende" tab of the drawer's Mis anuncios. */
    private static View salesOfMyAds() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_pub));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PubFragment);
        settle();
        return page(main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments(), SeVendeFragment.class).getView();
    }

    /**
     * Four ads: two sales of karla, one active and one not, her rental "A" and a sale of leon.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void myAdsListTheCallersOwnOfTheTabsTypeAndActivateOne() {
        Object me = signedIn("karla");
        ad(me, "V", "Bicicleta de montaña", true);
        ad(me, "V", "Guitarra criolla", false);
        ad(me, "A", "Departamento amoblado", true);
        ad(other("leon"), "V", "Patineta", true);
        View sales = salesOfMyAds();

        // Waiting for the suspended ad shows the list is loaded, so the negative checks after it
        // are meaningful.
        waitFor(() -> textsIn(sales).contains("Guitarra criolla"));
        assertTrue(textsIn(sales).contains("Bicicleta de montaña"));
        assertFalse(textsIn(sales).contains("Patineta"));
        assertFalse(textsIn(sales).contains("Departamento amoblado"));
        assertTrue(textsIn(card(sales, "Guitarra criolla")).contains("Suspendido"));

        card(sales, "Guitarra criolla").findViewById(R.id.menu_more).performClick();
        // Option 3 of the card menu activates the ad; one activate call must be sent and the
        // "Suspendido" label must go away.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 3);
        waitFor(() -> api.received("publications/activate").size() == 1);
        waitFor(() -> !textsIn(sales).contains("Suspendido"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void anAdsLocationOpensTheMapWithItsMarker() {
        Object me = signedIn("rita");
        ad(me, "V", "Bicicleta de montaña", true);
        View sales = salesOfMyAds();
        waitFor(() -> textsIn(sales).contains("Bicicleta de montaña"));
        // The card's location view starts the map screen; other started intents are passed by.
        tap(card(sales, "Bicicleta de montaña").findViewById(R.id.location));
        Intent next = nextStarted();
        while (!next.getComponent().getClassName().equals(NearBusinessesActivity.class.getName())) next = nextStarted();

        Intent opened = next;
        NearBusinessesActivity map = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, opened));
        UNOMAS unomas = (UNOMAS) map.getApplication();
        // The search's answer, which clears the ad the screen was opened for, arrives before the marker is set.
        waitFor(() -> unomas.currentPub == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        List<Marker> markers = unomas.searchFragment.getMapboxInstance().getMarkers();
        assertEquals("pub", markers.get(markers.size() - 1).getSnippet());
        assertEquals(-0.2, markers.get(markers.size() - 1).getPosition().getLatitude(), 1e-9);
        // The map screen must still be open after all that.
        assertFalse(map.isFinishing());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aUsersAdsTabListsHisActiveAds() {
        // The owner nina has two active ads of different types, an inactive one, and mario has one
        // of his own.
        Object me = signedIn("mario");
        Object owner = other("nina");
        ad(owner, "V", "Bicicleta de montaña", true);
        ad(owner, "O", "Clases de guitarra", true);
        ad(owner, "V", "Guitarra criolla", false);
        ad(me, "V", "Patineta", true);
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", String.valueOf(owner)));
        View ads = page(profile.getSupportFragmentManager().getFragments(), PubsFragment.class).getView();

        // Only nina's active ads show, of any type; her inactive ad and mario's ad do not.
        waitFor(() -> textsIn(ads).contains("Clases de guitarra"));
        assertTrue(textsIn(ads).contains("Bicicleta de montaña"));
        assertFalse(textsIn(ads).contains("Guitarra criolla"));
        assertFalse(textsIn(ads).contains("Patineta"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theAdFormListsTheCategoriesOfItsType() {
        signedIn("sara");
        PublishActivity form = adForm();

        tap(form.findViewById(R.id.category));
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_categories);
        waitFor(() -> categories.getAdapter() != null);
        List<String> names = new ArrayList<>();
        // Rows are built from the adapter for each position, so rows not laid out on screen are
        // counted too.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) names.addAll(textsIn(categories.getAdapter().getView(i, null, categories)));
        // Exactly these two categories, in this order.
        assertEquals(List.of("Vehículos", "Electrónica"), names);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aMeetingPointPickedOnTheMapBeforeTheFirstFixIsTheOnePublished() {
        signedIn("tania");
        // Both location permissions are granted so the form can ask for the phone's position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PublishActivity form = adForm();
        tap(form.findViewById(R.id.locate));
        MeetingLocationActivity map = launch(MeetingLocationActivity.class, started(MeetingLocationActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A touch on the map away from the pin, where the user wants to meet.
        View mapView = map.findViewById(R.id.mapView);
        // The touch is placed 100 pixels right and down of the map's top left corner in window
        // coordinates.
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point, 50ms apart, make a tap rather than a drag.
        mapView.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 100, 0));
        mapView.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(map).clickMenuItem(R.id.action_accept);
        // The text the locate button shows after accepting is the meeting point the user chose.
        String picked = ((TextView) form.findViewById(R.id.locate)).getText().toString();

        // The first position fix arrives only now, after the pick, and must not replace it.
        standAt(-2.19, -79.88);
        settle();
        assertEquals(picked, ((TextView) form.findViewById(R.id.locate)).getText().toString());
        ((TextView) form.findViewById(R.id.title)).setText("Bicicleta");
        ((TextView) form.findViewById(R.id.description_txt)).setText("Poco uso");
        ((TextView) form.findViewById(R.id.value)).setText("100");
        tap(form.findViewById(R.id.category));
        ((TextView) latestDialog().findViewById(R.id.name)).setText("DEPORTES");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        tap(form.findViewById(R.id.save_btn));
        waitFor(() -> api.received("publications/store").size() == 1);
        // The first ten characters of the sent latitude must appear in the picked text; a latitude
        // shorter than ten characters would make substring throw.
        assertTrue(picked.contains(api.received("publications/store").get(0).get("lat").substring(0, 10)));
    }

    @Test
    public void anAdsLinkOpensItsPopupWithItsOwner() {
        signedIn("oscar");
        ad(other("paula"), "V", "Bicicleta de montaña", true);
        // An ad id in the pub_id extra makes MainActivity open the ad's popup.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class)
                .putExtra("pub_id", String.valueOf(api.table("publications").get(0).get("_id"))));
        // The popup is looked up right after launch by its tag, so it must already be added by
        // then.
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("publication_popup");

        waitFor(() -> ((TextView) popup.getView().findViewById(R.id.name)).length() > 0);
        assertEquals("paula Prueba", ((TextView) popup.getView().findViewById(R.id.name)).getText().toString());
        // The header ends with the ad's title in upper case.
        assertTrue(((TextView) popup.getView().findViewById(R.id.header_text)).getText().toString().endsWith("BICICLETA DE MONTAÑA"));
    }
}
