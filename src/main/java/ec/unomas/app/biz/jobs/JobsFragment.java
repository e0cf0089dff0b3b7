/*
 * Shows the job postings of the business held in unomas.myBiz as a paged list, and lets the user
 * activate, deactivate, open or delete each one through a remote API. onCreate publishes the
 * fragment on the application object and reads the session's auth token, and onViewCreated hands
 * mItemList to the adapter. ItemInteractionListener posts limit and skip to the jobs endpoint,
 * turns each reply into Job objects through fillList, and replaces or extends mItemList. A row tap
 * opens ApplicantsActivity through unomas.currentJob, a star tap calls switchStatus, and a long
 * press confirms and then calls deleteJob; both reload the first page after an OK reply.
 */
package ec.unomas.app.biz.jobs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import ec.unomas.app.models.Applicant;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Job;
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

public class JobsFragment extends RecyclerFragment<Job> {

    SessionManager session;
    /**
     * Base API URL read from resources. Endpoint paths such as "jobs" or "jobs/destroy" are
     * appended to it with no separator, so the value must end with its own slash.
     */
    private String host;

    private FragmentManager fm;
    /**
     * Rows shown by the list. The load callbacks mutate this same instance in place (clear,
     * addAll) and then notify the adapter, so it is handed to the adapter only once, in
     * onViewCreated.
     */
    private List<Job> mItemList = new ArrayList<>();

    private UNOMAS unomas;
    private ProgressDialog progressDialog;

    /**
     * Page size sent as the limit parameter. It is also the last-page test: a reply with fewer
     * than 20 jobs ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as the skip parameter. requestRefresh resets it to 0 and each OK page adds
     * limit, so it reads 20 after the first page and 40 after the second.
     */
    private int skip = 0;

    /**
     * Holds only the auth token. It is read once in onCreate and sent as the token parameter of
     * every request.
     */
    private User usuario = new User();

    public static JobsFragment newInstance() { return new JobsFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unomas = (UNOMAS) getActivity().getApplication();

        // Publishes this instance on the application object. onDestroy removes it again.
        unomas.jobsFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is copied once here, so a token the session stores later is not seen by this
        // fragment until it is recreated.
        usuario.setAuthToken(user.get("auth_token"));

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
        // The reference is cleared only while it still points to this instance, so a newer
        // JobsFragment that has since registered itself stays registered.
        if (unomas.jobsFragment == this) {
            unomas.jobsFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // The adapter receives the list instance that the paging callbacks later clear and refill,
        // before any request has filled it.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Create list adapter
     *
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer registers ItemViewHolder as the view holder for Job
                // items. The constructor reference fits because ItemViewHolder takes the parent
                // ViewGroup.
                addViewType(Job.class, ItemViewHolder::new);
            }
        };
    }

    /**
     * Create interaction
     */
    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // A new listener instance is made here. Because it is an inner class, it still updates
        // this fragment's skip, mItemList and adapter.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns the jobs array of a reply into Job objects in array order. Each job's top-level values
     * are first flattened to strings, and nested values are then re-parsed from that text. A
     * JSONException in one job skips only that job, so the result can be shorter than the input
     * array.
     */
    private List<Job> fillList(JSONArray jsonArray) {

        Iterator<String> iterator;
        List<Job> list = new ArrayList<>();

        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonJob = jsonArray.getJSONObject(index);

                iterator = jsonJob.keys();
                Map<String, String> data = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString coerces numbers and booleans to text, and nested arrays or objects
                    // to their JSON text. For example, 3 becomes "3" and an applicants array
                    // becomes "[...]".
                    data.put(key, jsonJob.getString(key));
                }

                Job job = new Job();

                job.setId(data.get("id"));
                job.setEmployeeId(data.get("employee_id"));
                job.setCargo(data.get("cargo"));
                job.setDescription(data.get("description"));
                // These parse the strings made above. A cantidad of 3 or "3" gives 3, and a salary
                // of "1500.50" gives 1500.5.
                job.setCantidad(Integer.parseInt(data.get("cantidad")));
                job.setSalary(Double.parseDouble(data.get("salary")));
                // Only the exact text "1" counts as active. A value of "0", "true" or the number
                // 1.0 (coerced to "1.0") all yield inactive.
                job.setIsActive(data.get("is_active").equals("1"));

                ArrayList<Applicant> applicants = new ArrayList<>();

                // The applicants value was flattened to JSON text above, so it is parsed again
                // into an array here. Each applicant keeps only job_id, user_id and estado.
                JSONArray jsonArrayApplicants = new JSONArray(data.get("applicants"));
                for (int i = 0; i < jsonArrayApplicants.length(); i++) {
                    JSONObject jsonApplicant = jsonArrayApplicants.getJSONObject(i);

                    iterator = jsonApplicant.keys();
                    Map<String, String> dataApplicant = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        dataApplicant.put(key, jsonApplicant.getString(key));
                    }

                    Applicant applicant = new Applicant();

                    applicant.setJobId(dataApplicant.get("job_id"));
                    applicant.setUserId(dataApplicant.get("user_id"));
                    applicant.setEstado(dataApplicant.get("estado"));

                    applicants.add(applicant);

                }

                job.setApplicants(applicants);

                job.setCreatedAt(data.get("created_at"));

                // The employee object is re-parsed the same way. Only first_name and last_name are
                // taken, into a new User wrapped in an Employee.
                JSONObject jsonEmployee = new JSONObject(data.get("employee"));

                iterator = jsonEmployee.keys();
                Map<String, String> dataEmployee = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    dataEmployee.put(key, jsonEmployee.getString(key));
                }

                Employee employee = new Employee();
                User user = new User();

                user.setFirstName(dataEmployee.get("first_name"));
                user.setLastName(dataEmployee.get("last_name"));

                employee.setUser(user);

                job.setEmployee(employee);

                list.add(job);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public void switchStatus(final Job job) {

        // The endpoint is chosen from the job's current state. An active job posts to
        // jobs/deactivate and an inactive one to jobs/activate.
        String url = job.getIsActive() ? host + "jobs/deactivate" : host + "jobs/activate";

        Log.e("URL", url);

        // Instantiate the RequestQueue.
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                response -> {
                    // The reply can arrive after the fragment has been detached. getResources and
                    // the activity context would then be unavailable, so the reply is dropped.
                    if (getActivity() == null) {
                        return;
                    }

                    try {

                        JSONObject jsonResponse = new JSONObject(response);

                        Iterator<String> iterator = jsonResponse.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            data.put(key, jsonResponse.getString(key));
                        }

                        // A response without a "status" key is handled as a failure.
                        if ("OK".equals(data.get("status"))) {

                            Toast.makeText(getActivity().getApplicationContext(), data.get("message"), Toast.LENGTH_SHORT).show();
                            // The job's isActive flag is not changed locally. The star icon
                            // changes only once the reloaded first page comes back from the
                            // server.
                            reload();

                        } else {

                            Toast.makeText(getActivity().getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                    }

                },

                error -> {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("job_id", job.getId());

                // The auth token is kept out of the log
                Log.e("PARAMS", "biz_id=" + params.get("biz_id") + ", job_id=" + params.get("job_id"));

                return params;
            }

        };

        // With zero retries, Volley does not send this state-changing POST a second time after a
        // slow or failed attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    public void showProgress(String text) {
        // A new dialog replaces the field on every call. The field is what the delete callbacks
        // dismiss, so only the latest dialog is reachable.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        // The user cannot close the dialog while the request is pending. Only the delete callbacks
        // dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void deleteJobDialog(final Job job) {
        // Nothing is sent until the user confirms. The cancel button only closes the dialog.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_job)
                .content(R.string.confirm_delete_job)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteJob(job))
                .negativeText(R.string.cancel)
                .show();
    }

    public void deleteJob(final Job job) {

        // The progress dialog stays up until one of the two callbacks below dismisses it.
        showProgress(getResources().getString(R.string.archiving));

        String url = host + "jobs/destroy";

        Log.e("URL", url);

        // Instantiate the RequestQueue.
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                response -> {

                    // The dialog is dismissed before the attachment check, so it is closed even
                    // when the rest of the reply is ignored.
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }

                    try {

                        JSONObject jsonResponse = new JSONObject(response);

                        Iterator<String> iterator = jsonResponse.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            data.put(key, jsonResponse.getString(key));
                        }

                        if ("OK".equals(data.get("status"))) {

                            // The first page is requested again so the deleted job leaves the
                            // list. The toast is shown without waiting for that reload.
                            reload();
                            Toast.makeText(getActivity().getApplicationContext(), data.get("message"), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(getActivity().getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },

                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("job_id", job.getId());

                return params;
            }

        };

        // No retries, as in switchStatus, so a destroy request is sent only once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * ItemViewHolder
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Job> {

        /**
         * Caches the row's child views, found once in the constructor, so bind only sets their
         * content.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Passing false leaves attaching the inflated row to the RecyclerView itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_jobs, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.is_active = itemView.findViewById(R.id.is_active);

            holder.cargo = itemView.findViewById(R.id.cargo);
            holder.description = itemView.findViewById(R.id.description_txt);
            holder.applicants = itemView.findViewById(R.id.applicants);

        }

        @Override
        public void bind(final Job job, final int position) {

            holder.job = job;

            // The title combines the position name and the number of openings. For example, cargo
            // "Waiter" with cantidad 3 shows "Waiter (3)".
            holder.cargo.setText(job.getCargo() + " (" + job.getCantidad() + ")");
            holder.description.setText(job.getDescription());
            // Shows the number of applicants fillList parsed for this job, not a total from the
            // server.
            holder.applicants.setText(String.valueOf(job.getApplicants().size()));

            // Active jobs get the filled star and inactive ones the outlined star. The timelapse
            // drawable is shown while Picasso loads the icon.
            int icon = job.getIsActive() ? R.drawable.ic_star_white_48dp : R.drawable.ic_star_border_white_48dp;

            Picasso.get()
                    .load(icon)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .fit()
                    .centerCrop()
                    .into(holder.is_active);

            // Each listener reads its job from the view's tag, which each bind resets, so a
            // recycled row acts on the job it currently shows.
            holder.is_active.setTag(job);
            holder.is_active.setOnClickListener(v -> {
                Job currentJob = (Job) v.getTag();
                switchStatus(currentJob);
            });

            holder.item.setTag(job);
            holder.item.setOnClickListener(v -> {

                // The selected job is passed through the application object, and the Intent
                // carries no extras.
                unomas.currentJob = (Job) v.getTag();
                startActivity(new Intent(getActivity().getApplicationContext(), ApplicantsActivity.class));

            });

            holder.item.setOnLongClickListener(v -> {
                Job currentJob = (Job) v.getTag();
                deleteJobDialog(currentJob);
                // Returning true consumes the long press, so releasing it does not also fire the
                // click that opens the applicants screen.
                return true;
            });

        }

        class ViewHolder {

            Job job;
            RelativeLayout item;
            RoundedImageView is_active;
            TextView cargo;
            TextView description;
            TextView applicants;

        }

    }

    /**
     * Interaction implement
     *
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {

            // A refresh always starts from the first page, whatever offset earlier loads reached.
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String url = host + "jobs";

            Log.e("URL", url);

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                    response -> {
                        if (getActivity() == null) {
                            return;
                        }

                        try {

                            JSONObject jsonResponse = new JSONObject(response);

                            Iterator<String> iterator = jsonResponse.keys();
                            Map<String, String> data = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                data.put(key, jsonResponse.getString(key));
                            }

                            if ("OK".equals(data.get("status"))) {

                                // skip advances only on an OK status. It is the value that the
                                // next requestMore sends.
                                skip += limit;

                                JSONArray jsonArray = new JSONArray(data.get("jobs"));
                                List<Job> list = fillList(jsonArray);

                                // Refresh to the first page. Old data will be cleared.
                                mItemList.clear();
                                mItemList.addAll(list);
                                // The list was replaced in place, so the whole adapter is notified
                                // instead of a single range.
                                getHeaderAdapter().notifyDataSetChanged();

                                // We have last-page now.
                                if (jsonArray.length() < limit) {
                                    // A short page means no further data. With limit 20, a reply
                                    // of 7 jobs ends paging here. A full page of exactly 20 leads
                                    // to one more request, which returns fewer and ends paging
                                    // then.
                                    super.requestComplete();
                                }
                                // To continue requesting load more when the list bottom reached.
                                else {
                                    // super calls the base InteractionListener's requestMore, not
                                    // the override below. That override runs only when the base
                                    // class later invokes it.
                                    super.requestMore();
                                }

                            } else {

                                // A reply without an OK status leaves the list and skip unchanged,
                                // and shows the server's error text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            // A parse failure ends the refresh or load-more as failed and shows a toast.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }


                    },

                    error -> {
                        if (getActivity() == null) {
                            return;
                        }
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    // getParams runs when Volley builds the body, so the skip it sends is the
                    // value at that moment, which is 0 right after a refresh.
                    params.put("skip", String.valueOf(skip));

                    return params;
                }

            };

            // Unlike switchStatus and deleteJob, the list loads keep Volley's default timeout but
            // still send each request only once.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }

        /**
         * Loads the next page at the current skip and appends it to mItemList. It applies the same
         * parsing and last-page test as requestRefresh, but neither resets skip nor clears the
         * list.
         */
        @Override public void requestMore() {

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String url = host + "jobs";

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                    response -> {
                        if (getActivity() == null) {
                            return;
                        }

                        try {

                            JSONObject jsonResponse = new JSONObject(response);

                            Iterator<String> iterator = jsonResponse.keys();
                            Map<String, String> data = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                data.put(key, jsonResponse.getString(key));
                            }

                            if ("OK".equals(data.get("status"))) {

                                // After the second page, skip moves from 20 to 40, ready for the
                                // third request.
                                skip += limit;

                                JSONArray jsonArray = new JSONArray(data.get("jobs"));
                                List<Job> list = fillList(jsonArray);

                                // Appending keeps earlier pages, so rows from page one stay at the
                                // top.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (jsonArray.length() < limit) {
                                    // We have last-page now.
                                    super.requestComplete();
                                } else {
                                    // To continue requesting load more
                                    // after this page loaded successfully.
                                    super.requestMore();
                                }

                            } else {

                                super.requestFailure();
                                Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            // As in requestRefresh, a JSON error here ends the load as failed and
                            // shows a toast, and skip is left unchanged.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }


                    },

                    error -> {
                        if (getActivity() == null) {
                            return;
                        }
                        // A network error ends this load as failed, and skip keeps its value for
                        // the next attempt.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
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

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }

    }

}
