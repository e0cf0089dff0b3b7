package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A feed card's author picture is there to touch while his avatar loads. */
public class FeedCardTest extends ScreenHarness {

    @Test
    public void theAuthorsPictureOpensHisProfileOnTheFirstTouch() {
        signIn("beto");
        NewsfeedTest.post("beto", "Hola de Beto");
        signIn("ana");
        MainActivity main = NewsfeedTest.homeFeed();
        waitFor(() -> texts(main).contains("Hola de Beto"));

        tap(rowOf(main.getWindow().getDecorView(), "Hola de Beto").findViewById(R.id.picture));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("view_friend") != null);
        settle();
        View profile = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("view_friend")).getDialog().getWindow().getDecorView();
        assertTrue(textsIn(profile).contains("beto Prueba"));
    }
}
