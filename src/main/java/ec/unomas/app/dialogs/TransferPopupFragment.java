/*
 * Shows one wallet transaction in a dialog. The fragment reads a transaction id from its arguments
 * and the signed-in user's token from the session, then posts the token to the API's
 * wallet/transactions/<id> path with Volley. The JSON reply is flattened into string maps and
 * turned into a Transaction that holds either a User with a Profile or a Business. fillData then
 * fills in the avatar, name, date and total from it. showProgress swaps the scroll view and the
 * spinner around the request, and the views must be bound before loadTransaction runs because the
 * reply callbacks write into them.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferPopupFragment extends DialogFragment {

    /**
     * Base API URL from resources; loadTransaction appends the request path to it with no
     * separator added in between.
     */
    private String host;
    private UNOMAS unomas;
    /**
     * Image base URL; fillData appends "/avatars/" or "/companies/" and the file name to it.
     */
    private String s3;
    SessionManager session;
    /**
     * Only the id and auth token are copied in from the session, and only the token is sent with
     * the request.
     */
    private User usuario = new User();

    /**
     * Taken from the "transaction_id" argument; it becomes the last segment of the request path.
     */
    private String _transaction_id;

    private ImageButton _closeBtn;
    private CircularImageView _avatar;
    private TextView _name;
    private TextView _created;

    /**
     * Content and spinner; showProgress keeps one of the two visible and the other gone.
     */
    private ScrollView scrollView;
    private View mProgressView;


    private TextView razon_social_txt;
    private TextView razon_social;
    private TextView identification_txt;
    private TextView identification;

    private TextView city;
    private TextView address;
    private TextView phone;
    private TextView email;

    private TextView cantidad;
    private TextView total;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the style to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_transfer_popup, container, false);

        unomas = (UNOMAS) getActivity().getApplication();

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // getArguments() must be non-null and carry "transaction_id", or view creation fails here.
        _transaction_id = getArguments().getString("transaction_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mProgressView = view.findViewById(R.id.loading_progress);

        _avatar = (CircularImageView) view.findViewById(R.id.avatar);
        _name = (TextView) view.findViewById(R.id.name);
        _created = (TextView) view.findViewById(R.id.created);


        _closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
        _closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        razon_social_txt = (TextView) view.findViewById(R.id.razon_social_txt);
        razon_social = (TextView) view.findViewById(R.id.razon_social);
        identification_txt = (TextView) view.findViewById(R.id.identification_txt);
        identification = (TextView) view.findViewById(R.id.identification);
        city = (TextView) view.findViewById(R.id.city);
        address = (TextView) view.findViewById(R.id.address);
        phone = (TextView) view.findViewById(R.id.phone);
        email = (TextView) view.findViewById(R.id.email);
        cantidad = (TextView) view.findViewById(R.id.cantidad);
        total = (TextView) view.findViewById(R.id.total);


        // Runs after every view is bound, so the reply callbacks can always write into the fields
        // above.
        loadTransaction();

        return view;
    }

    /**
     * show=true hides the content and shows the spinner; show=false does the reverse.
     */
    public void showProgress(final boolean show) {

        try {
            // From API 13 the swap is faded with alpha over the platform's short animation time;
            // older versions only toggle visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                // Visibility is set at once and then again in onAnimationEnd, so the view ends in
                // the requested state after the fade finishes.
                scrollView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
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
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Shows the spinner, then sends one POST carrying the token; the listeners below hide the
     * spinner and either fill the views or show a toast.
     */
    private void loadTransaction() {

        showProgress(true);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        // Request a string response from the provided URL.
        String path = "wallet/transactions/" + _transaction_id;
        String api_url = host + path;
        // Logs the full URL, including the transaction id.
        Log.e("URL", api_url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, api_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that arrives after the fragment has left its activity is dropped
                        // before any view or resource is touched.
                        if (getActivity() == null) return;

                        showProgress(false);

                        JSONObject jsonrootObject = null;

                        try {
                            jsonrootObject = new JSONObject(response);

                            // Every root value is read as a string, so the nested transaction
                            // object is kept as JSON text and parsed again below; for example
                            // {"status":"OK","transaction":{"id":"7"}} yields status "OK" and
                            // transaction "{"id":"7"}".
                            Iterator<String> iter = jsonrootObject.keys();
                            Map<String, String> rootValues = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jsonrootObject.getString(key);
                                rootValues.put(key, value);
                            }

                            // A response with no "status" key is handled as a failure.
                            if("OK".equals(rootValues.get("status"))) {

                                // The transaction object is flattened the same way, so every field
                                // below arrives as a string.
                                JSONObject jsonObject = new JSONObject(rootValues.get("transaction"));

                                Iterator<String> iterator = jsonObject.keys();
                                Map<String, String> values = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = jsonObject.getString(key);
                                    values.put(key, value);
                                }

                                Transaction transaction = new Transaction();
                                transaction.setId(values.get("id"));
                                transaction.setType(values.get("type"));
                                transaction.setSource(values.get("source"));
                                transaction.setCreated(values.get("created"));
                                transaction.setValue(values.get("value"));

                                // Only the exact type "user" builds a User with name, avatar and
                                // gender; every other type builds a Business from name and logo.
                                if(transaction.getType().equals("user")) {
                                    User user = new User();
                                    user.setId(values.get("user_id"));
                                    user.setFirstName(values.get("first_name"));
                                    user.setLastName(values.get("last_name"));
                                    Profile profile = new Profile();
                                    profile.setAvatar(values.get("avatar"));
                                    profile.setGender(values.get("gender"));

                                    user.setProfile(profile);
                                    transaction.setUser(user);
                                }else{
                                    Business business = new Business();
                                    business.setName(values.get("name"));
                                    business.setLogo(values.get("logo"));

                                    transaction.setBusiness(business);
                                }

                                fillData(transaction);

                            }else{

                                // On a non-OK status, the server's "error" text is shown as the
                                // toast.
                                String error_msg = rootValues.get("error");
                                Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            // Malformed JSON is reported with the same connection-error toast as a
                            // network failure.
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {

                // Unlike onResponse, the spinner is hidden before the activity check; showProgress
                // swallows any exception this causes.
                showProgress(false);
                // error
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Set TimeOut, no retries
        int socketTimeout = 0;
        // With zero retries, one failed attempt goes straight to the error listener.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        stringRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

    }

    /**
     * Branches on the same "user" test as the parser, so getUser() is set on the user branch and
     * getBusiness() on every other type.
     */
    private void fillData(Transaction transaction) {

            if (transaction.getType().equals("user")) {
                // An empty avatar name falls back to the bundled avatar by gender: "m" gets the
                // male image and anything else the female one. A null avatar counts as empty;
                // a null gender throws here.
                if (transaction.getUser().getProfile().getAvatar() != null && !transaction.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get().load(s3 + "/avatars/" + transaction.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_black_48dp)
                            .error(R.drawable.ic_person_black_48dp)
                            .into(_avatar);
                } else {
                    if (transaction.getUser().getProfile().getGender().equals(("m"))) {
                        Picasso.get().load(R.mipmap.avatar_male).into(_avatar);
                    } else {
                        Picasso.get().load(R.mipmap.avatar_female).into(_avatar);
                    }
                }

                // The display name comes from the user's first and last name as set by the parser.
                _name.setText(transaction.getUser().getFullname());

            }else{

                // An empty logo name loads nothing, so the avatar keeps whatever the layout gave
                // it.
                if (!transaction.getBusiness().getLogo().equals("")) {
                    Picasso.get().load(s3 + "/companies/" + transaction.getBusiness().getLogo())
                            .placeholder(R.drawable.ic_timelapse_black_48dp)
                            .error(R.drawable.ic_person_black_48dp)
                            .into(_avatar);
                }

                _name.setText(transaction.getBusiness().getName());

            }

        _avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The created value is shown exactly as the server sent it, with no date formatting.
        _created.setText(transaction.getCreated());

        // The value is wrapped as a string, e.g. "12.50" shows as "$ 12.50 USD".
        total.setText("$ " + transaction.getValue() + " USD");


    }
}
