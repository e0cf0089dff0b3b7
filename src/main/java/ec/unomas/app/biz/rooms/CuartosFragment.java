/*
 * Shows the current business's rooms as a paged list, loaded over HTTP with Volley and shown in a
 * RecyclerView. onCreate reads the auth token and base URLs, and onViewCreated hands the shared
 * mItemList to the adapter. ItemInteractionListener POSTs limit and skip to host + "cuartos",
 * turns the JSON into Cuarto objects with fillList, fills mItemList and then tells the base
 * listener whether more pages remain. A long press opens a confirm dialog, and deleteCuarto then
 * POSTs to the destroy endpoint and reloads from the first page.
 */
package ec.unomas.app.biz.rooms;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Cuarto;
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

public class CuartosFragment extends RecyclerFragment<Cuarto> {

	/**
	 * Application object: the fragment registers itself here, and myBiz supplies the biz_id sent
	 * with every list request.
	 */
	private UNOMAS unomas;
	private FragmentActivity activity;
	/**
	 * The same list instance is given to the adapter in onViewCreated, so pages must be cleared
	 * and added in place; assigning a new list would leave the adapter showing the old one.
	 */
	private List<Cuarto> mItemList = new ArrayList<>();
	/**
	 * Base URL for avatar images; bind appends "/avatars/" and the avatar name.
	 */
	private String s3 = "";
	/**
	 * Page size, sent as "limit" and used to decide whether more pages exist.
	 */
	private int limit = 20;
	/**
	 * Offset of the next page, raised by limit after each "OK" page: a refresh sends 0 and leaves
	 * 20, so the next requestMore sends 20 and leaves 40.
	 */
	private int skip = 0;
	/**
	 * API base URL; paths such as "cuartos" are appended with no separator, so it must end with
	 * one.
	 */
	private String host;
	/**
	 * Holds only the auth token, read once in onCreate and sent as "token" with every request.
	 */
	private User usuario = new User();
	SessionManager session;
	/**
	 * Replaced by each showProgress call; only the delete callbacks dismiss it.
	 */
	private ProgressDialog progressDialog;
	public static CuartosFragment newInstance() {
		return new CuartosFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast needs the application class to be UNOMAS; the registration here is undone in
		// onDestroy.
		unomas = (UNOMAS) getActivity().getApplication();
		unomas.cuartosFragment = this;

		activity = getActivity();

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
		// Clears the slot only if it still points at this instance, so a newer fragment that
		// registered later is not unset.
		if (unomas.cuartosFragment == this) {
			unomas.cuartosFragment = null;
		}
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds the adapter to mItemList before any page arrives; results appear when
		// notifyDataSetChanged is called.
		getOriginAdapter().setItemList(mItemList);
		getHeaderAdapter().notifyDataSetChanged();
		getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
	}

	@Override
	public RecyclerListAdapter createAdapter() {
		return new RecyclerListAdapter() {
			{
				addViewType(Cuarto.class, new ViewHolderFactory<ViewHolder>() {
					@Override
					public ViewHolder onCreateViewHolder(ViewGroup parent) {
						return new ItemViewHolder(parent);
					}
				});
			}
		};

	}

	@Override
	protected InteractionListener createInteraction() {
		return new ItemInteractionListener();
	}

	/**
	 * Resets the offset and starts a refresh through a new listener object rather than the one
	 * from createInteraction.
	 */
	public void reload(){
		skip = 0;
		new ItemInteractionListener().requestRefresh();
	}

	/**
	 * Every field is read with getString, so the nested "user" object arrives as JSON text and is
	 * parsed again further down.
	 */
	private List<Cuarto> fillList(JSONArray respuesta){
		// A JSONException skips only the element that caused it; the remaining elements are
		// still parsed.
		List<Cuarto> lista = new ArrayList<>();
		for (int i = 0; i < respuesta.length(); i++) {
			try {
				JSONObject obj = respuesta.getJSONObject(i);
				Iterator<String> keys = obj.keys();
				Map<String, String> registro = new HashMap<>();
				while (keys.hasNext()) {
					String key = keys.next();
					registro.put(key, obj.getString(key));
				}

				Cuarto nuevo_item = new Cuarto();

				nuevo_item.setId(registro.get("id"));
				nuevo_item.setNro(registro.get("nro"));
				nuevo_item.setFrom(registro.get("from"));
				nuevo_item.setUntil(registro.get("until"));
				// parseBoolean is true only for "true" (any case); a missing or other value gives
				// false, so the room is shown as pending.
				nuevo_item.setIsActive(Boolean.parseBoolean(registro.get("is_active")));

				// The user object must be present; a missing "user" key makes this throw and skips
				// this element.
				JSONObject user = new JSONObject(registro.get("user"));
				Iterator<String> userKeys = user.keys();
				Map<String, String> userMap = new HashMap<>();
				while (userKeys.hasNext()) {
					String key = userKeys.next();
					userMap.put(key, user.getString(key));
				}

				User nuevo_user = new User();
				nuevo_user.setId(userMap.get("id"));
				nuevo_user.setUsername(userMap.get("username"));
				Profile profile = new Profile();
				profile.setAvatar(userMap.get("avatar"));
				profile.setGender(userMap.get("gender"));

				nuevo_user.setProfile(profile);

				nuevo_item.setUser(nuevo_user);
				lista.add(nuevo_item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lista;
	}

	/**
	 * The dialog cannot be cancelled by the user, so it stays up until a request callback
	 * dismisses it.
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

	public void deleteCuartoDialog(final Cuarto item){
		new MaterialDialog.Builder(activity)
				.title(R.string.delete_room)
				.content(R.string.confirm_delete_room)
				.positiveText(R.string.delete)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						deleteCuarto(item);
					}
				})
				.negativeText(R.string.cancel)
				.show();

	}

	/**
	 * Sends the token and the room id; on status "OK" the list is reloaded from offset 0 instead
	 * of removing the row locally.
	 */
	public void deleteCuarto(final Cuarto cuarto) {
		showProgress(getResources().getString(R.string.deleting));

		String urlRegistrar = host + "cuartos/destroy";

		Log.e("URL", urlRegistrar);
		RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
		StringRequest sr = new StringRequest(Request.Method.POST, urlRegistrar, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Dismissed before the activity check, so the dialog is closed even when the
				// fragment has been detached.
				progressDialog.dismiss();
				// A reply can arrive after the fragment is detached; getActivity is then null and
				// the Toast calls below would fail.
				if (getActivity() == null) {
					return;
				}
				try {
					JSONObject jsonResponse = new JSONObject(response);
					Iterator<String> keys = jsonResponse.keys();
					Map<String, String> responseMap = new HashMap<>();
					while (keys.hasNext()) {
						String key = keys.next();
						responseMap.put(key, jsonResponse.getString(key));
					}

					if("OK".equals(responseMap.get("status"))){
						reload();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
					} else {
						// Shows the server's own "error" text when status is not "OK".
						Toast.makeText(getActivity().getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
					}


				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not a JSON object is reported as a connection error.
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				progressDialog.dismiss();
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();

				params.put("token", usuario.getAuthToken());
				params.put("cuarto_id", cuarto.getId());

				return params;
			}
		};
		// Zero retries, so Volley does not resend the delete request.
		sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(sr);
	}

	/**
	 * Inflates list_rooms once per holder and caches its views, so bind only sets values and
	 * listeners.
	 */
	class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Cuarto> {

		private final ViewHolder holder = new ViewHolder();

		ItemViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(getActivity()).inflate(R.layout.list_rooms, parent, false));
			holder.item = itemView.findViewById(R.id.item);
			holder.avatar = itemView.findViewById(R.id.avatar);
			holder.username = itemView.findViewById(R.id.username);
			holder.nro = itemView.findViewById(R.id.nro);
			holder.from = itemView.findViewById(R.id.from_txt);
			holder.until = itemView.findViewById(R.id.until_txt);
			holder.pending = itemView.findViewById(R.id.pending);
		}

		@Override
		public void bind(final Cuarto item, int position) {
			holder.cuarto = item;
			holder.username.setText(item.getUser().getUsername());
			holder.nro.setText(String.valueOf(item.getNro()));
			holder.from.setText(getResources().getString(R.string.from) + ": " + item.getFrom());
			holder.until.setText(getResources().getString(R.string.until) + ": " + item.getUntil());

			// A null or empty avatar name falls back to a bundled image chosen by gender: "m"
			// gives the male one and any other value the female one.
			if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
				// Loads from the s3 host; RGB_565 uses less memory per pixel than the default
				// config, and fit/centerCrop scale the image to the ImageView.
				Picasso.get()
						.load(s3 + "/avatars/" + item.getUser().getProfile().getAvatar())
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.ic_person_white_48dp)
						.config(Bitmap.Config.RGB_565)
						.fit()
						.centerCrop()
						.into(holder.avatar);
			} else {
				if(item.getUser().getProfile().getGender().equals("m")){
					Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
				} else {
					Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
				}
			}

			// The "pending" label is shown only for rooms that are not active.
			if(item.getIsActive()){
				holder.pending.setVisibility(View.GONE);
			} else {
				holder.pending.setVisibility(View.VISIBLE);
			}

			holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only active rooms open ViewRoomActivity, which gets the room id and its
					// number as the title; inactive rooms show a not-confirmed message instead.
					if(item.getIsActive()) {
						Intent intent = new Intent(activity.getApplicationContext(), ViewRoomActivity.class);
						intent.putExtra("cuarto_id", item.getId());
						intent.putExtra("title", String.valueOf(item.getNro()));
						startActivity(intent);
					} else {
						Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.not_confirmed), Toast.LENGTH_SHORT).show();
					}
				}
			});

			holder.item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					deleteCuartoDialog(item);
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});
		}

		class ViewHolder {
			RelativeLayout item;
			ImageView avatar;
			TextView nro;
			TextView username;
			TextView from;
			TextView until;
			TextView pending;

			Cuarto cuarto;
		}
	}

	/**
	 * Both methods build the same POST and differ only in whether skip is reset and whether
	 * mItemList is cleared first. Each outcome is reported to the base InteractionListener through
	 * requestComplete, requestMore or requestFailure.
	 */
	private class ItemInteractionListener extends InteractionListener {
		@Override
		public void requestRefresh() {
			// A refresh always starts from offset 0.
			skip = 0;
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());


			final String registrar_url = host + "cuartos";

			Log.e("URL", registrar_url);

			final StringRequest sr = new StringRequest(Request.Method.POST, registrar_url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// Ignores replies that arrive after the fragment is detached, since the Toast
					// and resource calls need an activity.
					if (getActivity() == null) {
						return;
					}
					try {
						JSONObject jsonResponse = new JSONObject(response);
						Iterator<String> keys = jsonResponse.keys();
						Map<String, String> responseMap = new HashMap<>();
						while (keys.hasNext()) {
							String key = keys.next();
							responseMap.put(key, jsonResponse.getString(key));
						}

						if ("OK".equals(responseMap.get("status"))) {
							// The parameters for this request were read before it was sent, so
							// raising skip here only affects the next requestMore.
							skip = skip + limit;
							// "cuartos" was stored as text by getString and is parsed again into
							// an array.
							JSONArray cuartos = new JSONArray(responseMap.get("cuartos"));
							List<Cuarto> lista = fillList(cuartos);
							// A refresh replaces the whole list, but in place, so the adapter's
							// list reference stays valid.
							mItemList.clear();
							mItemList.addAll(lista);
							getHeaderAdapter().notifyDataSetChanged();
							// A page shorter than limit is taken as the last page: 20 rows give
							// requestMore and 13 rows give requestComplete. The raw array length
							// is used, so elements dropped by fillList do not end paging early.
							if(cuartos.length()<limit){
								ItemInteractionListener.super.requestComplete();
							}else{
								ItemInteractionListener.super.requestMore();
							}
						} else {
							// A status other than "OK" is a failure, and the server's "error" text
							// is shown.
							ItemInteractionListener.super.requestFailure();
							Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
						ItemInteractionListener.super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}

				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (getActivity() == null) {
						return;
					}
					ItemInteractionListener.super.requestFailure();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}

			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					// unomas.myBiz must be set before any list request is built.
					params.put("biz_id", unomas.myBiz.getId());
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));

					// the auth token is kept out of the log
					Map<String, String> logged = new HashMap<>(params);
					logged.remove("token");
					Log.e("PARAMS", logged.toString());

					return params;
				}
			};

			// Default timeout with zero retries, so a slow reply is reported as a failure and no
			// second request is sent.
			sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			queue.add(sr);
		}

		@Override
		public void requestMore() {
			// Unlike requestRefresh, this keeps the current offset and appends the next page.
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());


			final String registrar_url = host + "cuartos";

			final StringRequest sr = new StringRequest(Request.Method.POST, registrar_url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					if (getActivity() == null) {
						return;
					}
					try {
						JSONObject jsonResponse = new JSONObject(response);
						Iterator<String> keys = jsonResponse.keys();
						Map<String, String> responseMap = new HashMap<>();
						while (keys.hasNext()) {
							String key = keys.next();
							responseMap.put(key, jsonResponse.getString(key));
						}

						if ("OK".equals(responseMap.get("status"))) {
							JSONArray cuartos = new JSONArray(responseMap.get("cuartos"));
							List<Cuarto> lista = fillList(cuartos);
							// Advances the offset only after the page has been parsed without a
							// JSONException.
							skip = skip + limit;
							// Appends instead of clearing, so earlier pages stay in the list.
							mItemList.addAll(lista);
							getHeaderAdapter().notifyDataSetChanged();
							if(cuartos.length()<limit){
								ItemInteractionListener.super.requestComplete();
							}else{
								ItemInteractionListener.super.requestMore();
							}
						} else {
							ItemInteractionListener.super.requestFailure();
							Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
						ItemInteractionListener.super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}

				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (getActivity() == null) {
						return;
					}
					ItemInteractionListener.super.requestFailure();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}

			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					params.put("biz_id", unomas.myBiz.getId());
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));

					return params;
				}
			};

			sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			queue.add(sr);
		}
	}

}
