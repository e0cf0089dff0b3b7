/*
 * Gives a business a screen whose send action, after confirmation, posts to pedidos/all/procesar
 * to process all of the business's orders in one request. onCreate reads the auth token and API
 * host and keeps the application object, which supplies the business id and, if registered, the
 * unprocessed-orders fragment to reload after success. The flow runs from the menu item through
 * showConfirmProccessAllOrders to procesarPedidos, which shows a blocking spinner that both the
 * success and the error path dismiss.
 */
package ec.unomas.app.biz.puntos;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnprocessedActivity extends AppCompatActivity {

	SessionManager session;
	private User usuario = new User();
	private String host;

	private ProgressDialog progressDialog;

	private UNOMAS unomas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_unprocessed);


		unomas = (UNOMAS) getApplication();

		session = new SessionManager(getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		usuario.setAuthToken(user.get("auth_token"));
		host = getString(R.string.api_url);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		// The send action only opens the confirmation; the item is then passed on to the
		// superclass's handler rather than reported as consumed here.
		if (id == R.id.action_send) {
			showConfirmProccessAllOrders();
		}

		return super.onOptionsItemSelected(item);
	}

	private void showConfirmProccessAllOrders() {
		new MaterialDialog.Builder(this)
				.title(R.string.procesar_pedidos)
				.content(R.string.confirm_procesar_all_pedidos)
				.positiveText(R.string.procesar)
				.onPositive((dialog, which) -> {
					// The request is made only when the positive button is pressed; cancel does
					// nothing.
					procesarPedidos();
				})
				.negativeText(R.string.cancel)
				.show();
	}

	/**
	 * Modal spinner that back presses and outside touches cannot close; procesarPedidos dismisses
	 * it in both response paths.
	 */
	public void showProgress(String body) {
		progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(body);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	private void procesarPedidos() {
		showProgress(getResources().getString(R.string.procesando));
		String URL = (host + "pedidos/all/procesar");
		Log.e("URL", URL);
		RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
			// Dismissed first, so the spinner closes whatever the body holds.
			progressDialog.dismiss();
			try {
				JSONObject result = new JSONObject(response); // Response
				Iterator<String> iter = result.keys();
				Map<String, String> jsonMap = new HashMap<String, String>(); // Inicializar hashMap
				while (iter.hasNext()) {
					String key = iter.next();
					String value = result.getString(key); // obtener el valor
					jsonMap.put(key, value); // guardar en HashMap
				}
				String state = jsonMap.get("status");

				// A response without "status" is treated as an error.
				if ("OK".equals(state)) {
					// The orders list, if one is registered on the application object, is told to
					// reload so it shows the result.
					if (unomas.unprocessedFragment != null) {
						unomas.unprocessedFragment.reload();
					}
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pedido_procesado), Toast.LENGTH_SHORT).show();
				} else {
					String error = jsonMap.get("error");
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
						Toast.LENGTH_SHORT).show();
			}
		}, error -> {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
					Toast.LENGTH_SHORT).show();
		}) {
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("token", usuario.getAuthToken());
				params.put("biz_id", unomas.myBiz.getId());					// Enviamos el ID del negocio
				// Only the key names are logged, not the token or id.
				Log.e("PARAMS", params.keySet().toString());

				return params;
			}
		};
		// Zero initial timeout and zero retries, so the request is sent once.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
		requestQueue.add(stringRequest);
	}
}
