/*
 * Drives the marketplace with Robolectric through its search, refresh, wishlist, product popup,
 * download and ordering. Searches are made from the map screen's toolbar and its advanced dialog.
 * bakery seeds a business and its product into the harness's api tables. Each test asserts on what
 * the api received as well as on the texts shown. marketplace opens the list from the drawer.
 * popup launches a separate map screen, searches for the product and taps its row. find and
 * searchView walk view trees depth-first.
 */
package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.fragments.AboutFragment;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.SessionManager;

/** The marketplace: its search, the wishlist tab, a product's popup and the order made from it. */
public class MarketplaceTest extends ScreenHarness {

    /**
     * Set by marketplace and by the leaving test, and read by tests that later need the
     * application or its services. Tests that do neither leave it null.
     */
    private MainActivity main;

    /** A business of another user, with a product, as the business's own screens store them. */
    private static void bakery(String name, String product) {
        // The owner's username takes the users table size as its suffix, so successive calls get
        // different usernames as the table grows.
        String owner = String.valueOf(api.addUser("vendedor" + api.table("users").size(), "secreto1", "0990000001", "otro").get("id"));
        Map<String, Object> biz = new LinkedHashMap<>();
        // Ids start at 9000 plus the count of businesses already stored. In an empty table the
        // first bakery gets 9000 and the second 9001, and the product id appends a 1, giving
        // 90001.
        String id = String.valueOf(9000 + api.table("business").size());
        biz.put("id", id);
        biz.put("name", name);
        biz.put("activity", "Pan recién horneado");
        biz.put("account", "cuenta" + id);
        biz.put("user_id", owner);
        biz.put("lat", "-0.22");
        biz.put("lng", "-78.51");
        biz.put("currency", "USD");
        biz.put("business_type", new LinkedHashMap<>(Map.of("id", "1", "code", "tienda", "name", "Tienda", "price", "10")));
        api.table("business").add(biz);
        // record stores the product under business/items, tied to the bakery through busines_id
        // and priced 0.25. The popup test reads this price back with the business's USD currency.
        Map<String, Object> item = record("business/items", "id", id + "1", "busines_id", id, "user_id", owner,
                "name", product, "description", "Recién salido del horno", "product_type", "BIEN",
                "category_name", "PANES", "unidad", "UNIDAD", "precio_venta", "0.25", "descuento", "0",
                "tax", "NO GRAVA IVA");
    }

    /**
     * Signs in, launches the main screen and picks the marketplace from its drawer inside
     * drawnBeforeAnswers. It then settles and leaves main set for the test.
     */
    private MainActivity marketplace(String username) {
        signIn(username);
        main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawnBeforeAnswers(() -> main.onNavigationItemSelected(drawer.findItem(R.id.nav_marketplace)));
        settle();
        return main;
    }

    /** The product's popup, as its row in the results of a search for it opens it. */
    private View popup(String product) {
        // A separate map screen is launched here, so the popup belongs to this screen's fragment
        // manager, not to main's.
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(screen.findViewById(R.id.action_search));
        // setQuery with submit true submits the product name as a search, as pressing search on
        // the keyboard would.
        searchView(screen.getWindow().getDecorView()).setQuery(product, true);
        View results = ((UNOMAS) screen.getApplication()).resultFragment.getView();
        waitFor(() -> textsIn(results).contains(product));
        // The matched text view sits inside its row, so parents are climbed until one has the id
        // item, which is the row that takes the click.
        View row = find(results, product);
        while (row.getId() != R.id.item) row = (View) row.getParent();
        row.performClick();
        // The popup is awaited twice: first the fragment by its tag, then its view with a
        // non-empty header, which shows that the product's data has been bound.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("item_popup") != null);
        ItemPopupFragment popup = (ItemPopupFragment) screen.getSupportFragmentManager().findFragmentByTag("item_popup");
        waitFor(() -> popup.getView() != null && ((TextView) popup.getView().findViewById(R.id.header_text)).length() > 0);
        return popup.getView();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string, returning null
     * when none matches. The loop condition also checks for a ViewGroup, so leaf views fall
     * straight through.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The search field the toolbar shows for its search item. */
    private static SearchView searchView(View view) {
        // Same depth-first walk as find, stopping at the first SearchView it reaches.
        if (view instanceof SearchView) return (SearchView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aSearchFindsTheBusinessesWhoseNameHoldsTheWords() {
        // Two businesses are seeded so the query quito can be seen both to match one of them by
        // name and to leave the other out.
        bakery("Panadería Quito", "Pan de yuca");
        bakery("Ferretería Norte", "Martillo");
        signIn("ramiro");
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(screen.findViewById(R.id.action_search));
        // Names appear upper-cased in the results. The last search sent must carry the query
        // exactly as typed, in search_token.
        searchView(screen.getWindow().getDecorView()).setQuery("quito", true);

        waitFor(() -> texts(screen).contains("PANADERÍA QUITO"));
        assertFalse(texts(screen).contains("FERRETERÍA NORTE"));
        List<Map<String, String>> sent = api.received("search");
        assertEquals("quito", sent.get(sent.size() - 1).get("search_token"));
    }

    @Test
    public void aPulledResultsListShowsEachBusinessOnce() {
        bakery("Panadería Quito", "Pan de yuca");
        // The first list sends exactly one search. Waiting for that one before pulling means the
        // refresh's request is the second.
        marketplace("vera");
        View results = ((UNOMAS) main.getApplication()).resultFragment.getView();
        waitFor(() -> api.received("search").size() == 1 && textsIn(results).contains("PANADERÍA QUITO"));
        settle();
        // The refresh must ask only for businesses, with type biz. Afterwards the business must
        // still appear exactly once.
        pull(results);

        waitFor(() -> api.received("search").size() == 2);
        assertEquals("biz", api.received("search").get(1).get("type"));
        settle();
        assertEquals(1, Collections.frequency(textsIn(results), "PANADERÍA QUITO"));
    }

    @Test
    public void aSearchByKindShowsOnlyThatKind() {
        bakery("Panadería Quito", "Pan de yuca");
        signIn("wilson");
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        waitFor(() -> texts(screen).contains("PANADERÍA QUITO"));
        settle();
        // The advanced search item is clicked after the search item, in the order a user opens
        // them.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        shadowOf(screen).clickMenuItem(R.id.action_advanced_search);
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        search.findViewById(R.id.type).performClick();
        // choose picks an entry by index from the list dialog that the type field opens. Index 3
        // must give products, since the next wait expects type item.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 3);
        search.getActionButton(DialogAction.POSITIVE).performClick();

        // Only the latest request is checked, because earlier searches came from the screen's
        // first list.
        waitFor(() -> "item".equals(api.received("search").get(api.received("search").size() - 1).get("type")));
        waitFor(() -> texts(screen).contains("Pan de yuca"));
        settle();
        // With only products searched, the business name must be gone from the screen.
        assertFalse(texts(screen).contains("PANADERÍA QUITO"));
    }

    /** The businesses' map of the user, with its advanced search open. */
    private static NearBusinessesActivity advancedSearch(String username) {
        // Leaves the advanced search dialog as Robolectric's latest dialog, which callers fetch
        // right after.
        signIn(username);
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        shadowOf(screen).clickMenuItem(R.id.action_search);
        shadowOf(screen).clickMenuItem(R.id.action_advanced_search);
        return screen;
    }

    @Test
    public void aCategoryChosenForSalesIsLeftOutOnceTheAdsAreForRent() {
        NearBusinessesActivity screen = advancedSearch("wilson");
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        search.findViewById(R.id.type).performClick();
        // Index 1 of the type list must give publications, since the request is expected with type
        // pub.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        search.findViewById(R.id.cat).performClick();
        settle();
        // The category picker is a dialog fragment tagged select_category, and its list has the id
        // list_countries.
        ListView categories = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("select_category")).getView().findViewById(R.id.list_countries);
        waitFor(() -> textsIn(categories).contains("Vehículos"));
        // Tapping the first row must pick Vehículos, which the cat field then shows.
        tap(categories.getChildAt(0));
        settle();
        assertEquals("Vehículos", ((TextView) search.findViewById(R.id.cat)).getText().toString());
        search.findViewById(R.id.tipo).performClick();
        // Choosing index 1 in tipo, sent as A, must drop the category chosen earlier, so the
        // request carries category all.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        search.getActionButton(DialogAction.POSITIVE).performClick();

        // Waiting for tipo A makes sure the asserted request is the one sent after the switch.
        waitFor(() -> "A".equals(api.received("search").get(api.received("search").size() - 1).get("tipo")));
        List<Map<String, String>> sent = api.received("search");
        assertEquals("pub", sent.get(sent.size() - 1).get("type"));
        assertEquals("all", sent.get(sent.size() - 1).get("category"));
    }

    @Test
    public void theCategoriesClosedBeforeAFailedLoadEndsLeaveTheSearchStanding() throws Exception {
        NearBusinessesActivity screen = advancedSearch("wilson");
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The server has ended the session, so the categories come back as an error.
        post("logout", "token", new SessionManager(screen).getUserDetails().get(SessionManager.KEY_AUTH_TOKEN));
        // closedBeforeItsAnswer opens the categories from the cat field and closes the picker
        // before the failing load answers. categoryTask, read by reflection, becoming null shows
        // that the load has ended.
        androidx.fragment.app.DialogFragment categories = closedBeforeItsAnswer(screen, search.findViewById(R.id.cat), "select_category");
        waitFor(() -> ReflectionHelpers.getField(categories, "categoryTask") == null);
        // The failed and closed picker must not take the advanced search dialog down with it.
        assertTrue(search.isShowing());
    }

    @Test
    public void theHeartKeepsTheProductInTheWishlistTabAndTakesItOut() {
        bakery("Panadería Quito", "Pan de yuca");
        marketplace("sara");
        View popup = popup("Pan de yuca");
        // The wishlist tab's fragment is held on the application object, so its list can be
        // checked without switching tabs.
        View wishlist = ((UNOMAS) main.getApplication()).wishlistFragment.getView();
        assertFalse(textsIn(wishlist).contains("Pan de yuca"));
        popup.findViewById(R.id.wishlist).performClick();
        waitFor(() -> textsIn(wishlist).contains("Pan de yuca"));

        // A second tap sends another store request and must take the product out. Waiting for two
        // requests first keeps the last check from passing before the removal is sent.
        popup.findViewById(R.id.wishlist).performClick();
        waitFor(() -> api.received("wishlist/store").size() == 2);
        waitFor(() -> !textsIn(wishlist).contains("Pan de yuca"));
    }

    @Test
    public void theHeartKeepsAProductFoundBeforeTheWishlistTabWasEverOpened() {
        bakery("Panadería Quito", "Pan de yuca");
        signIn("yolanda");
        // The marketplace is never opened here, so the heart is used without the wishlist tab ever
        // having been shown.
        View popup = popup("Pan de yuca");
        popup.findViewById(R.id.wishlist).performClick();

        // A color filter on the heart shows that it took effect. Exactly one store request must
        // have been sent.
        waitFor(() -> ((ImageView) popup.findViewById(R.id.wishlist)).getColorFilter() != null);
        settle();
        assertEquals(1, api.received("wishlist/store").size());
    }

    @Test
    public void theProductPopupShowsTheProductAndItsBusiness() {
        bakery("Panadería Quito", "Pan de yuca");
        marketplace("tobias");
        View popup = popup("Pan de yuca");

        // The header shows the product name upper-cased. The price joins precio_venta, 0.25, with
        // the business's currency, USD.
        assertEquals("PAN DE YUCA", ((TextView) popup.findViewById(R.id.header_text)).getText().toString());
        assertEquals("Panadería Quito", ((TextView) popup.findViewById(R.id.name)).getText().toString());
        assertEquals("0.25 USD", ((TextView) popup.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void aProductPopupOpensForABuyerWhoseAddressLiesAtWholeDegrees() throws Exception {
        bakery("Panadería Quito", "Pan de yuca");
        marketplace("valeria");
        post("shipping_addresses/store", "token", new SessionManager(main).getUserDetails().get(SessionManager.KEY_AUTH_TOKEN),
                "country_id", "1", "province_id", "1", "city_id", "1", "address", "MITAD DEL MUNDO", "lat", "0", "lng", "-78");
        // location is replaced with integers, longitude first, so the popup's address load meets
        // whole-number coordinates.
        api.table("shipping_addresses").get(0).put("location", List.of(-78, 0));
        // Counting the loads made so far lets the wait detect the popup's own address load.
        int loads = api.received("shipping_addresses").size();
        View popup = popup("Pan de yuca");
        waitFor(() -> api.received("shipping_addresses").size() > loads);
        settle();

        assertEquals("PAN DE YUCA", ((TextView) popup.findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void aProductsPdfTappedTwiceOpensOnceThroughTheDownloadServiceWhenItsDownloadEnds() {
        bakery("Panadería Quito", "Pan de yuca");
        // Every stored product gets a pdf name, so the popup's download button has a file to
        // fetch.
        for (Map<String, Object> item : api.table("business/items")) item.put("pdf", "catalogo.pdf");
        marketplace("olga");
        View popup = popup("Pan de yuca");
        popup.findViewById(R.id.download).performClick();
        popup.findViewById(R.id.download).performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two taps must enqueue two download requests. Only the first, id 1, is then marked as
        // successful.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        DownloadManager.Request first = shadowOf(downloads).getRequest(1);
        shadowOf(first).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Android hands each registered receiver the broadcast with the screen that registered it.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L);
        // Each receiver registered for ACTION_DOWNLOAD_COMPLETE is called directly with main as
        // its context.
        for (ShadowApplication.Wrapper registered : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction(done.getAction())) registered.broadcastReceiver.onReceive(main, done);
        }

        // Every started intent is drained and the ACTION_VIEW ones are kept, proving the finished
        // download is opened once, through a content URI.
        List<Intent> viewers = new ArrayList<>();
        for (Intent next; (next = nextStarted()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) viewers.add(next);
        }
        assertEquals(1, viewers.size());
        assertEquals("content", viewers.get(0).getData().getScheme());
    }

    @Test
    public void anOrderedProductIsTheOrdersLineWithItsQuantity() {
        bakery("Panadería Quito", "Pan de yuca");
        marketplace("ursula");
        popup("Pan de yuca").findViewById(R.id.request_btn).performClick();
        MaterialDialog request = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty quantity must send no order and must set an error on the
        // quantity field.
        request.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(api.received("pedidos/store").isEmpty());
        assertNotNull(((EditText) request.findViewById(R.id.cantidad_txt)).getError());

        ((EditText) request.findViewById(R.id.cantidad_txt)).setText("3");
        // With 3 entered, one order must be stored. The orders screen is then launched from the
        // intent the app started.
        request.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> api.received("pedidos/store").size() == 1);
        OrdersActivity order = launch(OrdersActivity.class, started(OrdersActivity.class));
        waitFor(() -> texts(order).contains("Panadería Quito"));
        ListView lines = order.findViewById(R.id.list_pedidos);
        assertEquals(1, lines.getAdapter().getCount());
        View row = lines.getAdapter().getView(0, null, lines);
        assertEquals("Pan de yuca", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The quantity shows as a decimal, so 3 becomes 3.0.
        assertEquals("3.0", ((TextView) row.findViewById(R.id.cantidad)).getText().toString());
    }

    @Test
    public void aQuantityWrittenWithADecimalCommaLeavesTheOrderDialogOpen() {
        bakery("Panadería Quito", "Pan de yuca");
        marketplace("ramiro");
        popup("Pan de yuca").findViewById(R.id.request_btn).performClick();
        MaterialDialog request = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText cantidad = (EditText) request.findViewById(R.id.cantidad_txt);
        cantidad.setText("3");
        // The comma form is not taken as 1.5, which would give 0.375 USD. The price stays at the
        // 0.75 USD computed for 3 × 0.25, and the dialog stays open.
        cantidad.setText("1,5");

        assertTrue(request.isShowing());
        assertEquals("0.75 USD", ((TextView) request.findViewById(R.id.precio)).getText().toString());
    }

    @Test
    public void leavingTheMarketplaceBeforeItsSearchAnswersKeepsTheAppRunning() {
        signIn("xavier");
        main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Both drawer choices run while this thread holds api's monitor. Any api code that
        // synchronizes on api must wait until the about screen has been chosen.
        synchronized (api) {
            main.onNavigationItemSelected(drawer.findItem(R.id.nav_marketplace));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            main.onNavigationItemSelected(drawer.findItem(R.id.nav_about));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // Once the monitor is released, the single search finishes after the screen has moved on.
        // The app must keep running and show the about fragment.
        waitFor(() -> api.received("search").size() == 1);
        settle();

        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
    }
}
