/*
 * Exercises the business and user profile screens. bakery seeds business 8100, belonging to a user
 * added for it, with one asset category and two products, and open launches its profile and waits
 * for its name. Each test then follows the business, fills the cart, lists its events, news or
 * gallery, checks social links, leaves early, or arrives by a web link. Results are read from
 * screen texts, started intents, toasts, the application's currentCart and requests api received.
 * bakery must run after signIn and before open, because open always asks for id 8100.
 */
package ec.unomas.app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.SplashActivity;
import ec.unomas.app.UNOMAS;

/** Profiles: a business's data, following it and its products; a user that does not exist. */
public class ProfilesTest extends ScreenHarness {

    /** A business of another user, with two products, as its own screens store them. */
    public static void bakery() {
        // A map rather than string pairs, so nested country, province, city and business_type
        // objects sit beside the strings.
        Map<String, Object> biz = new LinkedHashMap<>();
        biz.put("id", "8100");
        biz.put("user_id", api.addUser("dueno", "secreto1", "0990000003", "otro").get("id"));
        biz.put("name", "Panadería Central");
        biz.put("account", "panaderia");
        biz.put("activity", "Pan y pasteles");
        biz.put("moneda", "USD");
        // The first country, province and city rows are embedded whole, so those tables must not
        // be empty.
        biz.put("country", api.table("countries").get(0));
        biz.put("province", api.table("provinces").get(0));
        biz.put("city", api.table("cities").get(0));
        // The first business type is copied before code and price change, so the row in
        // business_types itself keeps its values.
        Map<String, Object> type = new LinkedHashMap<>(api.table("business_types").get(0));
        type.put("code", "tienda");
        type.put("price", "10");
        biz.put("business_type", type);
        api.table("business").add(biz);
        record("business/asset_categories", "id", "8190", "biz_id", "8100", "name", "PANES");
        for (String name : new String[]{"Pan de yuca", "Torta de chocolate"}) {
            // Ids are "81" plus the table's current size, so an empty table gives 810 then 811.
            // Their category_name matches the PANES category above.
            record("business/items", "id", "81" + api.table("business/items").size(), "busines_id", "8100", "name", name,
                    "product_type", "BIEN", "category_name", "PANES", "precio_venta", "0.25");
        }
    }

    /**
     * Returns only after the name shows, so callers get a screen whose first data has arrived.
     */
    public static BusinessProfileActivity open() {
        BusinessProfileActivity screen = launch(BusinessProfileActivity.class,
                intent(BusinessProfileActivity.class).putExtra("biz_id", "8100"));
        waitFor(() -> texts(screen).contains("Panadería Central"));
        return screen;
    }

    /** Scrolls the profile to the view, as a user does to reach it, and taps it. */
    public static void scrollAndTap(View view) {
        // With immediate true, the scrolling parents bring the view's whole area into sight.
        // settle lets that finish before the tap lands.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle();
        tap(view);
    }

    private static boolean followed(BusinessProfileActivity screen) {
        // A fresh menu is created and prepared on each call, so the result reflects the screen's
        // current state. Followed means the unfollow item is visible.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_unfollow).isVisible();
    }

    @Test
    public void aFollowedBusinessIsStillFollowedOnReopening() {
        signIn("vilma");
        bakery();
        BusinessProfileActivity screen = open();
        settle();
        assertFalse(followed(screen));
        // clickMenuItem fires the follow item as if chosen from the menu, and exactly one follow
        // request must carry ref_id 8100.
        shadowOf(screen).clickMenuItem(R.id.follow);
        waitFor(() -> api.received("follow").size() == 1);
        assertEquals("8100", api.received("follow").get(0).get("ref_id"));

        // A new screen starts with no state of its own, so seeing it followed shows the follow was
        // stored.
        BusinessProfileActivity again = open();
        waitFor(() -> followed(again));

        // A different user then sees a followers count of 1.
        signIn("adan");
        BusinessProfileActivity seen = open();
        waitFor(() -> "1".equals(((TextView) seen.findViewById(R.id.followers_txt)).getText().toString()));
    }

    @Test
    public void theBusinessProductsAreListedAndOneIsAddedToTheCart() {
        signIn("walter");
        bakery();
        BusinessProfileActivity screen = open();
        waitFor(() -> texts(screen).contains("Carrito de compras"));
        scrollAndTap(screen.findViewById(R.id.shopping_cart_btn));
        Intent next = nextStarted();
        assertEquals(ListItemsActivity.class.getName(), next.getComponent().getClassName());
        ListItemsActivity list = launch(ListItemsActivity.class, next);
        waitFor(() -> texts(list).contains("Torta de chocolate"));
        assertTrue(texts(list).contains("Pan de yuca"));
        // Once the tax request for the account panaderia has been made, the "El registro no
        // existe" toast must not have shown.
        waitFor(() -> !api.received("business/tax/panaderia").isEmpty());
        settle();
        assertFalse(ShadowToast.showedToast("El registro no existe"));

        // Confirming the dialog with its default quantity puts one line in currentCart and
        // relabels the button "(1.0) Editar".
        list.findViewById(R.id.add_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        UNOMAS unomas = (UNOMAS) RuntimeEnvironment.getApplication();
        assertEquals(1, unomas.currentCart.size());
        assertEquals("(1.0) Editar", ((Button) list.findViewById(R.id.add_btn)).getText().toString());
    }

    @Test
    public void aProductIsAddedToTheCartByAHalfQuantity() {
        signIn("walter");
        bakery();
        BusinessProfileActivity screen = open();
        waitFor(() -> texts(screen).contains("Carrito de compras"));
        scrollAndTap(screen.findViewById(R.id.shopping_cart_btn));
        ListItemsActivity list = launch(ListItemsActivity.class, nextStarted());
        waitFor(() -> texts(list).contains("Torta de chocolate"));

        list.findViewById(R.id.add_btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cantidad)).setText("1.5");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        UNOMAS unomas = (UNOMAS) RuntimeEnvironment.getApplication();
        assertEquals(1.5, unomas.currentCart.get(0).getCantidad(), 0);
    }

    /** The bakery's five events, one of them without a location, listed from its profile. */
    private ListEventsActivity bakeryEventsWithOneWithoutALocation() {
        signIn("yolanda");
        bakery();
        // The first event has empty lat and lng, the case the list must survive. Four more with
        // coordinates make five.
        record("business/events", "biz_id", "8100", "title", "Feria del pan", "lat", "", "lng", "");
        for (int i = 1; i <= 4; i++) record("business/events", "biz_id", "8100", "title", "Feria " + i, "lat", "-0.2", "lng", "-78.5");
        BusinessProfileActivity screen = open();
        // The events link is awaited until shown before scrolling to it.
        waitFor(() -> screen.findViewById(R.id.ver_eventos).isShown());
        scrollAndTap(screen.findViewById(R.id.ver_eventos));
        ListEventsActivity events = launch(ListEventsActivity.class, nextStarted());
        waitFor(() -> texts(events).contains("Feria del pan"));
        return events;
    }

    @Test
    public void anEventWithoutALocationIsListed() {
        bakeryEventsWithOneWithoutALocation();
    }

    @Test
    public void sharingAnEventWithoutWhatsAppSaysSo() {
        ListEventsActivity events = bakeryEventsWithOneWithoutALocation();
        // With checkActivities on, an intent no activity can handle throws, as on a device without
        // WhatsApp. The finally turns it off even if the tap throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            tap(rowOf(events.getWindow().getDecorView(), "Feria del pan").findViewById(R.id.whatsapp));
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
        // The screen must turn that failure into the app_not_found toast.
        assertEquals(events.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserThatDoesNotExistShowsAnErrorNotTheViewersData() {
        signIn("ximena");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", "99999"));
        // A missing user must bring this toast and an empty name view, not the signed-in user's
        // data.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("El usuario no existe", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(profile).toString().contains("ximena"));
        assertEquals("", ((TextView) profile.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aQuoteAmongTheBusinessNewsOpensItsPost() {
        signIn("yolanda");
        bakery();
        // Posts get ids 8190 to 8194, and only i == 4 is a quote. Tapping its author must
        // therefore start PostActivity with post_id 8194.
        for (int i = 0; i < 5; i++) {
            Map<String, Object> post = record("business/posts", "id", "819" + i, "busines_id", "8100",
                    "type", i == 4 ? "quote" : "text", "title", "Novedad " + i, "content", "",
                    "quote_text", "El pan es vida", "quote_author", "Don Pan", "created_at", "2024-05-02 10:00:00");
        }
        BusinessProfileActivity screen = open();
        waitFor(() -> screen.findViewById(R.id.ver_novedades).isShown());
        screen.findViewById(R.id.ver_novedades).performClick();
        Intent next = nextStarted();
        assertEquals(ListNovedadesActivity.class.getName(), next.getComponent().getClassName());
        ListNovedadesActivity news = launch(ListNovedadesActivity.class, next);
        waitFor(() -> texts(news).contains("El pan es vida"));
        // The slider view must stay hidden for these posts.
        assertFalse(news.findViewById(R.id.sliderViewPager).isShown());

        tap(news.findViewById(R.id.quote_autor));
        Intent post = nextStarted();
        assertEquals(ec.unomas.app.newsfeed.PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("8194", post.getStringExtra("post_id"));
    }

    @Test
    public void theNewsEventsAndGalleryLinksShowTheirNamesAndOpenTheirLists() {
        signIn("yolanda");
        bakery();
        for (int i = 1; i <= 5; i++) {
            for (String[] row : new String[][]{{"business/posts", "title", "Novedad " + i},
                    {"business/events", "title", "Feria " + i}, {"business/gallery", "filename", "foto" + i + ".jpg"}}) {
                // Each row gets id "82"+i (821 to 825), biz_id 8100 and the one field named in
                // row: a title for posts and events, a filename for the gallery.
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("id", "82" + i);
                rec.put("biz_id", "8100");
                rec.put(row[1], row[2]);
                api.table(row[0]).add(rec);
            }
        }
        BusinessProfileActivity screen = open();
        // every section has loaded (the products last), so the page no longer moves under the finger
        waitFor(() -> texts(screen).containsAll(List.of("Novedades", "Eventos", "Galería de fotos", "Carrito de compras")));

        // Each link is scrolled to and tapped in turn, and the started intent must name the
        // matching list screen.
        Object[][] links = {{R.id.ver_novedades, ListNovedadesActivity.class}, {R.id.ver_eventos, ListEventsActivity.class},
                {R.id.ver_gallery, ListGalleryActivity.class}};
        for (Object[] link : links) {
            scrollAndTap(screen.findViewById((Integer) link[0]));
            Intent next = nextStarted();
            assertEquals(((Class<?>) link[1]).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void aBusinessWithASocialLinkShowsItsButton() {
        signIn("yolanda");
        bakery();
        // Only facebook is set, so its button must show while twitter's stays hidden.
        api.table("business").get(api.table("business").size() - 1).put("facebook", "panaderiacentral");
        BusinessProfileActivity screen = open();
        waitFor(() -> screen.findViewById(R.id.facebook_btn).isShown());
        assertFalse(screen.findViewById(R.id.twitter_btn).isShown());
    }

    @Test
    public void aProfileLeftBeforeItsAnswersArriveDropsThem() {
        signIn("yolanda");
        bakery();
        // The user leaves while the stand-in holds the answers, as a slow network does.
        synchronized (api) {
            // Inside the lock the screen is built, run for 300 ms of main-looper time, then
            // paused, stopped and destroyed before any answer comes.
            ActivityController<BusinessProfileActivity> screen = Robolectric.buildActivity(BusinessProfileActivity.class,
                    intent(BusinessProfileActivity.class).putExtra("biz_id", "8100")).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            screen.pause().stop().destroy();
        }
        // With the lock released, the held answers reach the destroyed screen; the test passes if
        // nothing throws.
        settle();
        settle();
    }

    @Test
    public void aLinkOfTheBusinessAccountOpensItsProfile() {
        signIn("yolanda");
        bakery();
        // The host's first label, panaderia, is the business account. SplashActivity must pass it
        // on as biz_account, and the profile opened from that intent must find the bakery.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panaderia.unomas.app/"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        launch(SplashActivity.class, link);
        Intent next = nextStarted();
        assertEquals("panaderia", next.getStringExtra("biz_account"));
        BusinessProfileActivity screen = launch(BusinessProfileActivity.class, next);
        waitFor(() -> texts(screen).contains("Panadería Central"));
    }
}
