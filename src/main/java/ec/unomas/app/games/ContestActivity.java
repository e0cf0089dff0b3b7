/*
 * Shows one contest, chosen by the "concurso_id" intent extra, and lets the user open its
 * participation dialog. onCreate stores a placeholder contest that holds only that id in the
 * shared application object. loadConcurso then posts the session token, parses the reply into a
 * full Concurso that replaces the placeholder, and passes it to fillContest to bind the headers,
 * cover image and button. App bar scroll offsets show the toolbar header only when the bar is
 * fully collapsed. Without the extra, the activity finishes at once.
 */
package ec.unomas.app.games;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ContestParticipationFragment;
import ec.unomas.app.dialogs.ViewParticipanteFragment;
import ec.unomas.app.models.Concurso;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.HeaderView;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    @BindView(R.id.image)
    protected ImageView portada;
    @BindView(R.id.toolbar_header_view)
    protected HeaderView toolbarHeaderView;
    @BindView(R.id.float_header_view)
    protected HeaderView floatHeaderView;
    @BindView(R.id.appbar)
    protected AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    protected Toolbar toolbar;

    /**
     * Swapped against mProgressView by showProgress(boolean): one is visible while the other is
     * gone.
     */
    private CoordinatorLayout main_content;
    private View mProgressView;
    private ProgressDialog progressDialog;

    private String s3;
    private String host;
    private FragmentManager fm;

    private FloatingActionButton participarBtn;

    private UNOMAS unomas;
    /**
     * Created up front so onCreate can copy the token into it before loadConcurso's getParams
     * reads it.
     */
    private User usuario = new User();
    SessionManager session;

    /**
     * True while the toolbar header is hidden. onOffsetChanged flips it only when the collapse
     * state crosses the threshold, so visibility is set once per crossing, not on every scroll
     * step.
     */
    private boolean isHideToolbarView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);

        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the token is copied; the only request here sends nothing but the token.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        main_content = findViewById(R.id.main_content);
        mProgressView = findViewById(R.id.loading_progress);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("concurso_id")) {
            String concurso_id = getIntent().getStringExtra("concurso_id");
            // Gives unomas.concurso the right id before the network reply arrives, so code that
            // reads it early finds a non-null contest.
            unomas.concurso = new Concurso();
            unomas.concurso.setId(concurso_id);
            loadConcurso(concurso_id);

            // The participant dialog opens straight away, alongside the contest load rather than
            // after it.
            if (getIntent().hasExtra("participante_id")) {
                String participante_id = getIntent().getStringExtra("participante_id");
                ViewParticipanteFragment viewParticipanteFragment = new ViewParticipanteFragment();
                Bundle args = new Bundle();
                args.putString("participante_id", participante_id);
                viewParticipanteFragment.setArguments(args);
                viewParticipanteFragment.show(fm, "view_participante");
            }

            participarBtn = findViewById(R.id.participarBtn);
            // A tap before the load completes finds the placeholder contest with a null type, and
            // opens nothing.
            participarBtn.setOnClickListener(v -> {
                showParticipationBox();
            });


        } else {
            // A missing contest id leaves nothing to show.
            finish();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // proceso para cerrar esta Actividad
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // i is the bar's vertical offset, zero when expanded and negative as it collapses; with a
        // range of 300, i = -300 gives 1 and i = -150 gives 0.5. With a range of 0 the division
        // yields NaN or Infinity, both tests below fail, and nothing changes.
        float percentage = (float) Math.abs(i) / (float) maxScroll;

        // Shows the toolbar header only at full collapse, and hides it as soon as the bar opens
        // even slightly.
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;

        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;
        }
    }


    public void showProgress(final String msg) {
        // Builds a modal, non-cancellable, indeterminate dialog with the given message. Any
        // NullPointerException during setup is swallowed and no dialog appears. This overload is
        // separate from the boolean one used while loading.
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        } catch (NullPointerException ignored) {
        }
    }


    private void loadConcurso(String concurso_id) {
        // Hides the content and shows the spinner until one of the two listeners calls
        // showProgress(false).
        showProgress(true);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // host comes from api_url and is joined with no separator; contest 12 gives a path ending
        // in concursos/12.
        String url = host + "concursos/" + concurso_id;
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    showProgress(false);
                    try {
                        JSONObject dataObj = new JSONObject(response);
                        Iterator<String> keys = dataObj.keys();
                        Map<String, String> datos = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            datos.put(key, dataObj.getString(key));
                        }
                        // A missing "status" makes equals throw NullPointerException. It is caught
                        // below and shown as a connection error, not as the server's error text.
                        if (datos.get("status").equals("OK")) {
                            unomas.concurso = new Concurso();
                            // The "concurso" value was stored as JSON text by getString above, so
                            // it is parsed again into its own object.
                            JSONObject dataObjConcurso = new JSONObject(datos.get("concurso"));
                            Iterator<String> keysConcurso = dataObjConcurso.keys();
                            Map<String, String> datosConcurso = new HashMap<>();
                            while (keysConcurso.hasNext()) {
                                String key = keysConcurso.next();
                                datosConcurso.put(key, dataObjConcurso.getString(key));
                            }
                            unomas.concurso.setId(datosConcurso.get("id"));
                            unomas.concurso.setType(datosConcurso.get("type"));
                            unomas.concurso.setName(datosConcurso.get("name"));
                            unomas.concurso.setDescription(datosConcurso.get("description"));
                            unomas.concurso.setNota(datosConcurso.get("nota"));
                            unomas.concurso.setPortada(datosConcurso.get("portada"));
                            unomas.concurso.setEstado(datosConcurso.get("estado"));
                            // A missing or non-numeric "price" throws NullPointerException or
                            // NumberFormatException, which the handler below catches.
                            unomas.concurso.setPrice(Double.parseDouble(datosConcurso.get("price")));
                            unomas.concurso.setHash(datosConcurso.get("hash"));
                            unomas.concurso.setExpireAt(datosConcurso.get("expire_at"));

                            // Only a finished contest must carry a "winner" object. If it is
                            // missing, new JSONObject(null) throws and the whole load ends in the
                            // connection toast.
                            if (unomas.concurso.getEstado().equals("TERMINADO")) {
                                JSONObject dataObjWinner = new JSONObject(datosConcurso.get("winner"));
                                Iterator<String> keysWinner = dataObjWinner.keys();
                                Map<String, String> datosWinner = new HashMap<>();
                                while (keysWinner.hasNext()) {
                                    String key = keysWinner.next();
                                    datosWinner.put(key, dataObjWinner.getString(key));
                                }

                                User winner = new User();
                                winner.setId(datosWinner.get("id"));
                                winner.setFirstName(datosWinner.get("first_name"));
                                winner.setLastName(datosWinner.get("last_name"));
                                winner.getProfile().setGender(datosWinner.get("gender"));
                                winner.getProfile().setAvatar(datosWinner.get("avatar"));

                                unomas.concurso.setWinner(winner);

                            }
                            // Called only after every field, and the winner if any, is set,
                            // because fillContest reads the name, description, cover and estado.
                            fillContest(unomas.concurso);

                        } else {
                            Toast.makeText(this, datos.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    showProgress(false);
                    Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Initial timeout 0, no retries and no backoff, so the contest request is sent once and a
        // failure goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(stringRequest);
    }


    /**
     * Cross-fades the content and the spinner over the platform's short animation time. Any
     * exception, such as a view not being found, is swallowed and leaves the views as they were.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade and again when it ends, so the final state
                // holds even if the animation is cut short.
                main_content.setVisibility(show ? View.GONE : View.VISIBLE);
                main_content.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        main_content.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // Older platforms skip the animation and just swap the visibilities.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                main_content.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }


    private void fillContest(Concurso concurso) {
        // The scroll listener is registered only here, so the header toggling starts once a
        // contest is loaded.
        appBarLayout.addOnOffsetChangedListener(this);
        toolbarHeaderView.bindTo(concurso.getName(), concurso.getDescription(), false, false);
        floatHeaderView.bindTo(concurso.getName(), concurso.getDescription(), false, false);

        // For a cover named "a.jpg" the image loads from the s3 base plus /photos/a.jpg. The same
        // mipmap shows while loading and if the load fails.
        Picasso.get().load(s3 + "/photos/" + concurso.getPortada())
                .placeholder(R.mipmap.fp_pantone)
                .error(R.mipmap.fp_pantone)
                .into(portada);

        // A finished contest takes no more entries, so the participate button is removed.
        if (concurso.getEstado().equals("TERMINADO")) {
            participarBtn.setVisibility(View.GONE);
        }
    }


    private void showParticipationBox() {
        // Only the "images" type has a participation dialog; tapping for any other type, or before
        // a type has loaded, does nothing.
        if ("images".equals(unomas.concurso.getType())) {
            ContestParticipationFragment participationFragment = new ContestParticipationFragment();
            Bundle args = new Bundle();
            // The dialog gets the loaded id and note as arguments, not a reference to the shared
            // contest.
            args.putString("concurso_id", unomas.concurso.getId());
            args.putString("nota", unomas.concurso.getNota());
            participationFragment.setArguments(args);
            participationFragment.show(fm, "add_photos");
        }
    }


}
