/*
 * Shows the support inbox as a paged list of chats, lets staff close a ticket with a long press,
 * and starts a chat from a phone number. onCreate reads the auth token and the base URLs and
 * registers the fragment on the application object. createInteraction supplies the listener whose
 * requestRefresh and requestMore POST token, limit and skip to support/inbox, turn the chats array
 * into Chat objects with fillList, and either replace or extend mItemList. ItemViewHolder binds
 * each Chat to a row: a click opens ChatActivity, and a long press leads to cerrarTicket, which
 * reloads the list when the server answers OK. The compose menu item opens a phone dialog that
 * calls searchPhoneNumber and opens a chat with the user found.
 */
package ec.unomas.app.biz.support;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.fragments.InboxFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Chat;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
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

public class SupportFragment extends RecyclerFragment<Chat> {
  public String _search = "";
  private UNOMAS unomas;
  private FragmentActivity activity;
  private FragmentManager fm;
  /**
   * Rows handed to the adapter in onViewCreated. requestRefresh replaces their contents,
   * requestMore appends to them, and both then notify the header adapter.
   */
  private List<Chat> mItemList = new ArrayList<Chat>();
  /**
   * Base URL for images, read from a string resource in onCreate. bind prefixes it to /photos/ for
   * employee photos and to /avatars/ for user avatars.
   */
  private String s3 = "";
  /**
   * API base URL from a string resource. Endpoints are built by plain concatenation, as in host +
   * "support/inbox".
   */
  private String host;
  /**
   * Page size sent to the server. A page holding fewer chats than this is taken as the last one.
   */
  private int limit = 20;
  /**
   * Offset of the next page to request. requestRefresh resets it to 0, and each OK page raises it
   * by limit, so with limit 20 the requests send 0, then 20, then 40.
   */
  private int skip = 0;
  SessionManager session;
  /**
   * Holds only the auth token read from the session. Every request sends it as the token
   * parameter.
   */
  private User usuario = new User();
  /**
   * Last dialog opened by showProgress. The response and error handlers of cerrarTicket and
   * searchPhoneNumber dismiss whatever this field holds at that moment.
   */
  private ProgressDialog progressDialog;
  /**
   * Kept because the dialog is built with autoDismiss(false) and stays open after Search. Only an
   * OK phone search closes it.
   */
  private MaterialDialog phoneSearchDialog;

  public static InboxFragment newInstance() {
    return new InboxFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.unomas = (UNOMAS) getActivity().getApplication();
    // Registers this instance on the application object so other code can reach the live support
    // list; onDestroy clears it.
    unomas.supportFragment = this;
    activity = getActivity();
    session = new SessionManager(getActivity().getApplicationContext());
    // The session's stored details are read once, and only the auth_token entry is used; later
    // requests never reread the session.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setAuthToken(user.get("auth_token"));
    s3 = getString(R.string.s3);
    host = getString(R.string.api_url);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The compose menu item opens the phone search dialog. Any item, this one included, still
    // passes to the superclass.
    if (id == R.id.componer) {
      showPhoneSearchBox();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected RecyclerView.LayoutManager onCreateLayoutManager() {
    return new LinearLayoutManager(getActivity());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // The field is cleared only when it still points to this instance, so an instance that
    // registered later keeps its registration.
    if (unomas.supportFragment == this) {
      unomas.supportFragment = null;
    }
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    fm = getActivity().getSupportFragmentManager();
    // The list is attached before any page has loaded, so the first draw shows an empty list until
    // requestRefresh answers.
    getOriginAdapter().setItemList(mItemList);
    getHeaderAdapter().notifyDataSetChanged();
    getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
  }

  @Override
  public RecyclerListAdapter createAdapter() {
    return new RecyclerListAdapter() {
      {
        // The instance initializer of the anonymous adapter registers the row type, so every Chat
        // item is drawn by ItemViewHolder.
        addViewType(Chat.class, parent -> new ItemViewHolder(parent));
      }
    };
  }

  class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Chat> {
    private final ViewHolder holder = new ViewHolder();

    ItemViewHolder(ViewGroup parent) {
      // Each row inflates list_soporte once and looks up its views once. bind then only changes
      // content, and reused rows keep their references.
      super(LayoutInflater.from(getActivity()).inflate(R.layout.list_soporte, parent, false));
      holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
      holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
      holder.name = (TextView) itemView.findViewById(R.id.name);
      holder.estado = (TextView) itemView.findViewById(R.id.estado);
      holder.description = (TextView) itemView.findViewById(R.id.description);
      holder.checked = (ImageView) itemView.findViewById(R.id.checked);
      holder.msg = (TextView) itemView.findViewById(R.id.msg);
      holder.photo = (ImageView) itemView.findViewById(R.id.photo);
      holder.image = (ImageView) itemView.findViewById(R.id.image);
      holder.link = (ImageView) itemView.findViewById(R.id.link);
      holder.audio = (ImageView) itemView.findViewById(R.id.mic);
      holder.location = (ImageView) itemView.findViewById(R.id.location);
      holder.contact = (ImageView) itemView.findViewById(R.id.contact);
      holder.archivo = (ImageView) itemView.findViewById(R.id.archivo);
      holder.money = (ImageView) itemView.findViewById(R.id.money);
      holder.video = (ImageView) itemView.findViewById(R.id.video);
      holder.updated = (TextView) itemView.findViewById(R.id.updated);
    }

    @Override
    public void bind(final Chat item, int position) {
      // The bound chat is kept on the holder and later set as the row's tag, which is what the
      // click listener reads.
      holder.chat = item;
      holder.name.setText(item.getUser().getFullname());
      // Only the exact value ABIERTO gives the open label. Any other estado, including a different
      // spelling, shows the closed label.
      if (item.getEstado().equals("ABIERTO")) {
        holder.estado.setText(getResources().getString(R.string.abierto));
        holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
      } else {
        holder.estado.setText(getResources().getString(R.string.cerrado));
        holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
      }
      // Starts true, and becomes false only when an employee photo has been loaded, so the user
      // avatar never overwrites it.
      boolean showUserAvatar = true;
      // Business and job chats describe the employee, for example cargo Gerente with business
      // Tienda gives "Gerente en Tienda" (with the en string resource in the middle). Other types
      // show the user's profession name.
      if (item.getType().equals("biz") || item.getType().equals("job")) {
        if (item.getEmployee() != null) {
          // An empty employee photo leaves showUserAvatar true, so the user's avatar or gender
          // image is used instead.
          if (!item.getEmployee().getPhoto().equals("")) {
            Picasso.get().load(s3 + "/photos/" + item.getEmployee().getPhoto())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.ic_person_white_48dp)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(holder.avatar);
            showUserAvatar = false;
          }
          holder.description.setText(item.getEmployee().getCargo() + " " + getResources().getString(R.string.en) + " " + item.getBusiness().getName());
        } else {
          // Cleared explicitly because a recycled row may still show a previous chat's
          // description.
          holder.description.setText("");
        }

      } else {
        holder.description.setText(item.getUser().getProfile().getProfession().getName());
      }
      if (showUserAvatar) {
        // A null or empty avatar name falls back to a bundled image chosen by gender.
        if (item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
          Picasso.get().load(s3 + "/avatars/" + item.getUser().getProfile().getAvatar())
              .placeholder(R.drawable.ic_timelapse_white_48dp)
              .error(R.drawable.ic_person_white_48dp)
              .config(Bitmap.Config.RGB_565)
              .fit()
              .centerCrop()
              .into(holder.avatar);
        } else {
          // Only the exact value m selects the male image. Any other gender value, including an
          // empty one, shows the female image.
          if (item.getUser().getProfile().getGender().equals("m")) {
            Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
          } else {
            Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
          }
        }
      }
      // Views are recycled, so every type icon is hidden first and only the one matching the
      // current message type is shown again. An unknown tipo shows no icon and an empty msg.
      holder.photo.setVisibility(View.GONE);
      holder.image.setVisibility(View.GONE);
      holder.link.setVisibility(View.GONE);
      holder.audio.setVisibility(View.GONE);
      holder.location.setVisibility(View.GONE);
      holder.contact.setVisibility(View.GONE);
      holder.video.setVisibility(View.GONE);
      holder.archivo.setVisibility(View.GONE);
      holder.money.setVisibility(View.GONE);
      if (item.getTipo().equals("text")) {
        // Newlines are removed without adding a space, so a multi-line message is previewed on one
        // line with its lines joined.
        holder.msg.setText(item.getMsg().replace("\n", ""));
      } else if (item.getTipo().equals("image")) {
        holder.msg.setText(getResources().getString(R.string.photo));
        holder.photo.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("image_link")) {
        holder.msg.setText(getResources().getString(R.string.image));
        holder.image.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("link")) {
        holder.msg.setText(getResources().getString(R.string.link));
        holder.link.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("audio")) {
        holder.msg.setText(item.getMsg());
        holder.audio.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("location")) {
        holder.msg.setText(getResources().getString(R.string.location));
        holder.location.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("contact")) {
        holder.msg.setText(item.getMsg());
        holder.contact.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("video")) {
        holder.msg.setText(getResources().getString(R.string.video));
        holder.video.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("file")) {
        holder.msg.setText(item.getMsg());
        holder.archivo.setVisibility(View.VISIBLE);
      } else if (item.getTipo().equals("money")) {
        // The amount text is shown with a currency suffix, for example msg 12.50 is shown as
        // "12.50 USD".
        holder.msg.setText(item.getMsg() + " USD");
        holder.money.setVisibility(View.VISIBLE);
      } else {
        holder.msg.setText("");
      }
      holder.updated.setText(Utils.timeAgo(item.getUpdated()));
      // The check mark is set for a received chat and cleared otherwise, since rows are recycled.
      if (item.getReceived() == true) {
        // The double check mark appears only when received is true. fillList sets received from
        // Boolean.parseBoolean, so a missing value gives false and no mark.
        holder.checked.setImageResource(R.drawable.ic_done_all_black_18dp);
      } else {
        holder.checked.setImageDrawable(null);
      }
      holder.item.setTag(holder.chat);
      // The chat is read from the view's tag rather than from the captured item, so a recycled row
      // opens the chat it currently shows.
      holder.item.setOnClickListener(v -> {
        Chat chat = (Chat) v.getTag();
        Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
        intent.putExtra("type", chat.getType());
        intent.putExtra("biz_id", chat.getBizId());
        intent.putExtra("ref_id", chat.getRefId());
        intent.putExtra("usuario_id", chat.getUserId());
        // Rows in this list always open the chat with the employee flag set. A chat opened from
        // the phone search passes no such flag.
        intent.putExtra("employee", true);
        startActivity(intent);
      });
      holder.item.setOnLongClickListener(v -> {
        // Returning true consumes the long press, so the normal click does not also open the chat.
        showCerrarTicketBox(item);
        return true;
      });
    }

    /**
     * Plain holder of the row's views plus the bound Chat. ItemViewHolder fills it once in its
     * constructor.
     */
    class ViewHolder {
      RelativeLayout item;
      ImageView avatar;
      TextView name;
      TextView description;
      ImageView checked;
      TextView msg;
      ImageView photo;
      ImageView image;
      ImageView link;
      ImageView audio;
      ImageView location;
      ImageView contact;
      ImageView money;
      TextView updated;
      Chat chat;
      ImageView video;
      ImageView archivo;
      TextView estado;
    }

  }

  @Override
  protected RecyclerFragment<Chat>.InteractionListener createInteraction() {
    // The listener returned here provides the paging requests that fill this list.
    return new ItemInteractionListener();
  }

  private class ItemInteractionListener extends RecyclerFragment<Chat>.InteractionListener {
    @Override
    public void requestRefresh() {
      // The offset goes back to the first page before the request is built, because getParams
      // reads the skip field when the request is sent.
      skip = 0;
      RequestQueue queue = HelperUtil.getRequestQueue(getContext());
      String url = host + "support/inbox";
      Log.e("URL", url);
      StringRequest postRequest = new StringRequest(Request.Method.POST, url,
          response -> {
            // The response can arrive after the fragment has left its activity. Returning early
            // avoids toasts and resources that need an attached activity.
            if (getActivity() == null) {
              return;
            }
            try {
              JSONObject jsonObject = new JSONObject(response);
              Iterator<String> keys = jsonObject.keys();
              Map<String, String> mapData = new HashMap<>();
              while (keys.hasNext()) {
                String key = keys.next();
                // getString turns every value into text: nested arrays and objects come back as
                // JSON text and are parsed again, and JSON null becomes the string null.
                String value = jsonObject.getString(key);
                mapData.put(key, value);
              }
              // Every response field is read as a string; a missing "status" key reaches the
              // failure branch.
              if ("OK".equals(mapData.get("status"))) {
                // skip moves forward only on an OK answer, so a failed page is requested again at
                // the same offset.
                skip = skip + limit;
                JSONArray chats = new JSONArray(mapData.get("chats"));
                List<Chat> items = fillList(chats);
                // A refresh replaces everything shown, unlike requestMore, which keeps earlier
                // pages.
                mItemList.clear();
                mItemList.addAll(items);
                getHeaderAdapter().notifyDataSetChanged();
                // With limit 20, a page of 15 chats ends paging with requestComplete. A page of
                // exactly 20 asks for more, even if it happens to be the last page.
                if (chats.length() < limit) {
                  // Inside this listener, super reaches the base InteractionListener's methods,
                  // not the overrides in this class.
                  super.requestComplete();
                } else {
                  super.requestMore();
                }
              } else {
                // On a non-OK status the server's error text is shown. A missing error key passes
                // null to the toast.
                super.requestFailure();
                Toast.makeText(getActivity(), mapData.get("error"), Toast.LENGTH_SHORT).show();
              }
            } catch (JSONException e) {
              // Unparseable JSON, or a chats value that is not an array, ends the request as a
              // failure with the generic connection message.
              e.printStackTrace();
              super.requestFailure();
              Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
          },
          error -> {
            // Network and HTTP errors only report failure to the base listener and show no
            // message.
            super.requestFailure();
          }
      ) {
        @Override
        protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          params.put("token", usuario.getAuthToken());
          params.put("limit", String.valueOf(limit));
          params.put("skip", String.valueOf(skip));
          return params;
        }
      };
      // The default timeout with zero retries means a POST is sent at most once. A slow server
      // produces a failure rather than a duplicate request.
      postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
      queue.add(postRequest);
    }

    @Override
    public void requestMore() {
      // Unlike requestRefresh, the offset is kept, so this fetches the page after the last one
      // received.
      RequestQueue queue = HelperUtil.getRequestQueue(getContext());
      String url = host + "support/inbox";
      StringRequest postRequest = new StringRequest(Request.Method.POST, url,
          response -> {
            if (getActivity() == null) {
              return;
            }
            try {
              JSONObject jsonObject = new JSONObject(response);
              Iterator<String> keys = jsonObject.keys();
              Map<String, String> mapData = new HashMap<>();
              while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                mapData.put(key, value);
              }
              if ("OK".equals(mapData.get("status"))) {
                skip = skip + limit;
                JSONArray chats = new JSONArray(mapData.get("chats"));
                List<Chat> items = fillList(chats);
                // New chats are appended after the rows already shown.
                mItemList.addAll(items);
                getHeaderAdapter().notifyDataSetChanged();
                // Same end-of-data rule as in requestRefresh: fewer chats than limit marks the
                // list complete.
                if (chats.length() < limit) {
                  super.requestComplete();
                } else {
                  super.requestMore();
                }
              } else {
                super.requestFailure();
                Toast.makeText(getActivity(), mapData.get("error"), Toast.LENGTH_SHORT).show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              super.requestFailure();
              Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
          },
          error -> {
            super.requestFailure();
          }
      ) {
        @Override
        protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          params.put("token", usuario.getAuthToken());
          params.put("limit", String.valueOf(limit));
          params.put("skip", String.valueOf(skip));
          return params;
        }
      };
      postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
      queue.add(postRequest);
    }
  }

  public void reload() {
    // Starts a fresh first-page load through a new listener instance. cerrarTicket calls it after
    // a ticket closes so the new state is shown.
    new ItemInteractionListener().requestRefresh();
  }

  /**
   * Builds Chat objects from the JSON array of the inbox response. A JSONException skips only the
   * row that caused it.
   */
  private List<Chat> fillList(JSONArray chats) {
    // Each element is flattened into string maps, and nested user, biz and employee objects are
    // parsed again from their JSON text.
    List<Chat> items = new ArrayList<Chat>();
    for (int i = 0; i < chats.length(); i++) {
      try {
        JSONObject jsonObject = chats.getJSONObject(i);
        Iterator<String> keys = jsonObject.keys();
        Map<String, String> mapData = new HashMap<>();
        while (keys.hasNext()) {
          String key = keys.next();
          String value = jsonObject.getString(key);
          mapData.put(key, value);
        }
        Chat item = new Chat();
        item.setId(mapData.get("id"));
        item.setType(mapData.get("type"));
        item.setBizId(mapData.get("biz_id"));
        item.setRefId(mapData.get("ref_id"));
        item.setUserId(mapData.get("user_id"));
        item.setUsuarioId(mapData.get("usuario_id"));
        item.setSenderId(mapData.get("sender_id"));
        item.setTipo(mapData.get("tipo"));
        // msg is set only when the key is present, so a chat without it keeps whatever the Chat
        // default is.
        if (mapData.get("msg") != null) {
          item.setMsg(mapData.get("msg"));
        }
        item.setEstado(mapData.get("estado"));
        item.setUpdated(mapData.get("updated_at"));
        // parseBoolean returns true only for the text true in any letter case. A missing key or
        // any other text gives false.
        item.setReaded(Boolean.parseBoolean(mapData.get("readed")));
        item.setReceived(Boolean.parseBoolean(mapData.get("received")));
        // The user object is parsed for every row. If it is not valid JSON, the resulting
        // JSONException drops the whole row.
        JSONObject user = new JSONObject(mapData.get("user"));
        Iterator<String> keysUser = user.keys();
        Map<String, String> mapUser = new HashMap<>();
        while (keysUser.hasNext()) {
          String key = keysUser.next();
          String value = user.getString(key);
          mapUser.put(key, value);
        }
        User u = new User();
        Profile profile = new Profile();
        u.setId(mapUser.get("id"));
        u.setFirstName(mapUser.get("first_name"));
        u.setLastName(mapUser.get("last_name"));
        u.setEmail(mapUser.get("email"));
        profile.setAvatar(mapUser.get("avatar"));
        profile.setPhone(mapUser.get("phone"));
        profile.setGender(mapUser.get("gender"));
        // "rank" is read with Utils.toDouble; a missing or non-numeric value leaves
        // the Profile default in place.
        profile.setRank(Utils.toDouble(mapUser.get("rank")));
        Profession profession = new Profession();
        profession.setName(mapUser.get("profession"));
        profile.setProfession(profession);
        u.setProfile(profile);
        item.setUser(u);
        // The string check catches a JSON null, which getString above turned into the text null. A
        // chat without a business keeps no Business.
        if (mapData.get("biz") != null && !mapData.get("biz").equals("null")) {
          JSONObject biz = new JSONObject(mapData.get("biz"));
          Iterator<String> keysBiz = biz.keys();
          Map<String, String> mapBiz = new HashMap<>();
          while (keysBiz.hasNext()) {
            String key = keysBiz.next();
            String value = biz.getString(key);
            mapBiz.put(key, value);
          }
          Business b = new Business();
          b.setName(mapBiz.get("name"));
          b.setLogo(mapBiz.get("logo"));
          item.setBusiness(b);
        }
        // The same null handling applies to the employee. Without one, bind shows an empty
        // description for biz and job chats.
        if (mapData.get("employee") != null && !mapData.get("employee").equals("null")) {
          JSONObject employee = new JSONObject(mapData.get("employee"));
          Iterator<String> keysEmployee = employee.keys();
          Map<String, String> mapEmployee = new HashMap<>();
          while (keysEmployee.hasNext()) {
            String key = keysEmployee.next();
            String value = employee.getString(key);
            mapEmployee.put(key, value);
          }
          Employee e = new Employee();
          e.setPhoto(mapEmployee.get("photo"));
          e.setCargo(mapEmployee.get("cargo"));
          item.setEmployee(e);
        }
        items.add(item);
      } catch (
          JSONException e) {
        e.printStackTrace();
      }
    }
    return items;
  }

  public void showProgress(String message) {
    // Each call creates a new dialog and replaces the field. The window background is made
    // transparent so only the styled content shows.
    progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(message);
    // The dialog cannot be dismissed by back or by touch, so it stays up until the request's own
    // response or error handler closes it.
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  private void showCerrarTicketBox(Chat item) {
    // A long press only opens this confirmation. The ticket is closed only when the positive
    // button is pressed.
    new MaterialDialog.Builder(getActivity())
        .title(R.string.cerrar_ticket)
        .content(R.string.confirm_cerrar_ticket)
        .positiveText(R.string.confirm)
        .onPositive((dialog, which) -> cerrarTicket(item))
        .negativeText(R.string.cancel)
        .show();
  }

  /**
   * Posts the token and the chat id to support/tickets/cerrar while a blocking progress dialog is
   * shown.
   */
  private void cerrarTicket(Chat item) {
    showProgress(getResources().getString(R.string.cerrando));
    String url = host + "support/tickets/cerrar";
    Log.e("URL", url);
    RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
        response -> {
          // The dialog is dismissed before the detach check, so it closes even when the fragment
          // has already left its activity.
          progressDialog.dismiss();
          if (getActivity() == null) {
            return;
          }
          try {
            JSONObject jsonObject = new JSONObject(response);
            Iterator<String> keys = jsonObject.keys();
            Map<String, String> mapData = new HashMap<>();
            while (keys.hasNext()) {
              String key = keys.next();
              String value = jsonObject.getString(key);
              mapData.put(key, value);
            }
            if ("OK".equals(mapData.get("status"))) {
              // On OK the inbox is reloaded from the first page, so the row's estado label
              // reflects the closed ticket.
              reload();
              Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cerrado), Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(getActivity().getApplicationContext(), mapData.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        },
        error -> {
          progressDialog.dismiss();
          if (getActivity() == null) {
            return;
          }
          Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("chat_id", item.getId());
        return params;
      }
    };
    // Zero retries means the close request is sent only once.
    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    queue.add(postRequest);
  }

  private void showPhoneSearchBox() {
    // autoDismiss(false) keeps the dialog open after Search, so the user can correct the number
    // after an error.
    phoneSearchDialog = new MaterialDialog.Builder(activity)
        .title(getResources().getString(R.string.start_chat_with))
        .content(R.string.input_phone_to_chat)
        .autoDismiss(false)
        .positiveText(R.string.search)
        .inputType(InputType.TYPE_CLASS_NUMBER)
        .input(R.string.mobile, R.string.empty, (dialog, input) -> {
          // Input made only of spaces counts as empty.
          if (!input.toString().trim().isEmpty()) {
            // The trimmed number is what is sent, for example " 0991 " is sent as "0991".
            searchPhoneNumber(input.toString().trim());
          } else {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_phone_to_chat), Toast.LENGTH_SHORT).show();
          }
        })
        .show();
  }

  /**
   * Asks the server for the user with this phone number. On OK it opens a user chat with that
   * user's id.
   */
  private void searchPhoneNumber(String phone) {
    showProgress(getResources().getString(R.string.searching));
    String url = host + "support/phone/search";
    Log.e("URL", url);
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
        response -> {
          // The progress dialog is dismissed first, whatever the outcome and even if the fragment
          // has been detached.
          progressDialog.dismiss();
          if (getActivity() == null) {
            return;
          }
          try {
            JSONObject jsonObject = new JSONObject(response);
            Iterator<String> keys = jsonObject.keys();
            Map<String, String> mapData = new HashMap<>();
            while (keys.hasNext()) {
              String key = keys.next();
              String value = jsonObject.getString(key);
              mapData.put(key, value);
            }
            if ("OK".equals(mapData.get("status"))) {
              // The phone dialog closes only on success. On a server error it stays open with the
              // number still typed in.
              phoneSearchDialog.dismiss();
              Intent intent = new Intent(activity.getApplicationContext(), ChatActivity.class);
              // Direct chats opened by phone have type user and empty business and reference ids.
              // Only the returned user_id identifies the other party.
              intent.putExtra("type", "user");
              intent.putExtra("biz_id", "");
              intent.putExtra("ref_id", "");
              intent.putExtra("usuario_id", mapData.get("user_id"));
              startActivity(intent);

            } else {
              Toast.makeText(activity.getApplicationContext(), mapData.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        },
        error -> {
          progressDialog.dismiss();
          if (getActivity() == null) {
            return;
          }
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("phone", phone);
        // the auth token is left out of the log
        Log.e("PARAMS", "{phone=" + phone + "}");
        return params;
      }
    };
    // As with cerrarTicket, zero retries means the search is sent only once.
    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
    queue.add(postRequest);
  }

}
