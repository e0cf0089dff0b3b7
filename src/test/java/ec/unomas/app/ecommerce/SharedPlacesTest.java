/*
 * Follows a place shared from the map screen through to the friend: in one test the sharer's own
 * location, in the other a pin given a picture from the gallery. Both tests sign in the friend and
 * then the sharer, add a friendship, and share through shareWithBeto. openedFromNotification then
 * switches to the friend, taps the notification and returns the intent that opens the directions
 * screen. The assertions read that intent's extras. listRow finds the list rows to tap by their
 * text.
 */
package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.notifications.NotificationsActivity;

/** A place shared from the marketplace's map reaches the friend as a notification that opens it. */
public class SharedPlacesTest extends ScreenHarness {

    /** The row of a list that shows the text. */
    private static View listRow(View view, String text) {
        // Depth-first search for a TextView with the text. On a match it climbs to the child
        // directly under an AdapterView, which is the row that the list's click acts on.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            while (!(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = listRow(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void myLocationSharedWithAFriendOpensFromHisNotifications() {
        // The friend signs in first and the sharer last, so the sharer is the active session and
        // both users exist for idOfUser.
        for (String name : new String[]{"beto", "ana"}) signIn(name);
        api.table("friends").add(new LinkedHashMap<>(Map.of("id", "f-ab", "user_id", idOfUser("ana"), "friend_id", idOfUser("beto"), "estado", "A")));
        // The device's position is what gets shared, so the extras must come back as -0.18 and
        // -78.47.
        standAt(-0.18, -78.47);

        NearBusinessesActivity map = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(map.findViewById(R.id.shareMyLocation));
        shareWithBeto(map, "share_location", "share/location");

        Intent opened = openedFromNotification("beto");
        assertEquals("ana Prueba", opened.getStringExtra("title"));
        assertEquals(-0.18, opened.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-78.47, opened.getDoubleExtra("lng", 0), 1e-9);
    }

    /** The share dialog of that tag picks beto, and the share is confirmed. */
    private static void shareWithBeto(NearBusinessesActivity map, String dialog, String path) {
        // The dialog fragment is awaited by its tag, then its list until the friend's full name
        // shows. The latest dialog's confirm button sends the share, after which exactly one
        // request on that path must have been received.
        waitFor(() -> map.getSupportFragmentManager().findFragmentByTag(dialog) != null);
        View friends = ((androidx.fragment.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag(dialog)).getView();
        waitFor(() -> textsIn(friends).contains("beto Prueba"));
        tap(listRow(friends, "beto Prueba"));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received(path).size() == 1);
    }

    /** The friend's notification of the shared place, touched: the screen it opens. */
    private static Intent openedFromNotification(String friend) {
        // The session switches to the friend before the notifications are launched.
        signIn(friend);
        NotificationsActivity notifications = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(notifications).contains("ana Prueba compartió una ubicación contigo"));
        // Earlier started intents are drained, so the next one is the intent the notification
        // starts.
        while (nextStarted() != null) {
            // What was opened before.
        }
        // The first view with the id item is the notification that gets tapped.
        tap(notifications.findViewById(R.id.item));
        Intent opened = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aPinGivenAPictureAndSharedOpensWithBothFromTheFriendsNotification() throws Exception {
        for (String name : new String[]{"beto", "ana"}) signIn(name);
        api.table("friends").add(new LinkedHashMap<>(Map.of("id", "f-ab", "user_id", idOfUser("ana"), "friend_id", idOfUser("beto"), "estado", "A")));
        // The pin belongs to the sharer and starts with an empty picture.
        api.table("pins").add(new LinkedHashMap<>(Map.of("id", "p-1", "_id", "p-1", "user_id", idOfUser("ana"), "title", "Mirador",
                "description", "Vista de la ciudad", "lat", "-0.2", "lng", "-78.5", "picture", "", "created_at", "2024-01-01 10:00:00")));
        NearBusinessesActivity map = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(map.findViewById(R.id.listPins));
        View pins = ((androidx.fragment.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("list_pins")).getView();
        waitFor(() -> textsIn(pins).contains("Mirador"));
        // Picking the pin from the list opens its window on the map. The window's share button
        // appearing shows that it is open.
        tap(listRow(pins, "Mirador"));
        waitFor(() -> map.findViewById(R.id.share) != null);

        // The image view sits two levels up from share, in the same window. Tapping it opens a
        // dialog whose gallery option leads to pickPicture.
        tap(((View) map.findViewById(R.id.share).getParent().getParent()).findViewById(R.id.image));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery));
        pickPicture(map, "mirador");
        waitFor(() -> api.received("pins/picture").size() == 1);
        // The name sent with the upload is kept to build the expected image address.
        String stored = api.received("pins/picture").get(0).get("picture");
        // After 100 ms of looper idling, the window's share button is awaited again before it is
        // tapped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        waitFor(() -> map.findViewById(R.id.share) != null);

        tap(map.findViewById(R.id.share));
        shareWithBeto(map, "share_pin", "share/pin");

        Intent opened = openedFromNotification("beto");
        assertEquals("Mirador", opened.getStringExtra("title"));
        assertEquals("Vista de la ciudad", opened.getStringExtra("description"));
        // The image extra must be the s3 string resource, then /images/, then the stored name.
        assertEquals(getString(R.string.s3) + "/images/" + stored, opened.getStringExtra("image"));
        assertEquals(-0.2, opened.getDoubleExtra("lat", 0), 1e-9);
    }

    /**
     * Static, so the Robolectric application serves as the context for the resource lookup.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
