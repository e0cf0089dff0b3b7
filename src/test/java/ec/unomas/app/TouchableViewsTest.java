/*
 * Taps and long-presses real views on a 360 by 740 dp screen and checks what each one opens: a
 * dialog, a started activity, a fragment, or the removal of a photo. Data comes from rows added to
 * the fake API's tables before the screen loads. The tests wait on screen text or application
 * state before they touch anything. Two helpers support them: drawer opens MainActivity on a
 * chosen navigation item, and withText finds the view showing a given text.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.gallery.GalleryActivity;
import ec.unomas.app.games.ContestActivity;
import ec.unomas.app.love.ParticiparActivity;

/** The views a finger touches on a phone-sized screen open what their screens' code binds to them. */
@Config(qualifiers = "w360dp-h740dp")
public class TouchableViewsTest extends ScreenHarness {

    /**
     * Passes the drawer menu's item straight to onNavigationItemSelected instead of opening the
     * drawer, then calls settle before returning the activity.
     */
    private static MainActivity drawer(int item) {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(item));
        settle();
        return main;
    }

    /**
     * Searches depth-first, checking each view before its children. It returns the first TextView
     * whose whole text equals the given text exactly, or null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theVisibleProfessionButtonOpensTheProfessionBox() {
        signIn("teresa");
        EditProfileActivity edit = launch(EditProfileActivity.class, intent(EditProfileActivity.class));
        settle();

        tap(edit.findViewById(R.id.profession_btn));
        // The profession button must open a MaterialDialog whose title is the
        // select_your_profession string.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.select_your_profession), box.getTitleView().getText().toString());
    }

    @Test
    public void aTouchOnAnEmptyAlbumsCoverOpensTheAlbum() {
        signIn("gabriela");
        // The album's photo and video lists are both empty, which is the empty-cover case under
        // test.
        api.table("albums").add(new LinkedHashMap<>(Map.of("id", "902", "_id", "902", "user_id", idOfUser("gabriela"),
                "name", "Vacaciones", "is_public", "true", "photos", List.of(), "videos", List.of(),
                "created_at", "2024-01-01 10:00:00")));
        MainActivity main = drawer(R.id.nav_my_gallery);
        waitFor(() -> texts(main).contains("Vacaciones"));
        // The loop below climbs from the matched text to the child directly under the AdapterView,
        // the album's row, so add_photo is looked up only inside that row.
        View row = withText(main.getWindow().getDecorView(), "Vacaciones");
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();

        tap(row.findViewById(R.id.add_photo));
        assertNotNull(started(GalleryActivity.class));
    }

    @Test
    public void theContestsParticiparButtonTakesATouch() {
        signIn("mario");
        api.table("concursos").add(new LinkedHashMap<>(Map.of("id", "557", "name", "Foto del río", "estado", "INICIADO",
                "type", "images", "price", "20", "nota", "Una foto por persona")));
        ContestActivity contest = launch(ContestActivity.class, intent(ContestActivity.class).putExtra("concurso_id", "557"));
        UNOMAS unomas = (UNOMAS) contest.getApplication();
        // The button is tapped only after the contest loaded into the application's concurso
        // reports the type images.
        waitFor(() -> "images".equals(unomas.concurso.getType()));
        settle();

        tap(contest.findViewById(R.id.participarBtn));
        // The tap must have added a fragment tagged add_photos.
        assertNotNull(contest.getSupportFragmentManager().findFragmentByTag("add_photos"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLovePhotoIsReachedAndRemovedByALongPress() {
        signIn("rosa");
        // The test treats the last row of the users table as the signed-in user and sets that
        // user's profile gender to f.
        Map<String, Object> user = api.table("users").get(api.table("users").size() - 1);
        ((Map<String, Object>) user.get("profile")).put("gender", "f");
        // The love profile belongs to that user, and its two photo file names are the tags the
        // editor's photo views are later found by.
        Map<String, Object> love = new LinkedHashMap<>(Map.of("user_id", user.get("id"), "gender", "m", "type", "ltr",
                "from", "18", "until", "99", "tags", List.of(), "is_active", "true", "geo", "ANY", "bio", ""));
        love.put("photos", new ArrayList<>(List.of("playa.jpg", "monte.jpg")));
        love.put("religion", api.table("religions").get(0));
        love.put("location", List.of(0.0, 0.0));
        api.table("love").add(love);
        MainActivity main = drawer(R.id.nav_find_love);
        // Choosing the edit-match menu item must start ParticiparActivity, and that started intent
        // is then launched.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_edit_match);
        ParticiparActivity screen = launch(ParticiparActivity.class, started(ParticiparActivity.class));
        settle();

        View photo = ((ViewGroup) screen.findViewById(R.id.linearLayout)).findViewWithTag("monte.jpg");
        // A frame lays the form out; it is then scrolled until the photo shows, as a finger would.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // With immediate set to true, any scrolling parent jumps to the photo's rectangle without
        // animation before the long press.
        photo.requestRectangleOnScreen(new Rect(0, 0, photo.getWidth(), photo.getHeight()), true);
        longPress(photo);
        // The long press must bring up a MaterialDialog. Its positive button confirms the removal,
        // after which no view under the layout may carry the tag monte.jpg.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ((ViewGroup) screen.findViewById(R.id.linearLayout)).findViewWithTag("monte.jpg") == null);
    }
}
