package ec.unomas.app.biz.posts;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Post forms: a news item is published with its photo, and an existing one is edited from its extras. */
public class PostFormsTest extends ScreenHarness {

    private static void administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Business biz = new Business();
        biz.setId("7511");
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        launch(PostsActivity.class, intent(PostsActivity.class));
    }

    private static Uri photo() throws Exception {
        File image = File.createTempFile("foto", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        return Uri.fromFile(image);
    }

    @Test
    public void aPostIsPublishedWithItsPhoto() throws Exception {
        administer("postwriter");
        AddPostActivity add = launch(AddPostActivity.class, intent(AddPostActivity.class));
        add.photoSelected(photo());
        ((EditText) add.findViewById(R.id.title)).setText("OFERTA");
        ((EditText) add.findViewById(R.id.description_txt)).setText("Dos por uno");
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> !api.received("business/posts/add").isEmpty());
        Map<String, String> sent = api.received("business/posts/add").get(0);
        assertEquals("OFERTA", sent.get("title"));
        assertEquals("Dos por uno", sent.get("description"));
        assertEquals("7511", sent.get("biz_id"));
        waitFor(add::isFinishing);
    }

    @Test
    public void aPostIsEditedFromWhatTheListHandsOver() {
        administer("posteditor");
        EditPostActivity edit = launch(EditPostActivity.class, intent(EditPostActivity.class)
                .putExtra("post_id", "8611").putExtra("photo", "a.jpg")
                .putExtra("title", "HORARIO").putExtra("description", "Lunes a viernes"));
        assertEquals("HORARIO", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        ((EditText) edit.findViewById(R.id.description_txt)).setText("Todos los días");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(() -> !api.received("business/posts/update").isEmpty());
        Map<String, String> sent = api.received("business/posts/update").get(0);
        assertEquals("Todos los días", sent.get("description"));
        waitFor(edit::isFinishing);
    }
}
