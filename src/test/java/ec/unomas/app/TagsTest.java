/*
 * Adds one tag to a publication through TagsActivity, then checks the request sent to the fake API
 * and the updated listing. Before the screen launches, the publication is stored in the fake API's
 * publications table and also set as the application's currentPub, since the launch intent carries
 * no extras.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

import ec.unomas.app.models.Publication;

/** The tags of one of the user's publications, as its listing's menu opens them. */
public class TagsTest extends ScreenHarness {

    @Test
    public void aTagIsAddedToThePublicationAndListed() {
        signIn("vero");
        Map<String, Object> stored = new java.util.LinkedHashMap<>();
        stored.put("_id", "p-55");
        stored.put("type", "N");
        stored.put("title", "Bicicleta de montaña");
        stored.put("tags", new ArrayList<>());
        api.table("publications").add(stored);
        Publication pub = new Publication();
        pub.setId("p-55");
        pub.setTitle("Bicicleta de montaña");
        pub.setDescription("Aro 29, poco uso");
        pub.setTags(new ArrayList<>());
        ((UNOMAS) org.robolectric.RuntimeEnvironment.getApplication()).currentPub = pub;
        TagsActivity screen = launch(TagsActivity.class, intent(TagsActivity.class));
        ((EditText) screen.findViewById(R.id.tag_name)).setText(" bici ");
        screen.findViewById(R.id.addBtn).performClick();

        waitFor(() -> !api.received("publications/tags/store").isEmpty());
        Map<String, String> sent = api.received("publications/tags/store").get(0);
        assertEquals("p-55", sent.get("pub_id"));
        assertEquals("bici", sent.get("value"));
        waitFor(() -> texts(screen).contains("bici"));
    }
}
