/*
 * Shows the user's tickets in a paged list, draws a QR code from each ticket's hash, and lets the
 * user pass part of a ticket's quantity to a friend. The list listener posts token, limit and skip
 * to the "tickets" endpoint. fillList parses each reply into tickets, which go into the shared
 * mItemList, and skip moves forward one page per OK reply. Friends load in a background task into
 * amigos_bkp; the send dialog copies them into amigos, which the search box filters in place.
 * Sending is a chain of dialogs: a long press opens the friend picker, a friend tap asks for a
 * quantity, and a password confirm posts to "tickets/send" and reloads the list on success.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Ticket;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging is driven through the InteractionListener that createInteraction returns, with
 * requestRefresh for the first page and requestMore for each page after it.
 */
public class MyTicketsFragment extends RecyclerFragment<Ticket> {
	SessionManager session;

	/**
	 * This one list object is handed to the origin adapter in onViewCreated and then changed in
	 * place by the response handlers. Assigning a new list to this field would leave the adapter
	 * holding the old one.
	 */
	private List<Ticket> mItemList = new ArrayList<>();
	private Handler handler = new Handler();
	/**
	 * Run by filterFriends at once, so the friend list redraws right after the filtered list has
	 * been rebuilt. It touches adapterFriends, which exists only after
	 * showSendTicketBox has run once.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run () {
			adapterFriends.notifyDataSetChanged();
		}
	};
	/**
	 * amigos is the list the friends adapter shows, and filterFriends rebuilds it. amigos_bkp
	 * holds the full result of the last successful LoadFriendsTask and is never filtered, so
	 * clearing the search brings every friend back.
	 */
	private List<Friend> amigos = new ArrayList<>();
	private List<Friend> amigos_bkp = new ArrayList<>();

	/**
	 * limit is both the page size sent to the server and the test for the last page. skip is the
	 * offset of the next page. Example: after two OK replies skip has gone 0, 20, 40.
	 */
	private int limit = 20;
	private int skip = 0;

	private User usuario = new User();

	/**
	 * host is the prefix for the "tickets", "tickets/send" and "friends" endpoints; s3 is the
	 * prefix for avatar paths in the friend list.
	 */
	private String host, s3 = "";
	private FriendsListAdapter adapterFriends;
	/**
	 * These dialogs are kept in fields so later callbacks can close them: sendTicket dismisses
	 * confirmTransactionDialog on an OK reply, and a friend tap dismisses friends_dialog.
	 */
	private MaterialDialog confirmTransactionDialog;
	private MaterialDialog friends_dialog;
	private FragmentManager fm;
	/**
	 * showProgress replaces this on each call; both sendTicket callbacks dismiss it.
	 */
	private ProgressDialog progressDialog;

	public static MyTicketsFragment newInstance() {
		return new MyTicketsFragment();
	}

	/**
	 * Reads the auth token, the profile hash and the base URLs before any request is built. It
	 * also starts loading friends early, so the send dialog has a list to show.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session = new SessionManager(getActivity().getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		usuario.setAuthToken(user.get("auth_token"));
		usuario.getProfile().setHash(user.get("hash"));

		host = getString(R.string.api_url);
		s3 = getString(R.string.s3);

		// The task's result reaches amigos_bkp only in onPostExecute. If the send dialog opens
		// before that, it shows an empty friend list.
		new LoadFriendsTask().execute((Void) null);

		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Every item looked up here is hidden below, so this screen shows none of these actions.
		// findItem returns null for an id that is not in the inflated menu, and setVisible would
		// then throw, so each id here must exist in that menu.
		MenuItem menu_search = menu.findItem(R.id.action_search);
		final MenuItem menu_publications = menu.findItem(R.id.action_add_publication);
		final MenuItem menu_add_friend = menu.findItem(R.id.action_add_friend);
		final MenuItem menu_edit_profile = menu.findItem(R.id.action_edit_profile);
		final MenuItem menu_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
		final MenuItem menu_datos_cliente = menu.findItem(R.id.action_datos_cliente);
		final MenuItem menu_send = menu.findItem(R.id.action_send);
		final MenuItem menu_scann = menu.findItem(R.id.action_scann);
		final MenuItem menu_bank_accounts = menu.findItem(R.id.bank_accounts);
		final MenuItem menu_shipping_addresses = menu.findItem(R.id.shipping_addresses);
		final MenuItem menu_follow = menu.findItem(R.id.follow);
		final MenuItem menu_add_client = menu.findItem(R.id.action_add_client);
		final MenuItem menu_files = menu.findItem(R.id.files);
		final MenuItem menu_listeners = menu.findItem(R.id.action_listeners);
		final MenuItem menu_add_listening = menu.findItem(R.id.action_add_listening);
		final MenuItem menu_add_album = menu.findItem(R.id.action_add_album);
		final MenuItem menu_nearby = menu.findItem(R.id.action_near_me);
		final MenuItem menu_notifications = menu.findItem(R.id.action_notifications);
		final MenuItem menu_chat = menu.findItem(R.id.action_chat);
		final MenuItem menu_topic = menu.findItem(R.id.action_search_topic);
		final MenuItem menu_filter = menu.findItem(R.id.action_filter);
		final MenuItem menu_add_topic = menu.findItem(R.id.action_add_topic);
		final MenuItem menu_advanced_search = menu.findItem(R.id.action_advanced_search);

		menu_advanced_search.setVisible(false);
		menu_add_album.setVisible(false);
		menu_add_listening.setVisible(false);
		menu_listeners.setVisible(false);
		menu_files.setVisible(false);
		menu_add_client.setVisible(false);
		menu_follow.setVisible(false);
		menu_shipping_addresses.setVisible(false);
		menu_bank_accounts.setVisible(false);
		menu_scann.setVisible(false);
		menu_send.setVisible(false);
		menu_suscribir_negocio.setVisible(false);
		menu_datos_cliente.setVisible(false);
		menu_search.setVisible(false);
		menu_publications.setVisible(false);
		menu_add_friend.setVisible(false);
		menu_edit_profile.setVisible(false);
		menu.findItem(R.id.action_edit_match).setVisible(false);
		menu.findItem(R.id.action_stop_match).setVisible(false);
		menu.findItem(R.id.action_add_game).setVisible(false);
		menu.findItem(R.id.action_config).setVisible(false);
		menu.findItem(R.id.action_verify_account).setVisible(false);
		menu.findItem(R.id.action_view_my_profile).setVisible(false);
		menu.findItem(R.id.action_solicitudes).setVisible(false);
		menu.findItem(R.id.action_facebook).setVisible(false);
		menu.findItem(R.id.action_tron).setVisible(false);
		menu.findItem(R.id.action_search_image).setVisible(false);
		menu_nearby.setVisible(false);
		menu_notifications.setVisible(false);
		menu_chat.setVisible(false);
		menu_topic.setVisible(false);
		menu_filter.setVisible(false);
		menu_add_topic.setVisible(false);
	}

	@Override
	protected RecyclerView.LayoutManager onCreateLayoutManager () {
		return new LinearLayoutManager(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The item click listeners in ItemViewHolder use fm to show the event popup.
		fm = getActivity().getSupportFragmentManager();

		// The adapter is bound to mItemList itself, so the clear and addAll calls in the listener
		// change what it shows once notifyDataSetChanged runs.
		getOriginAdapter().setItemList(mItemList);
		getHeaderAdapter().notifyDataSetChanged();
		getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
	}

	@Override
	public RecyclerListAdapter createAdapter() {
		// The double-brace initializer registers ItemViewHolder as the holder for Ticket items; no
		// other item type is added.
		return new RecyclerListAdapter() {{
			addViewType(Ticket.class, ItemViewHolder::new);
		}};
	}

	@Override
	protected RecyclerFragment<Ticket>.InteractionListener createInteraction() {
		return new ItemInteractionListener();
	}

	public void reload () {
		// A fresh listener's requestRefresh sets skip back to 0 and replaces mItemList with the
		// first page. sendTicket calls this after an OK transfer so the quantities are shown again
		// from the server.
		new ItemInteractionListener().requestRefresh();
	}

	class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Ticket> {
		private final ViewHolder holder;

		ItemViewHolder(ViewGroup parent) {
			// The row layout is inflated once per holder, and its views are looked up once here
			// instead of on every bind.
			super(LayoutInflater.from(getActivity()).inflate(R.layout.list_tickets, parent, false));
			holder = new ViewHolder();
			holder.item = itemView.findViewById(R.id.item);
			holder.qr = itemView.findViewById(R.id.photo);
			holder.title = itemView.findViewById(R.id.title);
			holder.description = itemView.findViewById(R.id.description);
			holder.fecha = itemView.findViewById(R.id.fecha);
			holder.cantidad = itemView.findViewById(R.id.cantidad);
			holder.price = itemView.findViewById(R.id.price);
		}

		@Override
		public void bind(Ticket item, int position) {
			holder.ticket = item;
			holder.title.setText(item.getEvent().getTitle());
			holder.description.setText(item.getEvent().getDescription());
			holder.fecha.setText(item.getEvent().getFecha());
			holder.cantidad.setText(String.valueOf(item.getCantidad()));
			// BigDecimal.valueOf goes through the double's shortest decimal text before rounding
			// to two places HALF_UP. Example: 12.5 becomes "12.50" and 12.345 becomes "12.35",
			// each followed by a space and the currency string from moneda.
			holder.price.setText(BigDecimal.valueOf(item.getTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getMoneda());

			// Tapping the small QR opens a larger copy of the same code in a dialog.
			holder.qr.setOnClickListener(view -> showQR(item));

			// A tap opens the event popup for this ticket's event and business, with the location
			// part turned on.
			holder.item.setOnClickListener(v -> {
				EventPopupFragment eventPopup = new EventPopupFragment();
				Bundle bundle = new Bundle();

				bundle.putString("id", item.getEvent().getId());
				bundle.putString("biz_id", item.getBusiness().getId());
				bundle.putBoolean("show_loc", true);
				eventPopup.setArguments(bundle);
				eventPopup.show(fm, "event_popup");
			});

			// Returning true consumes the long press, so no click follows it.
			holder.item.setOnLongClickListener(v -> {
				showSendTicketBox(item);
				return true;
			});

			// The QR side is three quarters of the smaller screen dimension. Integer math
			// multiplies before it divides. Example: 1080 by 1920 gives 1080 * 3 / 4 = 810 px.
			Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			int smallerDimension = width < height ? width : height;
			smallerDimension = smallerDimension * 3 / 4;

			// The ticket hash is encoded as plain text, and that text is what the QR carries.
			QRGEncoder qrgEncoder = new QRGEncoder(item.getHash(), null, QRGContents.Type.TEXT, smallerDimension);
			Bitmap qrBits;

			// On a WriterException only a log line is written and setImageBitmap is not called for
			// this bind.
			try {
				qrBits = qrgEncoder.encodeAsBitmap();
				holder.qr.setImageBitmap(qrBits);
			} catch (WriterException e) {
				Log.v("WriterException", e.toString());
			}

		}

		/**
		 * These view references are filled once in the ItemViewHolder constructor.
		 */
		class ViewHolder {
			Ticket ticket;
			TextView title;
			TextView description;
			RelativeLayout item;
			ImageView qr;
			TextView fecha;
			TextView cantidad;
			TextView price;
		}

	}

	private class ItemInteractionListener extends RecyclerFragment<Ticket>.InteractionListener {

		@Override
		public void requestRefresh() {
			// Starting again at offset 0 makes the reply the first page, which the success branch
			// uses to replace the whole list.
			skip = 0;
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());
			String url = host + "tickets";
			Log.e("URL", url);
			// The request is a form POST. Volley calls getParams when it builds the body, so skip
			// is read at that moment, not when the request object is created.
			StringRequest postRequest = new StringRequest(Request.Method.POST, url,
					response -> {
						// The reply can arrive after the fragment is detached; returning early
						// then avoids calling getActivity and getResources with no activity.
						if (getActivity() == null) return;
						try {
							Iterator<String> keys;
							JSONObject jsonObject  = new JSONObject(response);
							keys = jsonObject.keys();
							Map<String, String> mapRespuesta = new HashMap<>();
							String clave;

							// Every top-level value is copied as a string, so nested arrays and
							// objects such as "tickets" become JSON text that is parsed again
							// below.
							while(keys.hasNext()) {
								clave = keys.next();
								mapRespuesta.put(clave, jsonObject.getString(clave));
							}

							String estado = mapRespuesta.get("status");

							// Only the exact status "OK" counts as success. A missing status gives
							// null, which goes to the failure branch.
							if ("OK".equals(estado)) {
								List<Ticket> list;
								// skip moves forward by one page here. Example: with limit 20, the
								// first OK reply takes skip from 0 to 20, so the next requestMore
								// asks for rows from offset 20.
								skip += limit;
								JSONArray jsonArray = new JSONArray(mapRespuesta.get("tickets"));

								list = fillList(jsonArray);

								// Clearing before addAll makes a refresh replace the list instead
								// of adding to it.
								mItemList.clear();
								mItemList.addAll(list);
								getHeaderAdapter().notifyDataSetChanged();

								// A page shorter than limit means the server has nothing left; a
								// full page calls the superclass requestMore to signal that more
								// may follow. Example: 20 rows keep paging, 7 rows end it. When
								// the total is an exact multiple of 20, paging ends only after one
								// more request returns 0 rows.
								if (jsonArray.length() < limit) {
									super.requestComplete();
								} else {
									super.requestMore();
								}

							} else {
								// For a non-OK status the server's "error" text is shown as a
								// toast.
								super.requestFailure();
								Toast.makeText(getActivity(), mapRespuesta.get("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A body that is not JSON, or a missing or bad "tickets" array, ends
							// here and is reported as a connection error.
							e.printStackTrace();
							super.requestFailure();
							Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
						}
					}, error -> {
				if (getActivity() == null) return;
				// A network or HTTP error from Volley is reported the same way as a parse error.
				super.requestFailure();
				Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			})
			{
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));
					return params;
				}
			};
			// The default timeout with zero retries sends each page request only once.
			postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			queue.add(postRequest);
		}

		@Override
		public void requestMore() {
			// This is the same request as requestRefresh, except skip is not reset and the page is
			// appended to mItemList.
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());
			String url = host + "tickets";

			StringRequest postRequest = new StringRequest(Request.Method.POST, url,
					response -> {
						if (getActivity() == null) return;
						try {
							Iterator<String> keys;
							JSONObject jsonObject  = new JSONObject(response);
							keys = jsonObject.keys();
							Map<String, String> mapRespuesta = new HashMap<>();
							String clave;

							while(keys.hasNext()) {
								clave = keys.next();
								mapRespuesta.put(clave, jsonObject.getString(clave));
							}

							String estado = mapRespuesta.get("status");

							if ("OK".equals(estado)) {
								List<Ticket> list;
								skip += limit;
								JSONArray jsonArray = new JSONArray(mapRespuesta.get("tickets"));

								list = fillList(jsonArray);

								// addAll without clear appends this page after the rows already
								// loaded.
								mItemList.addAll(list);
								getHeaderAdapter().notifyDataSetChanged();

								if (jsonArray.length() < limit) {
									super.requestComplete();
								} else {
									super.requestMore();
								}

							} else {
								super.requestFailure();
								Toast.makeText(getActivity(), mapRespuesta.get("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							super.requestFailure();
							Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
						}
					}, e -> {
				if (getActivity() == null) return;
				super.requestFailure();
				Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			})
			{
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));
					return params;
				}
			};
			// As with the refresh, a failed page request is not retried.
			postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			queue.add(postRequest);
		}

	}

	/**
	 * Builds tickets from the "tickets" array. Each ticket also carries its "biz" and "event"
	 * objects, which arrive as JSON text. A ticket that throws a JSONException is skipped, and
	 * the tickets after it are still returned.
	 */
	private List<Ticket> fillList (JSONArray jsonArray) {
		// This local list hides the field of the same name, so parsing never touches the list the
		// adapter shows; the callers copy the result in.
		List<Ticket> mItemList = new ArrayList<>();
		JSONObject row;
		Iterator<String> keys;

		for (int i=0; i<jsonArray.length(); i++) {
			try {
				row = jsonArray.getJSONObject(i);
				keys = row.keys();
				Map<String, String> map = new HashMap<>();
				String clave;

				while(keys.hasNext()) {
					clave = keys.next();
					map.put(clave, row.getString(clave));
				}

				Ticket ticket = new Ticket();

				ticket.setId(map.get("id"));
				// cantidad is the quantity this user holds; showAmountBox checks requested amounts
				// against it.
				ticket.setCantidad(Integer.parseInt(map.get("cantidad")));
				ticket.setTotal(Double.parseDouble(map.get("total")));
				ticket.setMoneda(map.get("moneda"));
				ticket.setHash(map.get("hash"));

				// "biz" came out of the row map as JSON text, so it is parsed again to read the
				// business fields.
				JSONObject biz = new JSONObject(map.get("biz"));
				keys = biz.keys();
				Map<String, String> mapBiz = new HashMap<>();
				while(keys.hasNext()) {
					clave = keys.next();
					mapBiz.put(clave, biz.getString(clave));
				}
				Business business = new Business();
				business.setId(mapBiz.get("id"));
				business.setName(mapBiz.get("name"));
				business.setLogo(mapBiz.get("logo"));
				ticket.setBusiness(business);

				// "event" is parsed again in the same way. bind reads its title, description and
				// fecha, and the item click reads its id.
				JSONObject event = new JSONObject(map.get("event"));
				keys = event.keys();
				Map<String, String> mapEvent = new HashMap<>();
				while(keys.hasNext()) {
					clave = keys.next();
					mapEvent.put(clave, event.getString(clave));
				}
				BizEvent eventoBE = new BizEvent();
				eventoBE.setId(mapEvent.get("id"));
				eventoBE.setTitle(mapEvent.get("title"));
				eventoBE.setDescription(mapEvent.get("description"));
				eventoBE.setFecha(mapEvent.get("fecha"));
				ticket.setEvent(eventoBE);

				mItemList.add(ticket);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return mItemList;
	}

	/**
	 * Builds a closable dialog around the QR layout, hides the hash text, and draws the same QR at
	 * the same size that bind uses.
	 */
	private void showQR(Ticket item) {
		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.qr_ticket)
				.customView(R.layout.content_qr_code, true)
				.negativeText(R.string.close)
				.build();

		TextView hashQR = (TextView) dialog.findViewById(R.id.hash);
		hashQR.setVisibility(View.GONE);

		ImageView foto = (ImageView) dialog.findViewById(R.id.qr_code);

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		int smallerDimension = width < height ? width : height;
		smallerDimension = smallerDimension * 3 / 4;

		QRGEncoder qrgEncoder = new QRGEncoder(item.getHash(), null, QRGContents.Type.TEXT, smallerDimension);
		Bitmap qrBits;

		try {
			qrBits = qrgEncoder.encodeAsBitmap();
			foto.setImageBitmap(qrBits);
		} catch (WriterException e) {
			Log.v("WriterException", e.toString());
		}

		dialog.show();
		// Each time a QR dialog opens, the friend list is loaded again.
		new LoadFriendsTask().execute((Void) null);
	}

	private void showSendTicketBox(Ticket ticket) {
		// A new dialog is built on each long press, so the search box starts empty every time.
		friends_dialog = new MaterialDialog.Builder(getActivity())
				.title(getResources().getString(R.string.send_ticket_to))
				.customView(R.layout.content_friends, true)
				.negativeText(R.string.close)
				.build();

		EditText nombre = (EditText) friends_dialog.findViewById(R.id.name);
		// Each keystroke filters the friend list by the whole current text of the box.
		nombre.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {
				String search = String.valueOf(charSequence);

				filterFriends(search);
			}

			@Override
			public void afterTextChanged (Editable editable) {

			}
		});

		// The full friend list is copied in before the dialog shows, so a filter left over from an
		// earlier dialog does not carry over.
		amigos.clear();
		amigos.addAll(amigos_bkp);

		ListView list_items = (ListView) friends_dialog.findViewById(R.id.list_friends);

		// The adapter gets the live amigos list, so changes made by filterFriends show up once
		// notifyDataSetChanged runs. Assigning the field here is what lets the runnable reach this
		// adapter.
		adapterFriends = new FriendsListAdapter(getActivity(), amigos, ticket);

		list_items.setAdapter(adapterFriends);

		friends_dialog.show();
	}

	/**
	 * Matching is a case-insensitive substring test on each friend's full name. Example: "AN"
	 * becomes "an" and keeps every friend whose lowercased full name contains "an". Empty text
	 * keeps everyone.
	 */
	public void filterFriends(String text){
		String filtered = text.toLowerCase();
		amigos.clear();
		if(filtered.length() == 0){
			amigos.addAll(amigos_bkp);
			runnable.run();
		}else{
			for(int i=0; i<amigos_bkp.size(); i++) {
				String nombre = amigos_bkp.get(i).getUser().getFullname().toLowerCase();
				if (nombre.contains(filtered))
					amigos.add(amigos_bkp.get(i));
			}
			runnable.run();
		}
	}

	/**
	 * Asks how many units of the ticket to send. autoDismiss(false) keeps the box open after bad
	 * input so the user can try again.
	 */
	public void showAmountBox (Friend friend, Ticket ticket) {
		new MaterialDialog.Builder(getActivity())
				.title(R.string.send_ticket)
				.content(R.string.input_amount_to_send)
				.autoDismiss(false)
				.positiveText(R.string.send)
				.inputType(InputType.TYPE_CLASS_NUMBER)
				.input(R.string.cantidad, R.string.empty, (dialog, input) -> {
					int cantidad;
					try {
						// Empty or non-numeric input makes parseInt throw; a toast then asks for
						// the amount again and the box stays open.
						cantidad = Integer.parseInt(input.toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_amount_to_send), Toast.LENGTH_SHORT).show();
						return;
					}

					// The amount is checked only against the quantity held. Example: holding 3, an
					// entry of 5 shows the insufficient-funds toast, while an entry of 2 moves on
					// to the password confirm and closes this box.
					if (ticket.getCantidad() >= cantidad) {
						confirmSendTicket(ticket, friend, cantidad);
						dialog.dismiss();
					} else {
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
					}
				})
				.show();
	}

	private void confirmSendTicket(Ticket ticket, Friend friend, int amount) {
		// cancelable(false) and autoDismiss(false) mean the dialog closes only through Cancel or
		// after an OK send reply; a failed send leaves it open for another try.
		confirmTransactionDialog = new MaterialDialog.Builder(getActivity())
				.title(getResources().getString(R.string.confirm_send_ticket))
				.customView(R.layout.content_password, false)
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(R.string.confirm)
				.onPositive((dialog, which) -> {
					EditText passwordBox = (EditText) dialog.findViewById(R.id.password);

					// The password is trimmed before the empty check and before it is sent, so a
					// password of only spaces is refused here.
					if (!passwordBox.getText().toString().trim().isEmpty())
						sendTicket(ticket, friend, amount, passwordBox.getText().toString().trim());
					else
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
				})
				.negativeText(R.string.cancel)
				.onNegative((dialog, which) -> dialog.dismiss())
				.build();

		EditText passwordBox = (EditText) confirmTransactionDialog.findViewById(R.id.password);

		ImageView show_password = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
		// The eye icon toggles the password box between masked text and plain text.
		show_password.setOnClickListener(view -> {
			// The check compares against the shared PasswordTransformationMethod instance. Any
			// other method counts as shown, so the next tap masks the text again.
			if(passwordBox.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
				passwordBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else{
				passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});

		confirmTransactionDialog.show();
	}

	public void showProgress(String mensaje) {
		try {
			// The dialog uses a transparent window and cannot be cancelled by the user; only code
			// dismisses it.
			progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(mensaje);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} catch (NullPointerException e) {

		}
	}

	private void sendTicket(Ticket item, Friend friend, int amount, String password) {
		// The progress dialog goes up before the request is queued; both the success and the error
		// callback dismiss it.
		showProgress(getResources().getString(R.string.sending));
		String url = host + "tickets/send";
		Log.e("URL", url);

		RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					progressDialog.dismiss();

					try {
						Iterator<String> keys;
						JSONObject jsonObject  = new JSONObject(response);
						keys = jsonObject.keys();
						Map<String, String> mapRespuesta = new HashMap<>();
						String clave;

						while(keys.hasNext()) {
							clave = keys.next();
							mapRespuesta.put(clave, jsonObject.getString(clave));
						}

						String estado = mapRespuesta.get("status");

						// On an OK reply the confirm dialog closes and the list reloads from the
						// first page, so the reduced quantity appears.
						if ("OK".equals(estado)) {
							confirmTransactionDialog.dismiss();
							reload();
							if (getActivity() == null) return;
							Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						} else {
							// Any other status shows the server's "error" text and leaves the
							// confirm dialog open.
							if (getActivity() == null) return;
							Toast.makeText(getActivity().getApplicationContext(), mapRespuesta.get("error"), Toast.LENGTH_SHORT).show();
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
				}
		)
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				// The sender is given by the profile hash read in onCreate, and the receiver by
				// the friend's user id.
				params.put("from", usuario.getProfile().getHash());
				params.put("ticket_id", item.getId());
				params.put("to", friend.getUserId());
				params.put("cantidad", String.valueOf(amount));
				params.put("password", password);
				return params;
			}
		};
		// Zero retries means Volley posts the transfer only once.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(postRequest);
	}

	/**
	 * Friends are fetched with a blocking HttpClient and a JSON body, not with Volley form fields.
	 * Results build up in this task's own list and are published to amigos_bkp only in
	 * onPostExecute, on the main thread.
	 */
	private class LoadFriendsTask extends AsyncTask<Void, Void, Boolean> {
		private List<Friend> friends = new ArrayList<>();
		private String error = "";

		LoadFriendsTask() {}

		@Override
		protected Boolean doInBackground (Void... params) {
			if (!error.equals("")) {
				return false;
			}

			HttpClient httpclient = null;
			try {
				JSONObject jsonBodyToSend = new JSONObject();
				httpclient = HttpClientBuilder.create().build();
				String url = host + "friends";
				Log.e("URL", url);
				HttpPost request = new HttpPost(url);
				jsonBodyToSend.put("token", usuario.getAuthToken());
				request.setEntity(new StringEntity(jsonBodyToSend.toString(), "UTF-8"));
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				HttpResponse response = httpclient.execute(request);
				// For a non-200 reply the body is consumed so the connection is released before
				// the error is recorded.
				if (response.getStatusLine().getStatusCode() != 200) {
					EntityUtils.consume(response.getEntity());
					error = getResources().getString(R.string.error_conexion);
				} else {
					Iterator<String> keys;
					String respuesta = EntityUtils.toString(response.getEntity());
					JSONObject jsonObject = new JSONObject(respuesta);
					keys = jsonObject.keys();
					Map<String, String> mapRespuesta = new HashMap<>();
					String clave;

					while (keys.hasNext()) {
						clave = keys.next();
						mapRespuesta.put(clave, jsonObject.getString(clave));
					}

					String estado = mapRespuesta.get("status");

					// A missing status makes estado null; the NullPointerException from equals is
					// caught below and reported as a connection error.
					if (estado.equals("OK")) {
						JSONObject friendo;

						JSONArray jsonArray = new JSONArray(mapRespuesta.get("friends"));

						for (int i = 0; i < jsonArray.length(); i++) {
							friendo = jsonArray.getJSONObject(i);

							keys = friendo.keys();
							Map<String, String> mapAmigo = new HashMap<>();

							while (keys.hasNext()) {
								clave = keys.next();
								mapAmigo.put(clave, friendo.getString(clave));
							}

							Friend friend = new Friend();
							friend.setId(mapAmigo.get("id"));
							friend.setUserId(mapAmigo.get("user_id"));
							friend.setEstado(mapAmigo.get("estado"));

							// Each friend's "user" value is nested JSON text, and it is parsed
							// here into the User and Profile fields.
							friendo = new JSONObject(mapAmigo.get("user"));

							keys = friendo.keys();
							Map<String, String> mapUser = new HashMap<>();

							while (keys.hasNext()) {
								clave = keys.next();
								mapUser.put(clave, friendo.getString(clave));
							}

							User user = new User();
							Profile profile = new Profile();

							user.setFirstName(mapUser.get("first_name"));
							user.setLastName(mapUser.get("last_name"));
							user.setEmail(mapUser.get("email"));

							profile.setAvatar(mapUser.get("avatar"));
							profile.setPhone(mapUser.get("phone"));
							profile.setGender(mapUser.get("gender"));
							// A missing or non-numeric "rank" reads as 0.
							profile.setRank(Utils.toDouble(mapUser.get("rank")));

							Profession profession = new Profession();
							profession.setName(mapUser.get("profession"));
							profile.setProfession(profession);

							user.setProfile(profile);
							friend.setUser(user);

							friends.add(friend);
						}

						return true;
					} else {
						// The server's own error text is passed on to onPostExecute for the toast.
						error = mapRespuesta.get("error");
						return false;
					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} catch (IOException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} finally {
				// closeQuietly is called on every path, including when the client was never built.
				HttpClientUtils.closeQuietly(httpclient);
			}
			return false;
		}

		@Override
		protected void onPostExecute (final Boolean success) {
			if (success) {
				// Only the reference is swapped. An open friend dialog still shows its own copy in
				// amigos until the next showSendTicketBox copies from amigos_bkp.
				amigos_bkp = friends;
			} else {
				Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Shows friends for the ticket that was long-pressed, and passes that ticket on when a friend
	 * is tapped.
	 */
	private class FriendsListAdapter extends BaseAdapter {
		private List<Friend> listData;
		private Ticket ticket;
		private LayoutInflater layoutInflater;

		private FriendsListAdapter(Context aContext, List<Friend> listData, Ticket ticket) {
			this.listData = listData;
			this.ticket = ticket;
			layoutInflater = LayoutInflater.from(aContext);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and tagged with their holder; a reused row gets its holder
			// back from the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
				holder = new ViewHolder();
				holder.avatar = convertView.findViewById(R.id.avatar);
				holder.name = convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.friend = listData.get(position);
			holder.name.setText(listData.get(position).getUser().getFullname());

			// A non-empty avatar name is loaded from s3 + "/avatars/". Without one, gender "m"
			// gets the male placeholder and any other value gets the female one.
			if (listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")) {
				Picasso.get()
						.load(s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar())
						.placeholder(R.drawable.ic_timelapse_black_48dp)
						.error(R.drawable.ic_person_black_48dp)
						.config(Bitmap.Config.RGB_565)
						.fit()
						.centerCrop()
						.into(holder.avatar);
			} else {
				if (listData.get(position).getUser().getProfile().getGender().equals("m"))
					Picasso.get()
							.load(R.mipmap.avatar_male)
							.into(holder.avatar);
				else
					Picasso.get()
							.load(R.mipmap.avatar_female)
							.into(holder.avatar);
			}

			// The listener reads the friend from the view's tag, not from position. Views are
			// reused, and holder.friend is updated on each getView, so the tag always names the
			// row now shown.
			convertView.setOnClickListener(v -> {
				ViewHolder holderBkp = (ViewHolder) v.getTag();
				showAmountBox(holderBkp.friend, ticket);
				// The picker closes after the amount box opens, so only the amount dialog stays on
				// screen.
				friends_dialog.dismiss();
			});

			return convertView;
		}

		class ViewHolder {
			Friend friend;
			CircularImageView avatar;
			TextView name;
		}

	}

}
