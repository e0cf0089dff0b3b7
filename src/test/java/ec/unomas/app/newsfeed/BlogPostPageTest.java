/*
 * Checks that tapping a quote in a business's news list starts PostActivity, and that the address
 * its WebView loads serves the post's page. The test seeds the business profile and five posts,
 * opens the profile, and follows its news link to the news list. It then taps the quote's author
 * and launches the resulting screen. Finally, page fetches the loaded address over HTTP and
 * compares the status and body for the id path, a slug path and an unknown id.
 */
package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.ListNovedadesActivity;
import ec.unomas.app.profiles.ProfilesTest;

/** A business's post opens as its page: the post's title and text, or a page saying that it does not exist. */
public class BlogPostPageTest extends ScreenHarness {

    /** The status and the text of the page at the address, as the WebView loads it. */
    private static String page(String address) throws Exception {
        // The connection is opened for real, so the address must be reachable from the test JVM;
        // the response code decides which stream is read.
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        // Codes of 400 and up are read through getErrorStream, so the 404 case below returns a
        // body instead of throwing from getInputStream.
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            // The result is the numeric code, a space, then the body decoded as UTF-8, e.g. "404
            // …", so callers can match on the prefix and compare accented text exactly.
            return http.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aQuoteOfTheBusinessNewsOpensThePageOfItsPost() throws Exception {
        signIn("yolanda");
        ProfilesTest.bakery();
        // Five posts, the last a quote: the profile links to its news past four.
        for (int i = 1; i <= 5; i++) {
            // Ids run 8191 to 8195 and slugs novedad-1 to novedad-5. Only i == 5 has type quote
            // and its own title, so the quote the test taps belongs to post 8195.
            record("business/posts", "id", "819" + i, "busines_id", "8100", "type", i == 5 ? "quote" : "text",
                    "title", i == 5 ? "Pan de cada día" : "Novedad " + i, "slug", "novedad-" + i,
                    "content", "<p>Horneamos cada mañana la hornada " + i + ".</p>", "quote_text", "El pan es vida",
                    "quote_author", "Don Pan", "created_at", "2024-05-02 10:00:00");
        }
        BusinessProfileActivity profile = ProfilesTest.open();
        // The news link must be shown before it is scrolled to and tapped; settle lets pending
        // layout finish first.
        waitFor(() -> profile.findViewById(R.id.ver_novedades).isShown());
        settle();
        ProfilesTest.scrollAndTap(profile.findViewById(R.id.ver_novedades));
        ListNovedadesActivity news = launch(ListNovedadesActivity.class, nextStarted());
        waitFor(() -> texts(news).contains("El pan es vida"));
        tap(news.findViewById(R.id.quote_autor));
        Intent opened = nextStarted();
        // The tap must start PostActivity. That intent is then launched so its WebView receives an
        // address.
        assertEquals(PostActivity.class.getName(), opened.getComponent().getClassName());

        PostActivity screen = launch(PostActivity.class, opened);
        // Robolectric's WebView shadow only records the URL it was asked to load, so the test
        // fetches that URL itself.
        String address = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        String shown = page(address);
        assertTrue(shown, shown.startsWith("200 ") && shown.contains("<h1>Pan de cada día</h1>")
                && shown.contains("Horneamos cada mañana la hornada 5.") && shown.contains("El pan es vida"));
        // The loaded address holds the segment 8100/8195 (business id, post id). Replacing it with
        // panaderia/novedad-5 must give an identical status and body, so the post is reachable by
        // slug as well.
        assertEquals(shown, page(address.replace("8100/8195", "panaderia/novedad-5")));
        // An unknown post id in the same position must answer 404, with the not-found message in
        // the body.
        assertTrue(page(address.replace("8195", "otra")).matches("404 .*La publicación no existe.*"));
    }
}
