/*
 * Lists the signed-in user's businesses as cards and lets them manage each one from its card. On
 * view creation it reads the session token, registers itself on the application object and posts
 * to the "business" endpoint. The reply is flattened into string maps and turned into Business
 * models, with their places, type, delivery and permission data, then handed to the inner adapter;
 * an empty list shows a subscription prompt card instead. Card controls store the chosen business
 * in the application object's myBiz or currentBiz before opening another screen. The toggle,
 * cover-removal and cover-upload calls each show a blocking dialog held in progressDialog and
 * reload the list on success.
 */
package ec.unomas.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.R;
import ec.unomas.app.SuscribeActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.biz.AdminActivity;
import ec.unomas.app.biz.BizChatActivity;
import ec.unomas.app.biz.EditLocationActivity;
import ec.unomas.app.biz.FollowersActivity;
import ec.unomas.app.dialogs.ViewBusinessFragment;
import ec.unomas.app.models.BizPermission;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Cooperativa;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares state with other screens through the UNOMAS application object, so the fields it writes
 * there (bizFragment, myBiz, currentBiz) outlive this fragment's view.
 */
public class BizFragment extends Fragment {

	/**
	 * Prompt card, hidden at creation and made visible only when a successful reply lists no
	 * businesses.
	 */
	private CardView _card_view;
	/**
	 * Holds the dialog from the latest showProgress(String) call; the request listeners dismiss
	 * whatever this field points to when they run.
	 */
	private ProgressDialog progressDialog;
    private RecyclerView.LayoutManager linearLayoutManager;
    private RecyclerView recycler;
	/**
	 * Replaced by a new adapter on every load that finds businesses, rather than updated in place.
	 */
	private RecyclerView.Adapter adapter;
	/**
	 * Loader view that showProgress(boolean) fades against the list.
	 */
	private View mProgressView;
	private Button suscribe_btn;
	/**
	 * Source of the user id and token copied into usuario in onCreateView.
	 */
	SessionManager session; 
	/**
	 * Base API URL from resources; each request appends its own path, such as "business" or
	 * "business/update/toggle".
	 */
	private String host;
	/**
	 * Carries only the id and token from the session; every request posts the token as its "token"
	 * parameter.
	 */
	private User usuario = new User();
	/**
	 * Application object shared with other screens; this fragment writes bizFragment, myBiz and
	 * currentBiz on it.
	 */
	private UNOMAS unomas;
	/**
	 * Stays null until a reply with is_client true or a setCliente call; it decides where the
	 * subscribe button and menu entries lead.
	 */
	private Cliente cliente = null;
	/**
	 * Base for image URLs: logos load from its "/companies/" path and covers from its "/images/"
	 * path.
	 */
	private String s3;
	/**
	 * The activity's fragment manager, used to show the business profile dialog from a card's
	 * logo.
	 */
	private FragmentManager fm;
	/**
	 * The token is copied into usuario and the views are looked up before loadBusinesses runs,
	 * because that call uses the views for the loader at once and its request body needs the
	 * token.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_biz, container, false);

		unomas = ((UNOMAS)getActivity().getApplication());
		// Publishes this fragment on the application object so other code can reach it; onDestroy
		// removes the reference again.
		unomas.bizFragment = this;

		s3 = getString(R.string.s3);
		fm = getActivity().getSupportFragmentManager();
		
		session = new SessionManager(getActivity().getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
		host = getString(R.string.api_url);
		
		_card_view = (CardView) view.findViewById(R.id.card_view);
		// Stays hidden until a load finds an empty business list.
		_card_view.setVisibility(View.GONE);

    	mProgressView = view.findViewById(R.id.loader);
		
		suscribe_btn = (Button) view.findViewById(R.id.suscribe_btn);
		// Same routing as the subscribe menu entry: with no client record it toasts and opens the
		// client data screen with "btn" set to "next", otherwise it opens the subscription screen.
		suscribe_btn.setOnClickListener( v -> {
			if(cliente == null){
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.be_client_first), Toast.LENGTH_SHORT);
				toast.show();
				Intent i = new Intent(getActivity().getApplicationContext(), ClientDataActivity.class);
				i.putExtra("btn", "next");
				startActivity(i);
			}else{
				Intent i = new Intent(getActivity().getApplicationContext(), SuscribeActivity.class);
				startActivity(i);
			}
		});
		
		recycler = (RecyclerView) view.findViewById(R.id.reciclador);
		// Tells the RecyclerView its own size does not change with the adapter contents.
		recycler.setHasFixedSize(true);
		linearLayoutManager = new LinearLayoutManager(getActivity().getParent());
        recycler.setLayoutManager(linearLayoutManager);

        // Needed so the options menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);

        // The fetch starts every time the view is created, so each new view loads the list again.
        loadBusinesses();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the reference only if it still points at this instance, so a newer BizFragment
		// that has registered itself keeps its entry.
		if (unomas != null && unomas.bizFragment == this) unomas.bizFragment = null;
	}

	/**
	 * Trims the shared menu so only the subscribe-business and client-data entries stay visible.
	 * Each findItem must find its id in the inflated menu, as every result is used right away.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_search);
        final MenuItem item1 = menu.findItem(R.id.action_advanced_search);
        final MenuItem item2 = menu.findItem(R.id.action_near_me);
        final MenuItem item3 = menu.findItem(R.id.action_results);
        final MenuItem item4 = menu.findItem(R.id.action_add_publication);
        final MenuItem item5 = menu.findItem(R.id.action_add_friend);
        final MenuItem item6 = menu.findItem(R.id.action_edit_profile);
        final MenuItem item7 = menu.findItem(R.id.action_suscribir_negocio);
        final MenuItem item8 = menu.findItem(R.id.action_datos_cliente);
        final MenuItem item9 = menu.findItem(R.id.action_send);
        final MenuItem item10 = menu.findItem(R.id.action_scann);
        final MenuItem item11 = menu.findItem(R.id.bank_transfer);
        final MenuItem item12 = menu.findItem(R.id.bank_accounts);
        final MenuItem item13 = menu.findItem(R.id.shipping_addresses);
        final MenuItem item14 = menu.findItem(R.id.follow);
        final MenuItem item15 = menu.findItem(R.id.action_add_client);
        final MenuItem item16 = menu.findItem(R.id.files);
        final MenuItem item17 = menu.findItem(R.id.action_listeners);
        final MenuItem item18 = menu.findItem(R.id.action_add_listening);
        final MenuItem item19 = menu.findItem(R.id.action_add_album);
        final MenuItem item20 = menu.findItem(R.id.friend_transfer);
        final MenuItem item21 = menu.findItem(R.id.componer);
        final MenuItem item22 = menu.findItem(R.id.action_invite);
        final MenuItem item23 = menu.findItem(R.id.action_search_topic);
        item23.setVisible(false);
        final MenuItem item24 = menu.findItem(R.id.action_filter);
		item24.setVisible(false);
        final MenuItem item25 = menu.findItem(R.id.action_add_topic);
        final MenuItem item26 = menu.findItem(R.id.action_transfer_paypal);
        item26.setVisible(false);
        item25.setVisible(false);
        item22.setVisible(false);
        item21.setVisible(false);
        item20.setVisible(false);
        item19.setVisible(false);
        item18.setVisible(false);
        item17.setVisible(false);
        item16.setVisible(false);
        item15.setVisible(false);
        item14.setVisible(false);
        item13.setVisible(false);
        item12.setVisible(false);
        item11.setVisible(false);
        item10.setVisible(false);
        item9.setVisible(false);
        // The only two entries this fragment leaves visible; onOptionsItemSelected handles exactly
        // these.
        item7.setVisible(true);
        item8.setVisible(true);
		item.setVisible(false);
		item1.setVisible(false);
        item2.setVisible(false);
        item3.setVisible(false);
        item4.setVisible(false);
        item5.setVisible(false);
        item6.setVisible(false);
        final MenuItem item27 = menu.findItem(R.id.action_edit_match);
        item27.setVisible(false);
        final MenuItem item28 = menu.findItem(R.id.action_stop_match);
        item28.setVisible(false);
        final MenuItem item29 = menu.findItem(R.id.action_add_game);
        item29.setVisible(false);
        final MenuItem item30 = menu.findItem(R.id.action_transfer_bitcoin);
        item30.setVisible(false);
        final MenuItem item31 = menu.findItem(R.id.action_transfer_ethereum);
        item31.setVisible(false);
        final MenuItem item32 = menu.findItem(R.id.action_transfer_tron);
        item32.setVisible(false);
        final MenuItem item33 = menu.findItem(R.id.action_transfer_paypal);
        item33.setVisible(false);
        final MenuItem item34 = menu.findItem(R.id.action_transfer_airtm);
        item34.setVisible(false);	
        final MenuItem item35 = menu.findItem(R.id.action_patrocinar);
        item35.setVisible(false);
        final MenuItem item36 = menu.findItem(R.id.action_transfers);
        item36.setVisible(false);
        final MenuItem item37 = menu.findItem(R.id.action_edit_suscription);
        item37.setVisible(false);
        final MenuItem item38 = menu.findItem(R.id.action_conyuge);
        item38.setVisible(false);
        final MenuItem item39 = menu.findItem(R.id.action_herederos);
        item39.setVisible(false);
        final MenuItem item40 = menu.findItem(R.id.action_facturas);
        item40.setVisible(false);
        final MenuItem item41 = menu.findItem(R.id.action_reportes);
        item41.setVisible(false);
        final MenuItem item42 = menu.findItem(R.id.action_activar_pactrocinado);
        item42.setVisible(false);
        final MenuItem item43 = menu.findItem(R.id.action_mark_as_read);
        item43.setVisible(false);
        final MenuItem item44 = menu.findItem(R.id.action_deleted_points);
        item44.setVisible(false);
        final MenuItem item45 = menu.findItem(R.id.action_config);
        item45.setVisible(false);
        final MenuItem item46 = menu.findItem(R.id.action_verify_account);
        item46.setVisible(false);
		final MenuItem item47 = menu.findItem(R.id.action_western_union);
        item47.setVisible(false);
		final MenuItem item48 = menu.findItem(R.id.acciones_winner);
        item48.setVisible(false);
		final MenuItem item49 = menu.findItem(R.id.action_view_my_profile);
        item49.setVisible(false);
		final MenuItem item50 = menu.findItem(R.id.action_solicitudes);
        item50.setVisible(false);	
		final MenuItem item51 = menu.findItem(R.id.action_coin);
        item51.setVisible(false);	
    }
	
	/**
	 * Acts on the two visible entries but always returns the superclass result, so callers see the
	 * same value whether or not an entry was handled here.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();

        if (id == R.id.action_suscribir_negocio) {
			if(cliente == null){
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.be_client_first), Toast.LENGTH_SHORT);
				toast.show();
				Intent i = new Intent(getActivity().getApplicationContext(), ClientDataActivity.class);
				i.putExtra("btn", "next");
				startActivity(i);
			}else{
				Intent i = new Intent(getActivity().getApplicationContext(), SuscribeActivity.class);
				startActivity(i);
			}
        }

        // The "btn" extra tells the client data screen which action to offer: "save" when no
        // client record is loaded, "update" when one is.
        if (id == R.id.action_datos_cliente) {
			Intent i = new Intent(getActivity().getApplicationContext(), ClientDataActivity.class);
			if(cliente == null){
				i.putExtra("btn", "save");
			}else{
				i.putExtra("btn", "update");
			}
			startActivity(i);
        }
	
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Cross-fades between the list and the loader: show true fades the loader in and the list out,
     * false the reverse.
     */
    public void showProgress(final boolean show) {
        try {
            // From API level 13 the views animate over the system's short animation time; older
            // levels just switch visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set at once and set again when the fade ends, so the view ends in
                // the right state even after its alpha animation.
                recycler.setVisibility(show ? View.GONE : View.VISIBLE);
                recycler.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recycler.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                recycler.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception ignored){}
    }

    /**
     * Shows a blocking dialog that the back key and outside touches cannot close, so only a
     * request listener's dismiss call ends it. Each call builds a new dialog and overwrites
     * progressDialog.
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ignored){}
    }
	
	/**
	 * Fetches the caller's businesses and, when the account is a client, its client record. A
	 * reply without "status" is a failure; on "OK" it needs "is_client" and "business", where
	 * "business" is a JSON array held as a string. Any other missing key, nested object or number
	 * in the expected form throws a JSONException or a runtime exception inside the listener.
	 */
	public void loadBusinesses(){
		// Both listeners hide the loader again, the success one before it checks anything else.
		showProgress(true);
		String URL = host+"business";
		RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
		StringRequest stringRequest = new StringRequest( Request.Method.POST, URL, response -> {
            showProgress(false);
			// The fragment may be detached by the time the reply arrives; everything after this
			// needs the activity for toasts and resources.
			if (getActivity() == null) return;
			try {
				JSONObject response_data_object = new JSONObject(response);

				// Every top-level value is stored as text through getString, so nested objects and
				// arrays keep their JSON text and are parsed again below, and a JSON null becomes
				// the text "null".
				Iterator<String> iterator = response_data_object.keys();

				Map<String, String> content_map = new HashMap<>();

				while(iterator.hasNext()){
					String key = iterator.next();
					content_map.put(key, response_data_object.getString(key));
				}

				// Comparing from the literal side means a reply with no "status" key takes the
				// failure branch instead of throwing.
				if("OK".equals(content_map.get("status"))) {
					// parseBoolean gives true only for the text "true" in any case; a missing key
					// or other text skips the client parse.
					boolean is_client = Boolean.parseBoolean(content_map.get("is_client"));
					if(is_client) {

						// The client's own object is flattened the same way, and its country,
						// province and city objects are each parsed again from their text.
						JSONObject clientObject =  new JSONObject(content_map.get("client"));

						Iterator<String> iterator2 = clientObject.keys();

						Map<String, String> clientMap = new HashMap<>();

						while (iterator2.hasNext()) {
							String key = iterator2.next();
							clientMap.put(key, clientObject.getString(key));
						}

						// cliente is assigned only here, so a reply with is_client false leaves
						// the field as it was before.
						cliente = new Cliente();
						cliente.setId(clientMap.get("id"));
						cliente.setUserId(clientMap.get("user_id"));
						cliente.setTipoidentificacionId(clientMap.get("tipoidentificacion_id"));
						cliente.setIdentification(clientMap.get("identification"));
						cliente.setRazonSocial(clientMap.get("razon_social"));
						cliente.setAddress(clientMap.get("address"));
						cliente.setPhone(clientMap.get("phone"));
						cliente.setEmail(clientMap.get("email"));

						JSONObject countryObject = new JSONObject(clientMap.get("country"));

						Iterator<String> iterator_country = countryObject.keys();

						Map<String, String> countryMap = new HashMap<>();

						while (iterator_country.hasNext()) {
							String key = iterator_country.next();
							countryMap.put(key, countryObject.getString(key));
						}

						Country country = new Country();
						country.setId(countryMap.get("id"));
						country.setName(countryMap.get("name"));
						country.setExt(countryMap.get("ext"));
						country.setIso(countryMap.get("iso"));

						cliente.setCountry(country);

						JSONObject provinceObject = new JSONObject(clientMap.get("province"));

						Iterator<String> iterator_province = provinceObject.keys();

						Map<String, String> provinceMap = new HashMap<>();

						while (iterator_province.hasNext()) {
							String key = iterator_province.next();
							provinceMap.put(key, provinceObject.getString(key));
						}

						Province province = new Province();
						province.setId(provinceMap.get("id"));
						province.setName(provinceMap.get("name"));

						cliente.setProvince(province);

						JSONObject cityObject = new JSONObject(clientMap.get("city"));

						Iterator<String> iterator_city = cityObject.keys();

						Map<String, String> cityMap = new HashMap<>();

						while (iterator_city.hasNext()) {
							String key = iterator_city.next();
							cityMap.put(key, cityObject.getString(key));
						}

						City city = new City();
						city.setId(cityMap.get("id"));
						city.setName(cityMap.get("name"));

						cliente.setCity(city);

					}

					ArrayList<Business> businesses = new ArrayList<>();

					// The "business" key must hold the text of a JSON array.
					JSONArray businessesArray = new JSONArray(content_map.get("business"));

					// An empty array shows the prompt card and leaves the current adapter as it
					// was.
					if (businessesArray.length() > 0) {
						for (int i = 0; i < businessesArray.length(); i++) {
							// Each business object is flattened into objectMap, and its country,
							// province, city and type objects are parsed again from their text.
							JSONObject object = businessesArray.getJSONObject(i);

							Iterator<String> iterator_business = object.keys();

							Map<String, String> objectMap = new HashMap<>();

							while (iterator_business.hasNext()) {
								String key = iterator_business.next();
								objectMap.put(key, object.getString(key));
							}

							Business business = new Business();
							business.setId(objectMap.get("id"));

							JSONObject businessCountryObject = new JSONObject(objectMap.get("country"));

							Iterator<String> iterator_businessCountry = businessCountryObject.keys();

							Map<String, String> businessCountryMap = new HashMap<>();

							while (iterator_businessCountry.hasNext()) {
								String key = iterator_businessCountry.next();
								businessCountryMap.put(key, businessCountryObject.getString(key));
							}

							Country businessCountry = new Country();
							businessCountry.setId(businessCountryMap.get("id"));
							businessCountry.setName(businessCountryMap.get("name"));
							businessCountry.setExt(businessCountryMap.get("ext"));
							businessCountry.setIso(businessCountryMap.get("iso"));

							business.setCountry(businessCountry);

							JSONObject businessProvinceObject = new JSONObject(objectMap.get("province"));

							Iterator<String> iterator_businessProvince = businessProvinceObject.keys();

							Map<String, String> businessProvinceMap = new HashMap<>();

							while (iterator_businessProvince.hasNext()) {
								String key = iterator_businessProvince.next();
								businessProvinceMap.put(key, businessProvinceObject.getString(key));
							}

							Province businessProvince = new Province();
							businessProvince.setId(businessProvinceMap.get("id"));
							businessProvince.setName(businessProvinceMap.get("name"));

							business.setProvince(businessProvince);

							JSONObject businessCityObject = new JSONObject(objectMap.get("city"));

							Iterator<String> iterator_businessCity = businessCityObject.keys();

							Map<String, String> businessCityMap = new HashMap<>();

							while (iterator_businessCity.hasNext()) {
								String key = iterator_businessCity.next();
								businessCityMap.put(key, businessCityObject.getString(key));
							}

							City businessCity = new City();
							businessCity.setId(businessCityMap.get("id"));
							businessCity.setName(businessCityMap.get("name"));

							business.setCity(businessCity);

							JSONObject businessTypeObject = new JSONObject(objectMap.get("business_type"));

							Iterator<String> iterator_businessType = businessTypeObject.keys();

							Map<String, String> businessTypeMap = new HashMap<>();

							while (iterator_businessType.hasNext()) {
								String key = iterator_businessType.next();
								businessTypeMap.put(key, businessTypeObject.getString(key));
							}

							BusinessType businessType = new BusinessType();
							businessType.setId(businessTypeMap.get("id"));
							businessType.setCode(businessTypeMap.get("code"));
							businessType.setName(businessTypeMap.get("name"));
							// The price must be numeric text; anything else throws
							// NumberFormatException, which the catch below turns into the
							// connection-error toast.
							businessType.setPrice(Double.parseDouble(businessTypeMap.get("price")));

							business.setBusinessType(businessType);

							// The type code picks which extra object is required: "corp" needs
							// "matrix", which carries its own business type, while "cab" or "moto"
							// need "cooperativa". Other codes read neither.
							if(businessType.getCode().equals("corp")){

								JSONObject matrixObject = new JSONObject(objectMap.get("matrix"));

								Iterator<String> iterator_matrix = matrixObject.keys();

								Map<String, String> matrixMap = new HashMap<>();

								while (iterator_matrix.hasNext()) {
									String key = iterator_matrix.next();
									matrixMap.put(key, matrixObject.getString(key));
								}

								Business matrix = new Business();

								matrix.setId(matrixMap.get("id"));
								matrix.setName(matrixMap.get("name"));
								matrix.setRuc(matrixMap.get("ruc"));
								matrix.setActivity(matrixMap.get("activity"));
								matrix.setLogo(matrixMap.get("logo"));

								JSONObject matrixBusinessTypeObject = new JSONObject(matrixMap.get("business_type"));

								Iterator<String> iterator_matrixBusinessType = matrixBusinessTypeObject.keys();

								Map<String, String> matrixBusinessTypeMap = new HashMap<>();

								while (iterator_matrixBusinessType.hasNext()) {
									String key = iterator_matrixBusinessType.next();
									matrixBusinessTypeMap.put(key, matrixBusinessTypeObject.getString(key));
								}

								BusinessType matrixBusinessType = new BusinessType();
								matrixBusinessType.setId(matrixBusinessTypeMap.get("id"));
								matrixBusinessType.setCode(matrixBusinessTypeMap.get("code"));
								matrixBusinessType.setName(matrixBusinessTypeMap.get("name"));
								matrixBusinessType.setPrice(Double.parseDouble(matrixBusinessTypeMap.get("price")));

								matrix.setBusinessType(matrixBusinessType);

								business.setMatrix(matrix);

							}else if(businessType.getCode().equals("cab") || businessType.getCode().equals("moto")){

								JSONObject cooperativaObject = new JSONObject(objectMap.get("cooperativa"));

								Iterator<String> iterator_cooperativa = cooperativaObject.keys();

								Map<String, String> cooperativaMap = new HashMap<>();

								while (iterator_cooperativa.hasNext()) {
									String key = iterator_cooperativa.next();
									cooperativaMap.put(key, cooperativaObject.getString(key));
								}

								Cooperativa cooperativa = new Cooperativa();
								cooperativa.setId(cooperativaMap.get("id"));
								cooperativa.setName(cooperativaMap.get("name"));

								business.setCooperativa(cooperativa);

							}

							business.setLogo(objectMap.get("logo"));
							business.setImage(objectMap.get("image"));
							business.setName(objectMap.get("name"));
							business.setActivity(objectMap.get("activity"));
							business.setDescription(objectMap.get("description"));
							business.setRuc(objectMap.get("ruc"));
							business.setAccount(objectMap.get("account"));
							business.setAddress(objectMap.get("address"));
							business.setEmail(objectMap.get("email"));
							business.setPhone(objectMap.get("phone"));
							business.setWebsite(objectMap.get("website"));
							business.setFacebook(objectMap.get("facebook"));
							business.setTwitter(objectMap.get("twitter"));
							business.setYoutube(objectMap.get("youtube"));
							business.setGooglePlus(objectMap.get("google_plus"));
							business.setInstagram(objectMap.get("instagram"));
							business.setWhatsapp(objectMap.get("whatsapp"));
							business.setHash(objectMap.get("hash"));
							business.setBhash(objectMap.get("bhash"));
							business.setEhash(objectMap.get("ehash"));
							business.setThash(objectMap.get("thash"));
							business.setMoneda(objectMap.get("moneda"));
							business.setCurrency(objectMap.get("currency"));
							business.setLat(Double.parseDouble(objectMap.get("lat")));
							business.setLng(Double.parseDouble(objectMap.get("lng")));
							// Flags follow fixed texts: home_delivery and takes_cc are true only
							// for "SI"; has_branches, verified, wh247, enable_chat, enable_buy and
							// is_close only for "1". A missing flag key throws on equals and
							// aborts the whole load.
							business.setHomeDelivery(objectMap.get("home_delivery").equals("SI"));
							business.setTakesCc(objectMap.get("takes_cc").equals("SI"));
							business.setServiceCc(objectMap.get("service_cc"));
							business.setHasBranches(objectMap.get("has_branches").equals("1"));
							business.setVerified(objectMap.get("verified").equals("1"));
							business.setWh247(objectMap.get("wh247").equals("1"));
							business.setEnableChat(objectMap.get("enable_chat").equals("1"));
							business.setEnableBuy(objectMap.get("enable_buy").equals("1"));
							business.setClose(objectMap.get("is_close").equals("1"));
							business.setEstado(objectMap.get("estado"));
							business.setAttends(objectMap.get("attends"));
							business.setRank(Utils.toDouble(objectMap.get("rank")));
							// Views and followers must be integer text, so a value such as "12.0"
							// throws NumberFormatException.
							business.setViews(Integer.parseInt(objectMap.get("views")));
							business.setFollowers(Integer.parseInt(objectMap.get("followers")));
							business.setBizOwner(Boolean.parseBoolean(objectMap.get("biz_owner")));
							business.setWinner(Boolean.parseBoolean(objectMap.get("is_winner")));

							// The text "null", which a JSON null becomes after flattening, leaves
							// the delivery type unset.
							if (!objectMap.get("delivery_type").equals("null")) {
								business.setDeliveryServiceType(objectMap.get("delivery_type"));
							}

							// "THIRD-PARTY" requires a "delivery_biz" object with an id and name,
							// and "OWN" requires numeric costo_local and costo_interprovincial.
							// Any other value reads neither.
							if (business.getDeliveryServiceType().equals("THIRD-PARTY")) {

								JSONObject deliveryBizObject = new JSONObject(objectMap.get("delivery_biz"));

								Iterator<String> iterator_deliveryBiz = deliveryBizObject.keys();

								Map<String, String> deliveryBizMap = new HashMap<>();

								while (iterator_deliveryBiz.hasNext()) {
									String key = iterator_deliveryBiz.next();
									deliveryBizMap.put(key, deliveryBizObject.getString(key));
								}

								Business deliveryBiz = new Business();

								deliveryBiz.setId(deliveryBizMap.get("id"));
								deliveryBiz.setName(deliveryBizMap.get("name"));

								business.setDeliveryBiz(deliveryBiz);

							} else if (business.getDeliveryServiceType().equals("OWN")) {

								business.setCostoLocal(Double.parseDouble(objectMap.get("costo_local")));
								business.setCostoInterprovincial(Double.parseDouble(objectMap.get("costo_interprovincial")));

							}

							ArrayList<BizPermission> permissions = new ArrayList<>();

							// Each permission entry gives a module, a code and an access flag that
							// is true only for "1"; the adapter reads these codes when it binds
							// the card.
							JSONArray permissionArray = new JSONArray(objectMap.get("permission"));

							for (int j = 0; j < permissionArray.length(); j++) {

								JSONObject permissionObject = permissionArray.getJSONObject(j);

								Iterator<String> iterator_permission = permissionObject.keys();

								Map<String, String> permissionMap = new HashMap<>();

								while (iterator_permission.hasNext()) {
									String key = iterator_permission.next();
									permissionMap.put(key, permissionObject.getString(key));
								}

								BizPermission permission = new BizPermission();

								permission.setModule(permissionMap.get("module"));
								permission.setCode(permissionMap.get("code"));
								permission.setAccess(permissionMap.get("access").equals("1"));

								permissions.add(permission);

							}

							business.setPermission(permissions);

							businesses.add(business);
						}

						// The whole list is built before fillList, so one malformed business makes
						// the catch below drop the entire reply and keep the old list.
						fillList(businesses);
					}else{
						_card_view.setVisibility(View.VISIBLE);
					}
				}else{
					// A non-OK reply shows the server's "error" text as the toast.
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), content_map.get("error"), Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
				toast.show();
			}
        }, error -> showProgress(false)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

		// The default timeout and zero retries mean Volley sends this request once, so a slow reply
		// surfaces through the error listener and is never sent again.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
        requestQueue.add(stringRequest);
	}
	
	/**
	 * Lets other code replace the client record, which changes where the subscribe button and menu
	 * entries lead.
	 */
	public void setCliente(Cliente _cliente){
		cliente = _cliente;
	}
	
	public Cliente getCliente(){
		return cliente;
	}
	
	/**
	 * Builds a fresh adapter over the new list instead of updating the old one.
	 */
	private void fillList(ArrayList<Business> businesses){
		adapter = new SuscriptionListAdapter(businesses);
		recycler.setAdapter(adapter);
	}
	
	/**
	 * Asks before switching a business's open state; the wording depends on the current state. For
	 * a closed business (isClose true) it offers to open it, and confirming calls updateToggle
	 * with the same Business.
	 */
	public void confirmToggle(Business biz){
		
		String message, title;
		
		if (biz.isClose()) {
			title = getResources().getString(R.string.open_business);
			message = getResources().getString(R.string.confirm_open_business);
		}else{
			title = getResources().getString(R.string.close_business);
			message = getResources().getString(R.string.confirm_close_business);
		}
		
		MaterialDialog dialog = new MaterialDialog.Builder(getContext())
			.title(title)
			.content(message)
			.positiveText(R.string.confirm)
			.onPositive((materialDialog, which) -> BizFragment.this.updateToggle(biz))
			.negativeText(R.string.cancel)
			.show();
		
	}
	
	/**
	 * Posts the opposite of the current state as "close". Example: an open business (isClose
	 * false) shows the "closing" dialog and posts close "true"; on OK the list reloads with the
	 * server's new state.
	 */
	public void updateToggle(Business biz){
		if (biz.isClose()) {
			showProgress(getResources().getString(R.string.opening));
		}else{
			showProgress(getResources().getString(R.string.closing));
		}
		
		String URL = host+"business/update/toggle";
		Log.e("URL", URL);
		RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
		StringRequest stringRequest = new StringRequest( Request.Method.POST, URL, (Response.Listener<String>) response -> {
			// Dismissed first, so the dialog closes even when the fragment is gone and the rest is
			// skipped.
			progressDialog.dismiss();
			if (getActivity() == null) return;
			try {
				JSONObject response_data_object = new JSONObject(response);

				Iterator<String> iterator = response_data_object.keys();

				Map<String, String> content_map = new HashMap<>();

				while(iterator.hasNext()){
					String key = iterator.next();
					content_map.put(key, response_data_object.getString(key));
				}

				if("OK".equals(content_map.get("status"))) {
					// The biz object is not changed by this call, so the toast wording follows the
					// state before the request: a business that was closed reports "opened".
					String toastMsg = getResources().getString(R.string.closed);
					if (biz.isClose()) {
						toastMsg = getResources().getString(R.string.opened);
					}
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
					toast.show();
					// Reloading rebuilds every card, so the toggle icon and tint show the server's
					// new state.
					loadBusinesses();
				}else{
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), content_map.get("error"), Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
				toast.show();
			}
        }, error -> {
			progressDialog.dismiss();
			if (getActivity() == null) return;
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
			toast.show();
		}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
				params.put("biz_id", biz.getId());
				// The target state is sent, not a switch command: for isClose false this posts
				// "true".
				params.put("close",  String.valueOf(!biz.isClose()));
                return params;
            }
        };

		// Sent once with no retry: the server is told the target state, so a repeat would not undo
		// the first call, but the user sees only one outcome. The default timeout lets a stalled
		// request fail and close the dialog.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
        requestQueue.add(stringRequest);
	}
	
	/**
	 * Reached from a long press on a card's cover image; confirming calls deleteBizImage for that
	 * business.
	 */
	public void deleteCoverDialog(Business biz){
		MaterialDialog dialog = new MaterialDialog.Builder(getContext())
			.title(R.string.remove_business_image)
			.content(R.string.confirm_remove_cover_image)
			.positiveText(R.string.remove)
			.onPositive((materialDialog, which) -> BizFragment.this.deleteBizImage(biz))
			.negativeText(R.string.cancel)
			.show();
	}
	
	/**
	 * On OK it only reloads the list, with no toast; server errors and network errors each toast.
	 */
	public void deleteBizImage(Business biz){
		showProgress(getResources().getString(R.string.removing));
		String URL = host+"business/image/remove";
		Log.e("URL", URL);
		RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
		StringRequest stringRequest = new StringRequest( Request.Method.POST, URL, (Response.Listener<String>) response -> {
			// Closes the dialog from showProgress before the detach check, as in the other action
			// listeners.
			progressDialog.dismiss();
			if (getActivity() == null) return;
			try {
				JSONObject response_data_object = new JSONObject(response);

				Iterator<String> iterator = response_data_object.keys();

				Map<String, String> content_map = new HashMap<>();

				while(iterator.hasNext()){
					String key = iterator.next();
					content_map.put(key, response_data_object.getString(key));
				}

				if("OK".equals(content_map.get("status"))) {
					loadBusinesses();
				}else{
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), content_map.get("error"), Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
				toast.show();
			}
        }, error -> {
			progressDialog.dismiss();
			if (getActivity() == null) return;
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
			toast.show();
		}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
				params.put("biz_id", biz.getId());
                return params;
            }
        };

		stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
        requestQueue.add(stringRequest);
	}
	
	/**
	 * Called by the image picker with the chosen image; the Uri is resolved to a file path once
	 * here, and the file itself is read when Volley builds the body.
	 */
	public void uploadCover(Uri imageFilePath){
		String filePath = FilePath.getPath(getActivity(),imageFilePath);
		showProgress(getResources().getString(R.string.uploading));
		RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
		String URL = host+"uploads/image";
		Log.e("URL", URL);
		StringRequest stringRequest = new StringRequest( Request.Method.POST, URL, (Response.Listener<String>) response -> {
			progressDialog.dismiss();
			if (getActivity() == null) return;
			try {
				JSONObject response_data_object = new JSONObject(response);

				Iterator<String> iterator = response_data_object.keys();

				Map<String, String> content_map = new HashMap<>();

				while(iterator.hasNext()){
					String key = iterator.next();
					content_map.put(key, response_data_object.getString(key));
				}

				if("OK".equals(content_map.get("status"))) {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT);
					toast.show();
					loadBusinesses();
				}else{
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), content_map.get("error"), Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (JSONException e) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
				toast.show();
			}
        }, error -> {
			progressDialog.dismiss();
			if (getActivity() == null) return;
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
			toast.show();
		}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File file = new File(filePath);
				Uri imageUri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                params.put("filename", file.getName());
				params.put("content-type", Utils.getContentType(file));
				params.put("type", "cover");
                params.put("biz_id", unomas.myBiz.getId());
				// The image content travels as a form field, produced by Utils.getStringImage from
				// the file's Uri.
				params.put("image", Utils.getStringImage(imageUri));
                return params;
            }
        };

		// The image travels inside the form body, so with no retries a failed upload has to be
		// restarted by the user from the picker. It gets 30 s, as the 2.5 s default would cut off
		// its upload; a stalled upload still fails in the end and closes the dialog.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0,0));
        requestQueue.add(stringRequest);
	}

	/**
	 * Binds each Business to a card; because holders are recycled, every binding resets the
	 * images, tags and listeners that an earlier item may have set.
	 */
	public class SuscriptionListAdapter extends RecyclerView.Adapter{
		private ArrayList<Business> listData;
		
		public SuscriptionListAdapter(ArrayList<Business> businesses) {
            listData = businesses;
        }
	
		/**
		 * Each holder inflates one card_suscription layout; there is a single view type.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_suscription, parent, false);
			return new SuscriptionViewHolder(view);
		}

		/**
		 * Only SuscriptionViewHolder instances are bound; the holder keeps the bound Business,
		 * which is then stored as the tag of most controls.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			if (holder instanceof SuscriptionViewHolder) {
            	final SuscriptionViewHolder svh = (SuscriptionViewHolder) holder;

				svh.business = listData.get(position);

				// An empty logo name loads a local drawable instead of a remote URL.
				if(!(listData.get(position).getLogo().equals(""))) {
					Picasso.get()
						.load(s3+"/companies/" + listData.get(position).getLogo())
						.placeholder(R.drawable.ic_timelapse_black_48dp)
						.error(R.drawable.ic_blur_on_black_48dp)
						.into(svh.logo);
				}else{
					Picasso.get()
						.load(R.drawable.ic_blur_on_black_48dp)
						.into(svh.logo);
				}

				// With a cover present the upload button and size text are hidden; without one
				// they are shown over a placeholder.
				if(!(listData.get(position).getImage().equals(""))) {
					svh.image_btn.setVisibility(View.GONE);
					svh.size.setVisibility(View.GONE);
					Picasso.get()
						.load(s3+"/images/"+listData.get(position).getImage())
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.placeholder)
						.into(svh.image);
				}else{
					svh.image_btn.setVisibility(View.VISIBLE);
					svh.size.setVisibility(View.VISIBLE);
					Picasso.get()
						.load(R.drawable.placeholder)
						.into(svh.image);
				}

				svh.name.setText(listData.get(position).getName());
				svh.activity.setText(listData.get(position).getActivity());
				svh.estado.setText(listData.get(position).getEstado());
				svh.followers_count.setText(String.valueOf(listData.get(position).getFollowers()));
				svh.views_count.setText(String.valueOf(listData.get(position).getViews()));
				svh.description.setText(listData.get(position).getDescription());

				// The state label is green for "NUEVO", red for "SUSPENDIDO" and the primary color
				// for any other value.
				if(listData.get(position).getEstado().equals("NUEVO")){
					svh.estado.setBackgroundColor(Color.rgb(19,144,0));
				}else if(listData.get(position).getEstado().equals("SUSPENDIDO")){
					svh.estado.setBackgroundColor(Color.rgb(250,70,70));
				}else{
					svh.estado.setBackgroundColor(getResources().getColor(R.color.primary));
				}
				
				// Listeners read the business from the view's tag, which each binding overwrites,
				// so a recycled card acts on its current item.
				svh.logo.setTag(svh.business);
				svh.logo.setOnClickListener(v -> {
					// The profile dialog is told which business to show through unomas.currentBiz,
					// set just before it opens.
					unomas.currentBiz = (Business) v.getTag();
					DialogFragment dialogFragment = new ViewBusinessFragment();
					dialogFragment.show(fm, "biz_profile");
				});
				
				svh.image_btn.setTag(svh.business);
				// A long press on an existing cover opens the removal dialog; returning false
				// leaves the event unconsumed.
				if(!(listData.get(position).getImage().equals(""))){
					svh.image.setTag(svh.business);
					svh.image.setOnLongClickListener(v -> {
						deleteCoverDialog((Business)v.getTag());
						return false;
					});
				}else{
					// Clearing the tag and long-press handler stops a recycled card from offering
					// removal for an item it no longer shows.
					svh.image.setTag(null);
					svh.image.setOnLongClickListener(null);
					// Stores the business in unomas.myBiz before the picker starts, because
					// uploadCover reads the target id from there when it posts.
					svh.image_btn.setOnClickListener(v -> {
						unomas.myBiz = (Business)v.getTag();
						PickerBuilder pickerBuilder = new PickerBuilder(getActivity(), PickerBuilder.SELECT_FROM_GALLERY)
							.setOnImageReceivedListener(BizFragment.this::uploadCover)
							.setImageName("cover")
							.setImageFolderName("unomas")
							.setCropScreenColor(Color.BLUE);
						pickerBuilder.start();
					});
				}

				svh.apps.setTag(svh.business);
				// Opens the admin screen for this business, which is passed through unomas.myBiz.
				svh.apps.setOnClickListener(v -> {
                    unomas.myBiz = (Business) v.getTag();
                    startActivity(new Intent(getActivity().getApplicationContext(), AdminActivity.class));
				});

				// Access starts from ownership, and any permission entry with a matching code
				// overrides it, the last entry winning. Example: a non-owner with a "chat" entry
				// whose access is "1" gets chat only; an owner with a "followers" entry of "0"
				// loses the followers screen.
				boolean suscription_access = listData.get(position).isBizOwner();
				boolean followers_access = listData.get(position).isBizOwner();
				boolean chat_access = listData.get(position).isBizOwner();

				for (BizPermission permission : listData.get(position).getPermission()) {
					if(permission.getCode().equals("suscription")) {
						suscription_access = permission.getAccess();
					}else if (permission.getCode().equals("followers")){
						followers_access = permission.getAccess();
					}else if(permission.getCode().equals("chat")){
						chat_access = permission.getAccess();
					}
				}

				// Subscription access gates both the location button here and the open/close
				// toggle below.
				if(suscription_access){
					// Equal lat and lng means the location has not been set yet
					if(listData.get(position).getLat() == listData.get(position).getLng()){
						svh.location.setColorFilter(getResources().getColor(R.color.danger));
					}else{
						svh.location.setColorFilter(getResources().getColor(R.color.white));
					}
					svh.location.setVisibility(View.VISIBLE);
					svh.location.setTag(svh.business);
					svh.location.setOnClickListener(v -> {
						unomas.myBiz = (Business)v.getTag();
						startActivity(new Intent(getContext(), EditLocationActivity.class));
					});
				}else{
					svh.location.setVisibility(View.GONE);
				}

				svh.website.setOnClickListener(v -> {
					String url = listData.get(position).getWebsite().isEmpty() ? "https://"+listData.get(position).getAccount()+".biz-sites.example" :
						listData.get(position).getWebsite().contains("http") ? listData.get(position).getWebsite() : "http://"+listData.get(position).getWebsite();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				});

				if(chat_access){
					svh.comments.setTag(svh.business);
					svh.comments.setOnClickListener(v -> {
						unomas.myBiz = (Business)v.getTag();
						startActivity(new Intent(getContext(), BizChatActivity.class));
					});
				}else{
					// A no-op listener replaces any handler left from an earlier binding of this
					// recycled holder.
					svh.comments.setOnClickListener(v -> {});
				}

				if(followers_access){
					svh.followers.setTag(svh.business);
					svh.followers.setOnClickListener(v -> {
						unomas.myBiz = (Business)v.getTag();
						startActivity(new Intent(getContext(), FollowersActivity.class));
					});
				}else{
					svh.followers.setOnClickListener(v -> {});
				}

				// A closed business shows the off icon with a warning tint; an open one shows the
				// on icon in white.
				if(listData.get(position).isClose()){
					Picasso.get()
						.load(R.drawable.baseline_toggle_off_white_24)
						.into(svh.toggle);
					svh.toggle.setColorFilter(Color.parseColor("#FF3300"));
				}else{
					Picasso.get()
						.load(R.drawable.baseline_toggle_on_white_24)
						.into(svh.toggle);
					svh.toggle.setColorFilter(Color.parseColor("#FFFFFF"));
				}

				if(suscription_access){
					svh.toggle.setTag(svh.business);
					// The toggle opens confirmToggle for the tagged business; without access a
					// no-op listener replaces any earlier handler.
					svh.toggle.setOnClickListener(v -> BizFragment.this.confirmToggle((Business)v.getTag()));
				}else{
					svh.toggle.setOnClickListener(v -> {});
				}

            }
		}

		@Override
		public int getItemCount() {
			return listData.size();
		}

	}

	/**
	 * Caches a card's views, found once per inflated layout so binding does no lookups.
	 */
	public class SuscriptionViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Set on every binding and also stored as the tag of the card's controls.
		 */
		public Business business;
		public CardView cardView;
		public ImageView logo;
		public TextView name;
		public TextView activity;
		public TextView size;
		public ImageView apps;
		public ImageView image;
		public ImageButton image_btn;
		public TextView estado;
		public ImageView location;
		public ImageView comments;
		public ImageView website;
		public ImageView followers;
		public ImageView toggle;
		public TextView followers_count;
		public TextView views_count;
		public TextView description;

		public SuscriptionViewHolder(View itemView) {
			super(itemView);
			cardView = (CardView) itemView.findViewById(R.id.card_view);
			logo = (ImageView) itemView.findViewById(R.id.logo);
			name = (TextView) itemView.findViewById(R.id.name);
			activity = (TextView) itemView.findViewById(R.id.activity);
			size = (TextView) itemView.findViewById(R.id.size);
			apps = (ImageView) itemView.findViewById(R.id.apps);
			image = (ImageView) itemView.findViewById(R.id.image);
			image_btn = (ImageButton) itemView.findViewById(R.id.image_btn);
			estado = (TextView) itemView.findViewById(R.id.estado);
			location = (ImageView) itemView.findViewById(R.id.location);
			comments = (ImageView) itemView.findViewById(R.id.comments);
			website = (ImageView) itemView.findViewById(R.id.website);
			followers = (ImageView) itemView.findViewById(R.id.followers);
			toggle = (ImageView) itemView.findViewById(R.id.toggle);
			followers_count = (TextView) itemView.findViewById(R.id.followers_count);
			views_count = (TextView) itemView.findViewById(R.id.views_count);
			description = (TextView) itemView.findViewById(R.id.description);

		}
	}
	
}
