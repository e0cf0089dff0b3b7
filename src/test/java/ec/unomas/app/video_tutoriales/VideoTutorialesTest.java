/*
 * Launches the image screen with title and image extras and checks that the action bar shows the
 * title; the image itself is not checked.
 */
package ec.unomas.app.video_tutoriales;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.ShowImageActivity;

/** A picture opens on its own screen. */
public class VideoTutorialesTest extends ScreenHarness {

    @Test
    public void aPictureShowsUnderItsTitle() {
        ShowImageActivity screen = launch(ShowImageActivity.class, intent(ShowImageActivity.class)
                .putExtra("title", "Foto del local").putExtra("image", "http://localhost:8089/s3/photos/local.jpg"));
        assertEquals("Foto del local", screen.getSupportActionBar().getTitle());
    }
}
