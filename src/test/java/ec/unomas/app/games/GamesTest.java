/*
 * Exercises the contest and challenge screens against the harness's fake API tables. Helpers seed
 * a business, with an owner when one is given, look up a user's id, seed a contest with one image
 * entry per user, open a contest once an entry shows, and read an entry's vote count. Each test
 * signs users in so that they exist, and the user signed in last is the one acting. The tests
 * cover opening a contest from the drawer, taking part with photos, removing a photo before
 * sending, a contest that fails to load, a participation link, a stored challenge, voting and
 * owner-only review.
 */
package ec.unomas.app.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ContestParticipationFragment;

/** Contests and games: the contest list and one contest with who took part, a new challenge. */
public class GamesTest extends ScreenHarness {

    private static Map<String, Object> business(String name, Object userId) {
        Map<String, Object> biz = new LinkedHashMap<>();
        // The id is "7" followed by the name's hash remainder. % runs before Math.abs, so the
        // value lies within 999 of zero and abs cannot overflow; a remainder of -42, for example,
        // gives "742".
        biz.put("id", "7" + Math.abs(name.hashCode() % 1000));
        biz.put("name", name);
        biz.put("logo", "");
        // user_id is set only when an owner is given, so a business seeded with null has no owner.
        if (userId != null) biz.put("user_id", userId);
        // The map is added to the table and returned, so later checks read the stored id.
        api.table("business").add(biz);
        return biz;
    }

    private static Object userId(String username) {
        // Returns the first matching user's id, or null when no user has that username.
        for (Map<String, Object> u : api.table("users")) if (username.equals(u.get("username"))) return u.get("id");
        return null;
    }

    @Test
    public void aContestListedInConcursosOpensWithItsData() {
        signIn("camilo");
        // This business has no owner; the contest only needs its biz_id.
        Map<String, Object> biz = business("Heladería Sol", null);
        record("concursos", "id", "555", "biz_id", biz.get("id"), "name", "Concurso de fotos",
                "description", "La mejor foto gana", "estado", "INICIADO", "price", "50", "type", "foto", "portada", "");

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_concursos));
        waitFor(() -> texts(main).contains("Concurso de fotos"));
        // A click on the header text opens the listed contest.
        main.findViewById(R.id.header_text).performClick();
        Intent next = started(ContestActivity.class);
        // The contest's id reaches ContestActivity as the concurso_id extra.
        assertEquals("555", next.getStringExtra("concurso_id"));

        ContestActivity contest = launch(ContestActivity.class, next);
        // The loaded contest is kept in the application's concurso field, so its values are read
        // from there.
        UNOMAS unomas = (UNOMAS) contest.getApplication();
        waitFor(() -> "La mejor foto gana".equals(unomas.concurso.getDescription()));
        assertEquals("Concurso de fotos", unomas.concurso.getName());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aUserTakesPartWithAPhotoAndAnotherUserSeesTheParticipant() throws Exception {
        signIn("nora");
        // Nora is signed in first only so that she exists. Mario, signed in last, takes part.
        signIn("mario");
        api.table("concursos").add(new LinkedHashMap<>(Map.of("id", "556", "name", "Foto del mar", "estado", "INICIADO",
                "type", "images", "price", "20", "nota", "Una foto por persona")));
        Intent intent = intent(ContestActivity.class).putExtra("concurso_id", "556");
        ContestActivity contest = launch(ContestActivity.class, intent);
        UNOMAS unomas = (UNOMAS) contest.getApplication();
        // Waiting for the loaded type, images, keeps the button tap from coming before the contest
        // data.
        waitFor(() -> "images".equals(unomas.concurso.getType()));

        contest.findViewById(R.id.participarBtn).performClick();
        settle();
        ContestParticipationFragment box = (ContestParticipationFragment) contest.getSupportFragmentManager()
                .findFragmentByTag("add_photos");
        box.getView().findViewById(R.id.save_btn).performClick();
        // Saving with no picture attached shows the no_images_attached toast at once.
        assertEquals(contest.getString(R.string.no_images_attached), ShadowToast.getTextOfLatestToast());
        File image = File.createTempFile("playa", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // appendPicture takes the file Uri directly and skips the chooser.
        box.appendPicture(Uri.fromFile(image));
        box.getView().findViewById(R.id.save_btn).performClick();
        // Mario's card appears under his full name once his entry is stored and listed.
        waitFor(() -> texts(contest).contains("mario Prueba"));

        signIn("nora");
        ContestActivity seen = launch(ContestActivity.class, intent);
        waitFor(() -> texts(seen).contains("mario Prueba"));
        // His one photo shows in his card, with no slider, and a tap opens it.
        View card = seen.findViewById(R.id.fragment);
        assertTrue(card.findViewById(R.id.image).isShown());
        assertFalse(card.findViewById(R.id.sliderViewPager).isShown());
        // The dialog shown before the tap is kept, so the check below proves that the tap opened a
        // new one.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(card.findViewById(R.id.image));
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Of two photos picked to take part, removing the last one leaves the first, which alone is sent. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aPhotoRemovedBeforeTakingPartLeavesTheOtherAndIsNotSent() throws Exception {
        signIn("mario");
        // The immutable Map.of map is copied into a LinkedHashMap before it goes into the table.
        api.table("concursos").add(new LinkedHashMap<>(Map.of("id", "558", "name", "Foto del lago", "estado", "INICIADO",
                "type", "images", "price", "20", "nota", "Una foto por persona")));
        ContestActivity contest = launch(ContestActivity.class, intent(ContestActivity.class).putExtra("concurso_id", "558"));
        UNOMAS unomas = (UNOMAS) contest.getApplication();
        waitFor(() -> "images".equals(unomas.concurso.getType()));
        contest.findViewById(R.id.participarBtn).performClick();
        settle();
        View box = contest.getSupportFragmentManager().findFragmentByTag("add_photos").getView();
        for (String name : new String[]{"lago", "muelle"}) {
            // Each addImage tap starts a chooser, which pickPicture answers with a picture of that
            // name.
            box.findViewById(R.id.addImage).performClick();
            pickPicture(contest, name);
        }
        List<View> thumbs = new ArrayList<>();
        ViewGroup row = box.findViewById(R.id.linearLayout);
        // Only children with a tag count as picked photos. The tag holds the photo's file path,
        // which is read below.
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).getTag() != null) thumbs.add(row.getChildAt(i));
        assertEquals(2, thumbs.size());

        // A long press on the second thumbnail asks for confirmation, and accepting it removes the
        // thumbnail.
        longPress(thumbs.get(1));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // indexOfChild returns -1 for a view that is no longer in the row.
        assertEquals(-1, row.indexOfChild(thumbs.get(1)));
        assertTrue(row.indexOfChild(thumbs.get(0)) >= 0);
        box.findViewById(R.id.save_btn).performClick();
        // The participar request marks the end of sending, and the uploads are counted after it.
        waitFor(() -> !api.received("concursos/558/participar").isEmpty());
        assertEquals(1, api.received("uploads/image").size());
        // The single upload's filename is the file name taken from the first thumbnail's path.
        assertEquals(new File((String) thumbs.get(0).getTag()).getName(), api.received("uploads/image").get(0).get("filename"));
    }

    /** A contest that fails to load shows the error and keeps its button, whose tap opens nothing. */
    @Test
    public void aTapOnTakingPartInAContestThatFailedToLoadOpensNothing() {
        signIn("mario");
        // No contest 559 is seeded, so loading it fails and a toast shows.
        ContestActivity contest = launch(ContestActivity.class, intent(ContestActivity.class).putExtra("concurso_id", "559"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(contest.findViewById(R.id.participarBtn).isShown());
        contest.findViewById(R.id.participarBtn).performClick();
        settle();
        // No add_photos fragment was added, so the tap opened no box.
        assertEquals(null, contest.getSupportFragmentManager().findFragmentByTag("add_photos"));
    }

    @Test
    public void aParticipationsLinkOpensItWithItsPhoto() {
        signIn("mario");
        api.table("concursos").add(new LinkedHashMap<>(Map.of("id", "557", "name", "Foto del río", "estado", "INICIADO",
                "type", "images", "price", "20")));
        // Mario's entry 81 holds a single image, which decides the view checked below.
        api.table("concursos/participants").add(new LinkedHashMap<>(Map.of("id", "81", "concurso_id", "557",
                "user_id", idOfUser("mario"), "images", List.of("rio.jpg"), "videos", List.of(), "votes", List.of(),
                "is_verified", "false", "created_at", "2024-05-02 10:00:00")));
        signIn("nora");
        // The participante_id extra makes the screen open entry 81 directly, in the
        // view_participante dialog.
        ContestActivity contest = launch(ContestActivity.class, intent(ContestActivity.class)
                .putExtra("concurso_id", "557").putExtra("participante_id", "81"));
        waitFor(() -> contest.getSupportFragmentManager().findFragmentByTag("view_participante") != null);
        View box = ((DialogFragment) contest.getSupportFragmentManager().findFragmentByTag("view_participante")).getView();
        waitFor(() -> textsIn(box).contains("mario Prueba"));
        assertTrue(box.findViewById(R.id.image).isShown());
        // With one image, the picture view shows and the slider stays hidden.
        assertFalse(box.findViewById(R.id.sliderViewPager).isShown());
    }

    @Test
    public void aNewChallengeIsStoredForTheChosenBusiness() {
        signIn("daniela");
        // Daniela owns this business, and the stored challenge must carry its id.
        Map<String, Object> biz = business("Cafetería Luna", userId("daniela"));
        AddGameActivity screen = launch(AddGameActivity.class, intent(AddGameActivity.class));
        settle();
        ((EditText) screen.findViewById(R.id.name)).setText("Reto del café");
        ((EditText) screen.findViewById(R.id.description)).setText("Toma diez cafés");
        ((EditText) screen.findViewById(R.id.price)).setText("5");
        ((EditText) screen.findViewById(R.id.expire)).setText("2030-01-01");
        // No business is picked on the form; the assertion below expects her business's id in the
        // request.
        screen.findViewById(R.id.save_btn).performClick();

        waitFor(() -> !api.received("games/reto/store").isEmpty());
        Map<String, String> sent = api.received("games/reto/store").get(0);
        // The id is compared as a String, the form the request's fields take.
        assertEquals(String.valueOf(biz.get("id")), sent.get("biz_id"));
        assertEquals("Reto del café", sent.get("name"));
        assertEquals("5", sent.get("price"));
    }

    /** A contest of the business, with an entry of each user given, as joining stores it. */
    private static void contestWithEntries(String concursoId, Object bizId, String... usernames) {
        // Wrapping Map.of in a LinkedHashMap gives the table a contest map that can be changed.
        api.table("concursos").add(new LinkedHashMap<>(Map.of("id", concursoId, "biz_id", bizId, "name", "Mejor foto",
                "estado", "INICIADO", "type", "images", "price", "10")));
        for (String username : usernames) {
            // Each entry's id joins the contest id and the username, as in "560nora". Entries are
            // stored in the order the usernames are given.
            Map<String, Object> entry = record("concursos/participants", "id", concursoId + username,
                    "user_id", userId(username), "concurso_id", concursoId,
                    "images", new ArrayList<>(List.of("foto.jpg")), "videos", new ArrayList<>(),
                    "votes", new ArrayList<>(), "is_verified", "false", "created_at", "2024-01-01 10:00:00");
        }
    }

    /** The contest screen, once it lists the entry of that name. */
    private static ContestActivity openContest(String concursoId, String name) {
        ContestActivity contest = launch(ContestActivity.class, intent(ContestActivity.class).putExtra("concurso_id", concursoId));
        // Returns only after the entry's name shows, so its row can be looked up at once.
        waitFor(() -> texts(contest).contains(name));
        return contest;
    }

    private static String votes(ContestActivity contest, String name) {
        // Reads the vote count in the row of the entry with that name, so that row must already be
        // shown.
        return ((TextView) rowOf(contest.getWindow().getDecorView(), name).findViewById(R.id.votos_txt)).getText().toString();
    }

    @Test
    public void aUserVotesOnceForAnEntryAndIsListedAmongItsVoters() {
        signIn("nora");
        signIn("mario");
        // Contest 560 has biz_id "0" and a single entry, Nora's. Mario, signed in last, is the one
        // who votes.
        contestWithEntries("560", "0", "nora");
        ContestActivity contest = openContest("560", "nora Prueba");
        assertEquals("0", votes(contest, "nora Prueba"));

        rowOf(contest.getWindow().getDecorView(), "nora Prueba").findViewById(R.id.votar).performClick();
        // The first vote raises the shown count from 0 to 1.
        waitFor(() -> "1".equals(votes(contest, "nora Prueba")));
        rowOf(contest.getWindow().getDecorView(), "nora Prueba").findViewById(R.id.votar).performClick();
        // A second vote by the same user is refused with this toast.
        waitFor(() -> "Ya votaste por esta participación".equals(ShadowToast.getTextOfLatestToast()));

        // A click on the count opens the list of voters.
        rowOf(contest.getWindow().getDecorView(), "nora Prueba").findViewById(R.id.votos_txt).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ListView voters = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, voters.getAdapter().getCount());
        // The single voter row shows Mario's name.
        assertEquals(List.of("mario Prueba"), textsIn(voters.getAdapter().getView(0, null, voters)));
    }

    @Test
    public void onlyTheContestsBusinessOwnerAcceptsOrRejectsAnEntry() {
        signIn("nora");
        signIn("mario");
        // Each of the four users is signed in once so that all of them exist. Ana owns the
        // business seeded next.
        signIn("beto");
        signIn("ana");
        Map<String, Object> biz = business("Panadería Ana", userId("ana"));
        // Nora's entry is stored first and Mario's second, so index 0 of the table is Nora's and
        // index 1 is Mario's.
        contestWithEntries("561", biz.get("id"), "nora", "mario");

        signIn("beto");
        ContestActivity other = openContest("561", "mario Prueba");
        rowOf(other.getWindow().getDecorView(), "mario Prueba").findViewById(R.id.acceptBtn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Beto does not own the business, so his accept is refused with this toast.
        waitFor(() -> "Solo el dueño del negocio puede revisar las participaciones".equals(ShadowToast.getTextOfLatestToast()));
        // Mario's entry, at index 1, stays unverified after the refused accept.
        assertEquals("false", api.table("concursos/participants").get(1).get("is_verified"));

        // The newest entry (mario's) shows first: rejected, it leaves the list; nora's is then accepted.
        signIn("ana");
        ContestActivity contest = openContest("561", "mario Prueba");
        rowOf(contest.getWindow().getDecorView(), "mario Prueba").findViewById(R.id.rejectBtn).performClick();
        MaterialDialog reject = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The reject dialog takes the reason as text input before it is confirmed.
        reject.getInputEditText().setText("Foto borrosa");
        reject.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> texts(contest).contains("nora Prueba"));
        rowOf(contest.getWindow().getDecorView(), "nora Prueba").findViewById(R.id.acceptBtn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> rowOf(contest.getWindow().getDecorView(), "nora Prueba").findViewById(R.id.acceptBtn).getVisibility() == View.GONE);
        // Nora's entry, at index 0, is now verified.
        assertEquals("true", api.table("concursos/participants").get(0).get("is_verified"));
        // The rejected entry is gone from the table, leaving only Nora's.
        assertEquals(1, api.table("concursos/participants").size());
    }
}
