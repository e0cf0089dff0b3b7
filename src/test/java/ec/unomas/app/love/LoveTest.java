/*
 * Tests find love against the fake API: joining from the drawer screen, editing a saved profile,
 * and the matches listed afterwards. They also cover a touch that notifies the other user, who
 * opens and accepts the match. joined seeds each user's profile gender and a stored love profile.
 * It returns the live stored map, so tests can change it before screens read it. findLove opens
 * the drawer's find love screen for whoever signed in last. The edit menu item and the join button
 * both start ParticiparActivity, telling it apart by the "action" extra.
 */
package ec.unomas.app.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.notifications.NotificationsActivity;

/** Find love: joining from the drawer's screen through ParticiparActivity, and the matches it then lists. */
public class LoveTest extends ScreenHarness {

    /** A user who has joined find love, of the gender given, seeking the other one for a long relationship. */
    private static Map<String, Object> joined(String username, String gender) {
        // Signing in adds the user, who is then the last record in users.
        signIn(username);
        Map<String, Object> user = api.table("users").get(api.table("users").size() - 1);
        ((Map<String, Object>) user.get("profile")).put("gender", gender);
        // The sought gender is the opposite one: "f" seeks "m", any other value seeks "f". Ages
        // span 18 to 99.
        Map<String, Object> love = new LinkedHashMap<>(Map.of("user_id", user.get("id"), "gender", gender.equals("f") ? "m" : "f",
                "type", "ltr", "from", "18", "until", "99", "tags", List.of(), "photos", List.of(), "is_active", "true"));
        // The first stored religion, a location at 0,0 and geo "ANY" complete the profile.
        love.put("religion", api.table("religions").get(0));
        love.put("location", List.of(0.0, 0.0));
        love.put("geo", "ANY");
        love.put("bio", "");
        api.table("love").add(love);
        // The stored map itself is returned, so tests' later puts change what the API serves.
        return love;
    }

    /** The drawer's find love screen of the user signed in. */
    private static MainActivity findLove() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_find_love));
        // settle lets the screen finish loading before it is returned.
        settle();
        return main;
    }

    @Test
    public void joiningFromFindLoveSendsTheProfileAndListsTheMatches() {
        joined("rosa", "f");
        joined("tomas", "m");
        signIn("lorenzo");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_find_love));
        settle();
        // lorenzo has no love profile, and the button starts ParticiparActivity with action
        // "create".
        main.findViewById(R.id.participar_btn).performClick();
        Intent next = started(ParticiparActivity.class);
        assertEquals("create", next.getStringExtra("action"));

        ParticiparActivity screen = launch(ParticiparActivity.class, next);
        settle();
        screen.findViewById(R.id.religion_btn).performClick();
        ListView religions = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list_religions);
        // The religion dialog's first row is clicked, picking the first stored religion.
        religions.getAdapter().getView(0, null, religions).performClick();
        ((EditText) screen.findViewById(R.id.about_me)).setText("Me gusta viajar");
        ((EditText) screen.findViewById(R.id.desde)).setText("25");
        ((EditText) screen.findViewById(R.id.hasta)).setText("40");
        // The age range 25 to 40 and the bio are sent with the save.
        screen.findViewById(R.id.save_btn).performClick();

        waitFor(() -> !api.received("love/participar").isEmpty());
        Map<String, String> sent = api.received("love/participar").get(0);
        assertEquals("Me gusta viajar", sent.get("bio"));
        assertEquals("25", sent.get("from"));
        assertEquals("40", sent.get("until"));
        // The religion goes by name, not by the whole stored record.
        assertEquals(api.table("religions").get(0).get("name"), sent.get("religion"));
        // After joining, the screen lists rosa and not tomas.
        waitFor(() -> texts(main).contains("rosa Prueba"));
        assertFalse(texts(main).contains("tomas Prueba"));
    }

    @Test
    public void editingTheProfileKeepsItsPhotosAddsTheNewOneAndRemovesTheOneTakenOut() throws Exception {
        Map<String, Object> love = joined("rosa", "f");
        // A mutable list lets the save rewrite the stored photos.
        love.put("photos", new java.util.ArrayList<>(List.of("playa.jpg", "monte.jpg")));
        MainActivity main = findLove();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_edit_match);
        Intent next = started(ParticiparActivity.class);
        // An existing profile opens ParticiparActivity with action "edit".
        assertEquals("edit", next.getStringExtra("action"));

        ParticiparActivity screen = launch(ParticiparActivity.class, next);
        settle();
        LinearLayout photos = screen.findViewById(R.id.linearLayout);
        // Photo views carry their filename as tag; a long press asks to remove one.
        photos.findViewWithTag("playa.jpg").performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The view goes once removal is confirmed.
        waitFor(() -> photos.findViewWithTag("playa.jpg") == null);
        File image = File.createTempFile("rio", ".jpg");
        // A three-byte temporary file is enough to be appended as a new picture.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        screen.appendPicture(Uri.fromFile(image));
        ((EditText) screen.findViewById(R.id.about_me)).setText("Me gusta el mar");
        screen.findViewById(R.id.save_btn).performClick();

        waitFor(() -> "Me gusta el mar".equals(love.get("bio")));
        List<?> kept = (List<?>) love.get("photos");
        assertEquals(2, kept.size());
        assertEquals("monte.jpg", kept.get(0));
        // The kept photo stays first and the new upload's filename follows it; the removed one is
        // gone.
        assertEquals(api.table("uploads").get(0).get("filename"), kept.get(1));
    }

    @Test
    public void savingAnEditedProfileKeepsItsStoredTypeAndSoughtGender() {
        Map<String, Object> love = joined("rosa", "f");
        love.put("type", "jd");
        // The stored type "jd" and a sought gender of "f" differ from what joined set.
        love.put("gender", "f");
        MainActivity main = findLove();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_edit_match);

        ParticiparActivity screen = launch(ParticiparActivity.class, started(ParticiparActivity.class));
        settle();
        screen.findViewById(R.id.save_btn).performClick();

        waitFor(() -> !api.received("love/participar").isEmpty());
        Map<String, String> sent = api.received("love/participar").get(0);
        assertEquals("jd", sent.get("type"));
        // Saving without changes sends the stored type and sought gender back unchanged.
        assertEquals("f", sent.get("gender"));
    }

    @Test
    public void aMatchOfAManWithoutAvatarShowsTheMalePicture() {
        Map<String, Object> tomas = joined("tomas", "m");
        joined("rosa", "f");
        // A touch from tomas to rosa; its id opens the match screen.
        Map<String, Object> touch = record("love/touch", "user_id", tomas.get("user_id"), "posible_id", idOfUser("rosa"));
        Intent open = intent(LoveMatchActivity.class).putExtra("love_match_id", (String) touch.get("id"));

        LoveMatchActivity match = launch(LoveMatchActivity.class, open);
        ImageView avatar = match.findViewById(R.id.avatar);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // With no avatar, the match shows the male mipmap because tomas's gender is "m".
        assertEquals(R.mipmap.avatar_male, Shadows.shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void aTouchNotifiesTheTouchedUserWhoOpensAndAcceptsTheMatch() {
        joined("rosa", "f");
        joined("tomas", "m");
        MainActivity main = findLove();
        waitFor(() -> texts(main).contains("rosa Prueba"));
        // Tapping send on rosa's row stores a touch.
        rowOf(main.getWindow().getDecorView(), "rosa Prueba").findViewById(R.id.send_btn).performClick();
        waitFor(() -> !api.table("love/touch").isEmpty());

        signIn("rosa");
        NotificationsActivity notifications = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        // Signed in as rosa, her notifications name the user who touched her.
        waitFor(() -> texts(notifications).contains("tomas Prueba quiere conocerte"));
        rowOf(notifications.getWindow().getDecorView(), "tomas Prueba quiere conocerte").findViewById(R.id.item).performClick();
        Intent next = started(LoveMatchActivity.class);
        // The notification opens the match for that same touch.
        assertEquals(api.table("love/touch").get(0).get("id"), next.getStringExtra("love_match_id"));

        LoveMatchActivity match = launch(LoveMatchActivity.class, next);
        // The accept button gets its listener only after the match loads, so it is tapped only
        // then.
        waitFor(() -> match.findViewById(R.id.aceptar_btn).hasOnClickListeners());
        assertEquals("tomas Prueba", ((TextView) match.findViewById(R.id.name)).getText().toString());
        match.findViewById(R.id.aceptar_btn).performClick();
        waitFor(match::isFinishing);
        // Accepting marks the touch accepted and closes the screen.
        assertEquals("true", api.table("love/touch").get(0).get("accepted"));
    }
}
