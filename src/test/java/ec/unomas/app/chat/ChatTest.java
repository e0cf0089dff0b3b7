/*
 * Drives the chat screens under Robolectric against the harness's fake api, covering sent
 * messages, inbox rows, bubble placement, deletion, location and attachment flows, and
 * pull-to-refresh. Most tests sign users in, then open ChatActivity with the four extras a profile
 * supplies. They wait for the send button to be enabled before acting. Outgoing traffic is read
 * from api.received, a per-endpoint list of the field maps posted, read by position. For that
 * reason several steps record its size first and look only past that index.
 */
package ec.unomas.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;

/** A chat opened from a user's profile (its extras): the message goes out and the inbox lists the conversation. */
public class ChatTest extends ScreenHarness {

    /**
     * MediaInfo's arguments are a 500 ms duration and a zero preparation delay, so any sound
     * source the app names is given that same info.
     */
    @Before
    public void playSoundsAsADeviceWould() {
        // Robolectric's media player plays nothing it is not told about; a device plays the app's tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The signed-in user sends the text to the user with that id, from the chat a profile opens. */
    private static void send(String userId, String text) {
        // Opening the chat with type user, blank biz_id and ref_id, and the recipient's usuario_id
        // matches how a profile starts it.
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", userId));
        // The text is typed and the click made only once the screen has enabled its send button.
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        // Counting earlier sends lets this helper run several times in one test: the new request
        // is the entry at index before, for example 0 on the first call and 1 on the second.
        int before = api.received("chat/message/send").size();
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.sendBtn).performClick();

        waitFor(() -> api.received("chat/message/send").size() > before);
        // The request the fake api received must carry the typed text, unchanged, in its msg
        // field.
        assertEquals(text, api.received("chat/message/send").get(before).get("msg"));
        settle();
    }

    @Test
    public void aMessageIsSentAndTheInboxListsTheChat() {
        // lucia is created straight in the fake api with username, password, phone and device id,
        // and is never signed in. Only her id is used, as the recipient.
        Map<String, Object> lucia = api.addUser("lucia", "secreto1", "0991112233", "otro");
        signIn("mateo");
        send(String.valueOf(lucia.get("id")), "Hola Lucía");

        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        // The inbox row must show both the last message and the partner's name as the app displays
        // it, here lucia Prueba.
        waitFor(() -> texts(inbox).contains("Hola Lucía") && texts(inbox).contains("lucia Prueba"));
    }

    /** The chat that the inbox opens next. */
    private static Intent opened() {
        // A one-element array lets the lambda hand back the intent it found. Started intents
        // without a usuario_id extra do not satisfy the condition, so the returned one is a chat
        // launch.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].hasExtra("usuario_id"));
        return next[0];
    }

    @Test
    public void theRecipientsRowOpensTheSendersChatAndAPhoneOpensItsOwners() {
        // Each signIn leaves that user as the current one. After these three calls ana is the
        // sender, and carla only has to exist for the phone lookup at the end.
        signIn("carla");
        signIn("beto");
        signIn("ana");
        send(idOfUser("beto"), "Hola Beto");

        // Switching to beto makes the next inbox the recipient's view of the same conversation.
        signIn("beto");
        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        waitFor(() -> texts(inbox).containsAll(List.of("Hola Beto", "ana Prueba")));
        tap(inbox.findViewById(R.id.item));
        Intent withAna = opened();
        // The recipient's row must open the chat with the sender, so its usuario_id is ana's, not
        // beto's own.
        assertEquals(idOfUser("ana"), withAna.getStringExtra("usuario_id"));
        ChatActivity chat = launch(ChatActivity.class, withAna);
        waitFor(() -> texts(chat).containsAll(List.of("ana Prueba", "INGENIERO", "Hola Beto")));

        // The compose menu item shows an input dialog for a phone number.
        shadowOf(inbox).clickMenuItem(R.id.action_componer);
        MaterialDialog phone = (MaterialDialog) ShadowDialog.getLatestDialog();
        phone.getInputEditText().setText("0980000000");
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        // A number held by no user yields this toast. The test then types into the same dialog
        // object again.
        waitFor(() -> "No existe un usuario con ese número".equals(ShadowToast.getTextOfLatestToast()));
        // carla's phone is read from her stored profile instead of a literal, so the lookup
        // matches whatever number she was given.
        Map<?, ?> carla = (Map<?, ?>) user("carla").get("profile");
        phone.getInputEditText().setText(String.valueOf(carla.get("phone")));
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(idOfUser("carla"), opened().getStringExtra("usuario_id"));
    }

    /** The views that the row shows outside the bubble. */
    private static List<View> shownOutside(View view, View bubble, List<View> out) {
        // The bubble's subtree is skipped whole. Any view not VISIBLE is skipped too, together
        // with its children, since the recursion stops there.
        if (view == bubble || view.getVisibility() != View.VISIBLE) return out;
        // Only visible leaves are collected. Groups are only descended into, so an empty list
        // means nothing visible lies outside the bubble.
        if (!(view instanceof ViewGroup)) out.add(view);
        else for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownOutside(((ViewGroup) view).getChildAt(i), bubble, out);
        return out;
    }

    /**
     * ana writes to beto and beto answers. Seen from ana's chat, Hola Beto is her own row and Hola
     * Ana is the other side's row.
     */
    @Test
    public void eachTextShowsAsOneBubbleOnItsSendersSideAndTheOwnOneIsDeletedByALongPress() {
        signIn("beto");
        signIn("ana");
        send(idOfUser("beto"), "Hola Beto");
        signIn("beto");
        send(idOfUser("ana"), "Hola Ana");

        signIn("ana");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        waitFor(() -> rowOf(chat.getWindow().getDecorView(), "Hola Beto") != null && rowOf(chat.getWindow().getDecorView(), "Hola Ana") != null);
        View mine = rowOf(chat.getWindow().getDecorView(), "Hola Beto");
        View theirs = rowOf(chat.getWindow().getDecorView(), "Hola Ana");
        // An empty result for each row means all its visible leaves sit inside the bubble: layout1
        // for the own message and layout2 for the other's.
        assertEquals(List.of(), shownOutside(mine, mine.findViewById(R.id.layout1), new ArrayList<>()));
        assertEquals(List.of(), shownOutside(theirs, theirs.findViewById(R.id.layout2), new ArrayList<>()));
        // The same two-int array is reused for both window positions; index 0 holds x.
        int[] at = new int[2];
        mine.findViewById(R.id.myMessage).getLocationInWindow(at);
        // The own text starts right of the row's middle. With a 400 px row its x must exceed 200.
        assertTrue(at[0] > mine.getWidth() / 2);
        theirs.findViewById(R.id.yourMessage).getLocationInWindow(at);
        // The other side's text must end left of the middle: x plus width stays under half the row
        // width.
        assertTrue(at[0] + theirs.findViewById(R.id.yourMessage).getWidth() < theirs.getWidth() / 2);
        // A row shorter than half its width keeps each message to one short bubble, not a tall or
        // stacked row.
        assertTrue(mine.getHeight() < mine.getWidth() / 2);

        // Only the own message is long-pressed. The dialog that follows must carry the
        // confirm_delete_message string.
        longPress(mine.findViewById(R.id.myMessage));
        MaterialDialog delete = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.confirm_delete_message), delete.getContentView().getText().toString());
        tap(delete.getActionButton(DialogAction.POSITIVE));
        // Exactly one delete request must go out, and the row must leave the list.
        waitFor(() -> api.received("chat/message/delete").size() == 1 && rowOf(chat.getWindow().getDecorView(), "Hola Beto") == null);
    }

    @Test
    public void theCurrentLocationRowSendsWhereTheUserIsToTheChat() {
        signIn("beto");
        signIn("ana");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        // The position is set before the location screen opens, so the current-location row has a
        // fix when tapped.
        standAt(-0.18, -78.47);

        // origen ChatActivity makes the location screen send into the chat opened just above.
        SendLocationActivity send = launch(SendLocationActivity.class,
                intent(SendLocationActivity.class).putExtra("origen", "ChatActivity"));
        waitFor(() -> texts(send).contains("Enviar mi ubicación actual"));
        tap(send.findViewById(R.id.current));
        waitFor(() -> api.received("chat/message/send").stream().anyMatch(p -> "location".equals(p.get("tipo"))));
        // Location messages are picked out by tipo location, and the first one found is checked.
        Map<String, String> sent = api.received("chat/message/send").stream().filter(p -> "location".equals(p.get("tipo"))).findFirst().get();
        // lat is compared as the string the request carried, so -0.18 must not be reformatted.
        assertEquals("-0.18", sent.get("lat"));
        // After sending, the location screen finishes itself. The chat still open underneath must
        // then show the location row.
        waitFor(send::isFinishing);
        waitFor(() -> chat.findViewById(R.id.location_layout1) != null && chat.findViewById(R.id.location_layout1).isShown());
    }

    /** Send in the amount box with nothing typed asks for the amount again; the box stays open. */
    @Test
    public void anEmptyAmountToSendIsAskedForAgain() {
        signIn("beto");
        signIn("ana");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        tap(chat.findViewById(R.id.attach));
        // The attach button's menu is a popup window, reached through the application shadow's
        // latest popup.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.attach_money));
        MaterialDialog amount = latestDialog();
        // The positive button is pressed with the amount field left empty.
        tap(amount.getActionButton(DialogAction.POSITIVE));
        assertEquals("Ingrese el monto a enviar", ShadowToast.getTextOfLatestToast());
        // The dialog is still showing after the refusal, so the amount can be typed into it again.
        assertTrue(amount.isShowing());
    }

    /** A video picked from the gallery whose metadata has no duration is refused with a message, not sent. */
    @Test
    public void aPickedVideoWithNoDurationIsRefusedWithAMessage() throws Exception {
        signIn("beto");
        signIn("ana");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        tap(chat.findViewById(R.id.attach));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.attach_video));
        // Gallery starts an activity for result. The next lines answer that request as a picker
        // would.
        tap(latestDialog().getCustomView().findViewById(R.id.gallery));
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        // 64 zero bytes give a file named .mp4 whose contents hold no metadata, so no duration can
        // be read from it.
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[64]);
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Main-looper time moves 1.1 s forward, so posted work delayed up to that long has run
        // before the toast is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> chat.getString(R.string.file_not_valid).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal must happen before anything reaches chat/message/send.
        assertTrue(api.received("chat/message/send").isEmpty());
    }

    @Test
    public void twoTapsOnTheCurrentLocationRowBeforeAFixSendTheLocationOnce() {
        signIn("beto");
        signIn("ana");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        waitFor(() -> chat.findViewById(R.id.sendBtn).isEnabled());
        // Unlike the previous location test, fine location is granted here before the location
        // screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        SendLocationActivity send = launch(SendLocationActivity.class,
                intent(SendLocationActivity.class).putExtra("origen", "ChatActivity"));
        waitFor(() -> texts(send).contains("Enviar mi ubicación actual"));
        // Both taps land before any position exists, so both are pending when the fix comes.
        tap(send.findViewById(R.id.current));
        tap(send.findViewById(R.id.current));
        // The fix arrives only after the two taps.
        standAt(-0.18, -78.47);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> api.received("chat/message/send").stream().anyMatch(p -> "location".equals(p.get("tipo"))));
        // Another 2 s after the first location send gives a duplicate, had the second tap queued
        // one, time to reach the fake api before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        // Of the sends with tipo location, exactly one may exist.
        assertEquals(1, api.received("chat/message/send").stream().filter(p -> "location".equals(p.get("tipo"))).count());
    }

    /** A pull in a chat whose first page was short asks the server again, so what was written since shows. */
    @Test
    public void aPullShowsWhatCameSinceInAChatOfFewMessages() throws Exception {
        signIn("beto");
        signIn("ana");
        send(idOfUser("beto"), "Hola Beto");
        ChatActivity chat = launch(ChatActivity.class, intent(ChatActivity.class)
                .putExtra("type", "user").putExtra("biz_id", "").putExtra("ref_id", "").putExtra("usuario_id", idOfUser("beto")));
        // The first page holds only the one message already sent.
        waitFor(() -> texts(chat).contains("Hola Beto"));
        // Ana writes again from another phone, with the same fields the app sent.
        List<String> pairs = new ArrayList<>();
        // Each recorded key is copied in order with its value, except msg, so the second request
        // matches the app's in every field but the text.
        api.received("chat/message/send").get(0).forEach((k, v) -> { pairs.add(k); pairs.add("msg".equals(k) ? "¿Vienes hoy?" : v); });
        // post takes alternating key and value strings, hence the flat array built above.
        post("chat/message/send", pairs.toArray(new String[0]));
        // The pull is made on the view of the fragment the application object keeps as
        // chatFragment.
        pull(((UNOMAS) chat.getApplication()).chatFragment.getView());
        waitFor(() -> texts(chat).contains("¿Vienes hoy?"));
    }
}
