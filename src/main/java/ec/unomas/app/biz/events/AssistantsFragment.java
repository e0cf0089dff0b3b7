/*
 * Shows the attendees (tickets sold) of the event held in the application's currentEvent field as
 * a paged list, and shows one ticket's billing details on demand. ItemInteractionListener POSTs
 * the auth token, page limit, offset and business id to the event's tickets endpoint, fillList
 * turns the reply into Ticket objects, and they go into mItemList, the list the adapter displays.
 * Tapping a row sends that ticket's transaction hash to searchHash, which rebuilds a Transaction
 * from a nested JSON reply and passes it to showTransactionBox. Tapping an avatar opens
 * ViewAttendeeFragment instead. Paging state (skip, limit) and the application fields
 * currentEvent, myBiz and currentTicket are shared by all these paths.
 */
package ec.unomas.app.biz.events;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ViewAttendeeFragment;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Ticket;
import ec.unomas.app.models.Transaction;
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

public class AssistantsFragment extends RecyclerFragment<Ticket> {

    SessionManager session;
    /**
     * Application object whose currentEvent and myBiz must be set before any request is built,
     * because the URL and the biz_id parameter read them without a null check.
     */
    private UNOMAS unomas;

    /**
     * The one list handed to the adapter in onViewCreated; a refresh clears and refills it and
     * paging appends to it, so it must never be replaced by another instance.
     */
    private List<Ticket> mItemList = new ArrayList<>();
	/**
	 * Taken from the activity in onViewCreated and used by the avatar click to show the attendee
	 * dialog.
	 */
	private FragmentManager fm;

    private String host;
    /**
     * Base URL for remote images; an avatar URL is this value plus "/avatars/" plus the file name
     * from the profile.
     */
    private String s3 = "";
    /**
     * Page size sent as "limit", also the cutoff that decides whether more pages exist: e.g. 20
     * rows back means try again, 12 rows means the list is complete.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip": 0 on refresh, then raised by limit after each successful page, so the
     * second page asks for skip=20.
     */
    private int skip = 0;
	private FragmentActivity activity;
	/**
	 * Holds only the auth token copied from the session; it is sent as the "token" parameter of
	 * every request.
	 */
	private User usuario = new User();

	public static AssistantsFragment newInstance() {
		return new AssistantsFragment();
	}

	/**
	 * Must run before any request, since host, s3 and the token are unset until here; the activity
	 * is cached so that later listeners can reach it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        unomas = ((UNOMAS) this.getActivity().getApplication());
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = this.getString(R.string.api_url);
        this.activity = this.getActivity();

	}

	@Override
	protected RecyclerView.LayoutManager onCreateLayoutManager() {
		return new LinearLayoutManager(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Binds mItemList to the adapter and stores the fragment manager; this relies on onCreate
	 * having already cached the activity.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.fm = this.activity.getSupportFragmentManager();
		getOriginAdapter().setItemList(mItemList);
		getHeaderAdapter().notifyDataSetChanged();
		getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
	}

	/**
	 * Registers ItemViewHolder for Ticket items through an instance initializer, so each Ticket in
	 * the list is drawn with the list_assistants row layout.
	 */
	@Override
	public RecyclerListAdapter createAdapter() {
		return new RecyclerListAdapter() {
			{
				addViewType(Ticket.class, new RecyclerListAdapter.ViewHolderFactory<RecyclerListAdapter.ViewHolder>() {

					@Override
					public RecyclerListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
						return new ItemViewHolder(viewGroup);
					}
				});
			}
		};
	}

	/**
	 * Row view for one ticket; it looks its views up once at creation and reuses them in every
	 * bind.
	 */
	class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Ticket> {

		class ViewHolder {
			RelativeLayout item;
			RoundedImageView avatar;
			TextView name;
			TextView total;
			TextView entradas;
		}

		private final ViewHolder holder = new ViewHolder();

		ItemViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(getActivity()).inflate(R.layout.list_assistants, parent, false));

			holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
			holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
			holder.name = (TextView) itemView.findViewById(R.id.name);
			holder.total = (TextView) itemView.findViewById(R.id.total);
			holder.entradas = (TextView) itemView.findViewById(R.id.entradas);

		}

		@Override
		public void bind(final Ticket item, int position) {

			holder.name.setText(item.getUser().getFullname());

			// A total of zero or less hides the amount; e.g. 1234.5 becomes "$ 1,234.50 USD", with
			// the grouping mark taken from the default locale.
			if (item.getTotal() > 0){
                holder.total.setVisibility(View.VISIBLE);
				holder.total.setText("$ " + String.format("%,.2f",item.getTotal()) + " USD");
            }else {
                holder.total.setVisibility(View.GONE);
            }


			// The count picks the singular string only when it is exactly 1, so 0 and 3 both use
			// the plural, e.g. "3 " plus the upper-cased plural string.
			if (item.getCantidad() == 1){
                holder.entradas.setText(String.valueOf(item.getCantidad()) + " " + getResources().getString(R.string.entrada).toUpperCase());
            }else {
                holder.entradas.setText(String.valueOf(item.getCantidad()) + " " + getResources().getString(R.string.entradas).toUpperCase());
            }

			// A null or empty avatar name falls through to the local person icon; loading that
			// icon through Picasso into the same view replaces any remote load left pending from
			// the row's earlier use.
			if (item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
				Picasso.get()
					.load(s3+"/avatars/"+item.getUser().getProfile().getAvatar())
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.ic_person_white_48dp)
					.config(Bitmap.Config.RGB_565)
					.fit()
					.centerCrop()
					.into(holder.avatar);
			}else{
				Picasso.get()
				.load(R.drawable.ic_person_white_48dp)
				.into(holder.avatar);
			}

			// The dialog gets no arguments; the tapped ticket is left in the application-wide
			// currentTicket field just before the dialog is shown.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					unomas.currentTicket = item;
					ViewAttendeeFragment viewAttendeeFragment = new ViewAttendeeFragment();
					viewAttendeeFragment.show(fm, "view_attendee");
				}
			});

			// Looks up the ticket's full transaction by the hash that fillList filled from
			// transaction_id.
			holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchHash(item.getHash());
				}
			});
		}

	}

	@Override
	protected RecyclerFragment<Ticket>.InteractionListener createInteraction() {
		return new ItemInteractionListener();
	}

	/**
	 * Inner class, so it reads and changes the fragment's skip, limit and mItemList directly; the
	 * requestComplete, requestMore and requestFailure calls through super reach the base listener,
	 * not the overrides here.
	 */
	private class ItemInteractionListener extends RecyclerFragment<Ticket>.InteractionListener {

		@Override
		public void requestRefresh() {
			skip = 0;

			RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
			String url = host + "events/" + unomas.currentEvent.getId() + "/tickets";
            Log.e("URL", url);
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reply can arrive after the fragment is detached; without a host
						// activity, building a Toast or reading resources would fail, so the reply
						// is dropped.
						if (getActivity() == null) {
							return;
						}
						try {
							JSONObject json = new JSONObject(response);

							// Flattens the top-level object into strings; getString turns nested
							// arrays and objects into their JSON text, which is why tickets is
							// parsed again below.
							Iterator<String> keys = json.keys();
							Map<String,String> data = new HashMap<>();
							while( keys.hasNext() ){
								String key = keys.next();
								data.put(key, json.getString(key));
							}

							// Only an exact "OK" status counts as success; a missing status goes
							// to the failure branch.
							if (("OK".equals(data.get("status")))) {
								// The offset moves forward before the page is processed, so the
								// next requestMore continues after these rows.
								skip = skip + limit;

								JSONArray tickets = new JSONArray(data.get("tickets"));

								List<Ticket> list = fillList(tickets);

								// Clearing first keeps the rows of an earlier load from staying
								// after a refresh.
								mItemList.clear();
								mItemList.addAll(list);
								getHeaderAdapter().notifyDataSetChanged();

								// A short page marks the end of the list; a full page calls the
								// base requestMore, not this class's override, so no fetch starts
								// from here.
								if (list.size() < limit) {
									ItemInteractionListener.super.requestComplete();
								}else{
									ItemInteractionListener.super.requestMore();
								}

							} else {
								ItemInteractionListener.super.requestFailure();
								// Shows the server's "error" text; if that key is absent the text
								// is null.
								Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e) {
							// Malformed JSON is treated like a failed request and shows the
							// generic connection error.
							e.printStackTrace();
							ItemInteractionListener.super.requestFailure();
							Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
						}
					}
				},

				new Response.ErrorListener() {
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
						params.put("limit", String.valueOf(limit));
						params.put("skip", String.valueOf(skip));
						params.put("biz_id", unomas.myBiz.getId());
						return params;
					}

				};

			// Default timeout with zero retries and no backoff, so each page request is tried only
			// once.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
			requestQueue.add(stringRequest);
		}

		@Override
		public void requestMore() {

			RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
			String url = host + "events/" + unomas.currentEvent.getId() + "/tickets";
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (getActivity() == null) {
							return;
						}
						try {

							JSONObject json = new JSONObject(response);

							Iterator<String> keys = json.keys();
							Map<String,String> data = new HashMap<>();
							while( keys.hasNext() ){
								String key = keys.next();
								data.put(key, json.getString(key));
							}

							if (("OK".equals(data.get("status")))) {
								skip = skip + limit;
								JSONArray tickets = new JSONArray(data.get("tickets"));

								List<Ticket> list = fillList(tickets);
								mItemList.addAll(list);
								getHeaderAdapter().notifyDataSetChanged();

								if (list.size() < limit) {
									ItemInteractionListener.super.requestComplete();
								}else{
									ItemInteractionListener.super.requestMore();
								}

							} else {
								ItemInteractionListener.super.requestFailure();
								Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							ItemInteractionListener.super.requestFailure();
							Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
						}
					}
				},

				new Response.ErrorListener() {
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
						params.put("limit", String.valueOf(limit));
						params.put("skip", String.valueOf(skip));
						params.put("biz_id", unomas.myBiz.getId());
						return params;
					}

				};

			stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
			requestQueue.add(stringRequest);

		}
	}

	/**
	 * Builds one Ticket per array element, with its user, profile and city, and links each ticket
	 * to the current event.
	 */
	private List<Ticket> fillList(JSONArray tickets){
		List<Ticket> list = new ArrayList<>();

		try {

			// A JSONException at any element stops the loop; the catch below returns the tickets
			// built up to that point.
			for (int i=0; i < tickets.length() ; i ++){

				JSONObject json             = tickets.getJSONObject(i);

				Iterator<String> keys   = json.keys();
				Map<String,String> data = new HashMap<>();
				while( keys.hasNext() ){
					String key = keys.next();
					data.put(key, json.getString(key));
				}

				Ticket ticket = new Ticket();
				ticket.setId(data.get("id"));
				// cantidad and total come back as strings from the flattening and are parsed here;
				// e.g. "2" and "15.00" give 2 and 15.0.
				ticket.setCantidad(Integer.parseInt(data.get("cantidad")));
				ticket.setTotal(Double.parseDouble(data.get("total")));
				ticket.setHash(data.get("transaction_id"));

				// The user object was flattened into JSON text above, so it is parsed again before
				// its fields are read.
				JSONObject json2 = new JSONObject(data.get("user"));
				Iterator<String> keys2   = json2.keys();
				Map<String,String> data2 = new HashMap<>();
				while( keys2.hasNext() ){
					String key = keys2.next();
					data2.put(key, json2.getString(key));
				}

				User user = new User();
				user.setId(data2.get("id"));
				user.setFirstName(data2.get("first_name"));
				user.setLastName(data2.get("last_name"));
				user.setEmail(data2.get("email"));
				Profile profile = new Profile();
				profile.setAvatar(data2.get("avatar"));
				profile.setPhone(data2.get("phone"));
				profile.setAddress(data2.get("address"));
				// Only the city name is known here, so a City is built that holds just that name.
				City city = new City();
				city.setName(data2.get("city"));
				profile.setCity(city);
				user.setProfile(profile);
				ticket.setUser(user);

				// Every ticket in the list shares the one event object from the application state.
				ticket.setEvent(unomas.currentEvent);

				list.add(ticket);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Starts a refresh through a fresh listener; since it is an inner class, it resets and moves
	 * the fragment's own skip and list.
	 */
	public void reload(){
		(new AssistantsFragment.ItemInteractionListener()).requestRefresh();
	}

	/**
	 * Fetches one ticket's transaction by hash and, on success, shows it in a dialog; failure
	 * shows a Toast only, without calling any listener.
	 */
	public void searchHash(String hash) {

		String url = host + "wallet/transactions/tickets";
        Log.e("URL", url);
		RequestQueue requestQueue = HelperUtil.getRequestQueue(this.getActivity());
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (getActivity() == null) {
						return;
					}
					try {
						JSONObject json = new JSONObject(response);

						Iterator<String> keys = json.keys();
						Map<String,String> data = new HashMap<>();
						while( keys.hasNext() ){
							String key = keys.next();
							data.put(key, json.getString(key));
						}

						if (("OK".equals(data.get("status")))) {

							// The reply nests as transaction, then ticket, then user and then
							// client, with event under ticket; each level is flattened to strings
							// and parsed again in turn.
							JSONObject json2 = new JSONObject(data.get("transaction"));

							Iterator<String> keys2 = json2.keys();
							Map<String,String> data2 = new HashMap<>();
							while( keys2.hasNext() ){
								String key = keys2.next();
								data2.put(key, json2.getString(key));
							}
							Transaction transaction = new Transaction();
							transaction.setType(data2.get("type"));
							transaction.setSource((data2.get("source")));

							JSONObject json3 = new JSONObject(data2.get("ticket"));

							Iterator<String> keys3 = json3.keys();
							Map<String,String> data3 = new HashMap<>();
							while( keys3.hasNext() ){
								String key = keys3.next();
								data3.put(key, json3.getString(key));
							}
							Ticket ticket = new Ticket();
							ticket.setId(data3.get("id"));
							// As in fillList, numeric fields arrive as strings; e.g. "3" gives a
							// count of 3.
							ticket.setCantidad(Integer.parseInt(data3.get("cantidad")));
							ticket.setTotal(Double.parseDouble(data3.get("total")));

							//Usuario
							JSONObject json4 = new JSONObject(data3.get("user"));

							Iterator<String> keys4 = json4.keys();
							Map<String,String> data4 = new HashMap<>();
							while( keys4.hasNext() ){
								String key = keys4.next();
								data4.put(key, json4.getString(key));
							}
							User user = new User();
							user.setId(data4.get("id"));
							user.setFirstName((data4.get("first_name")));
							user.setLastName((data4.get("last_name")));

							Profile profile = new Profile();
							profile.setAvatar(data4.get("avatar"));
							user.setProfile(profile);

							//Datos de cliente
							JSONObject json5 = new JSONObject(data4.get("client"));

							Iterator<String> keys5 = json5.keys();
							Map<String,String> data5 = new HashMap<>();
							while( keys5.hasNext() ){
								String key = keys5.next();
								data5.put(key, json5.getString(key));
							}

							Cliente cliente = new Cliente();
							City city = new City();
							city.setName(data5.get("city"));
							cliente.setCity(city);
							cliente.setRazonSocial(data5.get("razon_social"));
							cliente.setTipoidentificacionId(data5.get("tipoidentificacion_id"));
							cliente.setIdentification(data5.get("identification"));
							cliente.setAddress(data5.get("address"));
							cliente.setPhone(data5.get("phone"));
							cliente.setEmail(data5.get("email"));

							user.setClient(cliente);

							ticket.setUser(user);

							//Event
							JSONObject json6 = new JSONObject(data3.get("event"));

							Iterator<String> keys6 = json6.keys();
							Map<String,String> data6 = new HashMap<>();
							while( keys6.hasNext() ){
								String key = keys6.next();
								data6.put(key, json6.getString(key));
							}
							BizEvent event = new BizEvent();
							event.setId(data6.get("id"));
							event.setTitle(data6.get("title"));
							event.setFecha(data6.get("fecha"));
							// The event's entry price is parsed the same way, so it must be
							// numeric text.
							event.setPrecioEntrada(Double.parseDouble(data6.get("precio_entrada")));
							ticket.setEvent(event);

							transaction.setTicket(ticket);

							showTransactionBox(transaction);

						} else {
							// Uses the application context for the Toast; the getActivity check at
							// the top guarantees it is not null here.
							Toast.makeText(getActivity().getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}

				}
			},

			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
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
					params.put("biz_id", unomas.myBiz.getId());
					params.put("hash", hash);
					return params;
				}

			};

		// Zero initial timeout, zero retries and no backoff; the lookup is sent once.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
		requestQueue.add(stringRequest);
	}

	/**
	 * Builds a dialog that the user can close only with the close button, titled with the event
	 * name and filled from the nested ticket, user and client.
	 */
	private void showTransactionBox(Transaction transaction){

		final MaterialDialog transactionBox = new MaterialDialog.Builder(getActivity())
            .title(transaction.getTicket().getEvent().getTitle())
            .customView(R.layout.transaction_ticket, true)
            .cancelable(false)
            .negativeText(R.string.close)
            .build();

        ImageView avatar = (ImageView) transactionBox.findViewById(R.id.avatar);
        // With no avatar name the image view keeps whatever the layout defines.
        if (transaction.getTicket().getUser().getProfile().getAvatar() != null && !transaction.getTicket().getUser().getProfile().getAvatar().equals("")) {
            Picasso.get()
                .load(s3+"/avatars/"+transaction.getTicket().getUser().getProfile().getAvatar())
				.placeholder(R.drawable.ic_timelapse_black_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(avatar);
        }

        TextView name = (TextView) transactionBox.findViewById(R.id.name);
        name.setText(transaction.getTicket().getUser().getFullname().toUpperCase());

		// Billing details are shown only for paid tickets; a zero total hides the whole billing
		// section instead.
		if (transaction.getTicket().getTotal() > 0){
			TextView razon_social_txt = (TextView) transactionBox.findViewById(R.id.razon_social_txt);
			TextView razon_social = (TextView) transactionBox.findViewById(R.id.razon_social);
			razon_social.setText(transaction.getTicket().getUser().getClient().getRazonSocial().toUpperCase());

			TextView identification_txt = (TextView) transactionBox.findViewById(R.id.identification_txt);
			// The identification type picks the labels: "1" gives the business-name and ruc
			// labels, "2" gives name and cedula, "3" gives name and pasaporte; any other value
			// leaves the layout's own labels.
			if (transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("1")) {
				razon_social_txt.setText(getResources().getString(R.string.prompt_razon_social));
				identification_txt.setText(getResources().getString(R.string.ruc));
			} else if (transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("2")) {
				razon_social_txt.setText(getResources().getString(R.string.name));
				identification_txt.setText(getResources().getString(R.string.cedula));
			} else if (transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("3")) {
				razon_social_txt.setText(getResources().getString(R.string.name));
				identification_txt.setText(getResources().getString(R.string.pasaporte));
			}

			TextView identification = (TextView) transactionBox.findViewById(R.id.identification);
			identification.setText(transaction.getTicket().getUser().getClient().getIdentification());


			TextView city = (TextView) transactionBox.findViewById(R.id.city);
			city.setText(transaction.getTicket().getUser().getClient().getCity().getName().toUpperCase());

			TextView address = (TextView) transactionBox.findViewById(R.id.address);
			address.setText(transaction.getTicket().getUser().getClient().getAddress());

			TextView phone = (TextView) transactionBox.findViewById(R.id.phone);
			phone.setText(transaction.getTicket().getUser().getClient().getPhone());

			TextView email = (TextView) transactionBox.findViewById(R.id.email);
			email.setText(transaction.getTicket().getUser().getClient().getEmail());

			TextView cantidad = (TextView) transactionBox.findViewById(R.id.cantidad);
			cantidad.setText(String.valueOf(transaction.getTicket().getCantidad()));

			TextView total = (TextView) transactionBox.findViewById(R.id.total);
			total.setText("$ " + String.format("%,.2f", transaction.getTicket().getTotal()) + " USD");
		}else{
			LinearLayout billing_info = (LinearLayout) transactionBox.findViewById(R.id.billing_info);
			billing_info.setVisibility(View.GONE);
		}

        // Shown only after every field is filled, so the dialog never appears half-filled.
        transactionBox.show();

	}

}
