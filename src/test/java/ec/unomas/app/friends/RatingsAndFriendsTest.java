/*
 * Drives friend ratings, unfriending from a profile, a profile's followers and following popups,
 * the people and business search suggestions, and the onboarding's businesses to follow, all
 * against the harness's api. Helpers seed rows (befriend, business) and open screens
 * (friendsScreen, openCard, businessesToFollow). Most readers count the requests of a path before
 * acting, wait until that count grows, then settle so the answer is drawn. Every screen helper
 * launches a new activity, so it shows the user signed in when it is called.
 */
package ec.unomas.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.FriendsFragment;
import ec.unomas.app.profiles.UserProfileActivity;

/** Ratings of a friend, a friendship ended from a profile, a profile's followers and the people search's suggestions. */
public class RatingsAndFriendsTest extends ScreenHarness {

    /** Makes the two users friends, as a confirmed request leaves them. */
    private static void befriend(String one, String other) {
        // Writes one row with estado A, with one user as user_id and the other as friend_id. The
        // id is built from both names in the order given.
        record("friends", "id", "f-" + one + "-" + other, "user_id", idOfUser(one), "friend_id", idOfUser(other),
                "estado", "A");
    }

    /** The drawer's "Amigos" of the signed-in user. */
    private static FriendsFragment friendsScreen() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_friends));
        settle();
        // Returns the first FriendsFragment among the activity's top fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FriendsFragment) return (FriendsFragment) f;
        throw new AssertionError("sin Amigos");
    }

    /** The texts of the friends tab of the user, once its list has answered. */
    private static List<String> friendsOf(String username) {
        signIn(username);
        // Friends requests are counted before the launch, so the wait only ends once this launch's
        // own list has been asked for.
        int asked = api.received("friends").size();
        FriendsFragment friends = friendsScreen();
        waitFor(() -> api.received("friends").size() > asked);
        settle();
        for (Fragment tab : friends.getChildFragmentManager().getFragments()) {
            if (tab instanceof FriendsListFragment) return textsIn(tab.getView());
        }
        throw new AssertionError("sin lista de amigos");
    }

    /** The friend's card, opened from the friends list of the signed-in user by a touch on his picture. */
    private static View openCard(String friendName) {
        FriendsFragment friends = friendsScreen();
        waitFor(() -> rowOf(friends.getView(), friendName) != null);
        // Tapping the avatar in the friend's row opens the card under the view_friend tag; its
        // view is returned for further taps.
        tap(rowOf(friends.getView(), friendName).findViewById(R.id.avatar));
        return ((DialogFragment) friends.getActivity().getSupportFragmentManager().findFragmentByTag("view_friend")).getView();
    }

    /** The signed-in user turns the friend's card and touches that star. */
    private static View rateFriend(String friendName, int star) {
        View card = openCard(friendName);
        // Flipping the card reveals the stars; star counts from 1, so 2 picks star2.
        tap(card.findViewById(R.id.flip_view));
        tap(card.findViewById(new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}[star - 1]));
        return card;
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void twoFriendsRatingsMakeTheAverageEachKeepingOneRating() {
        for (String name : new String[]{"carla", "ana", "beto"}) signIn(name);
        // carla gets two raters, ana and beto.
        befriend("ana", "carla");
        befriend("beto", "carla");

        signIn("ana");
        // ana rates 2 and then 4. The total stays 1 and the average becomes 4.0, so a second
        // rating by the same friend replaces the first.
        View card = rateFriend("carla Prueba", 2);
        waitFor(() -> "2.0".equals(textOf(card, R.id.calification)));
        tap(card.findViewById(R.id.star4));
        waitFor(() -> "4.0".equals(textOf(card, R.id.calification)));
        assertEquals("1", textOf(card, R.id.total));

        signIn("beto");
        View other = rateFriend("carla Prueba", 1);
        // beto's 1 with ana's 4 gives (4 + 1) / 2 = 2.5 over 2 ratings, and the same 2.5 must be
        // stored as carla's profile rank.
        waitFor(() -> "2.5".equals(textOf(other, R.id.calification)));
        assertEquals("2", textOf(other, R.id.total));
        assertEquals("2.5", String.valueOf(((Map<?, ?>) user("carla").get("profile")).get("rank")));
    }

    @Test
    public void aCardOpenedBeforeAnyRatingCountsNoneAndShowsNoDate() {
        for (String name : new String[]{"carla", "ana"}) signIn(name);
        befriend("ana", "carla");
        // The card is opened twice, so two ranks requests are expected; with no rating yet the
        // total reads 0 and textView7 stays empty.
        openCard("carla Prueba");
        View card = openCard("carla Prueba");
        waitFor(() -> api.received("ranks").size() == 2 && "0".equals(textOf(card, R.id.total)));
        settle();
        assertEquals("", textOf(card, R.id.textView7));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aFriendRemovedFromHisProfileLeavesBothLists() {
        for (String name : new String[]{"carla", "ana"}) signIn(name);
        befriend("ana", "carla");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser("carla")));
        // The delete link shows for a friend and must hide once the removal is confirmed; each
        // side's list is then reloaded from a fresh launch.
        waitFor(() -> profile.findViewById(R.id.delete_friend_txt).isShown());
        tap(profile.findViewById(R.id.delete_friend_txt));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> !profile.findViewById(R.id.delete_friend_txt).isShown());

        assertFalse(String.join(" ", friendsOf("ana")).contains("carla Prueba"));
        assertFalse(String.join(" ", friendsOf("carla")).contains("ana Prueba"));
    }

    /** A business, as its owner's screens store it. */
    private static void business(String id, String name) {
        // account is the name lowercased with spaces removed, so Panadería Quito becomes
        // panaderíaquito.
        Map<String, Object> biz = record("business", "id", id, "name", name,
                "account", name.toLowerCase().replace(" ", ""), "activity", "Comercio", "logo", "");
    }

    /** What the profile's popup (of its followers or its following) lists once its list has answered. */
    private static List<String> popupOf(UserProfileActivity profile, int countId) {
        // Any count id other than followers_txt is taken as the following list.
        String path = countId == R.id.followers_txt ? "followers" : "following";
        // Requests are counted on carla's path only, so this helper works just for her profile.
        int asked = api.received("profile/" + idOfUser("carla") + "/" + path).size();
        tap(profile.findViewById(countId));
        // The popup asks for its list once its opening has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        waitFor(() -> api.received("profile/" + idOfUser("carla") + "/" + path).size() > asked);
        settle();
        // The list is read from the latest popup window the application showed.
        return textsIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aProfileListsWhoFollowsHerAndWhomSheFollows() {
        for (String name : new String[]{"carla", "beto", "ana"}) signIn(name);
        befriend("ana", "carla");
        business("9101", "Panadería Quito");
        // carla follows business 9101 through a row of type biz, and ana then follows carla from
        // carla's card.
        Map<String, Object> follow = new LinkedHashMap<>(Map.of("id", "s-1", "user_id", idOfUser("carla"), "ref_id", "9101", "type", "biz"));
        api.table("followers").add(follow);
        View card = openCard("carla Prueba");
        tap(card.findViewById(R.id.follow_ibtn));
        waitFor(() -> api.received("follow").size() == 1);

        signIn("beto");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser("carla")));
        waitFor(() -> texts(profile).contains("carla Prueba"));
        // beto must see one follower, ana, and one followed entry, the business, once header texts
        // are removed.
        assertEquals(List.of("ana Prueba"), withoutTitles(popupOf(profile, R.id.followers_txt)));
        assertEquals(List.of("Panadería Quito"), withoutTitles(popupOf(profile, R.id.following_txt)));
    }

    /** The rows of a popup, less the texts of its header. */
    private static List<String> withoutTitles(List<String> texts) {
        List<String> rows = new ArrayList<>(texts);
        // Texts without a space are treated as headers and dropped, so a one-word row would be
        // dropped as well.
        rows.removeIf(t -> !t.contains(" "));
        return rows;
    }

    /** The names the search field suggests for the text typed, once its answer has come. */
    private static List<String> suggested(SearchView search, String text, String path) {
        int asked = api.received(path).size();
        search.setQuery(text, false);
        // The typed query must lead to a new request on the path before the cursor is read.
        waitFor(() -> api.received(path).size() > asked);
        settle();
        List<String> names = new ArrayList<>();
        Cursor rows = search.getSuggestionsAdapter().getCursor();
        // Column 1 of each cursor row is read as the suggested name.
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) names.add(rows.getString(1));
        return names;
    }

    /** The search field of the screen's toolbar. */
    private static SearchView searchField(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        // Depth-first; the loop condition stops at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchField(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theFriendsSearchSuggestsThePeopleWhoseNameHoldsTheText() {
        for (String name : new String[]{"beto", "bernardo", "carla", "ana"}) signIn(name);
        FriendsFragment friends = friendsScreen();
        // The search action is clicked before its action view is taken from the toolbar's menu.
        shadowOf(friends.getActivity()).clickMenuItem(R.id.action_search);
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) friends.getActivity().findViewById(R.id.action_bar))
                .getMenu().findItem(R.id.action_search).getActionView();

        // BE matches beto and bernardo but not carla or ana, so the match ignores case. The
        // expected order is the order in which the two were signed in.
        assertEquals(List.of("beto Prueba", "bernardo Prueba"), suggested(search, "BE", "search/suggestions"));
        assertEquals(List.of("carla Prueba"), suggested(search, "carla", "search/suggestions"));
        assertTrue(suggested(search, "zzz", "search/suggestions").isEmpty());
    }

    @Test
    public void theMarketplaceSearchSuggestsTheBusinessesWhoseNameHoldsTheText() {
        business("9101", "Panadería Quito");
        business("9102", "Ferretería Norte");
        signIn("ana");
        ec.unomas.app.ecommerce.NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(ec.unomas.app.ecommerce.NearBusinessesActivity.class,
                intent(ec.unomas.app.ecommerce.NearBusinessesActivity.class)));
        settle();
        tap(screen.findViewById(R.id.action_search));
        SearchView search = searchField(screen.getWindow().getDecorView());

        // The lowercase text norte must find only Ferretería Norte.
        assertEquals(List.of("Ferretería Norte"), suggested(search, "norte", "search/suggestions"));
        assertTrue(suggested(search, "zzz", "search/suggestions").isEmpty());
    }

    /** The onboarding's page of businesses to follow, once its list has answered. */
    private static View businessesToFollow() {
        // Requests are counted before the launch, so only the page's own request ends the wait.
        int asked = api.received("business/suggestions").size();
        ec.unomas.app.InicioActivity inicio = launch(ec.unomas.app.InicioActivity.class, intent(ec.unomas.app.InicioActivity.class));
        // Siguiente moves the onboarding on to the businesses page.
        tap(buttonNamed(inicio.getWindow().getDecorView(), "Siguiente"));
        waitFor(() -> api.received("business/suggestions").size() > asked);
        settle();
        // The page's view is read from the application's followBusinessesFragment field.
        View page = ((ec.unomas.app.UNOMAS) inicio.getApplication()).followBusinessesFragment.getView();
        // The page slides in, frame by frame as the screen draws it, before it takes a touch.
        View pager = (View) page.getParent();
        // Sixty frames of 16 ms each, close to a second, with computeScroll on every frame, let
        // the pager's slide finish before the page is tapped.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();
        }
        return page;
    }

    private static View buttonNamed(View view, String text) {
        // Matches a TextView whose text equals the given text exactly; buttons match too, since
        // they are TextViews.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = buttonNamed(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theOnboardingSuggestsTheBusinessesNotYetFollowed() {
        business("9101", "Panadería Quito");
        business("9102", "Ferretería Norte");
        signIn("ana");
        View page = businessesToFollow();
        assertTrue(textsIn(page).containsAll(List.of("Panadería Quito", "Ferretería Norte")));
        // Following Panadería Quito sends one follow; the onboarding opened again must list only
        // Ferretería Norte.
        tap(rowOf(page, "Panadería Quito").findViewById(R.id.follow_btn));
        waitFor(() -> api.received("follow").size() == 1);

        List<String> again = textsIn(businessesToFollow());
        assertTrue(again.contains("Ferretería Norte"));
        assertFalse(again.contains("Panadería Quito"));
    }

    /** Location allowed at the onboarding's own prompt: the businesses are asked for near the phone's place. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void theOnboardingAsksForBusinessesNearThePhoneOnceLocationIsAllowedAtItsPrompt() {
        business("9101", "Panadería Quito");
        signIn("ana");
        ec.unomas.app.InicioActivity inicio = launch(ec.unomas.app.InicioActivity.class, intent(ec.unomas.app.InicioActivity.class));
        // The activity's last permission request is answered as granted, and the grant is also set
        // on the application.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(inicio).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        inicio.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The phone's place is set before the page loads; the last business/suggestions request
        // must carry its latitude, -0.18.
        standAt(-0.18, -78.47);
        tap(buttonNamed(inicio.getWindow().getDecorView(), "Siguiente"));
        settle();
        // Only suggestions requests made after this count, triggered by the pull on the page, are
        // read.
        int before = api.received("business/suggestions").size();
        pull(((ec.unomas.app.UNOMAS) inicio.getApplication()).followBusinessesFragment.getView());
        waitFor(() -> api.received("business/suggestions").size() > before);
        List<Map<String, String>> sent = api.received("business/suggestions");
        assertEquals("-0.18", sent.get(sent.size() - 1).get("lat"));
    }
}
