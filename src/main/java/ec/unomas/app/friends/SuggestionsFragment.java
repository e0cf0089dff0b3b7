/*
 * Shows a paged list of suggested users and lets the user send or accept friend requests from each
 * row. The base RecyclerFragment drives paging through the ItemInteractionListener returned by
 * createInteraction. requestRefresh reloads from offset zero and replaces the list, while
 * requestMore appends the next page, and both send the session token with limit and skip. Each
 * reply is flattened into a string map, its "friends" array is parsed by fillList into Friend
 * models, and the outcome goes back through the listener's base requestComplete, requestMore or
 * requestFailure. ItemViewHolder binds each Friend to a row and routes button taps to addFriend or
 * confirmFriend, and every request is tagged with the fragment so onDestroy can cancel it.
 */
package ec.unomas.app.friends;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import ec.unomas.app.dialogs.ViewFriendFragment;
import ec.unomas.app.models.Friend;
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

public class SuggestionsFragment extends RecyclerFragment<Friend> {

	/**
	 * The activity's support fragment manager, set in onViewCreated and used by row clicks to show
	 * the friend dialog.
	 */
	private FragmentManager fm;
	/**
	 * Refresh and load-more change this instance in place instead of replacing it, so the object
	 * given to setItemList in onViewCreated is the one that changes.
	 */
	private List<Friend> mItemList = new ArrayList<>();
	SessionManager session;
	private String s3 = "";
	/**
	 * Page size sent with every suggestions request, and also the last-page threshold: a reply
	 * with fewer entries than this ends paging.
	 */
	private int limit = 20;
	/**
	 * Offset of the next page. getParams reads it when Volley builds the body, and each OK reply
	 * advances it by limit, whatever the entry count; e.g. refresh sends 0, then 20, then 40.
	 */
	private int skip = 0;

	/**
	 * Only the auth token is set on this user, in onCreate.
	 */
	private User usuario = new User();
    private UNOMAS unomas;

	private ProgressDialog progressDialog;
	private String host;

	public static SuggestionsFragment newInstance() {
		return new SuggestionsFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session token, the image base URL and the API base URL are read once here. Endpoint
		// paths are appended to host by plain concatenation, so api_url has to end with the path
		// separator.
		unomas = (UNOMAS) getActivity().getApplication();
		session = new SessionManager(getActivity().getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		usuario.setAuthToken(user.get("auth_token"));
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
	public void onDestroy() {
		// Answers still on their way would reach a detached fragment.
		HelperUtil.getRequestQueue(getContext()).cancelAll(this);
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fm = getActivity().getSupportFragmentManager();
		// Hands the fragment's own list to the adapter before any request fills it.
		getOriginAdapter().setItemList(mItemList);
		getHeaderAdapter().notifyDataSetChanged();
		getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
	}

	@Override
	public RecyclerListAdapter createAdapter() {
		return new RecyclerListAdapter() {
			{
				addViewType(Friend.class,
                        parent -> new ItemViewHolder(parent));
			}
		};
	}

	@Override
	protected RecyclerFragment<Friend>.InteractionListener createInteraction() {
		return new ItemInteractionListener();
	}

    public void reload(){
        // Runs the refresh path on a new listener instead of the one from createInteraction; skip
        // and mItemList still reset because both belong to the fragment.
        new ItemInteractionListener().requestRefresh();
    }

	/**
	 * requestRefresh and requestMore differ only in resetting skip first and in clearing mItemList
	 * before adding the page. The super calls inside their callbacks reach the base
	 * InteractionListener versions, not these overrides, and report the result back to
	 * RecyclerFragment.
	 */
	private class ItemInteractionListener extends RecyclerFragment<Friend>.InteractionListener {

		@Override
		public void requestRefresh() {
			// Reset before the request is queued, so getParams, which runs later, sends offset 0.
			skip = 0;
			RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
			String url = host + "friends/suggestions";
			// Status and parse failures show a toast; the Volley error listener only reports
			// failure, with no toast.
			StringRequest getRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					try {
						// Every top-level value is copied as a string, so the friends array
						// arrives as JSON text and is parsed again below.
						JSONObject jsonObject = new JSONObject(response);

						Iterator<String> iter = jsonObject.keys();

						Map<String,String> output= new HashMap<>();

						while(iter.hasNext()){
							String key = iter.next();
							output.put(key, jsonObject.getString(key));
						}

						// A reply without "status" is handled as a failure.
						String status = output.get("status");

						if ("OK".equals(status)) {
							// Advanced only after an OK reply, so a failed page is requested again
							// at the same offset.
							skip += limit;

							JSONArray arrayList = new JSONArray(output.get("friends"));
							List<Friend> newList = fillList(arrayList);
							mItemList.clear();
							mItemList.addAll(newList);
							getHeaderAdapter().notifyDataSetChanged();
							// A short page means no more data: with limit 20, 13 entries end
							// paging. Exactly 20 asks for more, and if nothing is left, the next
							// reply is empty and ends paging.
							if(arrayList.length() < limit){
								super.requestComplete();
							}else{
								super.requestMore();
							}
						} else {
							super.requestFailure();
							Toast.makeText(getActivity(), output.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				},
				error -> super.requestFailure()) {

				@Override
				protected Map<String, String> getParams()
				{
					HashMap<String, String> httpParams = new HashMap<>();
					httpParams.put("token", usuario.getAuthToken());
					httpParams.put("limit", String.valueOf(limit));
					httpParams.put("skip", String.valueOf(skip));

					return httpParams;
				}
			};
			// Default timeout and zero retries: the request is sent once and never resent, so a
			// slow reply leads straight to the error callback.
			getRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				0,
				0.0F));
			getRequest.setTag(SuggestionsFragment.this);
			requestQueue.add(getRequest);
		}

		@Override
		public void requestMore() {
			// Same request as requestRefresh, but skip keeps the value the previous OK reply set
			// and the page is appended.
			RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
			String url = host + "friends/suggestions";
			StringRequest getRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					try {
						JSONObject jsonObject = new JSONObject(response);

						Iterator<String> iter = jsonObject.keys();

						Map<String,String> output= new HashMap<>();

						while(iter.hasNext()){
							String key = iter.next();
							output.put(key, jsonObject.getString(key));
						}

						String status = output.get("status");
						if ("OK".equals(status)) {
							skip += limit;

							JSONArray arrayList = new JSONArray(output.get("friends"));
							List<Friend> newList = fillList(arrayList);
							// Appended without clearing, and entries repeated across pages are not
							// filtered out.
							mItemList.addAll(newList);
							getHeaderAdapter().notifyDataSetChanged();
							if(arrayList.length() < limit){
								super.requestComplete();
							}else{
								super.requestMore();
							}
						} else {
							super.requestFailure();
							Toast.makeText(getActivity(), output.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				},
				error -> super.requestFailure()) {

				@Override
				protected Map<String, String> getParams()
				{
					HashMap<String, String> httpParams = new HashMap<>();
					httpParams.put("token", usuario.getAuthToken());
					httpParams.put("limit", String.valueOf(limit));
					httpParams.put("skip", String.valueOf(skip));

					return httpParams;
				}
			};
			// Same single-attempt policy as the refresh request.
			getRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				0,
				0.0F));
			getRequest.setTag(SuggestionsFragment.this);
			requestQueue.add(getRequest);
		}
	}

	/**
	 * Turns the suggestions array into Friend models with state UNSET. A JSONException on one
	 * element skips only that element, and no error reaches the caller.
	 */
	private List<Friend> fillList(JSONArray jsonArray){
		List<Friend> friendList = new ArrayList<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject_ = jsonArray.getJSONObject(i);
				Iterator<String> iter_ = jsonObject_.keys();

				Map<String, String> map = new HashMap<>();

				while (iter_.hasNext()) {
					String key = iter_.next();
					// Values are read as strings, so numeric fields such as id and rank reach the
					// models as text.
					map.put(key, jsonObject_.getString(key));
				}
				Friend model = new Friend();

				// The same id goes on the Friend and on its User, and the estado UNSET makes bind
				// show the add label.
				model.setUserId(map.get("id"));
				model.setEstado("UNSET");

				User user = new User();
				Profile profile = new Profile();

				user.setId(map.get("id"));
				user.setUsername(map.get("username"));
				user.setFirstName(map.get("first_name"));
				user.setLastName(map.get("last_name"));

				profile.setAvatar(map.get("avatar"));
				profile.setGender(map.get("gender"));
				// rank is read with Utils.toDouble; a missing or non-numeric value
				// leaves the Profile default in place.
				profile.setRank(Utils.toDouble(map.get("rank")));

				// The reply carries only the profession name, so the Profession is built with just
				// that field.
				Profession pro = new Profession();
				pro.setName(map.get("profession"));
				profile.setProfession(pro);

				user.setProfile(profile);
				model.setUser(user);
				friendList.add(model);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return friendList;
	}

	/**
	 * Builds a new indeterminate dialog on each call, with a transparent window background. Back
	 * and outside touches can't close it, so closing it needs a dismiss call on progressDialog.
	 */
	public void showProgress(String message){
		progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * Sends a friend request for the user in the holder. On OK the button is hidden. Only
	 * the parse-error and network-error paths turn the button back on; a non-OK status leaves it
	 * disabled.
	 */
	public void addFriend(ItemViewHolder.ViewHolder holder){
		// Sends the token and the bound Friend's user id. getParams reads holder.friend when the
		// body is built, not when addFriend is called.
		String url = host + "friends/store";
		RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					try {
						JSONObject jsonObject = new JSONObject(response);

						Iterator<String> iter = jsonObject.keys();
						Map<String,String> output= new HashMap<>();
						while(iter.hasNext()){
							String key = iter.next();
							output.put(key, jsonObject.getString(key));
						}

						String status = output.get("status");
						if("OK".equals(status)){
							holder.add_btn.setVisibility(View.GONE);
							holder.message.setText(getString(R.string.request_sent));
						}else{
							Toast.makeText(getActivity().getApplicationContext(), output.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						holder.add_btn.setEnabled(true);

						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				},
				error -> {
					holder.add_btn.setEnabled(true);
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}) {

			@Override
			protected Map<String, String> getParams()
			{
				HashMap<String, String> httpParams = new HashMap<>();
				httpParams.put("token", usuario.getAuthToken());
				httpParams.put("friend_id", holder.friend.getUser().getId());

				return httpParams;
			}
		};
		// Timeout of 0 ms and no retries, unlike the list requests, which keep the default
		// timeout.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
			0,
			0.0F));
		// Tagged with the fragment so onDestroy cancels it along with the list requests.
		postRequest.setTag(this);
		requestQueue.add(postRequest);
	}

	/**
	 * Accepts a pending request: on OK it hides the button and shows the friends-now text. As in
	 * addFriend, only parse and network errors turn the button back on. It sends user_id and the
	 * Friend's own id instead of its user's id.
	 */
	public void confirmFriend(ItemViewHolder.ViewHolder holder){
		final String url = host + "friends/confirm";
		RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					try {
						JSONObject jsonObject = new JSONObject(response);

						Iterator<String> iter = jsonObject.keys();
						Map<String,String> output= new HashMap<>();
						while(iter.hasNext()){
							String key = iter.next();
							output.put(key, jsonObject.getString(key));
						}

						String status = output.get("status");
						if("OK".equals(status)){
							holder.add_btn.setVisibility(View.GONE);
							holder.message.setText(getString(R.string.friends_now));
						}else{
							Toast.makeText(getActivity().getApplicationContext(), output.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						holder.add_btn.setEnabled(true);

						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				},
				error -> {
					holder.add_btn.setEnabled(true);
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}) {

			@Override
			protected Map<String, String> getParams()
			{
				HashMap<String, String> httpParams = new HashMap<>();
				httpParams.put("user_id", usuario.getId());
				httpParams.put("token", usuario.getAuthToken());
				httpParams.put("friend_id", holder.friend.getId());

				return httpParams;
			}
		};
		postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
			0,
			0.0F));
		postRequest.setTag(this);
		requestQueue.add(postRequest);
	}

		/**
		 * Row for one Friend. The views are found once and kept in a plain ViewHolder that also
		 * carries the bound Friend. That object becomes the button's tag, so the click listener
		 * and the request callbacks work on the same row views.
		 */
		class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Friend> {
		private final ViewHolder holder = new ViewHolder();

		ItemViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(getActivity()).inflate(R.layout.list_friends, parent, false));
			holder.item = itemView.findViewById(R.id.item);
			holder.name = itemView.findViewById(R.id.name);
			holder.message = itemView.findViewById(R.id.message);
			holder.add_btn = itemView.findViewById(R.id.add_btn);
			holder.avatar = itemView.findViewById(R.id.avatar);
		}

		@Override
		public void bind(final Friend item, int position) {
			holder.friend = item;
			holder.name.setText(item.getUser().getFullname());
			holder.add_btn.setVisibility(View.VISIBLE);
			holder.add_btn.setEnabled(true);
			// The estado string picks the row state: UNSET shows the add label, PENDIENTE shows
			// the sent text with no button, and any other value shows accept. The click listener
			// later compares the label set here to choose the endpoint.
			if(holder.friend.getEstado().equals("UNSET")){
				holder.message.setText("");
				holder.add_btn.setText(getString(R.string.add));
			}else{
				if(holder.friend.getEstado().equals("PENDIENTE")){
					holder.message.setText(getString(R.string.request_sent));
					// Views are recycled, so bind restores the button's visibility and enabled
					// state before this branch hides it.
					holder.add_btn.setVisibility(View.GONE);
				}else{
					holder.message.setText("");
					holder.add_btn.setText(getString(R.string.accept));
				}
			}

			// A null or empty avatar name falls back to a bundled image; otherwise e.g. avatar
			// "x.png" loads s3 + "/avatars/x.png", decoded as RGB_565 to use less memory per
			// pixel.
			if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")){
				Picasso.get().load(s3+"/avatars/"+item.getUser().getProfile().getAvatar())
					.placeholder(R.drawable.ic_timelapse_white_48dp)
					.error(R.drawable.ic_person_white_48dp)
					.config(Bitmap.Config.RGB_565)
					.fit().centerCrop()
					.into(holder.avatar);
			}else{
				// Only "m" picks the male image; any other gender value gets the female one.
				if(item.getUser().getProfile().getGender().equals("m")) {
					Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
				}else{
					Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
				}
			}

			holder.item.setOnClickListener((View view)->{
                // The tapped Friend is stored on the application object before the dialog is
                // shown, and the dialog gets no arguments here.
                unomas.currentFriend = item;
                ViewFriendFragment viewFriendDialog = new ViewFriendFragment();
                viewFriendDialog.show(fm, "view_friend");
			});

			holder.add_btn.setTag(holder);

			holder.add_btn.setOnClickListener((View view)->{
				ViewHolder vh = (ViewHolder) view.getTag();
				// Disabled first so a second tap can't send the same request twice; the callbacks
				// re-enable it only on errors.
				vh.add_btn.setEnabled(false);
				String btnText = vh.add_btn.getText().toString();
				// The label decides the action: text equal to R.string.add sends a new request,
				// and any other label goes to confirmFriend.
				if(btnText.equals(getString(R.string.add))){
					addFriend(vh);
				}else{
					confirmFriend(vh);
				}
			});
		}

			/**
			 * Holds the row's views plus friend, the model last bound to this row, which the
			 * request parameters read.
			 */
			class ViewHolder{
				RelativeLayout item;
				TextView name;
				TextView message;
				Button add_btn;
				ImageView avatar;

				// Modelos
				Friend friend;
			}
		}

}
