/*
 * Shows one job posting in a dialog. On view creation it reads the job and business ids from the
 * arguments, copies the session user into usuario and posts to the jobs endpoint. The response is
 * parsed field by field into Business, BusinessType, Employee, Job and Applicant objects, and
 * fillJob binds them to the views and sets up the click handlers. The apply button opens a
 * confirmation that posts to jobs/apply, and the hours icon opens a second dialog that fetches the
 * business's working hours and lists them through CustomListAdapter. Every request sends the auth
 * token held in usuario, and the header image is loaded half a second after binding by a posted
 * Runnable.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Applicant;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Horario;
import ec.unomas.app.models.HorarioDetalle;
import ec.unomas.app.models.Job;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.models.WorkingHour;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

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
 * View fields are assigned in onCreateView before loadJob runs, and the request callbacks and
 * fillJob write to them, so that order must hold for any new entry point.
 */
public class JobPopupFragment extends DialogFragment {
    /**
     * Created with the fragment and used only to delay the header image load after fillJob.
     */
    private Handler handler = new Handler();
    /**
     * When true, the location icon opens directions; when false, fillJob hides it. Defaults to
     * true and is overridden by the show_loc argument.
     */
    private boolean _showLoc;
    /**
     * s3 is the base for image URLs and host is the base for API URLs, both read from string
     * resources. image holds the business image file name, and an empty value makes the runnable
     * load the placeholder.
     */
    private String s3, _job_id, _biz_id, host, image;
    private CircularImageView _logo;
    private ImageButton _closeBtn;
    private ImageView _comments, _share, _image, _working_hours, _location;
    private TextView _header_text, _name, _activity, _description, _salary, _applicants_count;
    private Button _applicate_btn;
    private LinearLayout _wrapper;
    private RelativeLayout _imageWrapper;
    private UNOMAS unomas;
    /**
     * Filled only with the id, token, language and linkedin values from the session; fillJob
     * compares its id with the applicant list.
     */
    private User usuario;
    /**
     * Assigned by showProgress(String) and dismissed by the apply request callbacks.
     */
    private ProgressDialog progressDialog;
    private FragmentManager fm;
    SessionManager session;
    private ScrollView scrollView;
    private View mProgressView;
    /**
     * Reads the wrapper's current width and the image wrapper's layout height, so it must run
     * after layout has measured the views, which is why fillJob posts it with a delay. Any
     * exception, such as views that are already gone, is swallowed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                int _resize_width = _wrapper.getWidth();
                int _resize_height = _imageWrapper.getLayoutParams().height;
                // With image a.jpg, the request goes to the s3 base followed by /images/a.jpg,
                // shows a progress icon while loading and the placeholder on failure, and is
                // center-cropped to the measured size.
                if(!image.equals(""))
                    Picasso.get().load(s3+"/images/"+image)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .resize(_resize_width, _resize_height)
                            .centerCrop()
                            .into(_image);
                else
                    Picasso.get().load(R.drawable.placeholder)
                            .resize(_resize_width, _resize_height)
                            .centerCrop()
                            .into(_image);
            } catch (Exception e) {

            }
        }
    };

    /**
     * image starts empty so the runnable falls back to the placeholder, and usuario is created
     * here so onCreateView can fill it before any request.
     */
    public JobPopupFragment() {
        _showLoc = true;
        image = "";
        usuario = new User();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, so it lives in onCreate rather
        // than onCreateView.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_job_popup, container, false);

        // Arguments are required. getArguments returns null when none were set, and this line
        // would then throw. id goes into the request URL, and biz_id is sent as a POST parameter.
        this._job_id = getArguments().getString("id");
        this._biz_id = getArguments().getString("biz_id");
        this._showLoc = getArguments().getBoolean("show_loc", true);

        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        mProgressView =  v.findViewById(R.id.loading_progress);
        _logo = (CircularImageView) v.findViewById(R.id.logo);
        _name = (TextView) v.findViewById(R.id.name);
        _activity = (TextView) v.findViewById(R.id.activity);
        _closeBtn = (ImageButton) v.findViewById(R.id.closeBtn);
        _header_text = (TextView) v.findViewById(R.id.header_text);
        _description = (TextView) v.findViewById(R.id.description);
        _salary = (TextView) v.findViewById(R.id.salary);
        _applicants_count = (TextView) v.findViewById(R.id.applicants_count);
        _comments = (ImageView) v.findViewById(R.id.comments);
        _working_hours = (ImageView) v.findViewById(R.id.working_hours);
        _share = (ImageView) v.findViewById(R.id.share);
        _location = (ImageView) v.findViewById(R.id.location);
        _image = (ImageView) v.findViewById(R.id.image);
        _applicate_btn = (Button) v.findViewById(R.id.applicate_btn);
        _wrapper = (LinearLayout) v.findViewById(R.id.wrapper);
        _imageWrapper = (RelativeLayout) v.findViewById(R.id.imageWrapper);

        // Kept for showing the business profile dialog from the logo click.
        fm = getFragmentManager();
        // The application object carries currentBiz, which the logo click uses to hand the
        // selected business to the profile dialog.
        unomas = (UNOMAS) getActivity().getApplication();
        host = getString(R.string.api_url);
        s3  = getString(R.string.s3);

        // Session values are copied into usuario once per view creation. A key missing from the
        // session yields null in the matching field.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setLang(user.get("lang"));
        usuario.getProfile().setLinkedin(user.get("linkedin"));

        // Started only after every view is looked up, because the response handler writes to them.
        loadJob();

        _closeBtn.setOnClickListener(view -> {
            dismiss();
        });

        return v;
    }

    /**
     * Swaps the scroll view and the spinner, fading alpha over the platform's short animation time
     * and setting visibility both at once and again when the fade ends. Exceptions are swallowed,
     * including getResources failing on a detached fragment, so callbacks can call this before
     * checking getActivity().
     */
    public void showProgress(final boolean show) {
        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow for very easy animations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set up front so the swap shows even if the fade never completes.
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The end listener applies the final visibility again once the
                                // alpha animation has run.
                                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                        }
                );

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mProgressView.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                            }
                        }
                );
            } else {
                // Below that API level there is no fade; the two views just swap visibility.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception e){
        }
    }

    /**
     * Posts token and biz_id to host plus jobs/ plus the job id; for job id 42 the path ends in
     * jobs/42. Shows the spinner until a response or error arrives.
     */
    public void loadJob(){
        showProgress(true);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        String _url_action = "jobs/"+this._job_id;

        String URL = host+_url_action;
        Log.e("URL", URL);

        // The spinner is hidden first, then the handler stops if the fragment is detached, since
        // the toasts and fillJob need the activity.
        StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {
            showProgress(false);
            if (getActivity() == null) return;
            try {
                JSONObject jObject = new JSONObject(response);
                // Flattens the top-level object into a string map. getString turns nested objects
                // and arrays into their JSON text, which is parsed again below, and a JSON null
                // comes back as the text null.
                Iterator<?> keys = jObject.keys();
                Map<String, String> respuesta = new HashMap<>();

                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = jObject.getString(key);
                    respuesta.put(key, value);
                }

                // A missing status throws NullPointerException here, which the catch below turns
                // into the connection error toast.
                if(respuesta.get("status").equals("OK")){
                    // The biz entry is JSON text from the flattening step and is parsed again into
                    // its own flat map.
                    JSONObject bizObject = new JSONObject(respuesta.get("biz"));
                    Iterator<?> bizKeys = bizObject.keys();
                    Map<String, String> bizData = new HashMap<>();
                    while( bizKeys.hasNext() ){
                        String key = (String)bizKeys.next();
                        String value = bizObject.getString(key);
                        bizData.put(key, value);
                    }

                    Business biz = new Business();
                    biz.setId(bizData.get("id"));
                    biz.setLogo(bizData.get("logo"));
                    biz.setImage(bizData.get("image"));
                    biz.setName(bizData.get("name"));
                    biz.setActivity(bizData.get("activity"));
                    biz.setDescription(bizData.get("description"));
                    biz.setRuc(bizData.get("ruc"));
                    biz.setAccount(bizData.get("account"));
                    biz.setAddress(bizData.get("address"));
                    biz.setEmail(bizData.get("email"));
                    biz.setPhone(bizData.get("phone"));
                    biz.setFacebook(bizData.get("facebook"));
                    biz.setTwitter(bizData.get("twitter"));
                    biz.setYoutube(bizData.get("youtube"));
                    biz.setGooglePlus(bizData.get("google_plus"));
                    biz.setInstagram(bizData.get("instagram"));
                    biz.setWhatsapp(bizData.get("whatsapp"));
                    // A missing lat or lng makes parseDouble throw NullPointerException, and
                    // non-numeric text throws NumberFormatException; both are caught below and
                    // abort the whole bind.
                    biz.setLat(Double.parseDouble(bizData.get("lat")));
                    biz.setLng(Double.parseDouble(bizData.get("lng")));
                    // Each flag is true only for the exact text 1; values such as 0, true or null
                    // all give false.
                    biz.setHomeDelivery( (bizData.get("home_delivery").equals("1")) );
                    biz.setTakesCc( (bizData.get("takes_cc").equals("1")) );
                    biz.setVerified( (bizData.get("verified").equals("1")) );
                    biz.setWh247( (bizData.get("wh247").equals("1")) );
                    biz.setEnableChat( (bizData.get("enable_chat").equals("1")) );
                    biz.setEnableBuy( (bizData.get("enable_buy").equals("1")) );
                    biz.setRank(Utils.toDouble(bizData.get("rank")));
                    // followers must be integer text; a value like 12.0 throws
                    // NumberFormatException and aborts the bind.
                    biz.setFollowers(Integer.parseInt(bizData.get("followers")));
                    biz.setMoneda(bizData.get("moneda"));
                    biz.setCurrency(bizData.get("currency"));

                    // business_type is nested JSON text parsed a third time. Its price must be
                    // numeric text or the bind aborts.
                    JSONObject bizTypeObject = new JSONObject(bizData.get("business_type"));
                    Iterator<?> bizTypeKeys = bizTypeObject.keys();
                    Map<String, String> bizTypeData = new HashMap<>();
                    while( bizTypeKeys.hasNext() ){
                        String key = (String)bizTypeKeys.next();
                        String value = bizTypeObject.getString(key);
                        bizTypeData.put(key, value);
                    }

                    BusinessType bizType = new BusinessType();
                    bizType.setId(bizTypeData.get("id"));
                    bizType.setCode(bizTypeData.get("code"));
                    bizType.setName(bizTypeData.get("name"));
                    bizType.setPrice(Double.parseDouble(bizTypeData.get("price")));

                    biz.setBusinessType(bizType);

                    ArrayList<Employee> bizEmployees = new ArrayList<>();
                    // employees is a JSON array in text form. Each element is flattened the same
                    // way, and only user, name, avatar, cargo and photo are kept.
                    JSONArray bizEmployeesObject = new JSONArray(bizData.get("employees"));
                    for (int i = 0; i < bizEmployeesObject.length(); i++) {
                        JSONObject employeeObj = bizEmployeesObject.getJSONObject(i);
                        Iterator<?> employeeKeys = employeeObj.keys();
                        Map<String, String> employeeData = new HashMap<>();
                        while( employeeKeys.hasNext() ){
                            String key = (String)employeeKeys.next();
                            String value = employeeObj.getString(key);
                            employeeData.put(key, value);
                        }

                        Employee employee = new Employee();

                        // This local usuario hides the field of the same name, so the session user
                        // is not touched while employees are built.
                        User usuario = new User();
                        usuario.setId(employeeData.get("user_id"));
                        usuario.setFirstName(employeeData.get("first_name"));
                        usuario.setLastName(employeeData.get("last_name"));

                        Profile profile = new Profile();
                        profile.setAvatar(employeeData.get("avatar"));

                        usuario.setProfile(profile);

                        employee.setUser(usuario);
                        employee.setCargo(employeeData.get("cargo"));
                        employee.setPhoto(employeeData.get("photo"));

                        bizEmployees.add(employee);
                    }

                    biz.setEmployees(bizEmployees);

                    // The job entry is parsed from text like biz. cantidad must be integer text
                    // and salary numeric text.
                    JSONObject jobObject = new JSONObject(respuesta.get("job"));
                    Iterator<?> jobKeys = jobObject.keys();
                    Map<String, String> jobData = new HashMap<>();

                    while( jobKeys.hasNext() ){
                        String key = (String)jobKeys.next();
                        String value = jobObject.getString(key);
                        jobData.put(key, value);
                    }

                    Job job = new Job();
                    job.setId(jobData.get("id"));
                    job.setCargo(jobData.get("cargo"));
                    job.setDescription(jobData.get("description"));
                    job.setCantidad(Integer.parseInt(jobData.get("cantidad")));
                    job.setSalary(Double.parseDouble(jobData.get("salary")));
                    job.setCreatedAt(jobData.get("created_at"));

                    ArrayList<Applicant> applicants = new ArrayList<>();
                    // Each applicant keeps only job_id, user_id and estado; fillJob later matches
                    // user_id against the session user.
                    JSONArray applicantsObject = new JSONArray(jobData.get("applicants"));
                    for (int i = 0; i < applicantsObject.length(); i++) {
                        JSONObject applicantObj = applicantsObject.getJSONObject(i);
                        Iterator<?> applicantKeys = applicantObj.keys();
                        Map<String, String> applicantData = new HashMap<>();
                        while( applicantKeys.hasNext() ){
                            String key = (String)applicantKeys.next();
                            String value = applicantObj.getString(key);
                            applicantData.put(key, value);
                        }

                        Applicant applicant = new Applicant();
                        applicant.setJobId(applicantData.get("job_id"));
                        applicant.setUserId(applicantData.get("user_id"));
                        applicant.setEstado(applicantData.get("estado"));

                        applicants.add(applicant);
                    }

                    job.setApplicants(applicants);
                    job.setBiz(biz);

                    // Views are filled only after the whole response has parsed. Any failure
                    // before this leaves the layout defaults in place and shows the connection
                    // error.
                    fillJob(job);
                } else {
                    // Non-OK responses show the server's error text as given.
                    Toast.makeText(getActivity(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | NumberFormatException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            showProgress(false);
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", _biz_id);

                return params;
            }
        };
        // Zero initial timeout, zero retries and zero backoff multiplier, so a failed attempt is
        // never resent.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(sr);
    }

    /**
     * Runs on the main thread from the Volley callback. Binds the job and business to the views
     * and wires every click handler, tagging the needed model onto each view so the listener reads
     * it back.
     */
    private void fillJob(final Job job) {
        // The logo is loaded only when its name is non-empty; otherwise the layout's default
        // drawable stays.
        if(!job.getBiz().getLogo().equals(""))
            Picasso.get().load(s3+"/companies/"+job.getBiz().getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .into(_logo);

        // The business is tagged on the logo, and the click stores it in the application's
        // currentBiz before showing the profile dialog.
        _logo.setTag(job.getBiz());
        _logo.setOnClickListener(view -> {
            Business biz = (Business) view.getTag();
            unomas.currentBiz = biz;
            DialogFragment ViewBusinessFragment = new ViewBusinessFragment();
            ViewBusinessFragment.show(fm, "biz_profile");
        });

        _name.setText(job.getBiz().getName());
        _activity.setText(job.getBiz().getActivity());
        String se_requiere = getResources().getString(R.string.se_requiere);
        // With cargo Cook, language EN gives COOK followed by the uppercased se_requiere text,
        // while any other language gives the se_requiere text followed by cook.
        String text = usuario.getProfile().getLang().equals("EN")
                ? job.getCargo().toUpperCase()+" "+se_requiere.toUpperCase()
                : se_requiere+" "+ job.getCargo().toLowerCase();

        _header_text.setText(text);
        _description.setText(job.getDescription());

        // Positive salaries are rounded half-up to two places and followed by the business
        // currency: 1234.5 shows as 1234.50 and 99.995 as 100.00. Zero or negative hides the
        // field.
        if (job.getSalary() > 0) {
            String salary_value = BigDecimal.valueOf(job.getSalary())
                    .setScale(2, RoundingMode.HALF_UP).toString();

            _salary.setText(salary_value+" "+job.getBiz().getCurrency());
        } else {
            _salary.setVisibility(View.GONE);
        }

        // The directions screen gets the business coordinates, name and cargo, plus the full logo
        // URL or an empty string when there is no logo.
        if (_showLoc) {
            _location.setOnClickListener(view -> {
                Intent in = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                in.putExtra("type", "job");
                in.putExtra("_title", getResources().getString(R.string.job_location));
                in.putExtra("title", job.getBiz().getName());
                in.putExtra("description", job.getCargo());
                if(!job.getBiz().getLogo().equals(""))
                    in.putExtra("image", s3+"/companies/"+job.getBiz().getLogo());
                else
                    in.putExtra("image", "");
                in.putExtra("lat", job.getBiz().getLat());
                in.putExtra("lng", job.getBiz().getLng());
                startActivity(in);
            });
        } else {
            _location.setVisibility(View.GONE);
        }

        // Chat is offered only when the business lists at least one employee, and it opens with
        // the first employee's user id as the other party.
        if (job.getBiz().getEmployees().size() > 0) {
            _comments.setTag(job);
            _comments.setOnClickListener(view -> {
                Job job1 = (Job) view.getTag();
                Intent comments = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                comments.putExtra("type", "job");
                comments.putExtra("biz_id", job1.getBiz().getId());
                comments.putExtra("ref_id", job1.getId());
                comments.putExtra("usuario_id", job1.getBiz().getEmployees().get(0).getUser().getId());
                startActivity(comments);
            });
        } else {
            _comments.setVisibility(View.GONE);
        }

        // The tagged business is passed to the hours dialog, which fetches hours unless the
        // business is marked 24/7.
        _working_hours.setTag(job.getBiz());
        _working_hours.setOnClickListener(view -> {
            Business biz = (Business) view.getTag();
            showWorkingHoursDialog(biz);
        });

        // The count covers every applicant in the response, the session user included.
        _applicants_count.setText(String.valueOf(job.getApplicants().size()));
        boolean canAplicate = true;

        // If the session user is among the applicants, the button is disabled and shows that
        // application's estado. The loop does not break, so with duplicate entries the last estado
        // wins.
        for (Applicant applicant : job.getApplicants()) {
            if (usuario.getId().equals(applicant.getUserId())) {
                _applicate_btn.setEnabled(false);
                _applicate_btn.setText(applicant.getEstado());
                _applicate_btn.setBackgroundColor(getResources().getColor(R.color.bottonDark));
                canAplicate = false;
            }
        }

        // No click listener is attached once the user has applied, so the disabled button can't
        // start a second application.
        if (canAplicate) {
            _applicate_btn.setOnClickListener(view -> {
                // Applying requires a LinkedIn value in the session; an empty one only shows the
                // register prompt.
                if (usuario.getProfile().getLinkedin().equals("")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.register_linkedin), Toast.LENGTH_SHORT).show();
                } else {
                    confirmApplianceDialog(job);
                }
            });
        }

        // The share text is a URL built from the lowercased business account and the job id, with
        // cargo as the subject, sent through the system chooser.
        _share.setTag(job);
        _share.setOnClickListener(view -> {
            Job job12 = (Job) view.getTag();
            String url_share = "https://"+job12.getBiz().getAccount().toLowerCase()+".jobs-portal.example/job/"+job12.getId();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, job12.getCargo());
            sendIntent.putExtra(Intent.EXTRA_TEXT, url_share);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });

        // The image name is stored before the runnable is posted 500 ms later, giving layout time
        // to measure the wrapper. Calling fillJob twice posts the runnable twice.
        image = job.getBiz().getImage();
        handler.postDelayed(runnable, 500);
    }

    /**
     * This overload shows a modal, non-cancelable spinner with a transparent window background.
     * Each call creates a new dialog and replaces the progressDialog reference, so only the latest
     * one gets dismissed.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Only the positive action sends the application; cancel just closes the dialog.
     */
    public void confirmApplianceDialog(final Job job ){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.apply_to_this_job)
                .content(R.string.confirm_apply_to_this_job)
                .positiveText(R.string.apply)
                .onPositive((dialog, which) -> confirmAppliance(job))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts token, business id and job id to jobs/apply behind the modal spinner. On OK the button
     * is disabled with the applied text, matching the already-applied look from fillJob.
     */
    public void confirmAppliance(final Job job){
        showProgress(getResources().getString(R.string.applying));
        String url_host = host+"jobs/apply";
        Log.e("URL", url_host);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url_host, response -> {
            // The spinner is dismissed before the detachment check so it is never left on screen.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try{
                JSONObject jObject = new JSONObject(response);
                Iterator<?> keys = jObject.keys();
                Map<String, String> respuesta = new HashMap<>();

                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = jObject.getString(key);
                    respuesta.put(key, value);
                }

                // Comparing with the constant first means a missing status falls to the error
                // branch instead of throwing.
                if("OK".equals(respuesta.get("status"))){
                    _applicate_btn.setEnabled(false);
                    _applicate_btn.setText(getResources().getString(R.string.applied));
                    _applicate_btn.setBackgroundColor(getResources().getColor(R.color.bottonDark));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", job.getBiz().getId());
                params.put("job_id", job.getId());

                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));

        queue.add(sr);
    }

    /**
     * Builds the hours dialog and looks up its list, 24/7 label and spinner from the custom view
     * before showing it. For 24/7 businesses no request is made; otherwise the list is filled when
     * the response arrives.
     */
    public void showWorkingHoursDialog(Business biz){
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.working_hours))
                .customView(R.layout.content_working_hours, true)
                .autoDismiss(true)
                .negativeText(R.string.action_close)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .build();

        final ListView list_hours = (ListView) dialog.findViewById(R.id.list_hours);
        final TextView atencion247 = (TextView) dialog.findViewById(R.id.atencion247);
        final ProgressBar loading_progress = (ProgressBar) dialog.findViewById(R.id.loading_progress);

        // The 24/7 flag comes from the job response, so no network call is needed for that case.
        if(biz.isWh247()){
            atencion247.setVisibility(View.VISIBLE);
            list_hours.setVisibility(View.GONE);
            loading_progress.setVisibility(View.GONE);
        } else {
            atencion247.setVisibility(View.GONE);
            list_hours.setVisibility(View.VISIBLE);
            loading_progress.setVisibility(View.VISIBLE);

            // Same token and retry setup as the other requests, with the business id sent as
            // biz_id.
            RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
            String URL = host+"business/working_hours";
            Log.e("URL", URL);

            StringRequest sr = new StringRequest(Request.Method.POST, URL, response -> {
                // Here the detachment check comes before hiding the spinner, since the spinner
                // belongs to a dialog tied to the activity.
                if (getActivity() == null) return;
                loading_progress.setVisibility(View.GONE);
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> respuesta = new HashMap<>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        respuesta.put(key, value);
                    }

                    if("OK".equals(respuesta.get("status"))){
                        WorkingHour wh = new WorkingHour();

                        // working_hours is nested JSON text. Its horario array holds one entry per
                        // day range, each with integer start and end day indexes and a horas array
                        // of start and end time strings.
                        JSONObject workingHour = new JSONObject(respuesta.get("working_hours"));
                        Iterator<?> whKeys = workingHour.keys();
                        Map<String, String> whData = new HashMap<>();

                        while( whKeys.hasNext() ){
                            String key = (String)whKeys.next();
                            String value = workingHour.getString(key);
                            whData.put(key, value);
                        }

                        wh.setId(whData.get("_id"));
                        wh.setBizId(whData.get("biz_id"));

                        List<Horario> horario = new ArrayList<>();
                        JSONArray horarioObj = new JSONArray(whData.get("horario"));
                        for (int i = 0; i < horarioObj.length(); i++) {
                            JSONObject day = horarioObj.getJSONObject(i);
                            Iterator<?> dayKeys = day.keys();
                            Map<String, String> dayData = new HashMap<>();

                            while( dayKeys.hasNext() ){
                                String key = (String)dayKeys.next();
                                String value = day.getString(key);
                                dayData.put(key, value);
                            }

                            Horario h = new Horario();
                            // The index is the entry's position in the response array, not a day
                            // number.
                            h.setIndex(i);
                            // Non-integer start or end text throws NumberFormatException, which
                            // this handler does not catch.
                            h.setStart(Integer.parseInt(dayData.get("start")));
                            h.setEnd(Integer.parseInt(dayData.get("end")));

                            List<HorarioDetalle> horas = new ArrayList<>();
                            JSONArray horasObj = new JSONArray(dayData.get("horas"));
                            for (int j = 0; j < horasObj.length(); j++) {
                                JSONObject hora = horasObj.getJSONObject(j);
                                Iterator<?> hKeys = hora.keys();
                                Map<String, String> hData = new HashMap<>();

                                while( hKeys.hasNext() ){
                                    String key = (String)hKeys.next();
                                    String value = hora.getString(key);
                                    hData.put(key, value);
                                }

                                HorarioDetalle hd = new HorarioDetalle();
                                hd.setStart(hData.get("start"));
                                hd.setEnd(hData.get("end"));

                                horas.add(hd);
                            }

                            h.setHoras(horas);

                            horario.add(h);
                        }

                        wh.setHorario(horario);

                        // Adapter errors are swallowed, leaving the list empty while the dialog
                        // stays open.
                        try {
                            ListAdapter listAdapter = new CustomListAdapter(getActivity().getApplicationContext(), wh.getHorario());
                            list_hours.setAdapter(listAdapter);
                        } catch (Exception e) {
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                if (getActivity() == null) return;
                loading_progress.setVisibility(View.GONE);
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {

                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", biz.getId());

                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F));

            queue.add(sr);
        }
        // The dialog opens right away, with the spinner visible until the request returns.
        dialog.show();
    }

    /**
     * Inner, not static, because it reads the fragment's resources for the day names. Each row
     * shows one day range and its time slots.
     */
    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<Horario> listData;
        /**
         * Resolved when the adapter is constructed; start and end values from the response index
         * into this array.
         */
        private String[] days = getResources().getStringArray(R.array.days);

        private CustomListAdapter(Context aContext,  List<Horario> listData) {
            this.listData = listData;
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
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when ListView has none to recycle; recycled rows reuse
            // the holder in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_hours_view, null);
                holder = new ViewHolder();
                holder.dias =  convertView.findViewById(R.id.dias);
                holder.horas =  convertView.findViewById(R.id.horas);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.horario = listData.get(position);
            // With start 0 and end 4 the label is days[0] - days[4]; equal indexes show a single
            // day name.
            String dia = days[listData.get(position).getStart()];

            if(listData.get(position).getStart() != listData.get(position).getEnd())
                dia += " - "+days[listData.get(position).getEnd()];

            holder.dias.setText(dia);

            // Each slot becomes a start - end line, so two slots such as 08:00 to 12:00 and 14:00
            // to 18:00 give two lines.
            StringBuilder horas = new StringBuilder();
            for (HorarioDetalle horarioDet: listData.get(position).getHoras())
                horas.append(horarioDet.getStart()).append(" - ").append(horarioDet.getEnd()).append("\n");

            // drop the trailing line break
            if (horas.length() > 0)
                horas = new StringBuilder(horas.substring(0, horas.length() - 1));

            holder.horas.setText(horas.toString());

            return convertView;
        }

        /**
         * Caches the two text views so recycled rows skip findViewById. horario records the item
         * currently bound to the row.
         */
        class ViewHolder {
            Horario horario;
            TextView dias;
            TextView horas;
        }
    }
}
