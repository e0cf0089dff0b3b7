/*
 * Shows the activity_mis_cursos layout as its whole screen, with no behavior of its own beyond
 * inflating it.
 */
package ec.unomas.app.cursos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.R;

public class MisCursosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_cursos);
    }
}
