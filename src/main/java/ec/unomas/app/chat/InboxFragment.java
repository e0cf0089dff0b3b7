/*
 * Shows the signed-in user's chat inbox as a paged list loaded from the API, and lets the user
 * open a conversation or delete it. onCreate reads the auth token and base URLs, and the listener
 * from createInteraction loads pages. requestRefresh resets the offset and replaces mItemList,
 * while requestMore appends the next page; both post token, limit and skip to chat/inbox, parse
 * the reply with fillList and move the shared skip forward by limit. ItemViewHolder draws each
 * Chat row: a tap opens ChatActivity and a long press asks to delete it. deleteChat posts to the
 * chat's destroy URL and, on success, reloads the list from the start.
 */
package ec.unomas.app.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

public class InboxFragment extends RecyclerFragment<Chat>  {

    private UNOMAS unomas;
    /**
     * The single list given to the origin adapter in onViewCreated. A refresh clears and refills
     * it, paging appends to it, and after either the header adapter is notified, so the callbacks
     * change this instance rather than assigning a new list.
     */
    private List<Chat> mItemList = new ArrayList<>();
    SessionManager session;
    /**
     * Created anew by each showProgress call and dismissed by both delete callbacks, so it refers
     * to the dialog of the latest delete.
     */
    private ProgressDialog progressDialog;

    private FragmentManager fm;
    private FragmentActivity activity;

    /**
     * Base for image URLs, with "/avatars/" or "/photos/" appended in bind; stays empty until
     * onCreate reads the resource.
     */
    private String s3 = "";
    /**
     * API base. Request paths such as "chat/inbox" are appended with no separator, so this value
     * must already end with one.
     */
    private String host;

    /**
     * Page size sent to the server, also compared with the returned row count to tell whether a
     * page was the last.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 by requestRefresh and raised by limit after each
     * OK page: a refresh returning 20 rows leaves it at 20, so the following requestMore asks for
     * rows from 20.
     */
    private int skip  = 0;

    /**
     * Holds only the session's auth token, which every request sends as "token".
     */
    private User usuario = new User();

    public InboxFragment() {
    }

    public static InboxFragment newInstance() {
        InboxFragment fragment = new InboxFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is used directly here and below, so this code expects the fragment to be
        // attached when it is created.
        unomas = (UNOMAS) getActivity().getApplication();
        activity = getActivity();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        // Both strings are read once; every later URL is built from these copies.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Binds the shared list once; later loads change its contents in place instead of calling
        // setItemList again.
        getOriginAdapter().setItemList(mItemList);
        // Draws the current contents at once, which is an empty list on first creation until a
        // request returns.
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance initializer maps the Chat row type to ItemViewHolder, so every inbox row
        // uses the list_inbox layout.
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                addViewType(Chat.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new InboxFragment.ItemViewHolder(parent);
                    }
                });
            }
        };
        return adapter;
    }

    @Override
    protected RecyclerFragment<Chat>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs the same refresh path through a new listener; skip and mItemList are fragment fields,
     * so the page offset resets and the list is replaced as with a normal refresh. Called after a
     * successful delete.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Loads the inbox pages. Both methods share skip, limit and mItemList with the fragment and
     * report each outcome through the base class's requestComplete, requestMore or requestFailure.
     */
    private class ItemInteractionListener extends RecyclerFragment<Chat>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is queued; Volley calls getParams when it builds the body,
            // so the value read there is the one in skip at that moment.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "chat/inbox";
            Log.e("URL",url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The fragment may have been detached while the request was in flight; the
                    // Toast and resource calls below need an activity, so the reply is dropped.
                    if (getActivity() == null) return;
                    try {
                        // Flattens the top-level keys into strings. getString turns a nested array
                        // into its JSON text, which is why "chats" is parsed again below.
                        JSONObject result = new JSONObject(response);
                        Iterator<String> iter = result.keys();
                        Map<String, String> values = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = result.getString(key);
                            values.put(key, value);
                        }

                        String status = values.get("status");
                        // A reply without "status" is handled as a failure.
                        if("OK".equals(status)) {
                            // Example: skip 0 becomes 20 after a full first page.
                            skip = skip + limit;
                            JSONArray data = new JSONArray(values.get("chats"));
                            List<Chat> items = fillList(data);
                            // The old rows are cleared only after the reply parsed as OK, so a
                            // failed refresh keeps what was already shown.
                            mItemList.clear();
                            mItemList.addAll(items);
                            getHeaderAdapter().notifyDataSetChanged();
                            // Fewer rows than limit means the server has no more. Example: with
                            // limit 20, 7 rows ends paging and 20 rows asks for more; with exactly
                            // 40 chats the third request returns 0 rows and ends it. These calls
                            // go to the base class, not to the overrides in this listener.
                            if(data.length() < limit) {
                                super.requestComplete();
                            }else {
                                super.requestMore();
                            }
                        }else {
                            super.requestFailure();
                            // Shows the server's own "error" text, which may be absent, for a
                            // non-OK reply.
                            Toast.makeText(getActivity(), values.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON is reported as a failure with the generic
                        // connection message.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network errors and timeouts only report the failure; no message is shown.
                    super.requestFailure();
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    // Sends 0 on a refresh because skip was reset above.
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // No retries and no backoff, with the default timeout so the request ends if the
            // server stalls.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0, 0f));
            queue.add(postRequest);

        }

        @Override
        public void requestMore() {

            // Same request as requestRefresh but without resetting skip, so it continues from the
            // current offset and appends.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "chat/inbox";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject result = new JSONObject(response);
                        Iterator<String> iter = result.keys();
                        Map<String, String> values = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = result.getString(key);
                            values.put(key, value);
                        }

                        String status = values.get("status");
                        if("OK".equals(status)) {
                            // The offset is advanced only on an OK reply, so a failed page is
                            // requested again with the same skip.
                            skip = skip + limit;
                            JSONArray data = new JSONArray(values.get("chats"));
                            List<Chat> items = fillList(data);
                            // Appends without clearing, so the rows of earlier pages stay above
                            // the new ones.
                            mItemList.addAll(items);
                            getHeaderAdapter().notifyDataSetChanged();
                            if(data.length() < limit) {
                                super.requestComplete();
                            }else {
                                super.requestMore();
                            }
                        }else {
                            super.requestFailure();
                            Toast.makeText(getActivity(), values.get("error"), Toast.LENGTH_SHORT).show();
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
                    params.put("limit", String.valueOf(limit) );
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Single attempt with the default timeout, as for the refresh request.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0, 0f));
            queue.add(postRequest);

        }
    }

    /**
     * Turns the "chats" array into Chat models. A JSONException skips only the bad element, and
     * the rows after it are still returned.
     */
    private List<Chat> fillList(JSONArray list) {

        List<Chat> items = new ArrayList<>();
        for(int x = 0; x < list.length(); x++) {
            try {

                JSONObject json = list.getJSONObject(x);

                // Same flattening as for the top-level reply: nested objects become JSON text that
                // is parsed again below.
                Iterator<String> iter = json.keys();
                Map<String, String> values = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = json.getString(key);
                    values.put(key, value);
                }


                Chat item = new Chat();
                item.setId(values.get("id"));
                item.setType(values.get("type"));
                item.setBizId(values.get("biz_id"));
                item.setRefId(values.get("ref_id"));
                item.setUserId(values.get("user_id"));
                item.setUsuarioId(values.get("usuario_id"));
                item.setSenderId(values.get("sender_id"));
                item.setTipo(values.get("tipo"));
                // Only set when present, so a row without "msg" keeps whatever value Chat starts
                // with.
                if(values.get("msg")!=null) {
                    item.setMsg(values.get("msg"));
                }
                item.setUpdated(values.get("updated_at"));
                // parseBoolean gives true only for "true" in any case; a missing key gives false.
                item.setReaded(Boolean.parseBoolean(values.get("readed")));
                item.setReceived(Boolean.parseBoolean(values.get("received")));

                // The "user" value must parse as a JSON object; if it does not, the JSONException
                // drops this whole row.
                JSONObject userjson = new JSONObject(values.get("user"));
                Iterator<String> iter2 = userjson.keys();
                Map<String,String> values2 = new HashMap<>();
                while (iter2.hasNext()) {
                    String key = iter2.next();
                    String value = userjson.getString(key);
                    values2.put(key, value);
                }

                User user = new User();
                Profile profile = new Profile();
                user.setId(values2.get("id"));
                user.setFirstName(values2.get("first_name"));
                user.setLastName(values2.get("last_name"));
                user.setEmail(values2.get("email"));

                profile.setAvatar(values2.get("avatar"));
                profile.setPhone(values2.get("phone"));
                profile.setGender(values2.get("gender"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(values2.get("rank")));

                Profession profession = new Profession();
                profession.setName(values2.get("profession"));
                profile.setProfession(profession);
                user.setProfile(profile);
                item.setUser(user);

                // getString returns the text "null" for a JSON null value, so both a missing key
                // and an explicit null leave the row without a Business.
                if(values.get("biz")!=null && !values.get("biz").equals("null")) {

                    JSONObject bizjson = new JSONObject(values.get("biz"));
                    Iterator<String> iter3 = bizjson.keys();
                    Map<String, String> values3 = new HashMap<>();
                    while (iter3.hasNext()) {
                        String key = iter3.next();
                        String value = bizjson.getString(key);
                        values3.put(key, value);
                    }
                    Business biz = new Business();
                    biz.setName(values3.get("name"));
                    biz.setLogo(values3.get("logo"));
                    item.setBusiness(biz);

                }

                // Same null handling as for "biz": without an employee object the row has no
                // Employee and bind falls back to the user's avatar.
                if(values.get("employee")!=null && !values.get("employee").equals("null")) {

                    JSONObject empljson = new JSONObject(values.get("employee"));
                    Iterator<String> iter4 = empljson.keys();
                    Map<String, String> values4 = new HashMap<>();
                    while (iter4.hasNext()) {
                        String key = iter4.next();
                        String value = empljson.getString(key);
                        values4.put(key, value);
                    }
                    Employee empleado = new Employee();
                    empleado.setPhoto(values4.get("photo"));
                    empleado.setCargo(values4.get("cargo"));
                    item.setEmployee(empleado);

                }


                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Row view for one Chat. The constructor looks up the views once into the inner ViewHolder,
     * and bind fills them every time the row is reused.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Chat> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_inbox, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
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
        public void bind(Chat item, int position) {
            holder.chat = item;
            holder.name.setText(item.getUser().getFullname());
            // Stays true unless an employee photo was loaded, in which case the user's avatar is
            // not loaded.
            boolean flag = true;
            // For "biz" and "job" chats with an Employee, the row shows the employee's photo when
            // it has one and "cargo en business" as the description; this expects getBusiness() to
            // be non-null whenever an Employee is set.
            if(item.getType().equals("biz") || item.getType().equals("job")) {
                if(item.getEmployee()!=null) {
                    if(!item.getEmployee().getPhoto().equals("")) {
                        flag = false;
                        Picasso.get().load(s3+"/photos/"+item.getEmployee().getPhoto())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.avatar);
                    }
                    holder.description.setText(item.getEmployee().getCargo()+" "+getResources().getString(R.string.en)+" "+item.getBusiness().getName());
                }
            }else {
                // Other chat types show the user's profession name.
                holder.description.setText(item.getUser().getProfile().getProfession().getName());
            }
            if(flag) {
                // A missing or empty avatar falls back to a built-in image chosen by gender.
                if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")){
                    Picasso.get().load(s3+"/avatars/"+item.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit().centerCrop()
                    .into(holder.avatar);
                }else {
                    // Only "m" picks the male image; any other gender value picks the female one.
                    if(item.getUser().getProfile().getGender().equals("m")) {
                        Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                    }else {
                        Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                    }
                }
            }

            // Rows are recycled, so every type icon is hidden first and at most one is shown again
            // below.
            holder.photo.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.link.setVisibility(View.GONE);
            holder.audio.setVisibility(View.GONE);
            holder.location.setVisibility(View.GONE);
            holder.contact.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
            holder.archivo.setVisibility(View.GONE);
            holder.money.setVisibility(View.GONE);

            if(item.getTipo().equals("text")) {
                // Line breaks are removed so the preview stays on one line. Example: "hola\nmundo"
                // becomes "holamundo".
                holder.msg.setText(item.getMsg().replace("\n",""));
            }else if(item.getTipo().equals("image")) {
                holder.msg.setText(getResources().getString(R.string.photo));
                holder.photo.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("image_link")) {
                holder.msg.setText(getResources().getString(R.string.image));
                holder.image.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("link")) {
                holder.msg.setText(getResources().getString(R.string.link));
                holder.link.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("audio")) {
                holder.msg.setText(item.getMsg());
                holder.audio.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("location")) {
                holder.msg.setText(getResources().getString(R.string.location));
                holder.location.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("contact")) {
                holder.msg.setText(item.getMsg());
                holder.contact.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("video")) {
                holder.msg.setText(getResources().getString(R.string.video));
                holder.video.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("file")) {
                holder.msg.setText(item.getMsg());
                holder.archivo.setVisibility(View.VISIBLE);
            }else if(item.getTipo().equals("money")) {
                // The amount is shown as sent, followed by " USD".
                holder.msg.setText(item.getMsg()+" "+"USD");
                holder.money.setVisibility(View.VISIBLE);
            }else {
                // An unknown type shows an empty preview rather than the previous row's text.
                holder.msg.setText("");
            }
            // Utils.timeAgo turns the "updated_at" string into the relative time shown on the row.
            holder.updated.setText(Utils.timeAgo(item.getUpdated()));
            // The double-check icon means received; otherwise the image is cleared so a recycled
            // row does not keep it.
            if(item.getReceived()) {
                holder.checked.setImageResource(R.drawable.ic_done_all_black_18dp);
            } else {
                holder.checked.setImageDrawable(null);
            }

            // The tag stores the chat bound most recently, so both listeners act on this row's
            // current chat and not on an earlier one.
            holder.item.setTag(holder.chat);
            holder.item.setOnClickListener(view -> {
                Chat rowChat = (Chat) view.getTag();
                // ChatActivity gets the conversation's type, business, reference and user ids, but
                // not the chat id.
                Intent It = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                It.putExtra("type", rowChat.getType());
                It.putExtra("biz_id", rowChat.getBizId());
                It.putExtra("ref_id", rowChat.getRefId());
                It.putExtra("usuario_id", rowChat.getUsuarioId());
                startActivity(It);
            });
            holder.item.setOnLongClickListener(view -> {
                Chat rowChat = (Chat) view.getTag();
                showConfirmDeleteChat(rowChat);
                // consume the long press so the chat is not opened as well
                return true;
            });

        }

        /**
         * Plain holder for the views looked up once in the constructor and for the chat bound
         * last.
         */
        class ViewHolder {
            Chat chat;
            RelativeLayout item;
            ImageView avatar;
            TextView name, description, msg;
            ImageView photo, image, audio, link, location, contact, archivo, money, video, checked;
            TextView updated;
        }

    }

    /**
     * Builds a new indeterminate dialog on each call; it cannot be cancelled by back or by
     * touching outside, so it stays until a delete callback dismisses it. The transparent window
     * background shows only the styled content.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Nothing is deleted unless the positive button is pressed; cancel just closes the dialog.
     */
    public void showConfirmDeleteChat(Chat item) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete_comment)
                .content(R.string.confirm_delete_comment)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteChat(item))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Deletes one chat by id. The progress dialog covers the request, and a successful reply
     * reloads the inbox from the first page.
     */
    public void deleteChat(Chat item) {
        
        showProgress(getResources().getString(R.string.deleting));
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        String url = host + "chat/" + item.getId() + "/destroy";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                // Dismissed before the attachment check so the non-cancelable dialog does not stay
                // on screen after the fragment is detached.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject result = new JSONObject(response);
                    Iterator<String> iter = result.keys();
                    Map<String, String> values = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = result.getString(key);
                        values.put(key, value);
                    }

                    String status = values.get("status");
                    if("OK".equals(status)) {
                        // Reloads instead of removing the row locally, so the list and skip again
                        // match the server.
                        reload();
                    }else {
                        Toast.makeText(getActivity().getApplicationContext(), values.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                // The dialog is closed on network errors as well, and the generic connection
                // message is shown only while attached.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the token is posted; the chat is identified by the id in the URL.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Single attempt, as for the inbox requests, so a failed delete is never sent a second
        // time, but with the default timeout so the request ends if the server stalls.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0, 0f));
        queue.add(postRequest);
    }

}
