/*
 * Shows a dialog listing the signed-in user's friends and lets the user pick one to share a pin, a
 * car location or another location with. onCreateView reads the "type", "id" and "biz_id"
 * arguments, sets the title by type and starts LoadFriendsTask, which POSTs the session token to
 * the API's "friends" endpoint and parses the reply. On success the task hands the friends to
 * fillList, which keeps every friend in lstBkp and shows lstCp through the adapter; typing in the
 * search field calls filter, which rebuilds lstCp from lstBkp. Tapping a row opens a confirmation
 * dialog and closes this one, and the confirmed share is carried out by searchFragment or
 * trackingFragment held on the application object.
 */
package ec.unomas.app.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePinFragment extends DialogFragment {
  /**
   * Application object whose searchFragment and trackingFragment fields perform the share once the
   * user confirms it.
   */
  private UNOMAS unomas;

  private TextView title;
  private ListView list_friends_to_share;
  private TextView _info_txt;
  private FriendsListAdapter adapterNormal;
  /**
   * lstBkp keeps every loaded friend and is not changed by filtering. lstCp is the very list
   * object the adapter reads, so filter edits it in place and a notifyDataSetChanged is enough to
   * redraw.
   */
  private ArrayList<Friend> lstBkp, lstCp;
  private EditText search;
  private FragmentActivity activity;

  private String host;
  private String s3Url;
  /**
   * Non-null only while a load runs; onPostExecute and onCancelled reset it, and onDestroyView
   * uses it to cancel.
   */
  private LoadFriendsTask mLoadFriendsTask = null;
  /**
   * Bound to the looper of the thread that constructs the fragment, so runnables posted from
   * doInBackground run there rather than on the background thread.
   */
  private Handler handler = new Handler();
  private User usuario = new User();

  /**
   * "pin", "car" or any other value picks both the title and which share call confirmShareDialog
   * makes; _id and _biz_id are only passed through to that call.
   */
  private String _type;
  private String _id;
  private String _biz_id;

  SessionManager session;

  /**
   * Posted when the server returns an empty friends array. If it runs after onPostExecute has
   * hidden the info text, it makes that text visible again with the no-friends message; the catch
   * drops the failure when getResources is called on a fragment that is no longer attached.
   */
  private Runnable noFriendRequestsFound = new Runnable() {
    @Override
    public void run() {
      try {
        _info_txt.setVisibility(View.VISIBLE);
        _info_txt.setText(getResources().getString(R.string.no_friend_found));
      } catch(Exception e) {
      }
    }
  };

  /**
   * Redraws the list after filter has rebuilt lstCp; filter calls run() directly, so it runs on
   * the thread of the text change callback.
   */
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      adapterNormal.notifyDataSetChanged();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The style must be set in onCreate, before the dialog itself is created, or it has no effect.
    setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_share_pin, container, false);

    // The cast requires the hosting activity's application to be UNOMAS.
    unomas = (UNOMAS)getActivity().getApplication();
    activity = getActivity();
    session = new SessionManager(getActivity().getApplicationContext());

    HashMap<String, String> user = session.getUserDetails();

    // Only the auth token is read from the session; it is sent as "token" in the request body.
    usuario.setAuthToken(user.get("auth_token"));

    _type = getArguments().getString("type");
    _id = getArguments().getString("id");
    _biz_id = getArguments().getString("biz_id");

    host = getString(R.string.api_url);
    s3Url = getString(R.string.s3);

    title = (TextView) view.findViewById(R.id.title);
    list_friends_to_share = (ListView) view.findViewById(R.id.list_friends_to_share);
    _info_txt = (TextView) view.findViewById(R.id.info_txt);
    _info_txt.setVisibility(View.GONE);

    search = (EditText) view.findViewById(R.id.search);

    search.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        filter(String.valueOf(s));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start,
      int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    if(_type.equals("pin")) {
      title.setText(getResources().getString(R.string.share_pin_with));
    } else if(_type.equals("car")) {
      title.setText(getResources().getString(R.string.share_car_location_with));
    } else {
      title.setText(getResources().getString(R.string.share_location_with));
    }

    // Each call of onCreateView starts a new load, so a recreated view fetches the friends again.
    loadFriends();

    return view;
  }

  @Override
  public void onDestroyView() {
    // A load still running is cancelled, so a late failure touches no closed dialog.
    if (mLoadFriendsTask != null) mLoadFriendsTask.cancel(true);
    super.onDestroyView();
  }

private void loadFriends() {
    _info_txt.setVisibility(View.VISIBLE);
    // The loading text stays until onPostExecute hides it, on success or failure alike.
    _info_txt.setText(getResources().getString(R.string.loading));

    mLoadFriendsTask = new LoadFriendsTask();
    mLoadFriendsTask.execute((Void) null);
  }

  /**
   * friends is filled in doInBackground and only read in onPostExecute, after the background work
   * has finished.
   */
  private class LoadFriendsTask extends AsyncTask<Void, Void, Boolean> {
    private String error = "";
    private List<Friend> friends = new ArrayList<Friend>();

    @Override
    protected Boolean doInBackground(Void... args) {
      if (!error.equals("")) {
        return false;
      } else {
        HttpClient httpClient = null;
        try {
          JSONObject params = new JSONObject();

          // A new client per request; the finally block closes it on every path, including the
          // early returns inside the try.
          httpClient = HttpClientBuilder.create().build();

          String url = host + "friends";

          Log.e("URL", url);

          HttpPost httpPost = new HttpPost(url);

          params.put("token", usuario.getAuthToken());

          StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");

          httpPost.setEntity(stringEntity);
          httpPost.setHeader("Accept", "application/json");
          httpPost.setHeader("Content-type", "application/json");
          HttpResponse httpResponse = httpClient.execute(httpPost);
          // Any status other than 200 counts as a connection error, and the body is not read.
          if(httpResponse.getStatusLine().getStatusCode() == 200) {
            String response = EntityUtils.toString(httpResponse.getEntity());
            JSONObject json = new JSONObject(response);
            // Every top-level value is flattened to a string with getString, so nested arrays and
            // objects become JSON text. For example "friends" arrives as the text of an array and
            // is parsed again just below with new JSONArray.
            Iterator < String > jsonIter = json.keys();
            Map < String, String > map = new HashMap < String, String > ();
            while (jsonIter.hasNext()) {
              String key = jsonIter.next();
              String value = json.getString(key);
              map.put(key, value);
            }

            // A missing "status" key is handled as a failure.
            if ("OK".equals(map.get("status"))){
              JSONArray _friends = new JSONArray(
                map.get("friends"));

              // An empty array is still a success: the task returns true and fillList gets an
              // empty list.
              if(_friends.length() == 0){
                handler.postDelayed(noFriendRequestsFound,100);
              }

              // Each element gives id, user_id and estado for the Friend, and its nested "user"
              // object, flattened the same way, gives the name, email, profile and profession.
              for (int i = 0;i < _friends.length();i++) {
                JSONObject _friend = _friends.getJSONObject(i);

                Iterator < String > j = _friend.keys();
                Map < String, String > friendMap = new HashMap < String, String > ();
                while (j.hasNext()) {
                  String key = j.next();
                  String value = _friend.getString(key);
                  friendMap.put(key, value);
                }

                Friend friend = new Friend();
                friend.setId(friendMap.get("id"));
                friend.setUserId(friendMap.get("user_id"));
                friend.setEstado(friendMap.get("estado"));

                JSONObject _user = new JSONObject(
                  friendMap.get("user"));

                Iterator < String > k = _user.keys();
                Map < String, String > userMap = new HashMap < String, String > ();
                while (k.hasNext()) {
                  String key = k.next();
                  String value = _user.getString(key);
                  userMap.put(key, value);
                }

                User user = new User();
                Profile profile = new Profile();
                Profession profession = new Profession();

                user.setFirstName(userMap.get("first_name"));
                user.setLastName(userMap.get("last_name"));
                user.setEmail(userMap.get("email"));

                profile.setAvatar(userMap.get("avatar"));
                profile.setPhone(userMap.get("phone"));
                profile.setGender(userMap.get("gender"));
                // "rank" is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(userMap.get("rank")));

                profession.setName(userMap.get("profession"));
                profile.setProfession(profession);

                user.setProfile(profile);

                friend.setUser(user);

                friends.add(friend);
              }
            }else{
              // The server's own error text is kept for the Toast in onPostExecute.
              error = map.get("error");

              return false;
            }
          }else{
            // getResources() needs the fragment to still be attached; a load of a closed dialog
            // is cancelled, so what it throws then is dropped.
            error = getResources().getString(R.string.error_conexion);
            return false;
          }
        }catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } catch (IOException e3) {
            e3.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } catch (JSONException e4) {
            e4.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
      }

      return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // The loading text is hidden whatever the outcome.
      _info_txt.setVisibility(View.GONE);
      mLoadFriendsTask = null;

      if (success) {
        fillList(friends);
      }else {
        // On failure the list is left as it was and only the error text is shown.
        Toast.makeText(getActivity().getApplicationContext(),error,Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected void onCancelled(){
      // After cancel, onPostExecute does not run, so only the task reference is cleared here.
      mLoadFriendsTask = null;
    }
  }

  /**
   * Copies the same Friend objects into two fresh lists and binds the adapter to lstCp; the catch
   * drops any failure, for example when the fragment has no activity left.
   */
  public void fillList(List < Friend > friends) {
    try {
      lstCp = new ArrayList < Friend > ();
      lstBkp = new ArrayList < Friend > ();

      for (Friend friend: friends) {
        lstCp.add(friend);
        lstBkp.add(friend);
      }

      adapterNormal = new FriendsListAdapter(getActivity().getApplicationContext(), lstCp);

      list_friends_to_share.setAdapter(adapterNormal);
    } catch (Exception e) {

    }
  }

  /**
   * Matches case-insensitively on full name or profession name. For example "ana" keeps a friend
   * named "Ana Ruiz" and one whose profession is "Mecánica" does not match, since "mecánica" has
   * no "ana"; each call clears lstCp and rebuilds it from the full lstBkp.
   */
  public void filter(String text) {
    // Nothing to filter until the friends list has been loaded
    if (lstCp == null) {
      return;
    }
    String charText = text.toLowerCase();
    lstCp.clear();

    if (charText.length() == 0) {
      lstCp.addAll(lstBkp);
      // The refresh runs at once, inside the text change callback.
      runnable.run();
    } else {
      for (int i = 0; i < lstBkp.size(); i++) {
        if (lstBkp.get(i).getUser().getFullname().toLowerCase().contains(charText) ||
          lstBkp.get(i).getUser().getProfile().getProfession().getName().toLowerCase().contains(charText)
        ){
          lstCp.add(lstBkp.get(i));
        }
      }
      runnable.run();
    }
  }

  /**
   * Called from a row click just before this dialog is dismissed; the confirmation dialog is built
   * from this fragment's context at that moment. The positive button routes "pin" to
   * searchFragment.sharePin, "car" to trackingFragment.shareCarLocation (skipped when
   * trackingFragment is null), and any other type to searchFragment.shareLocation.
   */
  public void confirmShareDialog(final Friend friend) {
    if(_type.equals("pin")) {
      new MaterialDialog.Builder(getContext())
        .title(R.string.share_pin)
        .content(R.string.confirm_share_pin)
        .positiveText(R.string.share)
        .onPositive((dialog, which) -> unomas.searchFragment.sharePin(friend, _id))
        .negativeText(R.string.cancel)
        .show();
    } else if(_type.equals("car")) {
      new MaterialDialog.Builder(getContext())
        .title(R.string.share_car_location)
        .content(R.string.confirm_share_car_location)
        .positiveText(R.string.share)
        .onPositive((dialog, which) -> { if (unomas.trackingFragment != null) unomas.trackingFragment.shareCarLocation(friend, _type, _id, _biz_id); })
        .negativeText(R.string.cancel)
        .show();
    } else {
      new MaterialDialog.Builder(getContext())
        .title(R.string.share_location)
        .content(R.string.confirm_share_location)
        .positiveText(R.string.share)
        .onPositive((dialog, which) -> {
          unomas.searchFragment.shareLocation(friend, _type, _id, _biz_id);
        })
        .negativeText(R.string.cancel)
        .show();
    }
  }

  /**
   * listData is the lstCp list passed in by fillList, so changes made by filter show up here after
   * notifyDataSetChanged.
   */
  private class FriendsListAdapter extends BaseAdapter {
    private List < Friend > listData;
    private LayoutInflater layoutInflater;
    private FriendsListAdapter(Context context, List < Friend > listData) {
      this.listData = listData;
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
      // The row position doubles as the id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // New rows are inflated once and keep their views in a ViewHolder tag; recycled rows reuse
      // that holder and are only rebound.
      if (convertView == null) {
        holder = new ViewHolder();

        convertView = layoutInflater.inflate(R.layout.list_friends_to_share, null);
        holder.avatar = (RoundedImageView) convertView.findViewById(R.id.avatar);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.message = (TextView) convertView.findViewById(R.id.message);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // The friend is stored in the holder on every bind, so the click listener reads the friend
      // currently shown in the row, not the one it was first created for.
      holder.friend = listData.get(position);
      holder.name.setText(listData.get(position).getUser().getFullname());
      holder.message.setText(listData.get(position).getUser().getProfile().getProfession().getName());

      // With no avatar name, a default image is chosen by gender: "m" gives the male avatar and
      // any other value the female one.
      if(listData.get(position).getUser().getProfile().getAvatar() == null || listData.get(position).getUser().getProfile().getAvatar().equals("")){
        if(listData.get(position).getUser().getProfile().getGender().equals("m")){
          Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
        } else {
          Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
        }
      } else {
        // A stored avatar name is loaded from s3Url plus "/avatars/", with a placeholder while
        // loading and an error image if the load fails.
        Picasso.get().load(s3Url + "/avatars/" + holder.friend.getUser().getProfile().getAvatar())
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.ic_image_white_48dp)
          .config(Bitmap.Config.RGB_565)
          .fit()
          .centerCrop()
          .into(holder.avatar);
      }

      // The confirmation dialog is shown first and this dialog is dismissed afterwards.
      convertView.setOnClickListener((View v) -> {
          ViewHolder holder1 = (ViewHolder) v.getTag();
          confirmShareDialog(holder1.friend);
          dismiss();
      });

    return convertView;
   }

    class ViewHolder {
      ImageView avatar;
      TextView name;
      TextView message;
      Friend friend;
    }
  }

}
