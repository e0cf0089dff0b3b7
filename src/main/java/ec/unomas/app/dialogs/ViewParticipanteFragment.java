/*
 * Shows one contest participant in a full-screen dialog. onCreateView reads the signed-in user
 * from SessionManager and binds the views, then loadParticipante fetches the participant named by
 * the "participante_id" argument and passes the parsed model to fillData. fillData draws the
 * avatar, name, relative creation time, a single image, an image slider or a video thumbnail, and
 * the vote count and vote icon colour, and it wires the click handlers. Tapping the count calls
 * showVotos, which fetches the voters and lists them in a MaterialDialog through
 * VotersListAdapter. Tapping the vote icon calls votar, which posts the vote behind a blocking
 * progress dialog. Each request is a Volley POST carrying the session token, and its handlers
 * check getActivity() for null before showing any toast.
 */
package ec.unomas.app.dialogs;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Participante;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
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

public class ViewParticipanteFragment extends DialogFragment {

  /**
   * Application object holding the current contest, whose id goes into every URL, and the
   * participants list fragment that is reloaded after a vote.
   */
  private UNOMAS unomas;
  private FragmentManager fm;
  SessionManager session;
  /**
   * Signed-in user, filled in onCreateView with only the id, auth token and group name from the
   * session. Its id decides the vote icon colour, and its token is sent with each request.
   */
  private User usuario = new User();
  /**
   * Base API URL and storage base URL, both read from string resources. Avatars load from s3Url +
   * "/avatars/", and photos and video thumbnails load from s3Url + "/photos/".
   */
  private String host, s3Url;
  private FragmentActivity activity;
  private Participante participante;

  private CircularImageView avatar;
  private ImageButton _closeBtn;
  private TextView name, created, votos_txt;
  private RelativeLayout imageWrapper, sliderWrapper;
  private ImageView image, youtube_play, votar, share;
  private ProgressBar loading_progress;
  /**
   * Created anew by each showProgress call and dismissed by votar's response handlers.
   */
  private ProgressDialog progressDialog;

  // SLIDER
  private ViewPager sliderViewPager;
  private DotsIndicator dots_indicator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs in onCreate, before the dialog is created, so that the style applies to it.
    setStyle(STYLE_NORMAL, R.style.MyAlertDialogStyle);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    View view = inflater.inflate(R.layout.fragment_view_participante, parent, false);
    unomas = (UNOMAS) getActivity().getApplication();
    fm = getFragmentManager();

    // SESSION MANAGER
    session = new SessionManager(getActivity().getApplicationContext());
    // Only "_id", "auth_token" and "group_name" are read from the stored session details.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));
    usuario.getGroup().setName(user.get("group_name"));

    host = getString(R.string.api_url);
    s3Url = getString(R.string.s3);
    activity = getActivity();

    _closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
    name = (TextView) view.findViewById(R.id.name);
    created = (TextView) view.findViewById(R.id.created);
    avatar = (CircularImageView) view.findViewById(R.id.picture);
    imageWrapper = (RelativeLayout) view.findViewById(R.id.imageWrapper);
    image = (ImageView) view.findViewById(R.id.image);
    youtube_play = (ImageView) view.findViewById(R.id.youtube_play);
    loading_progress = (ProgressBar) view.findViewById(R.id.loading_progress);
    sliderWrapper = (RelativeLayout) view.findViewById(R.id.sliderWrapper);
    sliderViewPager = (ViewPager) view.findViewById(R.id.sliderViewPager);
    dots_indicator = (DotsIndicator) view.findViewById(R.id.dots_indicator);
    votar = (ImageView) view.findViewById(R.id.votar);
    votos_txt = (TextView) view.findViewById(R.id.votos_txt);
    share = (ImageView) view.findViewById(R.id.share);

    // CLOSE DIALOG ONCLICK
    _closeBtn.setOnClickListener(v -> dismiss());
    // The fragment must be given an arguments bundle holding "participante_id" before it is shown.
    loadParticipante(getArguments().getString("participante_id"));

    return view;

  }

  /**
   * Fetches one participant with a POST carrying the token. On status "OK" it builds a
   * Participante with its images, videos, voter ids and owner, then hands it to fillData. Any
   * other status toasts the server's "error" text, and a JSON parse failure toasts the connection
   * error.
   */
  private void loadParticipante(String participante_id) {
    // PREPARE THE REQUEST.

    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    // Example: for contest 7 and participant 42 this gives host + "concursos/7/participants/42".
    String url = host + "concursos/" + unomas.concurso.getId() + "/participants/" + participante_id;
    Log.e("URL", url);

    StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
      // The response can arrive after the dialog has closed; returning when detached keeps
      // getResources() and fillData from running on a detached fragment.
      if (getActivity() == null) return;
      try {
        JSONObject json = new JSONObject(response);
        Iterator<?> keys = json.keys();
        Map<String, String> map = new HashMap<>();
        while( keys.hasNext() ){
          String key = (String) keys.next();
          // getString turns every value into text, so nested objects and arrays are kept as JSON
          // text and parsed again below.
          map.put(key, json.getString(key));
        }

        if ("OK".equals(map.get("status"))) {
          JSONObject participante_object = new JSONObject(map.get("participante"));
          Iterator<?> keysp = participante_object.keys();
          Map<String, String> pmap = new HashMap<>();
          while( keysp.hasNext() ){
            String key = (String) keysp.next();
            pmap.put(key, participante_object.getString(key));
          }

          Participante p = new Participante();
          p.setId(pmap.get("id"));
          p.setCreated(pmap.get("created"));
          // parseBoolean gives true only for "true", ignoring case, so a missing key yields false.
          p.setVerified(Boolean.parseBoolean(pmap.get("is_verified")));
          p.setVoted(Boolean.parseBoolean(pmap.get("voted")));

          List<String> images = new ArrayList<>();
          JSONArray images_array = new JSONArray(pmap.get("images"));
          for (int i = 0; i < images_array.length(); i++) {
            images.add(images_array.getString(i));
          }
          p.setImages(images);

          List<String> videos = new ArrayList<>();
          JSONArray videos_array = new JSONArray(pmap.get("videos"));
          for (int i = 0; i < videos_array.length(); i++) {
            videos.add(videos_array.getString(i));
          }
          p.setVideos(videos);

          // "votes" holds the ids of the users who voted; fillData compares them with the
          // signed-in user's id.
          List<String> votes = new ArrayList<>();
          JSONArray votes_array = new JSONArray(pmap.get("votes"));
          for (int i = 0; i < votes_array.length(); i++) {
            votes.add(votes_array.getString(i));
          }
          p.setVotes(votes);

          JSONObject user_object = new JSONObject(pmap.get("user"));
          Iterator<?> keys_user = user_object.keys();
          Map<String, String> umap = new HashMap<>();
          while( keys_user.hasNext() ){
            String key = (String) keys_user.next();
            umap.put(key, user_object.getString(key));
          }

          User user = new User();
          user.setId(umap.get("id"));
          user.setFirstName(umap.get("first_name"));
          user.setLastName(umap.get("last_name"));
          user.getProfile().setGender(umap.get("gender"));
          user.getProfile().setAvatar(umap.get("avatar"));

          p.setUser(user);
          fillData(p);

        } else {
          Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }, error -> {
      if (getActivity() == null) return;
      Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String,String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        return params;
      }
    };

    // Zero initial timeout, zero retries and a zero backoff multiplier: Volley does not resend
    // this request if it fails.
    sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    queue.add(sr);

  }

  /**
   * Binds a loaded participant to the views. It is called once per successful load, and the
   * participant is captured in each click handler's lambda.
   */
  private void fillData(Participante p) {

    // AVATAR
    if (p.getUser().getProfile().getAvatar() != null && !p.getUser().getProfile().getAvatar().equals("")) {
      Picasso.get()
        .load(s3Url + "/avatars/" + p.getUser().getProfile().getAvatar())
        .placeholder(R.drawable.ic_timelapse_white_48dp)
        .error(R.drawable.placeholder)
        .config(Bitmap.Config.RGB_565)
        .fit()
        .centerCrop()
        .into(avatar);
    } else {
      if (p.getUser().getProfile().getGender().equals("m")) {
        Picasso.get().load(R.mipmap.avatar_male).into(avatar);
      } else {
        Picasso.get().load(R.mipmap.avatar_female).into(avatar);
      }
    }
    // The avatar and the name both open the owner's profile by passing "user_id".
    avatar.setOnClickListener(v -> {
      Intent intent = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
      intent.putExtra("user_id", p.getUser().getId());
      startActivity(intent);
    });

    // NAME
    name.setText(p.getUser().getFullname());
    // The tag keeps the whole participant on the name view.
    name.setTag(p);
    name.setOnClickListener(v -> {
      Intent intent = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
      intent.putExtra("user_id", p.getUser().getId());
      startActivity(intent);
    });

    // CREATED
    created.setText(Utils.timeAgo(p.getCreated()));

    // IMAGE
    imageWrapper.setVisibility(View.GONE);
    sliderWrapper.setVisibility(View.GONE);
    youtube_play.setVisibility(View.GONE);
    if (p.getImages().size() == 1) {
      imageWrapper.setVisibility(View.VISIBLE);
      Picasso.get()
        .load(s3Url + "/photos/" + p.getImages().get(0))
        .placeholder(R.drawable.placeholder)
        .error(R.drawable.placeholder)
        .config(Bitmap.Config.RGB_565)
        .fit()
        .centerCrop()
        .into(image);
    } else if (p.getImages().size() > 1) {
      sliderWrapper.setVisibility(View.VISIBLE);
      CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getActivity(), p.getImages());
      sliderViewPager.setAdapter(mCustomPagerAdapter);
      dots_indicator.setViewPager(sliderViewPager);
    } else if (p.getVideos().size() > 0) {
      imageWrapper.setVisibility(View.VISIBLE);
      youtube_play.setVisibility(View.VISIBLE);
      Picasso.get()
        .load(s3Url + "/photos/" + p.getVideos().get(0))
        .placeholder(R.drawable.placeholder)
        .error(R.drawable.placeholder)
        .config(Bitmap.Config.RGB_565)
        .fit()
        .centerCrop()
        .into(image);
    }
    // When there is any video, a tap opens YouTube with the second videos entry as the id.
    // Otherwise only a single image opens the full-screen viewer, since slider pages have their
    // own click handler.
    image.setOnClickListener(view -> {
      if (p.getVideos().size() > 0) {
        openYoutubeLink(p.getVideos().get(1));
      } else {
        if (p.getImages().size() == 1) {
          String[] imageStringUrls = {s3Url + "/photos/" + p.getImages().get(0)};
          new ImageViewer.Builder<>(activity, imageStringUrls)
            .setStartPosition(0)
            .show();
        }
      }
    });

    share.setOnClickListener(view -> {
      // The shared text is a link built from the contest id and participant id, with the owner's
      // full name as the subject.
      String link = "https://app.example/concursos/"+unomas.concurso.getId()+"/"+p.getId();
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, p.getUser().getFullname());
      sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
      startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
    });

    // VOTES
    votos_txt.setText(String.valueOf(p.getVotes().size()));
    votos_txt.setOnClickListener(v -> showVotos(p));
    votar.setOnClickListener(v -> votar(p));

    // The icon is reset to white, then turned red when the signed-in user's id appears among the
    // vote ids. The loop does not stop at a match, which only reapplies the same red.
    votar.setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);

    for(String vote: p.getVotes()) {
      if (usuario.getId().equals(vote))
        votar.setColorFilter(getResources().getColor(R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
    }
  }

  /**
   * Tries the YouTube app through the vnd.youtube scheme. If no activity handles it, startActivity
   * throws ActivityNotFoundException and the browser URL is opened instead.
   */
  private void openYoutubeLink(String youtubeID) {
    Intent intent_app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeID));
    Intent intent_browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeID));
    try {
      startActivity(intent_app);
    } catch (ActivityNotFoundException ex) {
      startActivity(intent_browser);
    }
  }

  /**
   * Slider pages, one per photo name. Each page inflates item_photo and loads s3Url + "/photos/" +
   * name into it.
   */
  public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<String> itemList;

    class ViewHolder {
      ImageView image;
    }

    public CustomPagerAdapter(Context context, List<String> data) {
      mContext = context;
      itemList = data;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      // Each page gets a fresh holder; pages are not recycled here.
      ViewHolder holder = new ViewHolder();
      LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
      ViewGroup wrapper = (ViewGroup) mLayoutInflater.inflate(R.layout.item_photo, container, false);
      holder.image = (ImageView) wrapper.findViewById(R.id.photo);

      String path = s3Url + "/photos/" + itemList.get(position);
      Picasso.get().load(path).into(holder.image);

      holder.image.setOnClickListener(v -> {
        Intent intent = new Intent(activity.getApplicationContext(), SliderActivity.class);
        intent.putExtra("type", "gallery");
        // Example: ["a.jpg","b.jpg"] becomes "a.jpg,b.jpg," and then "a.jpg,b.jpg". This adapter
        // is created only for two or more images, so the trim never runs on an empty builder.
        StringBuilder str = new StringBuilder();
        for (String item : itemList)
          str.append(item).append(",");
        // Drop the trailing comma
        str = new StringBuilder(str.substring(0, str.length() - 1));
        intent.putExtra("pics", str.toString());
        // "main" is always the first photo, whichever page was tapped.
        intent.putExtra("main", itemList.get(0));
        startActivity(intent);
      });

      // The wrapper is added and returned as the page object itself, which lets isViewFromObject
      // match by identity and destroyItem remove it.
      container.addView(wrapper);
      return wrapper;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The photo name doubles as the page title.
      return itemList.get(position);
    }

    @Override
    public int getCount() {
      return itemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

  }

  // VOTOS
  public void showVotos(Participante participante) {

    // PREPARE THE REQUEST.
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    // Fetches the voters of the given participant, sending the token and "participante_id". Each
    // vote object becomes a User with id, names, avatar and gender, and the finished list is shown
    // by showVotersBox.
    String url = host + "concursos/" + unomas.concurso.getId() + "/participants/votes";

    Log.e("URL", url);

    StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
      if (getActivity() == null) return;
      try {
        JSONObject json = new JSONObject(response);
        Iterator<?> keys = json.keys();
        Map<String, String> map = new HashMap<>();
        while( keys.hasNext() ){
          String key = (String) keys.next();
          map.put(key, json.getString(key));
        }

        if ("OK".equals(map.get("status"))) {
          JSONArray votes_array = new JSONArray(map.get("votes"));
          List<User> records = new ArrayList<>();
          for (int i = 0; i < votes_array.length(); i++) {

            JSONObject vote_object = votes_array.getJSONObject(i);
            Iterator<?> keys_vote = vote_object.keys();
            Map<String, String> vmap = new HashMap<>();
            while( keys_vote.hasNext() ){
              String key = (String) keys_vote.next();
              vmap.put(key, vote_object.getString(key));
            }

            User user = new User();
            user.setId(vmap.get("id"));
            user.setFirstName(vmap.get("first_name"));
            user.setLastName(vmap.get("last_name"));
            user.getProfile().setAvatar(vmap.get("avatar"));
            user.getProfile().setGender(vmap.get("gender"));

            records.add(user);
          }
          showVotersBox(records);

        } else {
          Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }, error -> {
      if (getActivity() == null) return;
      Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String,String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        // The method parameter is captured here, not the field of the same name.
        params.put("participante_id", participante.getId());
        return params;
      }
    };

    sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    queue.add(sr);
  }

  /**
   * Builds a MaterialDialog with content_simple_list as its custom view. The ListView is looked up
   * after build() and before show(), and the adapter receives the already parsed voters.
   */
  private void showVotersBox(List<User> records) {
    MaterialDialog dialog = new MaterialDialog.Builder(activity)
      .title(getResources().getString(R.string.voters))
      .customView(R.layout.content_simple_list, true)
      .negativeText(R.string.close)
      .build();

    ListView list = (ListView) dialog.findViewById(R.id.list);
    VotersListAdapter adapter = new VotersListAdapter(activity, records);
    list.setAdapter(adapter);

    dialog.show();
  }

  // ADAPTER CLASS
  private class VotersListAdapter extends BaseAdapter {

    private List<User> listData;
    private LayoutInflater layoutInflater;

    private VotersListAdapter(Context context, List<User> records) {
      listData = records;
      layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return listData.size();
    }

    @Override
    public Object getItem(int position) {
      return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row position serves as the item id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Rows are recycled. A new row inflates list_friends_white and stores a ViewHolder in its
      // tag; a reused row takes the holder back from the tag. Either way, the user, name and
      // avatar are then set again for the current position.
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
        holder = new ViewHolder();
        holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.user = listData.get(position);
      holder.name.setText(listData.get(position).getFullname());
      // Same avatar rule as fillData, using the black timelapse placeholder and the person icon on
      // error for this list.
      if (listData.get(position).getProfile().getAvatar() != null && !listData.get(position).getProfile().getAvatar().equals(""))
        Picasso.get()
          .load(s3Url + "/avatars/" + listData.get(position).getProfile().getAvatar())
          .placeholder(R.drawable.ic_timelapse_black_48dp)
          .error(R.drawable.ic_person_black_48dp)
          .config(Bitmap.Config.RGB_565)
          .fit()
          .centerCrop()
          .into(holder.avatar);
      else {
        if (listData.get(position).getProfile().getGender().equals("m")) {
          Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
        } else {
          Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
        }
      }
      return convertView;
    }

    class ViewHolder {
      CircularImageView avatar;
      TextView name;
      User user;
    }
  }

  /**
   * Shows an indeterminate, non-cancelable progress dialog on a transparent window. Neither back
   * nor an outside touch closes it, so only code does, as votar's handlers do.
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
   * Posts the vote for the participant with the token and "participante_id". On "OK" it reloads
   * the application-level participants list when one is registered and closes this dialog;
   * otherwise it toasts the server error.
   */
  private void votar(Participante participante) {
    showProgress(getResources().getString(R.string.saving));

    // PREPARE THE REQUEST.
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    String url = host + "concursos/" + unomas.concurso.getId() + "/vote";

    Log.e("URL", url);

    StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
      // Both handlers dismiss the progress dialog first, even when the fragment is detached, so
      // the blocking dialog is gone once any response arrives.
      progressDialog.dismiss();

      try {
        JSONObject json = new JSONObject(response);
        Iterator<?> keys = json.keys();
        Map<String, String> map = new HashMap<>();
        while( keys.hasNext() ){
          String key = (String) keys.next();
          map.put(key, json.getString(key));
        }

        if ("OK".equals(map.get("status"))) {

          // Reload the participants list
          if (unomas.concursosParticipantesFragment != null)
            unomas.concursosParticipantesFragment.reload();
          // This closes the whole participant dialog, so the updated vote shows in the reloaded
          // list rather than here.
          dismiss();

        } else {
          if (getActivity() == null) return;
          Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        if (getActivity() == null) return;
        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }, error -> {
      progressDialog.dismiss();
      if (getActivity() == null) return;
      Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String,String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("participante_id", participante.getId());
        return params;
      }
    };

    sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    queue.add(sr);
  }
}
