/*
 * Shows the current business's employees as a list, each with a checkbox for whether it receives
 * orders, and lets a tap flip that flag on the server. onCreate loads the auth token and the two
 * base URLs, and onViewCreated hands mItemList to the adapter. The interaction listener pages
 * through the receivers endpoint with limit and skip, clearing the list on refresh and appending
 * on later pages. A tap posts the inverted flag behind a blocking progress dialog and, on success,
 * reloads from the first page. Every request is tagged with the fragment so onDestroy can cancel
 * it.
 */
package ec.unomas.app.biz.orders;

import android.app.ProgressDialog;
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

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.PedidoUser;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedidosConfigFragment extends RecyclerFragment<PedidoUser> {
	/**
	 * Rows shown by the list. Responses change this list in place and then notify the header
	 * adapter, so it must stay the same instance that onViewCreated gives to the origin adapter.
	 */
	private List<PedidoUser> mItemList = new ArrayList<>();
	SessionManager session;
	/**
	 * Base for image URLs, read from a string resource; bind appends /photos/ or /avatars/ and a
	 * file name.
	 */
	private String s3 = "";
	private FragmentManager fm;
	/**
	 * Page size sent to the server and also the last-page test: a reply with fewer rows than this
	 * ends paging.
	 */
	private int limit = 20;
	/**
	 * Offset of the next page. requestRefresh resets it to 0 and each OK page adds limit, giving
	 * 0, 20, 40 and so on.
	 */
	private int skip = 0;
	private UNOMAS unomas;
	private String host;
	private ProgressDialog progressDialog;
	/**
	 * Holds only the auth token set in onCreate, which every request sends as the token param.
	 */
	private User usuario = new User();

	public PedidosConfigFragment() {
		// Required empty public constructor
	}

	public static PedidosConfigFragment newInstance() {
		PedidosConfigFragment fragment = new PedidosConfigFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object supplies myBiz, whose id goes into every request URL.
		unomas = (UNOMAS)getActivity().getApplication();
		session = new SessionManager(getActivity().getApplicationContext());
		HashMap<String, String> user =  session.getUserDetails();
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
		// This screen's pending requests are cancelled, so no reply reaches the closed fragment.
		HelperUtil.getRequestQueue(getContext()).cancelAll(this);
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fm = getActivity().getSupportFragmentManager();
		// Binding the fragment's own list here lets later responses fill it without giving the
		// adapter a new list.
		getOriginAdapter().setItemList(mItemList);
		getHeaderAdapter().notifyDataSetChanged();
		getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
	}

	@Override public RecyclerListAdapter createAdapter() {
		return new RecyclerListAdapter() {
			{
				// Every PedidoUser item is drawn with an ItemViewHolder built from the row's
				// parent view.
				addViewType(PedidoUser.class, ItemViewHolder::new);
			}
		};
	}

	class ItemViewHolder extends RecyclerListAdapter.ViewHolder<PedidoUser> {
		private final ViewHolder holder = new ViewHolder();

		ItemViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(getActivity()).inflate(R.layout.list_pedidos_users, parent, false));
			holder.item = itemView.findViewById(R.id.item);
			holder.name = itemView.findViewById(R.id.name);
			holder.photo = itemView.findViewById(R.id.photo);
			holder.receives_btn = itemView.findViewById(R.id.receives_btn);
		}

		@Override
		public void bind(PedidoUser pedidoUser, int position) {
			holder.pedidoUser = pedidoUser;

			holder.name.setText(pedidoUser.getEmployee().getUser().getFullname());
			String photo_url = "";

			// Image choice order: the employee photo under /photos, then the profile avatar under
			// /avatars, then a bundled avatar chosen by gender. An empty string means "not set", as
			// does a null avatar; a null photo would throw here.
			if(!pedidoUser.getEmployee().getPhoto().equals("")) {
				photo_url = s3 + "/photos/" + pedidoUser.getEmployee().getPhoto();
			}else{
				if(pedidoUser.getEmployee().getUser().getProfile().getAvatar() != null && !pedidoUser.getEmployee().getUser().getProfile().getAvatar().equals("")){
					photo_url = s3 + "/avatars/" + pedidoUser.getEmployee().getUser().getProfile().getAvatar();
				}
			}

			if(!photo_url.equals("")) {
				// RGB_565 uses two bytes per pixel instead of four, and fit waits for the
				// ImageView's measured size before decoding; the placeholder shows while loading
				// and the error drawable if the download fails.
				Picasso.get().load(photo_url)
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.ic_person_white_48dp)
						.config(Bitmap.Config.RGB_565)
						.fit()
						.centerCrop()
						.into(holder.photo);
			}else{
				int placeholder ;
				// Any gender other than exactly "m", including "M" or an empty string, gets the
				// female avatar; a null gender would throw.
				if(pedidoUser.getEmployee().getGender().equals("m")) {
					placeholder = R.mipmap.avatar_male;
				}else{
					placeholder = R.mipmap.avatar_female;
				}
				Picasso.get().load(placeholder).into(holder.photo);
			}

			// The icon shows the flag as last fetched; a tap does not change it locally, only the
			// reload after a successful save does.
			if(pedidoUser.isReceives()){
				holder.receives_btn.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_box_white_24));
			}else{
				holder.receives_btn.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_box_outline_blank_white_24));
			}
			// The lambda captures this row's item, so a recycled holder gets a new listener on
			// each bind. A checked row sends receives=false, an unchecked one receives=true.
			holder.item.setOnClickListener( v -> { allowEmployee(pedidoUser); });
		}

		class ViewHolder {
			PedidoUser pedidoUser;
			TextView name;
			ImageView photo;
			ImageView receives_btn;
			RelativeLayout item;
		}
	}

	@Override
	protected InteractionListener createInteraction() {
		return new ItemInteractionListener();
	}

	/**
	 * Runs a first-page fetch through a fresh ItemInteractionListener; allowEmployee calls it
	 * after a successful toggle.
	 */
	public void reload() {
		new ItemInteractionListener().requestRefresh();
	}

	private class ItemInteractionListener extends InteractionListener {
		@Override
		public void requestRefresh() {
			skip = 0; //reset;

			RequestQueue queue = HelperUtil.getRequestQueue(getContext());
			String url = host + "business/"+unomas.myBiz.getId()+"/orders/receivers";
			Log.e("URL", url);

			// Top-level values are copied into a string map, so the nested "employees" array
			// arrives as JSON text and is parsed again below.
			StringRequest strReq = new StringRequest(Request.Method.POST, url,
					response -> {
						try {
							JSONObject json = new JSONObject(response);
							Iterator<String> keys = json.keys();
							Map<String, String> data = new HashMap<>();
							while(keys.hasNext()) {
								String key = keys.next();
								data.put(key, json.getString(key));
							}

							// A missing "status" key is handled as a failure.
							if("OK".equals(data.get("status"))) {
								// skip advances only on an OK reply, so after a failure the same
								// offset is asked for again.
								skip = skip + limit;
								JSONArray objetos = new JSONArray(data.get("employees"));
								List<PedidoUser> result = fillList(objetos);
								// Clearing before addAll makes a refresh replace the rows rather
								// than extend them.
								mItemList.clear();
								mItemList.addAll(result);
								getHeaderAdapter().notifyDataSetChanged();
								// With limit 20, a page of 7 rows ends paging through
								// requestComplete; a full page of 20 calls the base requestMore,
								// since more rows may follow.
								if( objetos.length() < limit) {
									// super here is InteractionListener, because the lambda
									// belongs to requestRefresh and not to the anonymous request
									// class.
									super.requestComplete();
								}else{
									super.requestMore();
								}
							}else{
								super.requestFailure();
								Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							super.requestFailure();
							Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
						}
					}, error -> {
						super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}) {
				@Override
				protected Map<String, String> getParams() {
					// Volley calls this when it builds the request body, so skip is read at send
					// time; after a refresh it is 0.
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));

					// Keep the auth token out of the log
					Map<String, String> logged = new HashMap<>(params);
					logged.remove("token");
					Log.e("PARAMS", logged.toString());
					return params;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			// The tag matches cancelAll(this) in onDestroy; a bare this inside the listener would
			// be the listener, hence the qualified fragment reference.
			strReq.setTag(PedidosConfigFragment.this);
			queue.add(strReq);
		}

		@Override
		public void requestMore() {
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());
			String url = host + "business/"+unomas.myBiz.getId()+"/orders/receivers";

			StringRequest strReq = new StringRequest(Request.Method.POST, url,
					response -> {
						try {
							JSONObject json = new JSONObject(response);
							Iterator<String> keys = json.keys();
							Map<String, String> data = new HashMap<>();
							while(keys.hasNext()) {
								String key = keys.next();
								data.put(key, json.getString(key));
							}
							if("OK".equals(data.get("status"))) {
								skip = skip + limit;
								JSONArray objetos = new JSONArray(data.get("employees"));
								List<PedidoUser> result = fillList(objetos);
								// Unlike requestRefresh, this appends. Example: after a first page
								// of 20, skip is 20; a second page of 5 gives 25 rows, skip
								// becomes 40, and requestComplete ends paging.
								mItemList.addAll(result);
								getHeaderAdapter().notifyDataSetChanged();
								if( objetos.length() < limit) {
									super.requestComplete();
								}else{
									super.requestMore();
								}
							}else{
								super.requestFailure();
								Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							super.requestFailure();
							Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
						}
					}, error -> {
						super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					params.put("limit", String.valueOf(limit));
					// skip already holds the offset left by the previous OK page, so it is not
					// reset here.
					params.put("skip", String.valueOf(skip));

					return params;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			strReq.setTag(PedidosConfigFragment.this);
			queue.add(strReq);
		}
	}

	/**
	 * Converts the "employees" array into PedidoUser objects. Each nested object arrives as a
	 * string through getString and is parsed again. An element that fails to parse is skipped and
	 * the rest are still returned.
	 */
	private List<PedidoUser> fillList(JSONArray objetos) {
		Map<String, String> pedidoMap, employeeMap, userMap;
		List<PedidoUser> result = new ArrayList<>();
		for(int i = 0; i < objetos.length(); i++) {
			try {
				JSONObject json = objetos.getJSONObject(i);
				Iterator<String> keys = json.keys();
				pedidoMap = new HashMap<>();
				while(keys.hasNext()) {
					String key = keys.next();
					pedidoMap.put(key, json.getString(key));
				}
				PedidoUser pedidoUser = new PedidoUser();
				// parseBoolean gives true only for "true" in any letter case; a missing key or any
				// other text gives false.
				pedidoUser.setReceives(Boolean.parseBoolean(pedidoMap.get("receives")));

				JSONObject jsonEmployee = new JSONObject(pedidoMap.get("employee"));
				Iterator<String> keysEmployee = jsonEmployee.keys();
				employeeMap = new HashMap<>();
				while(keysEmployee.hasNext()) {
					String key = keysEmployee.next();
					employeeMap.put(key, jsonEmployee.getString(key));
				}
				Employee employee = new Employee();
				employee.setId(employeeMap.get("id"));
				employee.setCargo(employeeMap.get("cargo"));
				employee.setPhoto(employeeMap.get("photo"));
				employee.setGender(employeeMap.get("gender"));

				JSONObject jsonUser = new JSONObject(employeeMap.get("user"));
				Iterator<String> keysUser = jsonUser.keys();
				userMap = new HashMap<>();
				while(keysUser.hasNext()) {
					String key = keysUser.next();
					userMap.put(key, jsonUser.getString(key));
				}
				User user = new User();
				Profile profile = new Profile();
				// This id is what allowEmployee later sends as user_id.
				user.setId(userMap.get("id"));
				user.setFirstName(userMap.get("first_name"));
				user.setLastName(userMap.get("last_name"));
				// Only the avatar is kept in the profile; bind uses it as the second image choice
				// after the employee photo.
				profile.setAvatar(userMap.get("avatar"));

				user.setProfile(profile);
				employee.setUser(user);
				pedidoUser.setEmployee(employee);
				result.add(pedidoUser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void showProgress(String message){
		// Each call builds a new dialog and overwrites the field; the response handlers dismiss
		// whichever dialog the field holds at that time.
		progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		// Neither back nor an outside touch closes it, so the list stays blocked until the save
		// reply arrives.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void allowEmployee(PedidoUser pedidoUser) {
		showProgress(getResources().getString(R.string.saving));

		String url = "";
		url = host + "business/"+unomas.myBiz.getId()+"/orders/receivers/allow";
		Log.e("URL", url);

		RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
		// Post params to be sent to the server
		StringRequest strReq = new StringRequest(Request.Method.POST, url,
				response -> {
					// Dismissed before parsing so the dialog closes on every reply, including one
					// that fails to parse.
					progressDialog.dismiss();
					try {
						JSONObject json = new JSONObject(response);
						Iterator<String> keys = json.keys();
						Map<String, String> data = new HashMap<>();
						while (keys.hasNext()) {
							String key = keys.next();
							data.put(key, json.getString(key));
						}
						if ("OK".equals(data.get("status"))) {
							// The row's flag is not changed locally; refetching from offset 0
							// brings back the saved state.
							reload();
						} else {
							Toast.makeText(getActivity().getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				}, error -> {
					progressDialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("user_id", pedidoUser.getEmployee().getUser().getId());
				// The new value is the inverse of the row's current flag, read when Volley builds
				// the body.
				params.put("receives", String.valueOf(!pedidoUser.isReceives()));

				// Keep the auth token out of the log
				Map<String, String> logged = new HashMap<>(params);
				logged.remove("token");
				Log.e("PARAMS", logged.toString());
				return params;
			}
		};
		// No retries are allowed, so a failed save is not resent and the error toast is shown
		// instead.
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		// Here this is the fragment itself, the same tag that onDestroy cancels.
		strReq.setTag(this);
		queue.add(strReq);
	}

}
