/*
 * Shows the signed-in user's own topics as a horizontal strip inside a card, and lets the user
 * create a topic and search public topics from the options menu. onCreateView reads the auth token
 * from the session, stores itself on the application object and calls loadMyTopics. loadMyTopics
 * parses the server reply into my_topics and hands it to fillMyTopics, which shows or hides the
 * card. Creating a topic runs from the dialog to the cover picker, which sets portada_uri, and
 * then to createTopic; on success it reloads both this list and unomas.publicTopicsFragment.
 * Search writes the query into publicTopicsFragment._search and reloads that fragment, so that
 * fragment must already be registered on the application object before search is used.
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

import androidx.annotation.NonNull;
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
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Topic;
import ec.unomas.app.models.User;
import ec.unomas.app.topics.MyTopicsActivity;
import ec.unomas.app.topics.PublicTopicsFragment;
import ec.unomas.app.topics.TopicChatActivity;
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

public class TopicsFragment extends Fragment {

  /**
   * Built in onCreateView; its getUserDetails map supplies the user id and auth token copied into
   * usuario.
   */
  SessionManager session;

  /**
   * Read from R.string.s3; bind appends "/photos/" and the cover name to it to build each image
   * URL.
   */
  private String photoBaseUrl;
  private FragmentActivity activity;

  /**
   * Cover picked in the create dialog; it stays null until the picker returns, and the Create
   * button refuses to send while it is null.
   */
  private Uri portada_uri = null;
  private TextView ver_topics;
  private RecyclerView myTopicsRecyclerView;
  /**
   * Null until the first successful load, and replaced by a fresh list on every later one; the
   * search collapse handler checks it for null for this reason.
   */
  private ArrayList<Topic> my_topics;
  /**
   * Kept as a field so createTopic's success callback can close it; autoDismiss is off, so Create
   * alone never closes it.
   */
  private MaterialDialog dialog;
  private UNOMAS unomas;
  private FragmentManager fragmentManager;
  /**
   * Only the id and auth token are filled in; the token is sent with every request.
   */
  private User usuario = new User();
  /**
   * Overwritten by each showProgress call, so the createTopic callbacks dismiss the most recent
   * dialog.
   */
  private ProgressDialog progressDialog;
  /**
   * Request paths such as "topics/store" are appended with no separator, so this value must end
   * with a slash.
   */
  private String host;
  /**
   * Captured in onPrepareOptionsMenu because the search click handler later needs its action view
   * and expand listener.
   */
  private MenuItem mSearchTopic;
  private SearchView searchView;
  /**
   * Hidden at start, shown only when my_topics has at least one entry, and hidden again while the
   * search view is expanded.
   */
  private CardView card_view_topics;

  public TopicsFragment() {
    // Required empty public constructor
  }

  @Override
  public void onDestroy() {
    // This screen's pending requests are cancelled, so no reply reaches the closed fragment.
    HelperUtil.getRequestQueue(getContext()).cancelAll(this);
    super.onDestroy();
    if (unomas != null && unomas.topicsFragment == this) unomas.topicsFragment = null;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_topics, container, false);
    // Stores this instance on the application object as unomas.topicsFragment; createTopic and the
    // search handlers use the same object to reach publicTopicsFragment.
    unomas = (UNOMAS) getActivity().getApplication();
    unomas.topicsFragment = this;
    activity = getActivity();
    photoBaseUrl = getString(R.string.s3);
    fragmentManager = getActivity().getSupportFragmentManager();
    // The public topics fill the rest of the screen; search reloads them through unomas.publicTopicsFragment.
    fragmentManager.beginTransaction().replace(R.id.public_topics, PublicTopicsFragment.newInstance()).commit();

    // session manager
    session = new SessionManager(activity.getApplicationContext());

    // The user id is read from the "_id" key and the token from "auth_token"; a missing key gives
    // null through HashMap.get.
    HashMap<String, String> userDetails = session.getUserDetails();
    usuario.setId(userDetails.get("_id"));
    usuario.setAuthToken(userDetails.get("auth_token"));
    host = getString(R.string.api_url);

    card_view_topics = rootView.findViewById(R.id.card_view_topics);
    // Kept hidden until fillMyTopics finds at least one topic, so an empty strip is never shown.
    card_view_topics.setVisibility(View.GONE);

    ver_topics = rootView.findViewById(R.id.ver_topics);
    ver_topics.setOnClickListener(view -> {
      startActivity(new Intent(activity, MyTopicsActivity.class));
    });

    //temas del usuario
    myTopicsRecyclerView = rootView.findViewById(R.id.my_topics_recycler_view);
    LinearLayoutManager llmTopics = new LinearLayoutManager(activity);
    // The user's topics scroll sideways rather than down.
    llmTopics.setOrientation(LinearLayoutManager.HORIZONTAL);
    myTopicsRecyclerView.setLayoutManager(llmTopics);

    // Without this call the fragment receives neither onPrepareOptionsMenu nor
    // onOptionsItemSelected.
    setHasOptionsMenu(true);

    // Runs every time the view is created; the reply arrives later and fills the card
    // asynchronously.
    loadMyTopics();

    return rootView;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    final MenuItem menu_search = menu.findItem(R.id.action_search);
    final MenuItem menu_add_publication = menu.findItem(R.id.action_add_publication);
    final MenuItem menu_add_friend = menu.findItem(R.id.action_add_friend);
    final MenuItem menu_edit_profile = menu.findItem(R.id.action_edit_profile);
    final MenuItem menu_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
    final MenuItem menu_datos_cliente = menu.findItem(R.id.action_datos_cliente);

    final MenuItem menu_send = menu.findItem(R.id.action_send);
    final MenuItem menu_receive_code = menu.findItem(R.id.action_scann);
    final MenuItem menu_bank_accounts = menu.findItem(R.id.bank_accounts);
    final MenuItem menu_shipping_addresses = menu.findItem(R.id.shipping_addresses);

    final MenuItem menu_follow = menu.findItem(R.id.follow);
    final MenuItem menu_add_client = menu.findItem(R.id.action_add_client);

    final MenuItem menu_files = menu.findItem(R.id.files);

    final MenuItem menu_listeners = menu.findItem(R.id.action_listeners);
    final MenuItem menu_add_listening = menu.findItem(R.id.action_add_listening);

    final MenuItem menu_add_album = menu.findItem(R.id.action_add_album);

    final MenuItem menu_near_me = menu.findItem(R.id.action_near_me);
    final MenuItem menu_notifications = menu.findItem(R.id.action_notifications);
    final MenuItem menu_messages = menu.findItem(R.id.action_chat);
    final MenuItem menu_pin_topic = menu.findItem(R.id.action_add_topic);
    mSearchTopic = menu.findItem(R.id.action_search_topic);

    final MenuItem menu_filter = menu.findItem(R.id.action_filter);
    final MenuItem menu_advanced_search = menu.findItem(R.id.action_advanced_search);

    final MenuItem menu_edit_match = menu.findItem(R.id.action_edit_match);
    final MenuItem menu_stop_match = menu.findItem(R.id.action_stop_match);
    final MenuItem menu_add_game = menu.findItem(R.id.action_add_game);
    final MenuItem menu_config = menu.findItem(R.id.action_config);
    final MenuItem menu_verify_account = menu.findItem(R.id.action_verify_account);
    final MenuItem menu_view_my_profile = menu.findItem(R.id.action_view_my_profile);
    final MenuItem menu_solicitudes = menu.findItem(R.id.action_solicitudes);

    final MenuItem menu_connect_facebook = menu.findItem(R.id.action_facebook);
    final MenuItem menu_wallet_manage = menu.findItem(R.id.action_tron);
    final MenuItem menu_search_image = menu.findItem(R.id.action_search_image);


    menu_near_me.setVisible(false);
    menu_notifications.setVisible(false);
    menu_messages.setVisible(false);
    // Add-topic and search-topic are the only items left visible on this screen.
    menu_pin_topic.setVisible(true);
    mSearchTopic.setVisible(true);
    menu_filter.setVisible(false);
    menu_advanced_search.setVisible(false);

    menu_add_album.setVisible(false);
    menu_add_listening.setVisible(false);
    menu_listeners.setVisible(false);
    menu_files.setVisible(false);
    menu_add_client.setVisible(false);
    menu_follow.setVisible(false);
    menu_shipping_addresses.setVisible(false);
    menu_bank_accounts.setVisible(false);
    menu_receive_code.setVisible(false);
    menu_send.setVisible(false);
    menu_datos_cliente.setVisible(false);
    menu_suscribir_negocio.setVisible(false);
    menu_search.setVisible(false);
    menu_add_publication.setVisible(false);
    menu_add_friend.setVisible(false);
    menu_edit_profile.setVisible(false);

    menu_edit_match.setVisible(false);
    menu_stop_match.setVisible(false);
    menu_add_game.setVisible(false);
    menu_config.setVisible(false);
    menu_verify_account.setVisible(false);
    menu_view_my_profile.setVisible(false);
    menu_solicitudes.setVisible(false);

    menu_connect_facebook.setVisible(false);
    menu_wallet_manage.setVisible(false);
    menu_search_image.setVisible(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The search view and its listeners are wired when the item is tapped, not when the menu is
      // prepared; each tap replaces the previous listeners.
      case R.id.action_search_topic:
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) mSearchTopic.getActionView();
        // Links the view to the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search) + "...");
        searchView.setIconifiedByDefault(true);

        // listening to search query text change
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            // reload public topics with the submitted query
            if (unomas.publicTopicsFragment != null) {
              unomas.publicTopicsFragment._search = query;
              unomas.publicTopicsFragment.reload();
            }
            return false;
          }

          @Override
          public boolean onQueryTextChange(String query) {
            // Returning true marks each keystroke as handled, so typing alone never searches; only
            // submit does.
            return true;
          }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        mSearchTopic.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(MenuItem item) {
            // Hides the user's own topics while the search view is open.
            card_view_topics.setVisibility(View.GONE);
            // Return true to allow the action view to expand
            return true;
          }

          @Override
          public boolean onMenuItemActionCollapse(MenuItem item) {
            // When the action view is collapsed, reset the query
            if (unomas.publicTopicsFragment != null) {
              unomas.publicTopicsFragment._search = "";
              unomas.publicTopicsFragment.reload();
            }
            // Shows the card again only when the last load returned topics, the same rule
            // fillMyTopics uses.
            if (my_topics != null && my_topics.size() > 0) {
              card_view_topics.setVisibility(View.VISIBLE);
            }
            // Return true to allow the action view to collapse
            return true;
          }
        });

        break;
      case R.id.action_add_topic:
        showAddTopicDialog();
        break;
    }
    // Both handled ids still fall through to super, and its result is what is returned.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Builds a dialog that back and outside touches cannot close; it closes only on Cancel or after
   * createTopic succeeds. Create validates the input first and sends nothing until every check
   * passes.
   */
  private void showAddTopicDialog() {
    // custom dialog
    dialog = new MaterialDialog.Builder(activity)
            .title(R.string.create_topic)
            .customView(R.layout.dialog_add_topic, false)
            .autoDismiss(false)
            .cancelable(false)
            .positiveText(R.string.create)
            .onPositive((dialog1, which) -> {
              final EditText record_name = (EditText) dialog1.findViewById(R.id.name);
              RadioButton rdo_public = (RadioButton) dialog1.findViewById(R.id.publico);
              RadioButton rdo_private = (RadioButton) dialog1.findViewById(R.id.privado);
              // Checks run in order (cover, then name, then privacy), and only the first failure
              // is reported. For example, an empty name with no cover shows only the cover toast.
              if (portada_uri == null) {
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_cover), Toast.LENGTH_SHORT).show();
              } else if (record_name.getText().toString().trim().isEmpty()) {
                record_name.setError(getResources().getString(R.string.error_field_required));
              }else if (!rdo_public.isChecked() && !rdo_private.isChecked()) {
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_privacy), Toast.LENGTH_SHORT).show();
              } else {
                // The public radio button decides the flag: checked sends true; otherwise the
                // private button must be checked, and false is sent.
                createTopic(record_name.getText().toString().trim(), rdo_public.isChecked());
              }
            })
            .negativeText(getResources().getString(R.string.cancel))
            .onNegative((dialog1, which) -> {
              dialog1.dismiss();
            }).build();

    View dialog_view = dialog.getCustomView();

    final ImageButton ibImage = dialog_view.findViewById(R.id.gallery);
    // Tapping the gallery button starts the picker with code 0; when an image comes back, it is
    // stored and previewed on the same button.
    ibImage.setOnClickListener((View v) -> new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
            .setOnImageReceivedListener(portada_uri -> {
              // The lambda parameter has the same name as the field, so this. is what stores it in
              // the field.
              this.portada_uri = portada_uri;
              Picasso
                      .get()
                      .load(new File(this.portada_uri.getPath()))
                      .placeholder(R.drawable.ic_timelapse_white_48dp)
                      .error(R.drawable.placeholder)
                      .config(Bitmap.Config.RGB_565)
                      .fit()
                      .centerInside()
                      .into(ibImage);
            })
            .setImageName("topic")
            .setImageFolderName("unomas")
            .setCropScreenColor(Color.BLUE)
            .start());
    dialog.show();
  }

  /**
   * Each call creates a new indeterminate, non-cancellable dialog; callers must dismiss it
   * themselves, as both createTopic callbacks do.
   */
  public void showProgress(String message) {
    progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  /**
   * POSTs the new topic to "topics/store". The reply must be a JSON object whose "status" is "OK"
   * for success; otherwise its "error" text is shown. A progress dialog covers the request and is
   * dismissed in both callbacks.
   */
  private void createTopic(final String nombre, final boolean is_public) {
    showProgress(getResources().getString(R.string.saving));

    String endpoint = host + "topics/store";

    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    StringRequest strReq = new StringRequest(Request.Method.POST, endpoint, response -> {
      progressDialog.dismiss();
      try {
        JSONObject jObj = new JSONObject(response);
        // Every top-level value is read as a string, so nested objects or arrays keep their JSON
        // text.
        Iterator<String> iter = jObj.keys();
        Map<String, String> resp = new HashMap<>();
        while (iter.hasNext()) {
          String key = iter.next();
          String value = jObj.getString(key);
          resp.put(key, value);
        }
        if ("OK".equals(resp.get("status"))) {
          // On success both lists are refreshed before the dialog closes. On failure the dialog
          // stays open with its inputs, so the user can try again.
          loadMyTopics();
          if (unomas.publicTopicsFragment != null) {
            unomas.publicTopicsFragment.reload();
          }
          dialog.dismiss();
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.topic_created), Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(activity.getApplicationContext(), resp.get("error"), Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }, error -> {
      progressDialog.dismiss();
      Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("name", nombre);

        File portadaImage = new File(portada_uri.getPath());

        params.put("image", Utils.getStringImage(Uri.fromFile(portadaImage)));
        // getName keeps only the last path segment, for example "/a/b/topic.jpg" gives
        // "topic.jpg".
        params.put("filename", portadaImage.getName());
        params.put("is_public", is_public ? "1" : "0");

        return params;
      }
    };

    // Zero retries means Volley never resends this POST by itself, so one tap cannot create the
    // topic twice.
    strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    strReq.setTag(this);
    // Adding request to request queue
    queue.add(strReq);
  }

  /**
   * Public so it can be called from outside the fragment as well as from createTopic. It fetches
   * the first page of the user's topics and rebuilds the strip. Failures only show a toast and
   * leave the current list and card unchanged.
   */
  public void loadMyTopics() {
    String endpoint = host + "topics/my";
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    StringRequest strReq = new StringRequest(Request.Method.POST, endpoint, response -> {
      try {
        JSONObject jObj = new JSONObject(response);
        Iterator<String> iter = jObj.keys();
        Map<String, String> resp = new HashMap<>();
        while (iter.hasNext()) {
          String key = iter.next();
          String value = jObj.getString(key);
          resp.put(key, value);
        }

        if ("OK".equals(resp.get("status"))) {
          // A fresh list is built, so the adapter already attached keeps its old data until
          // fillMyTopics sets a new adapter.
          my_topics = new ArrayList<>();

          // "topics" was flattened to its JSON text in resp, so it is parsed again here as an
          // array.
          JSONArray topics = new JSONArray(resp.get("topics"));

          for (int i = 0; i < topics.length(); i++) {
            jObj = topics.getJSONObject(i);
            Iterator<String> keys = jObj.keys();
            // Each topic's fields are also read as strings and converted below.
            Map<String, String> _record = new HashMap<>();
            while (keys.hasNext()) {
              String key = keys.next();
              String value = jObj.getString(key);
              _record.put(key, value);
            }

            Topic topic = new Topic();
            topic.setId(_record.get("id"));
            topic.setUserId(_record.get("user_id"));
            topic.setName(_record.get("name"));
            topic.setPortada(_record.get("portada"));
            // "members" arrives as text, for example "12" becomes 12. "joined" is true only for
            // the text "true" in any letter case, so "1" gives false.
            topic.setMembers(Integer.parseInt(_record.get("members")));
            topic.setJoined(Boolean.parseBoolean(_record.get("joined")));

            my_topics.add(topic);
          }

          // Called only after the whole array has parsed, so a bad entry leaves the previous strip
          // in place.
          fillMyTopics();
        } else {
          Toast.makeText(activity.getApplicationContext(), resp.get("error"), Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }

    }, error -> {
      Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        // Always asks for a fixed page: at most 10 topics, starting from the first.
        params.put("limit", String.valueOf(10));
        params.put("skip", String.valueOf(0));
        return params;
      }
    };

    strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    strReq.setTag(this);
    // Adding request to request queue
    queue.add(strReq);
  }

  /**
   * Sets a new adapter on every load instead of updating the old one; an empty result hides the
   * card rather than showing an empty strip.
   */
  private void fillMyTopics() {
    if (my_topics.size() > 0) {
      card_view_topics.setVisibility(View.VISIBLE);
      ItemListAdapter itemListAdapter = new ItemListAdapter(activity, my_topics);
      myTopicsRecyclerView.setAdapter(itemListAdapter);
    } else {
      card_view_topics.setVisibility(View.GONE);
    }
  }

  /**
   * Declared as an inner class so its holders can use the fragment's photoBaseUrl and activity. It
   * keeps the list it is given, and one adapter is created per load.
   */
  public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
    private Context mContext;
    private ArrayList<Topic> mListData;

    public ItemListAdapter(Context context, ArrayList<Topic> data) {
      mListData = data;
      mContext = context;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Inflate the layout
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_events, parent, false);
      return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
      holder.bind(mListData.get(position));
    }

    @Override
    public int getItemCount() {
      return mListData.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
      private Context mContext;

      @BindView(R.id.photo)
      RoundedImageView mItemImageView;

      @BindView(R.id.title)
      TextView mTitle;

      public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        mContext = itemView.getContext();
      }

      /**
       * Shows the topic's name and cover, and makes the cover open the topic's chat.
       */
      public void bind(final Topic topic) {
        mTitle.setText(topic.getName());

        // A topic with no cover name shows the placeholder drawable. Otherwise the URL is the base
        // plus "/photos/" plus the name, for example "<base>/photos/a.jpg".
        if (!topic.getPortada().equals("")) {
          Picasso
                  .get()
                  .load(photoBaseUrl + "/photos/" + topic.getPortada())
                  .placeholder(R.drawable.ic_timelapse_white_48dp)
                  .error(R.drawable.placeholder)
                  .into(mItemImageView);
        } else {
          Picasso.get().load(R.drawable.placeholder).into(mItemImageView);
        }

        mItemImageView.setTag(topic);

        // Only the image opens the chat. The topic's fields travel as extras, with is_new set to
        // false.
        mItemImageView.setOnClickListener(v -> {
          Intent intent = new Intent(activity, TopicChatActivity.class);
          intent.putExtra("topic_id", topic.getId());
          intent.putExtra("topic_user_id", topic.getUserId());
          intent.putExtra("topic_name", topic.getName());
          intent.putExtra("topic_image", topic.getPortada());
          intent.putExtra("topic_members", topic.getMembers());
          intent.putExtra("topic_joined", topic.getJoined());
          intent.putExtra("is_new", false);
          startActivity(intent);
        });
      }
    }
  }


}
