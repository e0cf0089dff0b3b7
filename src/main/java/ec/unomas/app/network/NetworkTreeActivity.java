/*
 * Loads one user's network as a tree from the API and draws it as a graph of cards, starting from
 * the user whose id comes in the "user_id" intent extra. A blocking progress dialog covers a
 * single POST of the session token and user id; the JSON reply is turned recursively into User
 * objects with their children, edges are added to a Graph for every parent–child pair, and an
 * adapter with a top-to-bottom Buchheim–Walker layout renders it. Tapping a card puts that user in
 * the application's currentUser and shows a detail dialog, while "see more" starts a new instance
 * of this activity rooted at that user.
 */
package ec.unomas.app.network;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import de.blox.graphview.BaseGraphAdapter;
import de.blox.graphview.Graph;
import de.blox.graphview.GraphView;
import de.blox.graphview.Node;
import de.blox.graphview.ViewHolder;
import de.blox.graphview.tree.BuchheimWalkerAlgorithm;
import de.blox.graphview.tree.BuchheimWalkerConfiguration;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ViewNetworkerFragment;
import ec.unomas.app.models.Combo;
import ec.unomas.app.models.Network;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Rango;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The graph field is filled by fillNodes from the parsed reply and then handed to the adapter
 * built in fillTree.
 */
public class NetworkTreeActivity extends AppCompatActivity {

    private UNOMAS unomas;
    SessionManager session;
    private User usuario = new User();
    private String host;
    private ProgressDialog progressDialog;
    private FragmentManager fm;

    private GraphView graphView;
    private Graph graph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_tree);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The signed-in user's id is kept so that bind can hide the point total on that user's own
        // card.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        fm = getSupportFragmentManager();

        graphView = (GraphView) findViewById(R.id.graph);
        graphView.setMaxZoom(20, 0);

        graph = new Graph();

        // The tree is requested as soon as the layout is set; the root is the user id passed by
        // the caller, which for "see more" is the tapped card's user.
        loadNodes(getIntent().getStringExtra("user_id"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button closes this tree and returns to the previous screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds a new non-cancelable dialog with a transparent background on each call and stores it
     * in progressDialog, which the request handlers then dismiss.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Sends the token and the root user id, then either builds the tree from "nodes" or shows the
     * server's error; both the reply handler and the error handler dismiss the progress dialog
     * first.
     */
    private void loadNodes(String user_id){

        showProgress(getResources().getString(R.string.loading));

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        String url = host + "network/tree";
        Log.e("URL", url);

        StringRequest sr = new StringRequest(Request.Method.POST, url, (String response) -> {

            progressDialog.dismiss();

            try {
                JSONObject row = new JSONObject(response);
                Iterator<String> keys = row.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, row.getString(key));
                }

                // Only a reply whose status is "OK" is drawn; the nested "nodes" object is parsed
                // by getNode, which also parses every descendant.
                if("OK".equals(data.get("status"))){
                    User user = getNode(new JSONObject(data.get("nodes")));
                    fillNodes(user);
                    // A user without children has no edge, so the root is added on its own.
                    if (user.getChildrens().isEmpty()) {
                        graph.addNode(new Node(user));
                    }
                    fillTree();
                } else {
                    Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {

                e.printStackTrace();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }

        }, error -> {

            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

        }){

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());
                params.put("user_id", user_id);

                return params;

            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        queue.add(sr);

    }

    /**
     * Maps one JSON node into a User with its Profile, Network, Rango and, when active, a Combo
     * carrying the color, then parses the "children" array through getChildrens. This makes the
     * two methods recurse down the whole tree.
     */
    private User getNode(JSONObject row) {

        User user = new User();
        try {
            Iterator<String> keys = row.keys();
            Map<String, String> data = new HashMap<String, String>();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, row.getString(key));
            }

            user.setId(data.get("id"));
            user.setFirstName(data.get("first_name"));
            user.setLastName(data.get("last_name"));
            user.setUsername(data.get("username"));
            user.setEmail(data.get("email"));

            Profile profile = new Profile();
            profile.setAvatar(data.get("avatar"));
            profile.setGender(data.get("gender"));
            profile.setPhone(data.get("phone"));
            // rank is read with Utils.toDouble; a missing or non-numeric value leaves
            // the Profile default in place. Any other missing or non-numeric numeric field throws
            // NumberFormatException, which is not caught here.
            profile.setRank(Utils.toDouble(data.get("rank")));
            user.setProfile(profile);

            Network network = new Network();
            network.setCode(data.get("code"));
            network.setNivel(data.get("nivel"));
            // Point values arrive as text and are parsed to doubles; is_active is read with
            // parseBoolean, so any value other than "true", ignoring case, counts as inactive.
            network.setPuntosLeft(Double.parseDouble(data.get("puntos_left")));
            network.setPuntosRight(Double.parseDouble(data.get("puntos_right")));
            network.setPuntos(Double.parseDouble(data.get("puntos")));
            network.setDirecto(data.get("directo"));
            network.setActive(Boolean.parseBoolean(data.get("is_active")));
            // Only active members get a plan, which is what carries the color that bind paints on
            // the card's stripe.
            if(network.isActive()) {
                Combo combo = new Combo();
                combo.setColor(data.get("color"));
                network.setPlan(combo);
            }

            Rango rango = new Rango();
            rango.setName(data.get("rango"));
            network.setRango(rango);
            user.setNetwork(network);
            user.setChildrens(getChildrens(new JSONArray(data.get("children"))));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Parses each child object with getNode; a JSONException ends the loop and keeps the children
     * read so far.
     */
    private List<User> getChildrens(JSONArray array){

        List<User> childrens = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                childrens.add(getNode(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return childrens;
    }

    // Adds an edge from each user to each of its children, walking the whole subtree
    private void fillNodes(User u){

        // A new Node is made for the parent, and again for each child both as an edge target and
        // on the recursive call.
        Node parent = new Node(u);
        for(User u2: u.getChildrens()){
            Node node2 = new Node(u2);
            graph.addEdge(parent, node2);
            fillNodes(u2);
        }
    }

    /**
     * Builds the graph adapter that inflates the node layout for each user, and sets a
     * top-to-bottom Buchheim–Walker layout with sibling separation 100, level separation 300 and
     * subtree separation 300.
     */
    private void fillTree(){

        BaseGraphAdapter<ViewHolder> adapter = new BaseGraphAdapter<ViewHolder>(graph) {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.node, parent, false);
                return new NetworkTreeActivity.SimpleViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder viewHolder, Object data, int position) {

                User user = (User) data;

                // Cards where directo is "SI" get the success color; all others are turquoise.
                if (user.getNetwork().getDirecto().equals("SI")) {
                    ((SimpleViewHolder) viewHolder).cardView.setCardBackgroundColor(getResources().getColor(R.color.success));
                } else {
                    ((SimpleViewHolder) viewHolder).cardView.setCardBackgroundColor(getResources().getColor(R.color.turquoise));
                }

                // Active members show a stripe in their plan's color; inactive members hide the
                // stripe with GONE, so it takes no space.
                if(user.getNetwork().isActive()) {
                    ((SimpleViewHolder) viewHolder).linea.setVisibility(View.VISIBLE);
                    ((SimpleViewHolder) viewHolder).linea.setBackgroundColor(Color.parseColor(user.getNetwork().getPlan().getColor()));
                } else {
                    ((SimpleViewHolder) viewHolder).linea.setVisibility(View.GONE);
                }

                // The card text is code, first name and last name on separate lines; for example
                // an active member with 1500 points gets a fourth line, "1,500.00 PTS".
                String name = user.getNetwork().getCode() + "\n" + user.getFirstName() + "\n" + user.getLastName();

                // The logged-in user's own card never shows points, even when active.
                if(user.getNetwork().isActive() && !user.getId().equals(usuario.getId())) {
                    name += "\n" + String.format("%,.2f", user.getNetwork().getPuntos()) + " PTS";
                }

                ((SimpleViewHolder) viewHolder).textView.setText(name);

                ((SimpleViewHolder) viewHolder).cardView.setOnClickListener(v -> {
                    // The tapped user is passed to the dialog through the application object
                    // rather than through arguments.
                    unomas.currentUser = user;
                    DialogFragment dialogFragment = new ViewNetworkerFragment();
                    dialogFragment.show(fm, "view_networker");
                });

                ((SimpleViewHolder) viewHolder).see_more.setOnClickListener(v -> {
                    // Opens the same screen again with this user as the new root, so deeper levels
                    // load one tree at a time.
                    Intent intent = new Intent(getApplicationContext(), NetworkTreeActivity.class);
                    intent.putExtra("user_id", user.getId());
                    startActivity(intent);
                });

            }

        };

        graphView.setAdapter(adapter);

        final BuchheimWalkerConfiguration configuration = new BuchheimWalkerConfiguration.Builder()
                .setSiblingSeparation(100)
                .setLevelSeparation(300)
                .setSubtreeSeparation(300)
                .setOrientation(BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM)
                .build();

        adapter.setAlgorithm(new BuchheimWalkerAlgorithm(configuration));

    }

    /**
     * Holds the node layout's stripe, text, card and "see more" views so that bind can reach them
     * after a cast from the library's ViewHolder.
     */
    class SimpleViewHolder extends ViewHolder{

        TextView textView;
        CardView cardView;
        View linea;
        LinearLayout see_more;

        SimpleViewHolder(View itemView) {
            super(itemView);
            linea = itemView.findViewById(R.id.linea);
            textView = (TextView) itemView.findViewById(R.id.username);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            see_more = (LinearLayout) itemView.findViewById(R.id.see_more);
        }

    }

}
