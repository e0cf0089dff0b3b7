package ec.unomas.app.video_tutoriales;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.ShowImageActivity;
import ec.unomas.app.video.FullscreenActivity;

/** The help videos of the drawer play full screen; a picture opens on its own screen. */
public class VideoTutorialesTest extends ScreenHarness {

    /** The next screen started of the given class, once the answer that starts it has come. */
    private static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void aUserVideoIsListedAndPlaysFullScreen() {
        signIn("hugo");
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("id", "31");
        video.put("tipo", "unomas");
        video.put("title", "Cómo recargar");
        video.put("description", "Recargue su billetera");
        video.put("filename", "recarga.mp4");
        video.put("thumbnail", "recarga.jpg");
        video.put("duration", "60");
        video.put("youtube_id", "");
        api.table("help/usuarios").add(video);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_video_tutoriales));
        waitFor(() -> texts(main).contains("Cómo recargar"));
        main.findViewById(R.id.item).performClick();
        Intent next = started(FullscreenActivity.class);
        assertEquals("recarga.mp4", next.getStringExtra("filename"));
        launch(FullscreenActivity.class, next);
    }

    @Test
    public void aPictureShowsUnderItsTitle() {
        ShowImageActivity screen = launch(ShowImageActivity.class, intent(ShowImageActivity.class)
                .putExtra("title", "Foto del local").putExtra("image", "http://localhost:8089/s3/photos/local.jpg"));
        assertEquals("Foto del local", screen.getSupportActionBar().getTitle());
    }
}
