/*
 * Routes an incoming link to a matching screen and then closes itself. It reads the host, path and
 * last path segment from the launching intent's data. It picks a target activity by host and by
 * the words the path contains, and passes the last segment on as an id extra. Links to unomas.app
 * and its subdomains need a logged-in session, while blog and game links on any other host open
 * without one. Any link left unserved sets a flag that sends the user to MainActivity when logged
 * in, otherwise to LoginActivity.
 */
package ec.unomas.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.games.ContestActivity;
import ec.unomas.app.games.GameActivity;
import ec.unomas.app.models.Concurso;
import ec.unomas.app.newsfeed.NewsfeedActivity;
import ec.unomas.app.newsfeed.PostActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set wherever a link can't be served, including logged-out users on session-gated links;
        // the block at the end uses it to choose between the main and login screens.
        boolean _login = false;

        SessionManager session = new SessionManager(getApplicationContext());

        // With no data, as on a plain launcher start, only the fallback at the end picks the
        // screen.
        Uri data = getIntent().getData();
        if (data != null){
            String host = getIntent().getData().getHost();
            String path = getIntent().getData().getPath();
            // The last segment is the id handed to the target: "/user/123" gives "123", and a
            // trailing slash does not change it because empty segments are skipped.
            String item = getIntent().getData().getLastPathSegment();

            // The path checks use contains, so the first word found anywhere in the path wins,
            // tested in the order user, biz, newsfeed, pub, concursos; "/biz/user7" therefore
            // opens the user profile.
            if (host.equals("unomas.app")){
                if (path.contains("user")){
                    if (session.isLoggedIn()){
                        Intent i = new Intent(getApplicationContext(), UserProfileActivity.class);
                        i.putExtra("user_id", item);
                        startActivity(i);
                    }
                    else {
                        // The logged-out user reaches the login screen through the fallback, and
                        // the link's target is not passed along.
                        _login = true;
                    }
                }
                else if (path.contains("biz")){
                    if (session.isLoggedIn()){
                        Intent i = new Intent(getApplicationContext(), BusinessProfileActivity.class);
                        i.putExtra("biz_id", item);
                        startActivity(i);
                    }
                    else {
                        _login = true;
                    }
                }
                else if (path.contains("newsfeed")){
                    if (session.isLoggedIn()){
                        Intent i = new Intent(getApplicationContext(), NewsfeedActivity.class);
                        i.putExtra("newsfeed_id", item);
                        startActivity(i);
                    }
                    else {
                        _login = true;
                    }
                }
                else if (path.contains("pub")){
                    if (session.isLoggedIn()){
                        // Post links open the main screen carrying pub_id instead of a screen of
                        // their own.
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.putExtra("pub_id", item);
                        startActivity(i);
                    }
                    else {
                        _login = true;
                    }
                }
                else if (path.contains("concursos")){
                    if (session.isLoggedIn()){
                        Intent i = new Intent(getApplicationContext(), ContestActivity.class);
                        // The split assumes a leading slash: "/concursos/42/7" gives ["",
                        // "concursos", "42", "7"], so tmp[2] is the contest id and the last
                        // segment is the participant. A link with the contest id alone,
                        // "/concursos/42", opens the contest.
                        if (path.split("/").length > 3){
                            String[] tmp = path.split("/");
                            // Stores a new Concurso holding only the contest id on the application
                            // object, so the value stays set after this activity finishes.
                            UNOMAS app = (UNOMAS) this.getApplication();
                            app.concurso = new Concurso();
                            app.concurso.setId(tmp[2]);
                            i.putExtra("concurso_id", app.concurso.getId()  );
                            i.putExtra("participante_id", item);
                        }
                        else{
                            i.putExtra("concurso_id", item);
                        }
                        startActivity(i);
                    }
                    else {
                        _login = true;
                    }
                }
                else {
                    // A unomas.app path matching none of the words above also falls back to the
                    // main or login screen.
                    _login = true;
                }
            }
            else if (host.equals("marketplace.unomas.app")){
                if (session.isLoggedIn()){
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.putExtra("menu", "marketplace");
                    startActivity(i);
                }
                else {
                    _login = true;
                }
            }
            else if (host.contains("unomas.app")){
                if (session.isLoggedIn()){
                    // For a subdomain link the business account is the host minus the suffix:
                    // "shop.unomas.app" gives "shop".
                    String biz_account = host.replace(".unomas.app", "");

                    Intent i = new Intent(getApplicationContext(), BusinessProfileActivity.class);
                    i.putExtra("biz_account", biz_account);
                    startActivity(i);
                }
                else {
                    _login = true;
                }
            }
            else {
                // Only hosts without "unomas.app" reach this branch, and the links opened here
                // skip the session check.
                if (path.contains("blog")){
                    // This host can't contain ".unomas.app", so replace returns it whole: for
                    // "blog.example.com" the account is "blog.example.com".
                    String biz_account = host.replace(".unomas.app", "");

                    Intent i = new Intent(getApplicationContext(), PostActivity.class);
                    i.putExtra("account", biz_account);
                    i.putExtra("slug", item);
                    startActivity(i);
                }
                else if (path.contains("games")){
                    Intent i = new Intent(getApplicationContext(), GameActivity.class);
                    i.putExtra("game_id", item);
                    startActivity(i);
                }
                else if (path.contains("events")){

                }
                else if (path.contains("job")){

                }
                else if (path.contains("item")){

                }
                else if (path.contains("places")){

                }

                // Set only when no blog or game screen was started, so the fallback runs for the
                // other paths.
                if (!path.contains("blog") && !path.contains("games")){
                    _login = true;
                }

            }

        }
        else {
            _login = true;
        }

        // Fallback for every unserved link: a logged-in user gets the main screen, anyone else the
        // login screen.
        if (_login){
            if (session.isLoggedIn()){
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }
        }
        // Runs on every path, so the splash never stays beneath the opened screen on the back
        // stack.
        finish();
    }

}
