package ec.unomas.app.cursos;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;

/** A course opens with the extra CursosFragment puts and shows its data. */
public class CursosTest extends ScreenHarness {

    @Test
    public void aCourseShowsItsName() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
        signIn("yolanda");
        Map<String, Object> course = new LinkedHashMap<>();
        course.put("id", "8200");
        course.put("name", "Fotografía básica");
        course.put("tipo", "user");
        course.put("user_id", teacher.get("id"));
        course.put("amount", "5");
        course.put("puntos", "0");
        course.put("category", "Arte");
        course.put("enabled", "true");
        course.put("description", "Aprende a usar tu cámara");
        api.table("courses").add(course);
        CursoActivity screen = launch(CursoActivity.class, intent(CursoActivity.class).putExtra("curso_id", "8200"));

        waitFor(() -> String.join(" ", texts(screen)).contains("Fotografía básica"));
    }
}
