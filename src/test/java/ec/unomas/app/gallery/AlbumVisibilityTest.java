/*
 * Drives the signed-in user's gallery screens and checks what the fake API receives and later
 * serves back. Helpers open My gallery from the drawer, find an album's row by its shown name,
 * read the icon resource of that row, and create or open an album through the menus a user would
 * use. Each test changes something on screen and waits for the matching request. It then opens the
 * screen afresh, so the change is seen coming back from the stored data and not only from the old
 * view.
 */
package ec.unomas.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** My gallery: an album public or private as chosen and switched, and a photo taken out of its album. */
public class AlbumVisibilityTest extends ScreenHarness {

    /** The drawer's "Mi galería" of the signed-in user. */
    private static MainActivity myGallery() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Selecting the drawer item directly runs the handler a touch on it would run, without
        // opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_my_gallery));
        settle();
        return main;
    }

    /** The row of the album list that shows the name. */
    private static View albumRow(View view, String name) {
        // The row is taken to be the text's direct parent. contentEquals compares the
        // CharSequence, so styled text still matches. The search is depth-first in child order,
        // and null means no text shows the name yet.
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = albumRow(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    /** The icon the album's row shows: the globe of a public album, or the lock of a private one. */
    private static int iconOf(MainActivity gallery, String name) {
        // Waiting first keeps the next line from dereferencing a null row while the list is still
        // loading.
        waitFor(() -> albumRow(gallery.getWindow().getDecorView(), name) != null);
        ImageView icon = albumRow(gallery.getWindow().getDecorView(), name).findViewById(R.id.icon_public);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so callers
        // compare it with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Creates an album from the menu with that name, public or private. */
    private static void createAlbum(MainActivity gallery, String name, int privacy) {
        // Counting the requests before the menu tap makes the wait below end on this album's store
        // request and not on an earlier one, which matters when createAlbum runs twice.
        int sent = api.received("albums/store").size();
        shadowOf(gallery).clickMenuItem(R.id.action_add_album);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        // privacy is the view id of the choice in the dialog, either R.id.privado or R.id.publico.
        tap(dialog.findViewById(privacy));
        tap(dialog.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("albums/store").size() > sent);
    }

    @Test
    public void anAlbumIsPublicOrPrivateAsChosenAndItsIconSwitchesIt() {
        signIn("gabriela");
        MainActivity gallery = myGallery();
        createAlbum(gallery, "Viaje", R.id.privado);
        createAlbum(gallery, "Fiesta", R.id.publico);
        // Fiesta is created last, so once its row shows, the list also holds Viaje.
        waitFor(() -> albumRow(gallery.getWindow().getDecorView(), "Fiesta") != null);
        assertEquals(R.drawable.baseline_lock_white_24, iconOf(gallery, "Viaje"));
        assertEquals(R.drawable.baseline_language_white_24, iconOf(gallery, "Fiesta"));

        // A tap on the icon is expected to be followed by a new albums request, so the count taken
        // here marks when that reload has happened.
        int asked = api.received("albums").size();
        tap(albumRow(gallery.getWindow().getDecorView(), "Viaje").findViewById(R.id.icon_public));
        waitFor(() -> api.received("albums").size() > asked);
        settle();
        assertEquals(R.drawable.baseline_language_white_24, iconOf(gallery, "Viaje"));
        // A fresh My gallery shows the switch was stored. Fiesta was not touched and stays public.
        MainActivity again = myGallery();
        assertEquals(R.drawable.baseline_language_white_24, iconOf(again, "Viaje"));
        assertEquals(R.drawable.baseline_language_white_24, iconOf(again, "Fiesta"));
    }

    @Test
    public void aPhotoTakenOutOfItsAlbumIsGoneWhenTheAlbumOpensAgain() {
        signIn("gabriela");
        // Map.of gives an immutable map, so it is copied into a LinkedHashMap that can take the
        // photos put below.
        Map<String, Object> album = new LinkedHashMap<>(Map.of("id", "903", "_id", "903", "user_id", idOfUser("gabriela"),
                "name", "Playas", "is_public", "1", "created_at", "2024-01-01 10:00:00", "videos", new ArrayList<>()));
        List<Map<String, Object>> photos = new ArrayList<>();
        for (String[] photo : new String[][]{{"montanita.jpg", "Montañita"}, {"salinas.jpg", "Salinas"}}) {
            photos.add(new LinkedHashMap<>(Map.of("filename", photo[0], "description", photo[1], "valid", "true", "created", "2024-01-01 10:00:00")));
        }
        // The photos are held in an ArrayList, which can be changed, unlike a List.of list.
        album.put("photos", photos);
        api.table("albums").add(album);

        GalleryActivity opened = openAlbum("Playas");
        waitFor(() -> texts(opened).contains("Salinas"));
        View salinas = rowOf(opened.findViewById(R.id.pager), "Salinas");
        // A long press on the photo's image opens a confirmation dialog, which the next line
        // accepts.
        longPress(salinas.findViewById(R.id.image));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("albums/903/media/destroy").size() == 1);

        GalleryActivity again = openAlbum("Playas");
        waitFor(() -> texts(again).contains("Montañita"));
        // Absence is checked only after Montañita shows, so the reopened album has loaded before
        // Salinas is looked for.
        assertFalse(texts(again).contains("Salinas"));
    }

    /** The album of the signed-in user, opened from My gallery by a touch on its cover. */
    private static GalleryActivity openAlbum(String name) {
        MainActivity gallery = myGallery();
        waitFor(() -> albumRow(gallery.getWindow().getDecorView(), name) != null);
        // Drains the intents started earlier, such as by the drawer, so the nextStarted call after
        // the tap returns the album's own intent.
        while (nextStarted() != null) {
            // What the drawer opened before.
        }
        tap(albumRow(gallery.getWindow().getDecorView(), name).findViewById(R.id.image));
        return launch(GalleryActivity.class, nextStarted());
    }

    /** Drags the album's pages one to the left as a finger would, and lets the next page settle frame by frame. */
    private static void swipeToVideos(GalleryActivity gallery) {
        View pager = gallery.findViewById(R.id.pager);
        View root = pager.getRootView();
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The drag runs along the pager's vertical middle, in window coordinates.
        float y = at[1] + pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Every event reuses the same down time, as the events of a single gesture must.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + pager.getWidth() * 0.9f, y, 0));
        // Ten moves of 8% of the width each, 10 ms apart. Step 1 is at 82% and step 10 at 10% of
        // the width, an 80% drag to the left.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    at[0] + pager.getWidth() * (0.9f - 0.08f * step), y, 0));
        }
        // Lifting at 10%, where the last move ended, finishes the drag with no further jump.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + pager.getWidth() * 0.1f, y, 0));
        // Sixty 16 ms frames, about 0.96 s, with computeScroll called each frame, let the pager's
        // scroll run on to the next page.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    @Test
    public void aVideosNewDescriptionIsKeptWhenTheAlbumOpensAgain() {
        signIn("gabriela");
        Map<String, Object> album = new LinkedHashMap<>(Map.of("id", "904", "_id", "904", "user_id", idOfUser("gabriela"),
                "name", "Ríos", "is_public", "0", "created_at", "2024-01-01 10:00:00"));
        album.put("photos", new ArrayList<>(List.of(new LinkedHashMap<>(Map.of("filename", "puyo.jpg", "description", "Puyo",
                "valid", "true", "created", "2024-01-01 10:00:00")))));
        // The video sits on the album's second page, which swipeToVideos reaches.
        album.put("videos", new ArrayList<>(List.of(new LinkedHashMap<>(Map.of("filename", "napo.mp4", "description", "Río",
                "valid", "true", "duration", "0:10", "thumbnail", "napo.jpg", "created", "2024-01-01 10:00:00")))));
        api.table("albums").add(album);

        GalleryActivity opened = openAlbum("Ríos");
        swipeToVideos(opened);
        waitFor(() -> rowOf(opened.findViewById(R.id.pager), "Río") != null);
        tap(rowOf(opened.findViewById(R.id.pager), "Río").findViewById(R.id.edit));
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.description)).setText("Río Napo");
        tap(edit.getActionButton(DialogAction.POSITIVE));
        // The edited description is sent as an update of album 904's media.
        waitFor(() -> api.received("albums/904/media/update").size() == 1);

        // The reopened album needs the same swipe before its video's new description can show.
        GalleryActivity again = openAlbum("Ríos");
        swipeToVideos(again);
        waitFor(() -> texts(again).contains("Río Napo"));
    }
}
