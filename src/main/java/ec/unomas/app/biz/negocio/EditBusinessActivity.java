/*
 * Edits the business held in the application object's myBiz. onCreate copies its fields into the
 * form, shows or hides the org, corp and delivery sections by business-type code, and connects
 * buttons to picker dialogs. The public setters setBusinessType, setMatrix, setCountry,
 * setProvince and setCity take the picked values and keep them in the current* fields and matrix
 * between calls. On update, validate gates updateBusiness, which writes the form back into myBiz,
 * posts it to business/update, and on success refreshes the other open screens and finishes. A
 * logo change goes separately: the picked image is uploaded as multipart, then a HEAD poll waits
 * for the new file before refreshing screens.
 */
package ec.unomas.app.biz.negocio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.biz.MatrixFragment;
import ec.unomas.app.dialogs.BusinessTypeFragment;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.dialogs.WebsiteInfoFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;
import ec.unomas.app.utils.VolleyMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes unomas.myBiz directly, so some changes made here, such as the delivery type and
 * the uploaded logo name, are already in myBiz before or without a successful update request.
 */
public class EditBusinessActivity extends AppCompatActivity {
    /**
     * Application object, cast in onCreate. Its myBiz is the record being edited, and its
     * bizFragment, businessActivity and adminActivity fields are refreshed after changes when they
     * are not null.
     */
    private UNOMAS unomas;
    /**
     * ButterKnife fills these fields in onCreate after setContentView, so they are null before
     * that call.
     */
    @BindView(R.id.business_type) Button _business_type_btn;
    @BindView(R.id.account) TextView  _account_txt;

    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.currency_btn) Button _currency_btn;
    @BindView(R.id.business_name) EditText _businessNameText;
    @BindView(R.id.org_name) EditText _orgNameText;
    @BindView(R.id.ruc) EditText _rucText;
    @BindView(R.id.activity) EditText _activityText;
    @BindView(R.id.org_code) EditText _orgCodeText;
    @BindView(R.id.clasificacion) EditText _clasificacionText;
    @BindView(R.id.org_address) EditText _orgAddressText;
    @BindView(R.id.description) EditText _descriptionText;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.phone) EditText _phoneText;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.ruc_wrapper) TextInputLayout _ruc_wrapper;
    @BindView(R.id.activity_wrapper) TextInputLayout _activity_wrapper;

    @BindView(R.id.website) EditText _website;
    @BindView(R.id.facebook) EditText _facebookText;
    @BindView(R.id.twitter) EditText _twitterText;
    @BindView(R.id.youtube) EditText _youtubeText;
    @BindView(R.id.instagram) EditText _instagramText;
    @BindView(R.id.whatsapp) EditText _whatsappText;

    @BindView(R.id.has_branches) CheckBox _hasBranchesText;
    @BindView(R.id.home_delivery) CheckBox _homeDeliveryText;
    @BindView(R.id.matrix_wrapper) LinearLayout _matrix_wrapper;
    @BindView(R.id.matrix_btn) Button _matrix_btn;
    @BindView(R.id.org_info) LinearLayout _org_info;
    @BindView(R.id.biz_info) LinearLayout _biz_info;
    @BindView(R.id.delivery_service_type_wrapper) LinearLayout _delivery_service_type_wrapper;
    @BindView(R.id.costos_wrapper) LinearLayout _costos_wrapper;
    @BindView(R.id.delivery_service_type_btn) Button _delivery_service_type_btn;
    @BindView(R.id.third_party_service_wrapper) LinearLayout _third_party_service_wrapper;
    @BindView(R.id.third_party_service_company_btn) Button _third_party_service_company_btn;
    @BindView(R.id.extra_txt) TextView _extra_txt;
    @BindView(R.id.costo_local) EditText _costoLocalText;
    @BindView(R.id.costo_interprovincial) EditText _costoInterprovincialText;

    @BindView(R.id.update_btn) Button _update_btn;
    /**
     * Found with findViewById rather than bound. It shows the stored logo and, after a pick, the
     * newly chosen image.
     */
    private CircularImageView logo;
    /**
     * Replaced on each showProgress call; the request callbacks dismiss whichever dialog was shown
     * last.
     */
    private ProgressDialog progressDialog;
    /**
     * Base API URL from resources. Endpoint paths such as business/update are appended with no
     * separator, so the resource value must carry its own trailing slash.
     */
    private String host;

    private FragmentManager fm;
    /**
     * Picker selections, copied into myBiz only in updateBusiness. A new country nulls province
     * and city so that validate blocks a save until they are picked again.
     */
    private Country currentCountry;
    private Province currentProvince;
    private City currentCity;
    private BusinessType currentBusinessType;
    /**
     * Parent business for a corp type, null for other types. A non-null matrix waives ruc and
     * activity in validate and is sent as matrix_id.
     */
    private Business matrix;
    /**
     * The open company-list dialog; the adapter's row clicks dismiss it, so it has to be built
     * before any row can be clicked.
     */
    private MaterialDialog third_pardy_dialog;
    /**
     * Null until loadDeliveryBusinesses gets status OK. Until then the company dialog shows an
     * empty list.
     */
    private ArrayList<Business> delivery_business;
    private DeliveryBusinessListAdapter deliveryBusinessListAdapter;
    SessionManager session;
    /**
     * Base prefix for logo images; each logo file name is appended after /companies/.
     */
    private String s3;
    /**
     * Main-thread handler that runs and reposts the logo check; onDestroy clears its pending
     * callbacks.
     */
    private Handler mHandler;
    /**
     * Logo check kept in a field so that the lambda can post itself again after a failed attempt.
     */
    private Runnable validatingURL;

    /**
     * Holds only the session auth token, sent as token in every request of this screen.
     */
    private User usuario;

    /**
     * Everything after ButterKnife.bind relies on bound views. myBiz must be set, with non-null
     * country, province, city and business type, and a matrix when the type is corp, since all of
     * these are read without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_activity_edit_business);

        currentCountry = null;
        currentProvince = null;
        currentCity = null;
        currentBusinessType = null;
        usuario = new User();
        unomas = (UNOMAS) getApplication();

        fm = getSupportFragmentManager();
        ButterKnife.bind( this );

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);

        host = getString(R.string.api_url);
        mHandler = new Handler();

        // Account shown with an @ prefix, e.g. account shop1 shows @shop1.
        _account_txt.setText("@"+unomas.myBiz.getAccount());

        currentCountry = unomas.myBiz.getCountry();
        currentProvince = unomas.myBiz.getProvince();
        currentCity = unomas.myBiz.getCity();
        currentBusinessType = unomas.myBiz.getBusinessType();

        _country_btn.setText(currentCountry.getName());
        _province_btn.setText(currentProvince.getName());
        _city_btn.setText(currentCity.getName());
        _business_type_btn.setText(unomas.myBiz.getBusinessType().getName());
        // Each picker fragment gets the host's name in its arguments under activity.
        _business_type_btn.setOnClickListener(view -> {
            BusinessTypeFragment bizTypeFragment = new BusinessTypeFragment();
            Bundle bdl = new Bundle();
            bdl.putString("activity", "EditBusinessActivity");
            bizTypeFragment.setArguments(bdl);
            bizTypeFragment.show(fm, "select_business_type");
        });

        _matrix_btn.setOnClickListener(view -> {
            MatrixFragment matrixFragment = new MatrixFragment();
            Bundle bdl = new Bundle();
            bdl.putString("activity", "EditBusinessActivity");
            matrixFragment.setArguments(bdl);
            matrixFragment.show(fm, "select_matrix");
        });

        // Every type-specific section starts hidden, then only the one matching the stored type
        // code is shown.
        matrix = null;
        _matrix_wrapper.setVisibility( View.GONE );
        _biz_info.setVisibility( View.GONE );
        _org_info.setVisibility( View.GONE );

        // org uses its own fields: the stored ruc goes to org code, activity to clasificacion, and
        // name and address to their org fields.
        if(unomas.myBiz.getBusinessType().getCode().equals("org")) {
            _org_info.setVisibility( View.VISIBLE );
            _orgCodeText.setText(unomas.myBiz.getRuc());
            _orgNameText.setText(unomas.myBiz.getName());
            _orgAddressText.setText(unomas.myBiz.getAddress());
            _clasificacionText.setText(unomas.myBiz.getActivity());
        }
        else {
            // corp shows the matrix picker with the business section but hides ruc and activity,
            // which a matrix waives in validate.
            if(unomas.myBiz.getBusinessType().getCode().equals("corp")) {
                _matrix_btn.setText(unomas.myBiz.getMatrix().getName());
                _matrix_wrapper.setVisibility( View.VISIBLE );
                _biz_info.setVisibility( View.VISIBLE );

                _ruc_wrapper.setVisibility( View.GONE );
                _activity_wrapper.setVisibility( View.GONE );
            }
            else {
                _biz_info.setVisibility( View.VISIBLE );
            }
        }

        if(unomas.myBiz.getBusinessType().getCode().equals("corp")) {
            matrix = unomas.myBiz.getMatrix();
            // A corp name is stored with the matrix name as prefix; removing it leaves only the
            // branch part, e.g. Acme - Centro with matrix Acme shows Centro.
            _businessNameText.setText(unomas.myBiz.getName().replace(unomas.myBiz.getMatrix().getName() + " - ", ""));
        } else {
            _businessNameText.setText(unomas.myBiz.getName());
        }

        // The business fields are filled for every type, including org, so a later switch to
        // another type finds them already filled.
        _rucText .setText(unomas.myBiz.getRuc());
        _activityText.setText(unomas.myBiz.getActivity());
        _descriptionText .setText(unomas.myBiz.getDescription());
        _addressText .setText(unomas.myBiz.getAddress());
        _emailText .setText(unomas.myBiz.getEmail());
        _phoneText .setText(unomas.myBiz.getPhone());

        // Unset social values are held as the literal text null; those fields are left empty
        // rather than showing the word.
        if(!unomas.myBiz.getFacebook().equals("null"))
        _facebookText .setText(unomas.myBiz.getFacebook());
        if(!unomas.myBiz.getTwitter().equals("null"))
        _twitterText  .setText(unomas.myBiz.getTwitter());
        if(!unomas.myBiz.getYoutube().equals("null"))
        _youtubeText  .setText(unomas.myBiz.getYoutube());
        if(!unomas.myBiz.getInstagram().equals("null"))
        _instagramText.setText(unomas.myBiz.getInstagram());
        if(!unomas.myBiz.getWhatsapp().equals("null"))
        _whatsappText .setText(unomas.myBiz.getWhatsapp());
        _website.setText(unomas.myBiz.getWebsite());

        // corp hides the has-branches box; every other type restores its stored state.
        if(unomas.myBiz.getBusinessType().getCode().equals("corp")) {
            _hasBranchesText.setVisibility( View.GONE );
        }
        else {
            _hasBranchesText.setChecked(unomas.myBiz.isHasBranches());
        }


        // taxis and buses hide the extra text and both boxes. Their home-delivery box is not set
        // from myBiz here, yet updateBusiness still reads it.
        if(unomas.myBiz.getBusinessType().getCode().equals("taxis") || unomas.myBiz.getBusinessType().getCode().equals("buses")
                ) {
            _extra_txt.setVisibility( View.GONE );
            _hasBranchesText.setVisibility( View.GONE );
            _homeDeliveryText.setVisibility( View.GONE );
        }
        else {
            _homeDeliveryText.setChecked(unomas.myBiz.getHomeDelivery());
        }

        // Checking delivery shows the type selector and then only the sub-section matching myBiz's
        // current delivery type; an empty or other value shows neither. Unchecking hides all
        // three.
        _homeDeliveryText.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b){
                _delivery_service_type_wrapper.setVisibility( View.VISIBLE );
                if(unomas.myBiz.getDeliveryServiceType().equals("OWN")) {
                    _costos_wrapper.setVisibility( View.VISIBLE );
                } else if(unomas.myBiz.getDeliveryServiceType().equals("THIRD-PARTY")) {
                    _third_party_service_wrapper.setVisibility( View.VISIBLE );
                }

            }
            else {
                _delivery_service_type_wrapper.setVisibility( View.GONE );
                _third_party_service_wrapper.setVisibility( View.GONE );
                _costos_wrapper.setVisibility( View.GONE );

            }
        });

        // corp shows its matrix's logo instead of its own and hides the tax and branch fields;
        // showAddFotoDialog also blocks logo picks for corp.
        logo = (CircularImageView) findViewById(R.id.logo);
        if(unomas.myBiz.getBusinessType().getCode().equals("corp")) {
            _ruc_wrapper.setVisibility( View.GONE );
            _activity_wrapper.setVisibility( View.GONE );
        _hasBranchesText.setVisibility( View.GONE );


            // An empty logo name loads the default image; otherwise the file under s3/companies/
            // loads, with the default as placeholder and on error. RGB_565 uses two bytes per
            // pixel instead of four.
            if(!unomas.myBiz.getMatrix().getLogo().equals("") ) {
                Picasso.get().load(s3 + "/companies/" + unomas.myBiz.getMatrix().getLogo())
                        .placeholder(R.mipmap.default_photo)
                        .error(R.mipmap.default_photo)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(logo);
            } else {
                Picasso.get().load(R.mipmap.default_photo).fit().centerCrop().into(logo);
            }
        } else {
            if(!unomas.myBiz.getLogo().equals("") )
                Picasso.get().load( s3 + "/companies/"+ unomas.myBiz.getLogo() )
                        .placeholder( R.mipmap.default_photo )
                        .error( R.mipmap.default_photo )
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into( logo );
            else
                Picasso.get().load(R.mipmap.default_photo).fit().centerCrop().into( logo );
        }

        // Initial delivery layout from stored values: OWN shows and fills both costs, THIRD-PARTY
        // shows the chosen company's name, so getDeliveryBiz must be set for that type.
        if(unomas.myBiz.getHomeDelivery()) {
            _delivery_service_type_wrapper.setVisibility( View.VISIBLE );
            if (unomas.myBiz.getDeliveryServiceType().equals("OWN")) {
                _costos_wrapper.setVisibility( View.VISIBLE );
                _costoLocalText.setText(String.valueOf(unomas.myBiz.getCostoLocal()));
                _delivery_service_type_btn.setText(getResources().getString(R.string.own_service));
                _costoInterprovincialText.setText(String.valueOf(unomas.myBiz.getCostoInterprovincial()));
            } else if (unomas.myBiz.getDeliveryServiceType().equals("THIRD-PARTY")) {
                _third_party_service_wrapper.setVisibility( View.VISIBLE );
                _third_party_service_company_btn.setText(unomas.myBiz.getDeliveryBiz().getName());
                _delivery_service_type_btn.setText(getResources().getString(R.string.third_party_service));
            }
        } else {
            _delivery_service_type_wrapper.setVisibility( View.GONE );
            _third_party_service_wrapper.setVisibility( View.GONE );
            _costos_wrapper.setVisibility( View.GONE );

        }

        _delivery_service_type_btn.setOnClickListener(view -> showDeliveryServiceTypeBox());
        _third_party_service_company_btn.setOnClickListener(view -> showThirdPartyServiceCompaniesBox());

        _country_btn.setOnClickListener(view -> {
            CountryFragment countryFragment = new CountryFragment();
            Bundle bdl = new Bundle();
            bdl.putString("activity", "EditBusinessActivity");
            countryFragment.setArguments(bdl);
            countryFragment.show(fm, "select_country");
        });
        // Province needs a country and city needs a province; each picker gets the ids of the
        // levels above it.
        _province_btn.setOnClickListener(view -> {

            if (currentCountry == null) {
                ShowMessage.info(getResources().getString(R.string.select_your_country_first), findViewById(android.R.id.content));
            } else {
                ProvinceFragment provinceFragment = new ProvinceFragment();
                Bundle bdl = new Bundle();
                bdl.putString("activity", "EditBusinessActivity");
                bdl.putString("country_id", currentCountry.getId());
                provinceFragment.setArguments(bdl);
                provinceFragment.show(fm, "select_province");
            }
        });
        _city_btn.setOnClickListener(view -> {

            if (currentProvince == null) {
                ShowMessage.info(getResources().getString(R.string.select_your_province_first), findViewById(android.R.id.content));
            } else {
                CityFragment cityFragment = new CityFragment();
                Bundle bdl = new Bundle();
                bdl.putString("activity", "EditBusinessActivity");
                bdl.putString("country_id", currentCountry.getId());
                bdl.putString("province_id", currentProvince.getId());
                cityFragment.setArguments(bdl);
                cityFragment.show(fm, "select_city");
            }
        });
        ImageView img_info = (ImageView) findViewById(R.id.info);
        img_info.setOnClickListener(view -> {
            WebsiteInfoFragment websiteInfoFragment = new WebsiteInfoFragment();
            websiteInfoFragment.show(fm, "info");
        });

        _currency_btn.setOnClickListener(view -> showCurrencySelectorBox());
        // The currency shown comes from myBiz; updateBusiness reads this button text back.
        _currency_btn.setText(unomas.myBiz.getCurrency());

        // Only a form that passes validate is sent.
        _update_btn.setOnClickListener(view -> { if(validate()) updateBusiness(); } );

        // Loads companies for the stored city once; setCity does not load them again.
        loadDeliveryBusinesses();
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // For back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled here, and it closes the screen without saving; any other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops any pending logo check so it stops reposting once the screen is gone; a repost that
     * arrives later returns at the isDestroyed test.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * corp shows the matrix picker and hides ruc and activity. Any other type clears matrix, so
     * validate requires ruc and activity again. After that exactly one of the org and business
     * sections is visible.
     */
    public void setBusinessType(BusinessType businessType) {
        if(businessType.getCode().equals("corp")) {
            _matrix_wrapper.setVisibility( View.VISIBLE );
           _ruc_wrapper.setVisibility( View.GONE );
           _activity_wrapper.setVisibility( View.GONE );
        } else {
            matrix = null;
            _matrix_wrapper.setVisibility( View.GONE );
            _ruc_wrapper.setVisibility( View.VISIBLE );
            _activity_wrapper.setVisibility( View.VISIBLE );
        }

        _biz_info.setVisibility( View.GONE );
        _org_info.setVisibility( View.GONE );

        if(businessType.getCode().equals("org")) {
            _org_info.setVisibility( View.VISIBLE );
        } else {
            _biz_info.setVisibility( View.VISIBLE );
        }

        // Kept only here; myBiz keeps its old type until updateBusiness, and showAddFotoDialog
        // still checks the stored type.
        currentBusinessType = businessType;
        _business_type_btn.setText(businessType.getName());
    }

    /**
     * Sets the parent for a corp; a non-null matrix also waives ruc and activity in validate.
     */
    public void setMatrix(Business mtrx) {
        matrix = mtrx;
        _matrix_btn.setText( mtrx.getName() );
    }

    /**
     * Writes the chosen type straight into myBiz, so the value stays there even if the screen
     * closes without saving. The picked item is matched by its display text against own_service,
     * and every other item counts as THIRD-PARTY.
     */
    private void showDeliveryServiceTypeBox()
    {
        new MaterialDialog.Builder( this )
                .title(getResources().getString(R.string.select_delivery_service_type))
                .items(R.array.delivery_service_types)
                .itemsCallback((dialog, itemView, position, text) -> {
                    if(text.toString().equals(getResources().getString(R.string.own_service))) {
                        unomas.myBiz.setDeliveryServiceType("OWN");
                        _third_party_service_wrapper.setVisibility( View.GONE );
                        _costos_wrapper.setVisibility( View.VISIBLE );
                    } else {
                        unomas.myBiz.setDeliveryServiceType("THIRD-PARTY");
                        _third_party_service_wrapper.setVisibility( View.VISIBLE );
                        _costos_wrapper.setVisibility( View.GONE );

                    }
                    _delivery_service_type_btn.setText(text.toString());
                })
                .show();
    }

    /**
     * Builds a new dialog on each call and reassigns third_pardy_dialog, which row clicks dismiss.
     * autoDismiss(false) keeps it open until Close or a row click.
     */
    public void showThirdPartyServiceCompaniesBox()
    {
        third_pardy_dialog = new MaterialDialog.Builder( this )
                .title(getResources().getString(R.string.select_third_party_service_company))
                .customView(R.layout.content_delivery_business, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        // Get the list view
        final ListView listView = (ListView) third_pardy_dialog.findViewById(R.id.list_delivery_business);
        // If the companies have not loaded, an empty list is shown, and the open dialog is not
        // refreshed when they arrive later.
        deliveryBusinessListAdapter = new DeliveryBusinessListAdapter(getApplicationContext(), delivery_business == null ? new ArrayList<>() : delivery_business);
        listView.setAdapter(deliveryBusinessListAdapter);
        // Open the dialog
        third_pardy_dialog.show();
    }

    /**
     * Does nothing for a stored corp type. On Android M and later without read permission, it
     * opens this app's settings screen instead of picking, so the user taps again after granting.
     */
    @OnClick(R.id.fab)
    public void showAddFotoDialog()
    {
        if(!unomas.myBiz.getBusinessType().getCode().equals("corp")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                Intent intent_permission = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                intent_permission.setData( Uri.parse( "package:" + getPackageName() ) );
                startActivity( intent_permission );
            } else {
                Intent pickPhoto = new Intent( Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                // Request code 100 ties the pick to onActivityResult.
                startActivityForResult( pickPhoto, 100 );
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only a successful pick with request code 100 and non-null data is handled.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (imageReturnedIntent != null) {
                Uri selectedImage = imageReturnedIntent.getData();
                try {
                    // The full bitmap is decoded for upload while Picasso shows the picked image
                    // with a timelapse placeholder; a read failure is only logged and nothing is
                    // uploaded.
                    Bitmap bm = MediaStore.Images.Media.getBitmap( getContentResolver(), selectedImage );
                    Picasso.get().load(selectedImage).placeholder( R.drawable.ic_timelapse_white_48dp ).into( logo );
                    uploadBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encodes the bitmap as PNG in memory. PNG is lossless, so Bitmap.compress ignores the quality
     * value 80.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Posts the image as the multipart field pic, with token and biz_id, to uploads/logo. On
     * success the returned filename becomes myBiz's logo and validatingURL polls until the file
     * answers; on failure the status is mapped to a toast text.
     */
    private void uploadBitmap(final Bitmap bitmap) {
        this.showProgress(getResources().getString(R.string.uploading));
        String url = this.host + "uploads/logo";

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest( Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse( NetworkResponse response ) {
                        progressDialog.dismiss();
                        try {
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT ).show();
                            // The reply must be JSON with a filename field; otherwise the catch
                            // shows the connection error after the uploaded toast has already
                            // appeared.
                            JSONObject obj = new JSONObject( new String( response.data ) );
                            String fn = obj.getString("filename");
                            if(null != unomas.myBiz) {
                                unomas.myBiz.setLogo(fn);
                            }
                            final String this_logo_path = s3 + "/companies/" + fn;
                            // Poll the uploaded logo until it is reachable, then refresh the screens
                            validatingURL = () -> {
                                if (isDestroyed()) return;
                                new Thread( () -> {
                                    try {
                                        URL url = new URL( this_logo_path );
                                        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                                        // HEAD gets only the status, not the image body.
                                        huc.setRequestMethod( "HEAD" );
                                        int responseCode = huc.getResponseCode();
                                        huc.disconnect();
                                        if (responseCode >= 400)
                                            mHandler.postDelayed( validatingURL, 1000 );
                                        else {
                                            mHandler.post( ()->
                                            {
                                                // The business list, business activity and admin
                                                // toolbar are refreshed only when bizFragment is
                                                // set; the toolbar gets the new logo name from
                                                // myBiz.
                                                if( null != unomas.bizFragment) {
                                                    if (unomas.businessActivity != null) unomas.businessActivity.fillList();
                                                    unomas.bizFragment.loadBusinesses();
                                                    if (unomas.adminActivity != null)
                                                        unomas.adminActivity.setToolbar( unomas.myBiz.getName(),
                                                                getResources().getString(R.string.administration),
                                                                unomas.myBiz.getLogo());
                                                }
                                            } );
                                        }
                                    } catch (Exception e) {
                                        mHandler.postDelayed( validatingURL, 1000 );
                                    }
                                } ).start();
                            };
                            // The first check runs right away.
                            mHandler.post( validatingURL );

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT ).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                // With no response, only timeouts and failed connections get their own text. With
                // a response, the body must be JSON with message, which prefixes the text for 401,
                // 400 and 500, e.g. 401 with message Token expired shows Token expired Please
                // login again. 404 uses a fixed text, but only if the body parsed. Other cases
                // keep Unknown error.
                progressDialog.dismiss();
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                if (networkResponse == null) {
                    if (error.getClass().equals( TimeoutError.class )) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals( NoConnectionError.class )) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String( networkResponse.data );
                    try {
                        JSONObject response = new JSONObject( result );
                        String status = response.getString( "message" );

                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = status + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = status + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = status + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Toast.makeText( getApplicationContext(), errorMessage, Toast.LENGTH_SHORT ).show();
                error.printStackTrace();

            }
        } ) {
            // Text parts of the upload.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put( "token", usuario.getAuthToken() );
                params.put( "biz_id", unomas.myBiz.getId() );

                return params;
            }

            // The file part is named from the current time in milliseconds plus .png, and the
            // bitmap is encoded when the request builds its body.
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                long imagename = System.currentTimeMillis();
                params.put( "pic", new DataPart( imagename + ".png", getFileDataFromDrawable( bitmap ) ) );
                return params;
            }
        };

        HelperUtil.getRequestQueue(this).add( volleyMultipartRequest );
    }

    /**
     * Creates a new indeterminate dialog that back and outside taps cannot close, so each request
     * callback must dismiss it.
     */
    public void showProgress(String msg){
        try{
            progressDialog = new ProgressDialog( this, R.style.ProgressDialog );
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch(NullPointerException e){}
    }

    /**
     * A country with the same id changes nothing and keeps province and city. A different one
     * clears both. currentCountry must be non-null here, since its id is read first.
     */
    public void setCountry(Country country) {
        if(! currentCountry.getId().equals(country.getId())) {
            currentCountry = country;
            currentProvince = null;
            currentCity = null;
            _country_btn.setText(country.getName());
            _province_btn.setText(getResources().getString(R.string.select_your_province));
            _city_btn.setText(getResources().getString(R.string.select_your_city));
        }
    }

    /**
     * Clears the city every time, even when the same province is picked again.
     */
    public void setProvince(Province province) {
        currentProvince = province;
        _province_btn.setText(province.getName());
        currentCity = null;
        _city_btn.setText(getResources().getString(R.string.select_your_city));
    }

    /**
     * The delivery company list is not loaded again for the new city.
     */
    public void setCity(City city) {
        currentCity = city;
        _city_btn.setText(city.getName());
    }

    /**
     * Offers USD and, when different, the country's iso value, e.g. iso XYZ gives USD and XYZ
     * while iso USD gives USD alone. The choice only changes the button text, which updateBusiness
     * upper-cases.
     */
    private void showCurrencySelectorBox()
    {
        ArrayList<String> currencies = new ArrayList<>();
        currencies.add( "USD" );
        if( ! currentCountry.getIso().equals("USD")) currencies.add(currentCountry.getIso() );

        new MaterialDialog.Builder( this )
                .title(getResources().getString(R.string.select_currency))

                .items(currencies)
                .itemsCallback((dialog, itemView, position, text) -> {
                    _currency_btn.setText(text);
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Resets errors on the business fields, then checks country, province, city and type in that
     * order, stopping at the first missing one with a message. Once all are set, every field rule
     * runs without stopping, so each failing field shows its own error. Returns false if any rule
     * failed.
     */
    public boolean validate() {

        String orgName = _orgNameText.getText().toString().trim();
        String orgCode = _orgCodeText.getText().toString().trim();
        String clasificacion = _clasificacionText.getText().toString().trim();
        String orgAddress = _orgAddressText.getText().toString().trim();

        String business_name = _businessNameText.getText().toString().trim();
        String ruc = _rucText.getText().toString().trim();
        String activity = _activityText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String phone = _phoneText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();

        boolean valid = true;

        _businessNameText.setError(null);
        _rucText.setError(null);
        _activityText.setError(null);
        _descriptionText.setError(null);
        _emailText.setError(null);
        _phoneText.setError(null);
        _addressText.setError(null);

        if (currentCountry == null) {
            ShowMessage.info(getResources().getString(R.string.select_your_country), findViewById(android.R.id.content));
            valid = false;
        } else if (currentProvince == null) {
            ShowMessage.info(getResources().getString(R.string.select_your_province), findViewById(android.R.id.content));
            valid = false;
        } else if (currentCity == null) {
            ShowMessage.info(getResources().getString(R.string.select_your_city), findViewById(android.R.id.content));
            valid = false;
        } else if (currentBusinessType == null) {
            ShowMessage.info(getResources().getString(R.string.select_business_type), findViewById(android.R.id.content));
            valid = false;
        } else {
            // org requires its four fields, and the business fields are not checked for org.
            if (orgName.isEmpty() && currentBusinessType.getCode().equals("org")) {
                _orgNameText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (orgCode.isEmpty() && currentBusinessType.getCode().equals("org")) {
                _orgCodeText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (clasificacion.isEmpty() && currentBusinessType.getCode().equals("org")) {
                _clasificacionText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (orgAddress.isEmpty() && currentBusinessType.getCode().equals("org")) {
                _orgAddressText.setError(getString(R.string.error_field_required));
                valid = false;
            }

            if (business_name.isEmpty() && !currentBusinessType.getCode().equals("org")) {
                _businessNameText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            // ruc and activity are required only without a matrix; for corp, a matrix is required
            // instead further down.
            if (ruc.isEmpty() && matrix == null && !currentBusinessType.getCode().equals("org")) {
                _rucText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (activity.isEmpty() && matrix == null && !currentBusinessType.getCode().equals("org")) {
                _activityText.setError(getString(R.string.error_field_required));
                valid = false;
            }

            if (email.isEmpty() && !currentBusinessType.getCode().equals("org")) {
                _emailText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            // A non-empty email still needs both @ and a dot, e.g. a@b fails here. An empty email
            // fails both rules, and the invalid-format error replaces the required one.
            if ((!email.contains("@") || !email.contains(".")) && !currentBusinessType.getCode().equals("org")) {
                _emailText.setError(getString(R.string.error_invalid_email));
                valid = false;
            }

            if (phone.isEmpty() && !currentBusinessType.getCode().equals("org")) {
                _phoneText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (address.isEmpty() && !currentBusinessType.getCode().equals("org")) {
                _addressText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            // corp without a picked matrix only shows a message, not a field error.
            if (matrix == null && currentBusinessType.getCode().equals("corp")) {
                ShowMessage.info(getResources().getString(R.string.select_matrix), findViewById(android.R.id.content));
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Copies the form into myBiz before sending, so myBiz holds the edited values even if the
     * server rejects them. org writes its four fields and other types write the business fields,
     * while social links, flags, costs and currency apply to every type.
     */
    public void updateBusiness() {
        if(!validate()) {
            _update_btn.setEnabled(true);
            return;
        }

        unomas.myBiz.setCountry(currentCountry);
        unomas.myBiz.setProvince(currentProvince);
        unomas.myBiz.setCity(currentCity);
        unomas.myBiz.setBusinessType(currentBusinessType);

        if(currentBusinessType.getCode().equals("org")) {
            String orgName = _orgNameText.getText().toString().trim();
            String orgCode = _orgCodeText.getText().toString().trim();
            String clasificacion = _clasificacionText.getText().toString().trim();
            String orgAddress = _orgAddressText.getText().toString().trim();

            unomas.myBiz.setName(orgName);
            unomas.myBiz.setRuc(orgCode);
            unomas.myBiz.setActivity(clasificacion);
            unomas.myBiz.setAddress(orgAddress);
        }
        else {
            String business_name = _businessNameText.getText().toString().trim();
            String ruc = _rucText.getText().toString().trim();
            String activity = _activityText.getText().toString().trim();
            String description = _descriptionText.getText().toString().trim();
            String email = _emailText.getText().toString().trim();
            String phone = _phoneText.getText().toString().trim();
            String address = _addressText.getText().toString().trim();

            unomas.myBiz.setName(business_name);
            unomas.myBiz.setRuc(ruc);
            unomas.myBiz.setActivity(activity);
            unomas.myBiz.setDescription(description);
            unomas.myBiz.setEmail(email);
            unomas.myBiz.setAddress(address);
            unomas.myBiz.setPhone(phone);
        }

        unomas.myBiz.setWebsite(_website .getText().toString().trim());
        unomas.myBiz.setFacebook(_facebookText .getText().toString().trim());
        unomas.myBiz.setTwitter(_twitterText  .getText().toString().trim());
        unomas.myBiz.setYoutube(_youtubeText  .getText().toString().trim());
        unomas.myBiz.setInstagram(_instagramText.getText().toString().trim());
        unomas.myBiz.setWhatsapp(_whatsappText .getText().toString().trim());
        unomas.myBiz.setHasBranches(_hasBranchesText.isChecked());
        unomas.myBiz.setHomeDelivery(_homeDeliveryText.isChecked());
        // The cost fields are parsed as doubles when filled in, a non-numeric one as 0. An empty
        // field keeps the stored cost.
        String costoLocal = _costoLocalText .getText().toString().trim();
        String costoInterprovincial = _costoInterprovincialText .getText().toString().trim();
        if(!costoLocal.isEmpty()) unomas.myBiz.setCostoLocal(Utils.toDouble(costoLocal));
        if(!costoInterprovincial.isEmpty()) unomas.myBiz.setCostoInterprovincial(Utils.toDouble(costoInterprovincial));

        unomas.myBiz.setCurrency(_currency_btn.getText().toString().trim().toUpperCase());

        // Disabled until a reply or error arrives, so one tap sends one request; both callbacks
        // enable it again.
        _update_btn.setEnabled( false );

        showProgress(getResources().getString(R.string.updating));

        String url = host + "business/update";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            // Reads every top-level value as a string. status OK refreshes the open business lists
            // and closes the screen; anything else shows the error value.
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                _update_btn.setEnabled( true );

                try {

                    JSONObject resp = new JSONObject(response);
                    Iterator<String> iterator = resp.keys();

                    Map<String, String> data = new HashMap<String, String>();

                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        data.put(key, resp.getString(key));
                    }

                    if ("OK".equals(data.get("status"))) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();

                        if (unomas.businessActivity != null) unomas.businessActivity.fillList();
                        if (unomas.bizFragment != null) unomas.bizFragment.loadBusinesses();

                        finish();

                    } else {
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        }
                ,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        _update_btn.setEnabled( true );
                        Toast.makeText( EditBusinessActivity.this.getApplicationContext(), getResources().getString( R.string.error_conexion ), Toast.LENGTH_SHORT ).show();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put( "token", usuario.getAuthToken() );
                params.put( "biz_id", unomas.myBiz.getId() );

                // Ids come from myBiz, which was just set from the current selections.
                params.put( "country_id", unomas.myBiz.getCountry().getId() );
                params.put( "province_id", unomas.myBiz.getProvince().getId() );
                params.put( "city_id", unomas.myBiz.getCity().getId() );
                // An empty matrix_id is sent when there is no matrix.
                params.put( "matrix_id",  matrix == null ? "" : matrix.getId() );
                params.put( "business_type_id", unomas.myBiz.getBusinessType().getId() );

                params.put( "name", unomas.myBiz.getName() );

                params.put( "ruc", unomas.myBiz .getRuc() );
                params.put( "activity", unomas.myBiz .getActivity() );
                params.put( "description", unomas.myBiz .getDescription() );
                params.put( "address", unomas.myBiz .getAddress() );
                params.put( "phone", unomas.myBiz .getPhone() );
                params.put( "website", unomas.myBiz .getWebsite() );
                params.put( "email", unomas.myBiz .getEmail() );
                params.put( "facebook", unomas.myBiz .getFacebook() );
                params.put( "twitter", unomas.myBiz .getTwitter() );
                params.put( "youtube", unomas.myBiz .getYoutube() );
                // google_plus and takes_cc are sent as myBiz holds them; no field on this screen
                // edits them.
                params.put( "google_plus", unomas.myBiz .getGooglePlus() );
                params.put( "instagram", unomas.myBiz .getInstagram() );
                // The plus sign is removed, e.g. +12 345 is sent as 12 345.
                String wts_format = unomas.myBiz .getWhatsapp().replace("+", "");
                params.put( "whatsapp", wts_format );

                // Booleans are sent as 1 or 0.
                params.put( "takes_cc", unomas.myBiz .getTakesCc()  == true ? "1" : "0"  );
                params.put( "has_branches", unomas.myBiz .isHasBranches() == true ? "1" : "0" );
                params.put( "home_delivery", unomas.myBiz .getHomeDelivery() == false ? "0" : "1" );
                // delivery_type is left out when empty; delivery_biz_id is added only for
                // THIRD-PARTY and needs getDeliveryBiz set.
                if(!unomas.myBiz .getDeliveryServiceType().isEmpty()) {
                    params.put( "delivery_type", unomas.myBiz .getDeliveryServiceType() );
                }
                if(unomas.myBiz .getDeliveryServiceType().equals("THIRD-PARTY")) {
                    params.put( "delivery_biz_id", unomas.myBiz .getDeliveryBiz().getId() );
                }
                // Both costs are sent every time, even with delivery off or for third-party
                // delivery.
                params.put( "costo_local", String.valueOf(unomas.myBiz .getCostoLocal()) );
                params.put( "costo_interprovincial", String.valueOf(unomas.myBiz .getCostoInterprovincial()) );

                params.put( "currency", unomas.myBiz .getCurrency() );
                return params;
            }
        };
        // Zero retries and a zero backoff multiplier, so Volley sends the request at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add( request );
    }

    /**
     * Posts token and city_id to business/delivery. On status OK, the business value is parsed as
     * a JSON array and each entry's id and name become a Business in a new delivery_business list;
     * any failure leaves the list as it was and shows a toast.
     */
    private void loadDeliveryBusinesses() {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host + "business/delivery";
        StringRequest request = new StringRequest( Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    Iterator<String> iterator = resp.keys();

                    Map<String, String> data = new HashMap<>();

                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        data.put(key, resp.getString(key));
                    }
                    if ("OK".equals(data.get("status"))) {

                        delivery_business = new ArrayList<>();
                        // data holds business as a string, so it is parsed again as an array.
                        JSONArray cats =  new JSONArray(data.get("business"));
                        for(int n = 0; n < cats.length(); n++){
                            JSONObject c = cats.getJSONObject(n);

                            Iterator<String> cat_iterator = c.keys();
                            Map<String, String> cat_data = new HashMap<>();
                            while(cat_iterator.hasNext()) {
                                String cat_key = cat_iterator.next();
                                cat_data.put(cat_key, c.getString(cat_key));
                            }

                            Business business = new Business();
                            business.setId( cat_data.get("id") );
                            business.setName( cat_data.get("name") );
                            delivery_business.add(business);
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }



                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        )
        {
            // city_id comes from currentCity, which at this point is the stored city.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put( "token", usuario.getAuthToken() );
                params.put( "city_id", currentCity.getId() );

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add( request );
    }

    /**
     * Lists companies by name. A row click sets myBiz's delivery business, updates the company
     * button and dismisses the dialog.
     */
    private class DeliveryBusinessListAdapter extends BaseAdapter
    {
        private ArrayList<Business> listData;
        private LayoutInflater layoutInflater;

        private DeliveryBusinessListAdapter(Context context, ArrayList<Business> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from( context);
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
            // The position doubles as the id.
            return position;
        }

        /**
         * Rows are recycled: a holder is created with each new view and reused afterwards, and its
         * business is set again for each position so a reused row points to the right company.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate( R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById( R.id.name );
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.business = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // The listener takes the business from the view's tag rather than from position, so it
            // follows what the row currently shows.
            convertView.setOnClickListener(view -> {
                ViewHolder vh = (ViewHolder) view.getTag();
                unomas .myBiz.setDeliveryBiz( vh.business );
                _third_party_service_company_btn.setText( vh.business.getName() );
                third_pardy_dialog.dismiss();
            });
            return convertView;
        }

        /**
         * Per-row cache of the name view and of the business the row shows, stored as the view's
         * tag.
         */
        class ViewHolder {
            Business business;
            TextView name;
        }
    }
}
