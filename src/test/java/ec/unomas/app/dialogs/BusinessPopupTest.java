/*
 * Robolectric tests seed a bakery with bakery, open its popup from a search through popup, and
 * check where the popup's buttons lead: the working-hours dialog built from the horario JSON, the
 * business profile's chat and call buttons, and the chats opened from the business or the product
 * popup. popup stores the popup's activity in screen, which the profile tests then read to find
 * the biz_profile fragment, so popup must run before those lookups. sendsToTheEmployeesInbox is
 * static and package-visible, and EventTicketsTest reuses it for its event chat.
 */
package ec.unomas.app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.chat.InboxActivity;
import ec.unomas.app.ecommerce.NearBusinessesActivity;

/** A business's popup, found by a search: its opening hours (the clock), a chat with its first employee, and the chat about its product. */
public class BusinessPopupTest extends ScreenHarness {

    /**
     * Set by each call to popup and null before it.
     */
    private NearBusinessesActivity screen;

    /** A bakery of another user, who is its salesman (an employee row as employees/store makes it), open on weekdays, with a product, as its owner's screens store it. */
    private static String bakery() {
        // The owner's id is kept as a string, because the chat test compares it with a string
        // extra.
        String owner = String.valueOf(api.addUser("panadero", "secreto1", "0990000005", "otro").get("id"));
        Map<String, Object> biz = record("business", "name", "Panadería Quito", "activity", "Pan recién horneado",
                "account", "panaderiaquito", "logo", "panaderia.png", "user_id", owner, "lat", "-0.22", "lng", "-78.51", "currency", "USD",
                "business_type", new LinkedHashMap<>(Map.of("id", "1", "code", "tienda", "name", "Tienda", "price", "10")));
        // The owner is also the business's one employee row, so the chat goes to him and it is his
        // inbox that gets checked.
        record("employees", "biz_id", biz.get("id"), "user_id", owner, "cargo", "Ventas", "photo", "");
        record("business/items", "busines_id", biz.get("id"), "user_id", owner, "name", "Pan de yuca", "photos", "", "description", "Recién salido del horno",
                "product_type", "BIEN", "category_name", "PANES", "unidad", "UNIDAD", "precio_venta", "0.25", "descuento", "0", "tax", "NO GRAVA IVA");
        // One range of days, start 0 to end 4, with two spans of hours; the clock test expects one
        // row, Lunes - Viernes, with the spans joined by a newline.
        record("working_hours", "biz_id", biz.get("id"), "horario",
                "[{\"start\":\"0\",\"end\":\"4\",\"horas\":[{\"start\":\"07:00\",\"end\":\"12:00\"},{\"start\":\"15:00\",\"end\":\"19:00\"}]}]");
        return owner;
    }

    /** The business's popup (or the product's), as its row among the results of a search for its name opens it. */
    private View popup(String search, String shown, String tag) {
        DialogFragment popup = searchedPopup(search, shown, tag);
        screen = (NearBusinessesActivity) popup.requireActivity();
        // A listener on the chat icon is the sign, for every popup these tests open, that the
        // popup is ready for taps.
        waitFor(() -> popup.getView().findViewById(R.id.comments).hasOnClickListeners());
        return popup.getView();
    }

    private View popup() {
        // The search lists the business name in capitals, so the row is matched as PANADERÍA
        // QUITO.
        return popup("quito", "PANADERÍA QUITO", "business_popup");
    }

    /** The chat that the popup's chat icon opens, as Android starts it. */
    private static ChatActivity chatOpened(View popup) {
        tap(popup.findViewById(R.id.comments));
        // The chat is built from the intent that the tap started, so it carries the extras that
        // the popup set.
        return launch(ChatActivity.class, started(ChatActivity.class));
    }

    /** Once the chat shows those texts, a message sent from it reaches the inbox of the employee, who signs in next. */
    static void sendsToTheEmployeesInbox(ChatActivity chat, List<String> shown, String message, String employee) {
        // Typing waits for the header texts and an enabled send button, so the message is not sent
        // before the chat has loaded.
        waitFor(() -> texts(chat).containsAll(shown) && chat.findViewById(R.id.sendBtn).isEnabled());
        ((EditText) chat.findViewById(R.id.message)).setText(message);
        tap(chat.findViewById(R.id.sendBtn));
        // Exactly one send request must reach the api before the user changes; two would mean the
        // message went twice.
        waitFor(() -> api.received("chat/message/send").size() == 1);

        // Signing the employee in after sending means the inbox is loaded with his account, where
        // the sent text must appear.
        signIn(employee);
        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        waitFor(() -> texts(inbox).contains(message));
    }

    @Test
    public void theClockShowsTheDaysAndHoursTheBusinessOpens() {
        bakery();
        signIn("rocio");
        tap(popup().findViewById(R.id.working_hours));

        // The clock opens a MaterialDialog whose custom view holds the day list; its adapter is
        // set later, hence the wait.
        ListView days = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.list_hours);
        waitFor(() -> days.getAdapter() != null);
        // One entry in horario gives one row.
        assertEquals(1, days.getAdapter().getCount());
        View row = days.getAdapter().getView(0, null, days);
        assertEquals("Lunes - Viernes", ((TextView) row.findViewById(R.id.dias)).getText().toString());
        assertEquals("07:00 - 12:00\n15:00 - 19:00", ((TextView) row.findViewById(R.id.horas)).getText().toString());
    }

    @Test
    public void aDayWithNoHoursListedShowsOnTheClockWithoutHours() {
        bakery();
        // Replaces horario on the last working_hours row, the one bakery just added, with a single
        // day (start and end both 5) and an empty hours list.
        api.table("working_hours").get(api.table("working_hours").size() - 1).put("horario", "[{\"start\":\"5\",\"end\":\"5\",\"horas\":[]}]");
        signIn("rocio");
        tap(popup().findViewById(R.id.working_hours));

        ListView days = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.list_hours);
        waitFor(() -> days.getAdapter() != null);
        View row = days.getAdapter().getView(0, null, days);
        // A single day shows its name alone, and an empty hours list gives empty text rather than
        // a failure.
        assertEquals("Sábado", ((TextView) row.findViewById(R.id.dias)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.horas)).getText().toString());
    }

    @Test
    public void theChatOfTheBusinessOpensWithItsEmployee() {
        String owner = bakery();
        signIn("rocio");
        tap(popup().findViewById(R.id.logo));
        // The logo opens the profile as a fragment tagged biz_profile on the popup's activity;
        // both it and its view arrive later, hence the two waits.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("biz_profile") != null);
        DialogFragment profile = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("biz_profile");
        waitFor(() -> profile.getView() != null);
        tap(profile.getView().findViewById(R.id.chat_ibtn));

        Intent chat = started(ChatActivity.class);
        // The chat goes to the owner, the business's employee, and is typed biz.
        assertEquals(owner, chat.getStringExtra("usuario_id"));
        assertEquals("biz", chat.getStringExtra("type"));
    }

    @Test
    public void theCallButtonOfTheBusinessOnADeviceWithNoDialerShowsAMessage() {
        bakery();
        signIn("rocio");
        tap(popup().findViewById(R.id.logo));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("biz_profile") != null);
        DialogFragment profile = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("biz_profile");
        waitFor(() -> profile.getView() != null);
        shadowOf(screen.getApplication()).checkActivities(true); // no app answers a dial, as on a Wi-Fi-only tablet
        tap(profile.getView().findViewById(R.id.phone_ibtn));

        // With no app to dial, the call button shows app_not_found as a toast instead of crashing.
        assertEquals(screen.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePopupsChatIconSendsAMessageToTheEmployeesInbox() {
        bakery();
        signIn("rocio");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // a device plays the sent tone
        // The header must name the employee, his cargo and the business.
        sendsToTheEmployeesInbox(chatOpened(popup()), List.of("panadero Prueba", "Ventas", "Panadería Quito"), "¿Hay pan de yuca?", "panadero");
    }

    @Test
    public void theChatAboutAProductShowsTheProduct() {
        bakery();
        signIn("rocio");
        // The product popup is reached by searching yuca and opening the row Pan de yuca; its tag
        // is item_popup.
        ChatActivity chat = chatOpened(popup("yuca", "Pan de yuca", "item_popup"));
        // A product chat shows the employee with the product's name and description.
        waitFor(() -> texts(chat).containsAll(List.of("panadero Prueba", "Pan de yuca", "Recién salido del horno")));
    }
}
