/*
 * Shows the signed-in user's own courses as a horizontal card list and lets the user create a
 * course with a name, a cover image and a privacy choice. On view creation it reads the session id
 * and token, registers itself on the application object and requests the first page of courses.
 * Each OK reply rebuilds my_courses and a new ItemListAdapter, and the card is shown only when
 * that list has entries. Creating a course posts the form, and on success it reloads this list and
 * asks unomas.coursesFragment to reload. Search text typed in the toolbar goes to that other
 * fragment and does not filter this list.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.cursos.CursoActivity;
import ec.unomas.app.cursos.MisCursosActivity;
import ec.unomas.app.models.Courses;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursosFragment extends Fragment  {

    private FragmentActivity activity;

    private String host, s3Url;
    /**
     * Courses from the latest successful load. Each load assigns a new list here, and the
     * search-collapse handler reads its size to decide whether the card may reappear.
     */
    private ArrayList<Courses> my_courses = new ArrayList<Courses>();
    /**
     * Cover picked in the create dialog. The dialog refuses to submit while it is null, and
     * createTopic's request body reads its path.
     */
    private Uri portada_uri = null;
    private FragmentManager fragmentManager;
    private SearchView searchView;
    private MenuItem mSearchTopic;
    private RecyclerView myTopicsRecyclerView;
    /**
     * The open create-course dialog, kept so that a successful create and onDestroy can dismiss
     * it.
     */
    private MaterialDialog dialog;

    /**
     * Replaced on each showProgress call, and the create request's listeners dismiss whichever
     * dialog is current.
     */
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    private CardView card_view_courses;
    private TextView ver_courses;
    /**
     * Filled with the session's id and token in onCreateView. Both requests send the token.
     */
    private User usuario = new User();
    SessionManager session;

    public static CursosFragment newInstance() {
        CursosFragment fragment = new CursosFragment();
        return fragment;
    }

    /**
     * The session, views and layout manager are set up before loadMyCourses runs, because the
     * request params read usuario's token and the reply fills card_view_courses and
     * myTopicsRecyclerView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cursos, container, false);

        unomas = (UNOMAS)getActivity().getApplication();
        // Registers this fragment on the application object so other code can reach it. onDestroy
        // clears the entry only if it still points here.
        unomas.cursosFragment = this;

        activity = getActivity();
        // Base URL for course images, used in ItemViewHolder.bind.
        s3Url = getString(R.string.s3);

        fragmentManager = getActivity().getSupportFragmentManager();

        // Session manager
        session = new SessionManager(activity.getApplicationContext());
        // Only the "_id" and "auth_token" entries are used, and a missing key leaves the matching
        // field null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // API base. Request paths are joined to it by plain string concatenation, so any separator
        // must already be part of api_url.
        host = getString(R.string.api_url);

        card_view_courses = (CardView)view.findViewById(R.id.card_view_courses);
        // Stays hidden until fillMyCourses has at least one course to show.
        card_view_courses.setVisibility(View.GONE);
        ver_courses = (TextView)view.findViewById(R.id.ver_courses);
        // Opens MisCursosActivity without extras.
        ver_courses.setOnClickListener((View v) -> {
            Intent intent = new Intent(activity, MisCursosActivity.class);
            startActivity(intent);

        });
        ver_courses.setVisibility(View.GONE);

        // My courses
        myTopicsRecyclerView = (RecyclerView) view.findViewById(R.id.my_courses_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Horizontal orientation lays the courses out as one scrolling row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        myTopicsRecyclerView.setLayoutManager(layoutManager);

        // The host activity calls onPrepareOptionsMenu and onOptionsItemSelected on this fragment
        // only after this call.
        setHasOptionsMenu(true);

        // The reply arrives asynchronously, and it is dropped if the fragment has lost its
        // activity by then.
        loadMyCourses();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check stops this teardown from unregistering a newer CursosFragment that
        // has already registered itself.
        if (unomas != null && unomas.cursosFragment == this) unomas.cursosFragment = null;
        // Open dialogs are dismissed so their windows are not left attached to an activity that is
        // going away.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Hides every listed toolbar action except the course search, which it shows. Each of these
     * ids must exist in the activity's menu, because findItem returns null for a missing id and
     * setVisible would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem search_item = menu.findItem(R.id.action_search);
        MenuItem add_publication_item = menu.findItem(R.id.action_add_publication);
        MenuItem add_friend_item = menu.findItem(R.id.action_add_friend);
        MenuItem edit_profile_item = menu.findItem(R.id.action_edit_profile);
        MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem send_item = menu.findItem(R.id.action_send);
        MenuItem action_scann = menu.findItem(R.id.action_scann);

        MenuItem bank_accounts_item = menu.findItem(R.id.bank_accounts);
        MenuItem shipping_addresses_item = menu.findItem(R.id.shipping_addresses);

        MenuItem follow_item = menu.findItem(R.id.follow);
        MenuItem add_client_item = menu.findItem(R.id.action_add_client);
        MenuItem files_item = menu.findItem(R.id.files);

        MenuItem listeners_item = menu.findItem(R.id.action_listeners);
        MenuItem add_listening_item = menu.findItem(R.id.action_add_listening);
        MenuItem add_album_item = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);

        // Kept so onOptionsItemSelected can get this item's SearchView and attach the expand
        // listener to it.
        mSearchTopic = menu.findItem(R.id.action_search_topic);
        mSearchTopic.setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);

        add_album_item.setVisible(false);
        add_listening_item.setVisible(false);

        listeners_item.setVisible(false);
        files_item.setVisible(false);
        add_client_item.setVisible(false);
        follow_item.setVisible(false);
        shipping_addresses_item.setVisible(false);
        bank_accounts_item.setVisible(false);
        action_scann.setVisible(false);
        send_item.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
        search_item.setVisible(false);
        add_publication_item.setVisible(false);
        add_friend_item.setVisible(false);
        edit_profile_item.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);
    }

    /**
     * A tap on the search item sets up its SearchView and listeners again on every tap. The
     * add-topic item opens the create dialog. Every branch returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search_topic) {
            SearchManager mSearchManager = (SearchManager) activity.getSystemService(activity.SEARCH_SERVICE);
            // The action view comes from the item captured in onPrepareOptionsMenu, so that method
            // must have run before this one.
            searchView = (SearchView) mSearchTopic.getActionView();

            searchView.setSearchableInfo(mSearchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setQueryHint(getResources().getString(R.string.search) + "...");
            searchView.setIconifiedByDefault(true);

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                public boolean onQueryTextSubmit(String query) {
                    // Queries are forwarded to unomas.coursesFragment, not to this fragment, while
                    // that fragment exists.
                    if (unomas.coursesFragment != null) {
                        // For example, submitting "java" sets the other fragment's _search to
                        // "java" and reloads it, while this list stays as it is.
                        unomas.coursesFragment._search = query;
                        unomas.coursesFragment.reload();
                    }

                    // Returning false lets the SearchView also perform its default submit action.
                    return false;
                }

                public boolean onQueryTextChange(String newText) {
                    // Returning true marks each keystroke as handled, so typing alone starts no
                    // search.
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);

            // Expanding the search hides this card. Collapsing it clears the forwarded query and
            // shows the card again only if courses are loaded.
            mSearchTopic.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    card_view_courses.setVisibility(View.GONE);
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (unomas.coursesFragment != null) {
                        // Resets the forwarded query to the empty string before that fragment
                        // reloads.
                        unomas.coursesFragment._search = "";
                        unomas.coursesFragment.reload();
                    }

                    // Uses the count from the last load. With zero courses the card stays hidden,
                    // the same as in fillMyCourses.
                    if (my_courses.size() > 0) {
                        card_view_courses.setVisibility(View.VISIBLE);
                    }

                    return true; // Return true to collapse action view
                }
            });

        } else if (id == R.id.action_add_topic) {
            showAddTopicDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the create-course dialog. The dialog stays open until creation succeeds, the user
     * cancels or the screen is destroyed. Validation failures only show a hint and keep it open.
     */
    private void showAddTopicDialog() {
        dialog = new MaterialDialog.Builder(activity)
                .title(R.string.create_topic)
                .customView(R.layout.dialog_add_topic, false)
                .autoDismiss(false) // Desactiva cerrar al pulsar sobre cualquier boton.
                .cancelable(false)
                .positiveText(R.string.create)
                .onPositive((dialog, which) -> {
                    // Guarda
                    EditText name    = (EditText) dialog.findViewById(R.id.name);
                    // Only publico is used to set the flag sent to the server. privado is read
                    // only to check that one of the two is chosen.
                    RadioButton publico  = (RadioButton) dialog.findViewById(R.id.publico);
                    RadioButton privado  = (RadioButton) dialog.findViewById(R.id.privado);

                    // The checks run in the order cover, name, privacy, and only the first failure
                    // is reported. For example, with a cover chosen and a name of "   ", trimming
                    // gives an empty string, so the name field shows an error and nothing is sent.
                    if (portada_uri == null) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_cover), Toast.LENGTH_SHORT).show();

                    } else if (name.getText().toString().trim().isEmpty()) {
                        name.setError( getResources().getString(R.string.error_field_required) );
                    } else if (!publico.isChecked() && !privado.isChecked()) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_privacy), Toast.LENGTH_SHORT).show();
                    } else {
                        // Sends the trimmed name. If privado is the checked button,
                        // publico.isChecked() is false and the course is sent as private.
                        createTopic(name.getText().toString().trim(), publico.isChecked());
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        // The gallery button is looked up after build(), so its click can start the picker and
        // later draw the chosen image into that same button.
        ImageButton imageButton = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        imageButton.setOnClickListener(v -> {
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener((Uri imageUri) -> {
                        // The cover is stored before it is drawn, and createTopic later reads the
                        // path of this same URI.
                        portada_uri = imageUri;

                        // Loads the picked file by its path and decodes it as RGB_565, which uses
                        // 2 bytes per pixel instead of 4. fit() and centerInside() then scale it
                        // to the button's size.
                        Picasso.get()
                                .load(new File(portada_uri.getPath()))
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.placeholder)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerInside()
                                .into(imageButton);
                    })
                    .setImageName("courses")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        dialog.show();
    }

    /**
     * Shows a blocking spinner with the given message. Back presses and outside taps cannot cancel
     * it, so it stays until a response listener dismisses it.
     */
    public void showProgress(String mensaje){
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);

        // The transparent window background leaves only the styled spinner visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts a new course and shows a spinner until a reply or an error arrives. An "OK" status
     * refreshes both course lists and closes the dialog. Any other status shows the server's
     * "error" text and leaves the dialog open for another try.
     */
    private void createTopic(String name, boolean is_public) {
        showProgress(getResources().getString(R.string.saving));

        String url = host + "courses/store";

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    // The spinner is dismissed before parsing, so it closes whether or not parsing
                    // succeeds.
                    progressDialog.dismiss();
                    try {
                        // Every top-level member is copied into a string map through getString, so
                        // "status" and "error" are compared and shown as text.
                        JSONObject respuesta = new JSONObject(response);
                        Iterator iter = respuesta.keys();
                        Map<String, String> values = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = (String)iter.next();
                            String value = respuesta.getString(key);
                            values.put(key, value);
                        }

                        // A reply without a "status" key is handled as a failure.
                        if ("OK".equals(values.get("status"))) {
                            // Actualizar listado
                            loadMyCourses();
                            if (unomas.coursesFragment != null) {
                                unomas.coursesFragment.reload();
                            }

                            // The dialog closes only on success, after both reloads have started.
                            dialog.dismiss();

                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.topic_created), Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog keeps its inputs, so the user can correct them and submit
                            // again.
                            Toast.makeText(activity.getApplicationContext(), values.get("error"), Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        // A reply that is not a JSON object ends here and is reported as a
                        // connection error.
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                (VolleyError error) -> {
                    progressDialog.dismiss();
                    // The spinner is closed first. If the fragment has already detached, no toast
                    // is shown.
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            // Volley calls this while it builds the POST body, so the cover is read and encoded
            // when the request is sent, not when the dialog was submitted.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("name", name);

                // Obtener imagen.
                Uri imageUri = Uri.fromFile(new File(portada_uri.getPath()));
                // The picked path is wrapped in a file URI and turned into a string by
                // Utils.getStringImage. The file's own name is sent in "filename".
                File file = new File(portada_uri.getPath());
                String image = Utils.getStringImage(imageUri);
                params.put("image", image);
                params.put("filename", file.getName());

                // The privacy flag is sent as "1" for public and "0" otherwise.
                params.put("is_public", (is_public) ? "1" : "0");

                return params;
            };
        };

        // Zero retries with no backoff mean that a single failed attempt goes straight to the
        // error listener.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);

        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * Requests the user's courses. An "OK" reply rebuilds my_courses and the list, and any other
     * status shows the server's "error" text. createTopic calls this again after a course is
     * created.
     */
    public void loadMyCourses() {
        String url = host + "courses/my";

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    // Replies that arrive after the fragment has detached are ignored.
                    if (getActivity() == null) return;

                    try {
                        JSONObject respuesta = new JSONObject(response);
                        Iterator<?> iter = respuesta.keys();
                        Map<String, String> values = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = (String)iter.next();
                            String value = respuesta.getString(key);
                            values.put(key, value);
                        }

                        if ("OK".equals(values.get("status"))) {
                            // A new list is assigned instead of clearing the old one, so an
                            // adapter set earlier keeps its own list until fillMyCourses installs
                            // a new adapter.
                            my_courses = new ArrayList<Courses>();
                            // The getString loop above turned "courses" into its JSON text, so it
                            // is parsed again here as an array.
                            JSONArray cursos = new JSONArray(values.get("courses"));
                            for (int i = 0; i < cursos.length(); i++) {
                                JSONObject curso = cursos.getJSONObject(i);
                                // Each course object is turned into strings the same way.
                                iter = curso.keys();
                                Map<String, String> curso_values = new HashMap<String, String>();
                                while (iter.hasNext()) {
                                    String key = (String)iter.next();
                                    String value = curso.getString(key);
                                    curso_values.put(key, value);
                                }

                                Courses courses = new Courses();
                                courses.setId(curso_values.get("id"));
                                courses.setName(curso_values.get("name"));
                                courses.setImage(curso_values.get("image"));
                                // "videos" is the only field converted, from its string form to an
                                // int: for example, "12" becomes 12.
                                courses.setVideos(Integer.parseInt(curso_values.get("videos")));

                                my_courses.add(courses);
                            }

                            // Runs only after every course has been parsed. A JSONException
                            // partway through skips the refresh and leaves my_courses holding only
                            // the courses read before it.
                            fillMyCourses();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), values.get("error"), Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                (VolleyError error) -> {
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // Sends limit 10 and skip 0, which asks the server for the first page of ten.
                params.put("limit", String.valueOf(10));
                params.put("skip", String.valueOf(0));

                return params;
            };
        };

        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);

        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * When my_courses has entries, shows the card and a new adapter over them. Otherwise it hides
     * the card, so an empty reply also hides a list shown earlier.
     */
    private void fillMyCourses() {

        if (my_courses.size() > 0) {
            card_view_courses.setVisibility(View.VISIBLE);

            ItemListAdapter adapter = new ItemListAdapter(activity, my_courses);
            myTopicsRecyclerView.setAdapter(adapter);
        } else {
            card_view_courses.setVisibility( View.GONE );
        }
    }

    /**
     * An inner class, so its holders can read the fragment's s3Url and activity and call its
     * startActivity. It keeps the list reference it was given rather than a copy.
     */
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

        private Context mContext;
        private ArrayList<Courses> mListData;

        public ItemListAdapter(Context context, ArrayList<Courses> listData) {
            this.mContext = context;
            this.mListData = listData;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row uses the list_events layout, which must contain the photo and title views
            // that the holder binds.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_events, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            Courses courses = mListData.get(position);
            holder.bind(courses);
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }



        /**
         * Holds one course card. The generated binding class fills its two annotated views during
         * construction.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.photo) RoundedImageView mItemImageView;
            @BindView(R.id.title)  TextView mTitle;
            private Context mContext;

            public ItemViewHolder(View itemView) {
                super(itemView);

                // Fills mItemImageView and mTitle through the generated binding, which throws if
                // either id is missing from the row layout.
                ButterKnife.bind(this, itemView);

                mContext = itemView.getContext();
            }

            /**
             * Runs for each position as rows come into view, so it sets the title, image, tag and
             * click handler again on a reused holder.
             */
            public void bind(Courses courses) {

                mTitle.setText( courses.getName() );

                // An empty image name loads the placeholder drawable. Otherwise the URL is s3Url +
                // "/images/" + name: for example, "a.jpg" loads s3Url/images/a.jpg, and the
                // placeholder is shown if loading fails.
                if (!courses.getImage().equals("")) {
                    Picasso.get()
                            .load(s3Url + "/images/" + courses.getImage())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .into(mItemImageView);
                } else {
                    Picasso.get()
                            .load(R.drawable.placeholder)
                            .into(mItemImageView);
                }

                // The course is stored as the view's tag, but the click handler below uses the
                // course it captured.
                mItemImageView.setTag( courses );
                mItemImageView.setOnClickListener((View v) -> {

                    // Opens the course screen with the course id in the "curso_id" extra.
                    Intent intent = new Intent(activity, CursoActivity.class);
                    intent.putExtra("curso_id", courses.getId());
                    startActivity(intent);
                });

            }

        }

    }
}
