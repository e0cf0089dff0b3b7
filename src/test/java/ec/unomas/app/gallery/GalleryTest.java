/*
 * Opens albums of the signed-in user through My gallery and checks their photos and videos against
 * the harness's fake API tables. withText and tapRow find a list row by its exact text and click
 * it, and openAlbum chains these from the drawer to a launched GalleryActivity. Each test seeds an
 * album record first. It then adds a photo, deletes a video or picks an unusable video, and checks
 * the screen, a toast, the stored record, or another user's view of the owner's profile.
 */
package ec.unomas.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.UserProfileActivity;

/** An album of My gallery opens in GalleryActivity with its photos. */
public class GalleryTest extends ScreenHarness {

    /**
     * Depth-first search for the first TextView whose whole text equals the given string. Returns
     * null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row of the list that shows the text. */
    private static void tapRow(View root, String text) {
        // The text must be shown. If it is not, view is null and the getParent call below throws,
        // which fails the test here.
        View view = withText(root, text);
        while (!(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        view.performClick();
    }

    /** The album of the signed-in user opened from My gallery. */
    private static GalleryActivity openAlbum(String name) {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_my_gallery));
        // Waits for the album's name, so the list has loaded before tapRow searches it.
        waitFor(() -> texts(main).contains(name));
        tapRow(main.getWindow().getDecorView(), name);
        // started gives the GalleryActivity intent that the row's click fired, and that intent is
        // then launched.
        return launch(GalleryActivity.class, started(GalleryActivity.class));
    }

    @Test
    public void anAlbumOpensWithItsPhotos() {
        signIn("gabriela");
        Object me = null;
        // Scans the users table for gabriela's id, so the record below links the album to her.
        for (Map<String, Object> u : api.table("users")) if ("gabriela".equals(u.get("username"))) me = u.get("id");
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("filename", "playa.jpg");
        photo.put("description", "Atardecer en la playa");
        photo.put("valid", "true");
        Map<String, Object> album = record("albums", "id", "901", "_id", "901", "user_id", me, "name", "Vacaciones",
                "is_public", "true", "photos", List.of(photo), "videos", List.of(), "created_at", "2024-01-01 10:00:00");

        GalleryActivity gallery = openAlbum("Vacaciones");
        // The photo's description showing is the check that the album opened with its photo.
        waitFor(() -> texts(gallery).contains("Atardecer en la playa"));
    }

    @Test
    public void anUploadedPhotoShowsInTheAlbumAndInTheOwnersProfileToAnotherUser() throws Exception {
        signIn("gabriela");
        record("albums", "id", "902", "_id", "902", "user_id", idOfUser("gabriela"), "name", "Paseos", "is_public", "1",
                "created_at", "2024-01-01 10:00:00");
        GalleryActivity gallery = openAlbum("Paseos");
        tap(gallery.findViewById(R.id.add_photo));
        // The add dialog's custom view offers a gallery option. Tapping it leads to the picture
        // chooser, which pickPicture answers.
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery));
        pickPicture(gallery, "paseo");
        settle();
        // The photo form is the DialogFragment tagged add_photo. Its view is read after settle,
        // once the picked picture has been handled.
        View add = ((androidx.fragment.app.DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("add_photo")).getView();
        // For a picked picture, only the photo preview shows; the video view and its repeat
        // control stay hidden.
        assertTrue(add.findViewById(R.id.photo).isShown());
        assertFalse(add.findViewById(R.id.myVideo).isShown());
        assertFalse(add.findViewById(R.id.repeat).isShown());
        ((android.widget.EditText) add.findViewById(R.id.description)).setText("Cascada");
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> texts(gallery).contains("Cascada"));

        // Switching to beto shows the owner's profile as another user sees it.
        signIn("beto");
        UserProfileActivity profile = launch(UserProfileActivity.class,
                intent(UserProfileActivity.class).putExtra("user_id", idOfUser("gabriela")));
        RecyclerView photos = profile.findViewById(R.id.gallery_recycler_view);
        // Exactly one item must show in the profile gallery, the photo just uploaded.
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aDeletedVideoLeavesTheAlbum() {
        signIn("gabriela");
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("filename", "fiesta.mp4");
        video.put("thumbnail", "fiesta.jpg");
        video.put("duration", "0:42");
        video.put("description", "Fiesta de Ana");
        video.put("valid", "true");
        video.put("created", "2024-01-02 10:00:00");
        Map<String, Object> album = record("albums", "id", "903", "_id", "903", "user_id", idOfUser("gabriela"), "name", "Fiestas",
                "is_public", "true", "photos", List.of(), "videos", List.of(video), "created_at", "2024-01-01 10:00:00");

        GalleryActivity gallery = openAlbum("Fiestas");
        // Videos are on the pager's second page, one swipe to the left.
        swipeLeft(gallery.findViewById(R.id.pager), 1);
        waitFor(() -> texts(gallery).contains("Fiesta de Ana"));
        longPress(rowOf(gallery.findViewById(R.id.pager), "Fiesta de Ana").findViewById(R.id.thumbnail1));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // album is the map that record returned. Its videos list emptying shows that the stored
        // album lost the video, not only the screen.
        waitFor(() -> ((List<?>) album.get("videos")).isEmpty());
        waitFor(() -> !texts(gallery).contains("Fiesta de Ana"));
    }

    @Test
    public void aPickedVideoWithNoDurationIsRefusedWithAMessage() throws Exception {
        signIn("gabriela");
        record("albums", "id", "904", "_id", "904", "user_id", idOfUser("gabriela"), "name", "Clips", "is_public", "1",
                "created_at", "2024-01-01 10:00:00");
        GalleryActivity gallery = openAlbum("Clips");
        tap(gallery.findViewById(R.id.add_video));
        tap(latestDialog().getCustomView().findViewById(R.id.gallery));
        // The tap on gallery started a chooser for a result, and its intent is needed to deliver
        // the answer.
        ShadowActivity.IntentForResult chooser = shadowOf(gallery).getNextStartedActivityForResult();
        File clip = File.createTempFile("clip", ".mp4");
        // The picked clip is 64 zero bytes under an .mp4 name.
        Files.write(clip.toPath(), new byte[64]);
        // Answers the chooser with RESULT_OK and the clip's file Uri, as a picked file would come
        // back.
        shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        // Runs the main-thread work scheduled up to 1.1 s ahead before the toast is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> gallery.getString(R.string.file_not_valid).equals(ShadowToast.getTextOfLatestToast()));
    }
}
