/*
 * Checks two touch targets on a feed card: the author picture opens the author's profile dialog on
 * the first tap, and the card's time opens the post's own screen titled with the promotion. Each
 * test signs in, builds the home feed with NewsfeedTest.homeFeed, finds the card by its text with
 * rowOf, and taps a view inside it.
 */
package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A feed card's author picture is there to touch while his avatar loads; its time opens the post on its own. */
public class FeedCardTest extends ScreenHarness {

    @Test
    public void theAuthorsPictureOpensHisProfileOnTheFirstTouch() {
        signIn("beto");
        NewsfeedTest.post("beto", "Hola de Beto");
        signIn("ana");
        MainActivity main = NewsfeedTest.homeFeed();
        waitFor(() -> texts(main).contains("Hola de Beto"));

        // The picture is tapped as soon as the card's text appears, so it must respond before its
        // image has finished loading.
        tap(rowOf(main.getWindow().getDecorView(), "Hola de Beto").findViewById(R.id.picture));
        // The profile is a DialogFragment added under the tag view_friend; its text is read from
        // the dialog's window after settle.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("view_friend") != null);
        settle();
        View profile = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("view_friend")).getDialog().getWindow().getDecorView();
        assertTrue(textsIn(profile).contains("beto Prueba"));
    }

    @Test
    public void aPromotionOpenedFromItsCardsTimeShowsItsTitle() {
        signIn("ana");
        MainActivity main = NewsfeedTest.homeFeed();
        waitFor(() -> texts(main).contains("Promoción de café"));

        tap(rowOf(main.getWindow().getDecorView(), "Promoción de café").findViewById(R.id.created));
        // No post is written in this test, so the promotion card comes from data present before
        // it. started picks the intent aimed at NewsfeedActivity.
        NewsfeedActivity post = launch(NewsfeedActivity.class, started(NewsfeedActivity.class));
        waitFor(() -> texts(post).contains("Dos paquetes de café con 10% de descuento"));
        // The screen's header carries the promotion's title, while its body shows the description.
        assertEquals("Promoción de café", ((TextView) post.findViewById(R.id.header_text)).getText().toString());
    }
}
