/*
 * Tests the ad edit form reached from the drawer's ads screen, through a card's menu in the "se
 * vende" tab. Both tests seed a publication for the signed-in user and open the drawer item. They
 * then use edit to find the card, pick the first menu option and launch the started edit screen.
 * They change photos and category, save, and check what the form and the stored record show.
 */
package ec.unomas.app.pub;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.PubFragment;

/** An ad edited from "Mis anuncios": a photo removed, one added and the category changed, all kept. */
public class EditAdTest extends ScreenHarness {

    /** The edit screen of the ad, as the menu of its card in the "se vende" tab opens it. */
    private static EditPublicationActivity edit(MainActivity main, String title) {
        // The "se vende" page is looked up among the child fragments of the fragment in the
        // container; if none is found, sales stays null.
        View sales = null;
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (f instanceof SeVendeFragment) sales = f.getView();
        }
        View list = sales;
        // The list fills asynchronously, so the helper waits until rowOf finds a card with the
        // title.
        waitFor(() -> rowOf(list, title) != null);
        tap(rowOf(list, title).findViewById(R.id.menu_more));
        // Option 0 of the card's menu dialog is the one that starts the edit screen.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        Intent next = nextStarted();
        while (!next.getComponent().getClassName().equals(EditPublicationActivity.class.getName())) next = nextStarted();
        return launch(EditPublicationActivity.class, next);
    }

    /**
     * The h2000dp qualifier makes the screen 2000dp high.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void anEditedAdKeepsItsPhotosAddsTheNewOneAndTakesItsNewCategory() throws Exception {
        signIn("karla");
        // Two images, so the form starts with two photo views; category 7 is "Electrónica".
        Map<String, Object> ad = record("publications", "user_id", idOfUser("karla"), "type", "V", "title", "Bicicleta de montaña",
                "description", "Poco uso", "value", "120", "category_name", "Electrónica", "category_id", "7",
                "images", new ArrayList<>(List.of("rueda.jpg", "marco.jpg")), "tags", new ArrayList<>(),
                "lat", "-0.2", "lng", "-78.5", "is_active", "true");
        // The record gets an _id equal to its id.
        ad.put("_id", ad.get("id"));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_pub));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PubFragment);
        settle();
        EditPublicationActivity form = edit(main, "Bicicleta de montaña");
        LinearLayout photos = form.findViewById(R.id.linearLayout);
        assertEquals(2, photos.getChildCount());

        // A long press on the first photo asks to delete it; the positive button confirms.
        longPress(photos.getChildAt(0));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // The delete must reach the server exactly once and the photo row must shrink from 2 to 1.
        waitFor(() -> api.received("publications/photos/delete").size() == 1 && photos.getChildCount() == 1);

        tap(form.findViewById(R.id.addImage));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery));
        // A gallery pick of "cadena" adds a third photo, bringing the count back to 2.
        pickPicture(form, "cadena");
        waitFor(() -> photos.getChildCount() == 2);

        tap(form.findViewById(R.id.category));
        MaterialDialog categories = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = categories.getCustomView().findViewById(R.id.list_categories);
        waitFor(() -> list.getAdapter() != null);
        settle();
        // Every row of the category list whose texts include "Vehículos" is tapped.
        for (int i = 0; i < list.getChildCount(); i++) if (textsIn(list.getChildAt(i)).contains("Vehículos")) tap(list.getChildAt(i));
        assertEquals("Vehículos", ((Button) form.findViewById(R.id.category)).getText().toString());

        tap(form.findViewById(R.id.update_btn));
        // The form finishes itself once the update is done.
        waitFor(form::isFinishing);
        settle();

        // Reopened from the list, the form must show what was saved: the new category and 2 photos
        // (2 - 1 removed + 1 added).
        EditPublicationActivity again = edit(main, "Bicicleta de montaña");
        assertEquals("Vehículos", ((Button) again.findViewById(R.id.category)).getText().toString());
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.linearLayout)).getChildCount());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aPhotoPickedAndRemovedIsNotAddedToTheAd() throws Exception {
        signIn("karla");
        Map<String, Object> ad = record("publications", "user_id", idOfUser("karla"), "type", "V", "title", "Bicicleta de montaña",
                "description", "Poco uso", "value", "120", "category_name", "Electrónica", "category_id", "7",
                "images", new ArrayList<>(List.of("rueda.jpg")), "tags", new ArrayList<>(),
                "lat", "-0.2", "lng", "-78.5", "is_active", "true");
        ad.put("_id", ad.get("id"));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_pub));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PubFragment);
        settle();
        EditPublicationActivity form = edit(main, "Bicicleta de montaña");
        LinearLayout photos = form.findViewById(R.id.linearLayout);

        tap(form.findViewById(R.id.addImage));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery));
        pickPicture(form, "cadena");
        waitFor(() -> photos.getChildCount() == 2);
        longPress(photos.getChildAt(1));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // Removing the picked photo is checked without waiting, so the form drops it at once,
        // without a server call.
        assertEquals(1, photos.getChildCount());

        tap(form.findViewById(R.id.update_btn));
        waitFor(form::isFinishing);
        settle();

        // The saved record keeps only the original image, and no image upload was ever sent.
        assertEquals(List.of("rueda.jpg"), ad.get("images"));
        assertEquals(0, api.received("uploads/image").size());
    }
}
