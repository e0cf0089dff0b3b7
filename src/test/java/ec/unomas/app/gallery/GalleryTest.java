package ec.unomas.app.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** An album of My gallery opens in GalleryActivity with its photos. */
public class GalleryTest extends ScreenHarness {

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
        View view = withText(root, text);
        while (!(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        view.performClick();
    }

    /** The next screen started of the given class, past what else was started before it. */
    private static Intent started(Class<?> screen) {
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Gabriela's album, opened from her gallery of the drawer. */
    private static GalleryActivity album() {
        signIn("gabriela");
        Object me = null;
        for (Map<String, Object> u : api.table("users")) if ("gabriela".equals(u.get("username"))) me = u.get("id");
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("filename", "playa.jpg");
        photo.put("description", "Atardecer en la playa");
        photo.put("valid", "true");
        Map<String, Object> album = new LinkedHashMap<>();
        album.put("id", "901");
        album.put("_id", "901");
        album.put("user_id", me);
        album.put("name", "Vacaciones");
        album.put("is_public", "true");
        album.put("photos", List.of(photo));
        album.put("videos", List.of());
        album.put("created_at", "2024-01-01 10:00:00");
        api.table("albums").add(album);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_my_gallery));
        waitFor(() -> texts(main).contains("Vacaciones"));
        tapRow(main.getWindow().getDecorView(), "Vacaciones");
        Intent next = started(GalleryActivity.class);

        GalleryActivity gallery = launch(GalleryActivity.class, next);
        waitFor(() -> texts(gallery).contains("Atardecer en la playa"));
        return gallery;
    }

    @Test
    public void anAlbumOpensWithItsPhotos() {
        album();
    }

    @Test
    public void aPhotoPickedForTheAlbumIsShownToDescribeWithoutAVideoPlayer() throws Exception {
        GalleryActivity gallery = album();
        tap(gallery.findViewById(R.id.add_photo));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery));
        File photo = File.createTempFile("playa", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        gallery.getSupportFragmentManager().findFragmentByTag("picker_builder")
                .onActivityResult(4731, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        View box = ((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("add_photo")).getView();
        assertTrue(box.findViewById(R.id.photo).isShown());
        assertTrue(box.findViewById(R.id.description).isShown());
        assertFalse(box.findViewById(R.id.myVideo).isShown());
        assertFalse(box.findViewById(R.id.repeat).isShown());
    }
}
