/*
 * Shows a business's chat inbox as a paged list, loading pages by POST from the API's
 * business/inbox endpoint with the auth token, the business id, limit and skip. requestRefresh
 * resets skip and replaces the shared mItemList with the first page, while requestMore appends the
 * next page. Both pass the reply's "chats" array through fillList, which builds Chat models with a
 * nested user and an optional business and employee. skip grows by limit after each page that
 * succeeds, and a page shorter than limit ends paging. ItemViewHolder draws each chat row with
 * images, a message preview chosen by tipo, and taps that open an employee dialog or a read-only
 * ChatActivity.
 */
package ec.unomas.app.biz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.ViewEmployeeFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Chat;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Department;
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

/**
 * Paging state (limit, skip), the list and the request queue live in the fragment, so
 * requestRefresh, requestMore and fillList all read and change the same fields.
 */
public class BizChatFragment extends RecyclerFragment<Chat> {
    /**
     * Set in onViewCreated and used only when a row's employee image is tapped, to show
     * ViewEmployeeFragment.
     */
    private FragmentManager fm;
    /**
     * The one backing list for the rows; onViewCreated hands it to the origin adapter, and each
     * successful reply changes it in place before notifying the header adapter.
     */
    private List<Chat> mItemList = new ArrayList<>();
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Base URL prefix for images: a row loads s3 + "/photos/" + photo or s3 + "/avatars/" +
     * avatar.
     */
    private String s3="";
    /**
     * The endpoint URL is built as host + "business/inbox" with no separator added, so the api_url
     * resource must already end with the separator the path needs.
     */
    private String host;
    /**
     * limit is the page size and skip the offset sent with each request; with limit 20, a refresh
     * sends skip 0 and leaves it at 20, then page loads send 20 and 40.
     */
    private int limit=20,skip=0;
    /**
     * Carries only the auth token read from the session; it is sent as the "token" parameter.
     */
    private User usuario= new User();
    /**
     * Created in onCreate and stopped in onDestroy; both listener methods add their requests to
     * this one queue.
     */
    private RequestQueue requestQueue;
    /**
     * Only page-load requests carry this tag, so requestRefresh can cancel them with cancelAll
     * while refresh requests stay untouched.
     */
    private final Object moreTag = new Object();

    /**
     * Use this factory method when the Fragment is created in order to
     * allow the system to restore fragments.
     *
     * @return A new instance of fragment BizChatFragment.
     */
    public static BizChatFragment newInstance() {
        return new BizChatFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here; the UNOMAS application object supplies myBiz for
        // the request parameters and receives currentEmployee on a tap.
        unomas = (UNOMAS) getActivity().getApplication();
        // SessionManager
        session = new SessionManager(getActivity().getApplicationContext());
        // Obtengo de el api token
        HashMap<String, String> user = session.getUserDetails();
        // A session without "auth_token" leaves the token null.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        // Built on the application context.
        requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Sets up a vertical LinearLayoutManager
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stopping the queue ends dispatch of requests still queued; the reply callbacks also
        // return early once getActivity() is null.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here rather than in onCreate, next to wiring the adapter to the list.
        fm = getActivity().getSupportFragmentManager();
        // The adapter is handed mItemList itself, so the list can be cleared and refilled later
        // and then only needs a notifyDataSetChanged call.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous subclass whose initializer block registers ItemViewHolder as the view
        // holder for Chat items.
        return new RecyclerListAdapter() {{
            addViewType(Chat.class, ItemViewHolder::new);
        }};
    }

    @NonNull
    @Override
    protected InteractionListener createInteraction() {
        // The base fragment gets this listener; its requestRefresh and requestMore do the network
        // loading.
        return new ItemInteractionListener();
    }

    public void reload(){
        // The listener has no fields of its own; skip, mItemList and the queue belong to the
        // fragment, so a new instance refreshes the same list.
        new ItemInteractionListener().requestRefresh();
    };//Fin reload

    /**
     * Reads every value with getString, so nested objects arrive as JSON text and are parsed again
     * with new JSONObject, and a JSON null arrives as the text "null".
     */
    private List<Chat> fillList(JSONArray response){
        List<Chat> chats = new ArrayList<>();
        String objectKey;

        Chat chat;
        Business business;
        User user;
        Employee employee;
        Profession profession;
        Department department;
        Profile profile;
        Country country;
        City city;
        // Each element has its own try: a JSONException skips only that chat.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);

                Iterator<String> keys = jsonObject.keys();
                Map<String,String> map = new HashMap<String,String>();
                while( keys.hasNext() ){
                    objectKey = keys.next();
                    // getString turns any value into text, so numbers and booleans are stored as
                    // strings and the setters below receive strings.
                    map.put(objectKey,jsonObject.getString(objectKey));
                }

                //Chat
                chat = new Chat();
                chat.setId(map.get("id"));
                chat.setType(map.get("type"));
                chat.setBizId(map.get("biz_id"));
                chat.setRefId(map.get("ref_id"));
                chat.setUserId(map.get("user_id"));
                chat.setUsuarioId(map.get("usuario_id"));
                chat.setSenderId(map.get("sender_id"));
                chat.setTipo(map.get("tipo"));
                // A chat without a "msg" key keeps the Chat default message.
                if(map.get("msg")!=null)chat.setMsg(map.get("msg"));
                chat.setUpdated(map.get("updated_at"));
                // parseBoolean is true only for "true" in any case; a missing key, "1" or "yes"
                // all give false.
                chat.setReaded(Boolean.parseBoolean(map.get("readed")));
                chat.setReceived(Boolean.parseBoolean(map.get("received")));

                // "user" is required: when its text is not a JSON object, a JSONException skips
                // the whole chat.
                JSONObject userOb =  new JSONObject(map.get("user"));
                Iterator<String> keys2 = userOb.keys();
                Map<String,String> map2 = new HashMap<String,String>();
                while( keys2.hasNext() ){
                    objectKey = keys2.next();
                    map2.put(objectKey,userOb.getString(objectKey));
                }
                //User
                user = new User();
                profile = new Profile();
                user.setId(map2.get("id"));
                user.setFirstName(map2.get("first_name"));
                user.setLastName(map2.get("last_name"));
                user.setEmail(map2.get("email"));

                    profile.setAvatar(map2.get("avatar"));
                    profile.setPhone(map2.get("phone"));
                    // "rank" is read with Utils.toDouble; a missing or non-numeric
                    // value leaves the Profile default in place.
                    profile.setRank(Utils.toDouble(map2.get("rank")));
                    //Profile profession
                        profession = new Profession();
                        profession.setName(map2.get("profession"));
                    profile.setProfession(profession);
                user.setProfile(profile);
                chat.setUser(user);

                // The business part is optional: it is skipped when the key is absent or its value
                // was JSON null, which getString turned into "null".
                if(map.get("biz")!=null && !map.get("biz").equals("null")) {
                    JSONObject bizOb = new JSONObject(map.get("biz"));
                    Iterator<String> keys3 = bizOb.keys();
                    Map<String, String> map3 = new HashMap<String, String>();
                    while (keys3.hasNext()) {
                        objectKey = keys3.next();
                        map3.put(objectKey, bizOb.getString(objectKey));
                    }
                    //Biz
                    business = new Business();
                    business.setName(map3.get("name"));
                    business.setLogo(map3.get("logo"));
                    chat.setBusiness(business);
                }
                // The employee is optional in the same way, but inside it department, country,
                // city and user are required: new JSONObject("null") throws JSONException and
                // drops the whole chat.
                if(map.get("employee")!=null && !map.get("employee").equals("null")) {
                    JSONObject employeeOb = new JSONObject(map.get("employee"));
                    Iterator<String> keys4 = employeeOb.keys();
                    Map<String, String> map4 = new HashMap<String, String>();
                    while (keys4.hasNext()) {
                        objectKey = keys4.next();
                        map4.put(objectKey, employeeOb.getString(objectKey));
                    }
                    //Employee
                    employee = new Employee();
                    employee.setId(map4.get("id"));
                    employee.setPhoto(map4.get("photo"));
                    employee.setCargo(map4.get("cargo"));
                    employee.setTitle(map4.get("title"));
                    employee.setAddress(map4.get("address"));
                    employee.setMobile(map4.get("mobile"));
                    employee.setEmail(map4.get("email"));
                    // "age" is set only when it is an integer string; a missing key or decimal
                    // text such as "30.0" leaves the Employee default in place.
                    try {
                        employee.setAge(Integer.parseInt(map4.get("age")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    //Depa
                    JSONObject departmentOb = new JSONObject(map4.get("department"));
                    Iterator<String> keys5 = departmentOb.keys();
                    Map<String, String> map5 = new HashMap<String, String>();
                    while (keys5.hasNext()) {
                        objectKey = keys5.next();
                        map5.put(objectKey, departmentOb.getString(objectKey));
                    }
                    department = new Department();
                    department.setId(map5.get("id"));
                    department.setName(map5.get("name"));
                    employee.setDepartement(department);
                    //Country
                    JSONObject countryOb = new JSONObject(map4.get("country"));
                    Iterator<String> keys6 = countryOb.keys();
                    Map<String, String> map6 = new HashMap<String, String>();
                    while (keys6.hasNext()) {
                        objectKey = keys6.next();
                        map6.put(objectKey, countryOb.getString(objectKey));
                    }
                    // Country also keeps "ext" besides id and name.
                    country = new Country();
                    country.setId(map6.get("id"));
                    country.setName(map6.get("name"));
                    country.setExt(map6.get("ext"));
                    employee.setCountry(country);
                    //City
                    JSONObject cityOb = new JSONObject(map4.get("city"));
                    Iterator<String> keys7 = cityOb.keys();
                    Map<String, String> map7 = new HashMap<String, String>();
                    while (keys7.hasNext()) {
                        objectKey = keys7.next();
                        map7.put(objectKey, cityOb.getString(objectKey));
                    }
                    city = new City();
                    city.setId(map7.get("id"));
                    city.setName(map7.get("name"));
                    employee.setCity(city);

                    // The employee's user keeps only id, names, avatar and profession; it has no
                    // email, phone or rank.
                    JSONObject userOb2 = new JSONObject(map4.get("user"));
                    Iterator<String> keys8 = userOb2.keys();
                    Map<String, String> map8 = new HashMap<String, String>();
                    while (keys8.hasNext()) {
                        objectKey = keys8.next();
                        map8.put(objectKey, userOb2.getString(objectKey));
                    }
                    //Employee->User
                    user = new User();
                    user.setId(map8.get("id"));
                    user.setFirstName(map8.get("first_name"));
                    user.setLastName(map8.get("last_name"));
                        profile = new Profile();
                        profile.setAvatar(map8.get("avatar"));
                            //Profile profession
                            profession = new Profession();
                            profession.setName(map8.get("profession"));
                        profile.setProfession(profession);
                    user.setProfile(profile);
                    employee.setUser(user);
                    chat.setEmployee(employee);
                }
                // Reached only when every nested object parsed, so a chat is added complete or not
                // at all.
                chats.add(chat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Keeps the order of the JSON array; a skipped element makes the result shorter than the
        // array.
        return chats;
    }

    /**
     * Inflates list_biz_chat once per holder and caches its views in the inner ViewHolder, so bind
     * only sets their content.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Chat> {
        ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_biz_chat,parent,false));
            holder.item=(RelativeLayout) itemView.findViewById(R.id.item);
            holder.empleado=(RoundedImageView) itemView.findViewById(R.id.empleado);
            holder.avatar=(RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name=(TextView) itemView.findViewById(R.id.name);
            holder.description=(TextView) itemView.findViewById(R.id.description);
            holder.checked=(ImageView) itemView.findViewById(R.id.checked);
            // Keeps the layout's own check drawable so bind can put it back on a recycled row
            // whose previous chat had been received.
            holder.checkedDefault=holder.checked.getDrawable();
            holder.msg=(TextView) itemView.findViewById(R.id.msg);
            holder.photo=(ImageView) itemView.findViewById(R.id.photo);
            holder.image=(ImageView) itemView.findViewById(R.id.image);
            holder.link=(ImageView) itemView.findViewById(R.id.link);
            holder.audio=(ImageView) itemView.findViewById(R.id.mic);
            holder.location=(ImageView) itemView.findViewById(R.id.location);
            holder.contact=(ImageView) itemView.findViewById(R.id.contact);
            holder.archivo=(ImageView) itemView.findViewById(R.id.archivo);
            holder.video=(ImageView) itemView.findViewById(R.id.video);
        }

        @Override
        public void bind(@NonNull final Chat item,final int position) {
            // The chat is also stored as the row's tag below, so a tap on a recycled row opens the
            // chat bound most recently rather than one captured earlier.
            holder.chat=item;
            // fillList always sets a user, so getUser() is non-null for parsed chats.
            holder.name.setText(item.getUser().getFullname());
            if(item.getEmployee()!=null){
                String img="";
                // An employee photo wins over the employee user's avatar; a null photo throws
                // here, and a null avatar counts as empty.
                if(!item.getEmployee().getPhoto().equals(""))img=s3+"/photos/"+item.getEmployee().getPhoto();
                else if(item.getEmployee().getUser().getProfile().getAvatar() != null && !item.getEmployee().getUser().getProfile().getAvatar().equals(""))img=s3+"/avatars/"+item.getEmployee().getUser().getProfile().getAvatar();

                // Remote images show a timelapse placeholder while loading and a person icon on
                // error, decoded as RGB_565 and fitted with centerCrop to the view.
                if(!img.equals(""))Picasso.get().load(img)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.empleado);
                else Picasso.get().load(R.drawable.ic_person_white_48dp).into(holder.empleado);
                // The tap handler reads the employee from the view's tag, so a recycled row shows
                // the employee it is bound to now.
                holder.empleado.setTag(item.getEmployee());
                holder.empleado.setOnClickListener(v -> {
                    Employee em = (Employee) v.getTag();
                    // The employee goes into the shared application field before the dialog is
                    // shown.
                    unomas.currentEmployee=em;
                    new ViewEmployeeFragment().show(fm, "view_employee");
                });
            } else {
                // A recycled row drops the employee image and tap of the chat it showed before.
                Picasso.get().cancelRequest(holder.empleado);
                holder.empleado.setImageDrawable(null);
                holder.empleado.setOnClickListener(null);
                holder.empleado.setClickable(false);
            }
            // The chat user's avatar uses the same fallback as the employee image: a null or empty
            // avatar shows the person icon.
            if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals(""))Picasso.get().load(s3+"/avatars/"+item.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.avatar);
            else Picasso.get().load(R.drawable.ic_person_white_48dp).into(holder.avatar);


            // The timestamp shown is the chat's updated_at string formatted by Utils.timeAgo.
            holder.description.setText(Utils.timeAgo(item.getUpdated()));

            // Every type icon is hidden first, so a recycled row never keeps the previous chat's
            // icon and the branch below shows at most one.
            holder.photo.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.link.setVisibility(View.GONE);
            holder.audio.setVisibility(View.GONE);
            holder.location.setVisibility(View.GONE);
            holder.contact.setVisibility(View.GONE);
            holder.video.setVisibility(View.GONE);
            holder.archivo.setVisibility(View.GONE);

            // Only these tipo values set msg text; any other value clears it. A null tipo throws.
            if(item.getTipo().equals("text")){
                // Newlines are removed so the preview stays on a single line of text.
                holder.msg.setText(item.getMsg().replace("\n",""));
            }
            else if(item.getTipo().equals("image")){
                // Image, image_link, link, location and video rows show a fixed resource string,
                // while audio, contact and file rows show the message itself.
                holder.msg.setText(getResources().getString(R.string.photo));
                holder.photo.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("image_link")){
                holder.msg.setText(getResources().getString(R.string.image));
                holder.image.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("link")){
                holder.msg.setText(getResources().getString(R.string.link));
                holder.link.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("audio")){
                holder.msg.setText(item.getMsg());
                holder.audio.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("location")){
                holder.msg.setText(getResources().getString(R.string.location));
                holder.location.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("contact")){
                holder.msg.setText(item.getMsg());
                holder.contact.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("video")){
                holder.msg.setText(getResources().getString(R.string.video));
                holder.video.setVisibility(View.VISIBLE);
            }
            else if(item.getTipo().equals("file")){
                holder.msg.setText(item.getMsg());
                holder.archivo.setVisibility(View.VISIBLE);
            }
            else{
                holder.msg.setText("");
            }
            
            // The check icon shows the double-check image for a received chat and the layout's
            // original image otherwise, since rows are recycled.
            if(item.getReceived())
                holder.checked.setImageResource(R.drawable.ic_done_all_black_18dp);
            else
                holder.checked.setImageDrawable(holder.checkedDefault);

            // The click handler reads the chat back from this tag instead of capturing item.
            holder.item.setTag(holder.chat);
            holder.item.setOnClickListener(v -> {
                Chat c = (Chat) v.getTag();
                // The extras identify the conversation by type, business, ref, usuario and user
                // ids, and readonly true opens it for viewing.
                Intent i = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                i.putExtra("type", c.getType());
                i.putExtra("biz_id", c.getBizId());
                i.putExtra("ref_id", c.getRefId());
                i.putExtra("usuario_id", c.getUsuarioId());
                i.putExtra("user_id", c.getUserId());
                i.putExtra("readonly", true);
                startActivity(i);
            });

        }

        /**
         * A plain field holder for the inflated views plus the bound chat and the original check
         * drawable.
         */
        class ViewHolder{
            ImageView video,archivo,contact,location,audio,link,image,photo,checked,empleado,avatar;
            Drawable checkedDefault;
            TextView name,description,msg;
            RelativeLayout item;
            Chat chat;
        }

        private final ViewHolder holder = new ViewHolder();
    }


    /**
     * Both methods post to the same endpoint with the same parameters and differ only in resetting
     * skip, cancelling page loads and replacing versus appending the list.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {

            // Reset before the request is built; getParams reads skip when Volley builds the body,
            // so the first page goes out with skip 0.
            skip=0;

            // A page load still in flight is cancelled so its reply cannot land on the new list.
            requestQueue.cancelAll(moreTag);

            // Every refresh and page load goes through the fragment's single RequestQueue.
            RequestQueue queue = requestQueue;
            String url=host+"business/inbox";
            Log.e("URL",url);
            // Request a string response from the provided URL.
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A reply that arrives after the fragment has left its activity is dropped
                        // without touching the list.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> keys = jsonObject.keys();
                            Map<String,String> map = new HashMap<String,String>();
                            while( keys.hasNext() ){
                                String objectKey = keys.next();
                                map.put(objectKey,jsonObject.getString(objectKey));
                            }
                            // Every top-level value was read with getString, so "chats" is still
                            // JSON text here and is parsed again below; a missing "status" key
                            // counts as a failure.
                            if("OK".equals(map.get("status"))){
                                // Advanced only on success; with limit 20 the next requestMore
                                // asks for skip 20.
                                skip+=limit;
                                response = map.get("chats");
                                JSONArray rec = new JSONArray(response);
                                List<Chat> chats = fillList(rec);
                                // A refresh replaces the list: clear, then add the new first page.
                                mItemList.clear();
                                mItemList.addAll(chats);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Compares the raw array length, not the parsed count, so dropped
                                // chats do not end paging. super here is InteractionListener, so
                                // its own version runs, not the override below that sends a
                                // request. For example, 20 items keep paging and 7 complete it.
                                if(rec.length()<limit) super.requestComplete();
                                else super.requestMore();
                            }
                            else{
                                super.requestFailure();
                                // The toast shows the reply's "error" value.
                                Toast.makeText(getActivity(),map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e2) {
                            e2.printStackTrace();
                            super.requestFailure();
                            // A reply that is not valid JSON shows the generic connection error
                            // string.
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Network errors and timeouts only report failure; no toast is shown.
                        super.requestFailure();
                    }
            ){
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    // Volley calls getParams when it sends the request, so the values are read at
                    // send time, not when the request is created.
                    params.put("token", usuario.getAuthToken());
                    // unomas.myBiz must already be set, or building the parameters fails.
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // The auth token is kept out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS",logged.toString());
                    return params;
                }
            };
            // The default timeout with 0 retries and backoff 0.0 means Volley sends the request once
            // and never retries it, so a slow or failed call goes straight to the error listener and
            // requestFailure.
            jsonRequest.setRetryPolicy( new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(jsonRequest);
        }//Fin requestRefresh

        @Override
        public void requestMore() {
            // Page loads share the fragment's queue, so requestRefresh can cancel them by tag.
            RequestQueue queue = requestQueue;
            String url=host+"business/inbox";
            // Request a string response from the provided URL.
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A reply for a detached fragment is ignored, as in requestRefresh.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> keys = jsonObject.keys();
                            Map<String,String> map = new HashMap<String,String>();
                            while( keys.hasNext() ){
                                String objectKey = keys.next();
                                map.put(objectKey,jsonObject.getString(objectKey));
                            }
                            if("OK".equals(map.get("status"))){
                                // The offset moves past the page just loaded, so the next call
                                // asks for the page after it.
                                skip+=limit;
                                response = map.get("chats");
                                JSONArray rec = new JSONArray(response);
                                List<Chat> chats = fillList(rec);
                                // Unlike requestRefresh, this appends; a refresh cancels a page
                                // load still in flight, so a stale page is not added on top of the
                                // new first page.
                                mItemList.addAll(chats);
                                getHeaderAdapter().notifyDataSetChanged();
                                // The same end-of-paging rule as requestRefresh: a short raw array
                                // completes, a full one allows another load.
                                if(rec.length()<limit) super.requestComplete();
                                else super.requestMore();
                            }
                            else{
                                super.requestFailure();
                                Toast.makeText(getActivity(),map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e2) {
                            e2.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // A failed page load leaves the rows already loaded in place.
                        super.requestFailure();
                    }
            ){
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // The auth token is kept out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS",logged.toString());
                    return params;
                }
            };
            // One attempt with the default timeout, no retries, as for refresh.
            jsonRequest.setRetryPolicy( new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            // The tag lets a later requestRefresh cancel this request before its reply appends a
            // stale page.
            jsonRequest.setTag(moreTag);
            queue.add(jsonRequest);
        }//Fin requestMores
    }
}
