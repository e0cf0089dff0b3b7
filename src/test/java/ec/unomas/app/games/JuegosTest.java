package ec.unomas.app.games;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** Challenges and contests: the games tab lists the games of the stand-in. */
public class JuegosTest extends ScreenHarness {

    @Test
    public void theGamesTabListsAGame() {
        signIn("octavio");
        Map<String, Object> game = new LinkedHashMap<>();
        game.put("id", "41");
        game.put("name", "Bingo semanal");
        game.put("description", "Gana premios cada semana");
        game.put("estado", "INICIADO");
        game.put("type", "bingo");
        game.put("portada", "");
        api.table("games/juegos").add(game);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_challenges));
        waitFor(() -> texts(main).contains("Bingo semanal"));
    }
}
