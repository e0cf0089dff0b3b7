/*
 * Shows the signed-in user's invoices as a paged list and lets each row download its XML or PDF
 * file and then open it. Paging runs through an interaction listener whose refresh and load-more
 * handlers POST the session token with limit and skip, parse the JSON reply with fillList, and
 * fill the shared mItemList before telling the base class whether more pages may follow. Download
 * buttons queue the file with the system DownloadManager; a broadcast receiver registered on the
 * first download catches the completion and opens the finished file in a viewer app.
 */
package ec.unomas.app.network;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Factura;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacturasFragment extends RecyclerFragment<Factura> {

    private UNOMAS unomas;
    /**
     * Read only in onCreate to load the stored auth token, which is then sent with every page
     * request.
     */
    SessionManager session;
    private User usuario = new User();
    private String host;
    private String s3Host = "";
    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * Page size sent as "limit"; a page returning fewer rows than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request; refresh resets it to 0 and each successful reply adds
     * limit, so refresh and load-more share it.
     */
    private int skip = 0;
    /**
     * The one list both paging handlers change; refresh clears it before adding rows, load-more
     * only appends.
     */
    private List<Factura> mItemList = new ArrayList<>();
    /**
     * Guards both register and unregister, so the receiver is never registered twice and never
     * unregistered when it was not registered.
     */
    private boolean downloadReceiverRegistered = false;

    public static FacturasFragment newInstance() {
        return new FacturasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the auth token, the API base URL and the hosting activity once, before any view or
        // request exists, because the request and download code reads these fields later.
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3Host = getString(R.string.s3);
        host = getString(R.string.api_url);
        activity = getActivity();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Unregisters with the same activity that registered the receiver in downloadFile, so a
        // download finishing after the view is gone no longer reaches this fragment.
        if (downloadReceiverRegistered) {
            activity.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = this.getActivity().getSupportFragmentManager();

        // The adapter is given mItemList, and the paging handlers later change that same field and
        // then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {

            {
                // Each Factura item is mapped to an ItemViewHolder built from the parent group.
                addViewType(Factura.class, group -> new ItemViewHolder(group));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs the same first-page request as a pull-to-refresh: skip goes back to 0 and the list is
     * replaced.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Copies every field of each JSON object into a string map and builds a Factura from the id,
     * code, fecha_emision, claveAcceso and total keys.
     */
    private List<Factura> fillList(JSONArray array) {
        List<Factura> lista = new ArrayList<Factura>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Iterator<String> keys = row.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, row.getString(key));
                }

                Factura factura = new Factura();
                factura.setId(data.get("id"));
                factura.setCode(data.get("code"));
                factura.setFechaEmision(data.get("fecha_emision"));
                factura.setClaveAcceso(data.get("claveAcceso"));
                // total arrives as text and is parsed to a double, for example "1234.5" becomes
                // 1234.5.
                factura.setTotal(Double.parseDouble(data.get("total")));
                lista.add(factura);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lista;
    }

    /**
     * Shows a toast, makes sure the public Downloads folder exists, registers the completion
     * receiver if needed and queues the download with the system DownloadManager.
     */
    private void downloadFile(String url, String title) {

        Toast.makeText(getActivity(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();

        Uri downloadUri = Uri.parse(url);
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        path.mkdirs();

        // The receiver is registered on the first call and unregistered in onDestroyView, so each
        // completion broadcast reaches one registration.
        if (!downloadReceiverRegistered) {
            activity.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // Wi-Fi and mobile data are both allowed; the MIME type comes from the URL, and the title
        // appears in the system download notification.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI  | DownloadManager.Request.NETWORK_MOBILE)
                .setMimeType(getMimeType(downloadUri.toString()))
                .setTitle(title)
                .setDescription(getResources().getString(R.string.downloading));

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // The file is saved in the public Downloads folder under the title, which is the invoice's
        // claveAcceso plus ".xml" or ".pdf".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns immediately; the completion arrives later as the broadcast handled by
        // attachmentDownloadCompleteReceive.
        manager.enqueue(request);
    }

    /**
     * Looks up the type from the URL's file extension through MimeTypeMap and returns null when no
     * extension is found.
     */
    private String getMimeType(String url) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return null;

    }

    /**
     * Handles only ACTION_DOWNLOAD_COMPLETE and passes the finished download's id on to be opened.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                // If the extra is missing the id falls back to 0, and the lookup then finds no
                // row, so nothing opens.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                openDownloadedAttachment(context, downloadId);

            }

        }
    };

    /**
     * Looks up the download by id in the DownloadManager and opens it only when its status is
     * successful and it has a local URI.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);

        // An empty cursor means the id is unknown to the DownloadManager; the method then just
        // closes it and returns.
        if (cursor.moveToFirst()) {

            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // The content URI from getUriForDownloadedFile and the stored media type are
                // passed to the overload that starts the viewer.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
            }

        }
        cursor.close();
    }

    /**
     * Opens the file with an ACTION_VIEW intent; a null URI does nothing, and a device with no
     * matching viewer app gets a toast instead.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Lets the viewer read the content URI without holding its own storage permission.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Row view for one invoice: the constructor inflates list_facturas and caches its views once,
     * and bind fills them and wires the two download buttons.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Factura> {

        /**
         * Caches the row's views so that bind does not repeat the findViewById lookups.
         */
        private final ItemViewHolder.ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {

            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_facturas, parent, false) );


            holder.code = (TextView) itemView.findViewById(R.id.code);
            holder.fecha_emision = (TextView) itemView.findViewById(R.id.fecha_emision);
            holder.total = (TextView) itemView.findViewById(R.id.total);

            holder.xml_btn = (ImageView) itemView.findViewById(R.id.xml_btn);
            holder.pdf_btn = (ImageView) itemView.findViewById(R.id.pdf_btn);
        }

        @Override
        public void bind(final Factura factura, int position) {
            holder.factura = factura;

            holder.code.setText(factura.getCode());
            holder.fecha_emision.setText(factura.getFechaEmision());
            // Formats with grouping and two decimals in the default locale, for example 1234.5
            // shows as "$ 1,234.50 USD".
            holder.total.setText("$ " + String.format("%,.2f", factura.getTotal()) + " USD");

            holder.xml_btn.setTag(factura);
            // Each tap builds the invoice's XML endpoint from the API host and the invoice id, and
            // names the saved file after claveAcceso.
            holder.xml_btn.setOnClickListener(v -> {

                String xml = host + "network/facturas/" + factura.getId() + "/xml";
                downloadFile(xml, factura.getClaveAcceso() + ".xml");

            });

            holder.pdf_btn.setTag(factura);
            // Same as the XML button, but uses the "/pdf" endpoint and a ".pdf" file name.
            holder.pdf_btn.setOnClickListener(v -> {

                String pdf = host + "network/facturas/" + factura.getId() + "/pdf";
                downloadFile(pdf, factura.getClaveAcceso() + ".pdf");

            });

        }

        class ViewHolder {

            Factura factura;

            TextView code, fecha_emision, total;
            ImageView xml_btn, pdf_btn;
        }

    }

    /**
     * Supplies the base class's paging callbacks: requestRefresh loads the first page and
     * requestMore loads the next one.
     */
    private class ItemInteractionListener extends RecyclerFragment<Factura>.InteractionListener {

        @Override
        public void requestRefresh() {

            // Reset before the request is queued, so getParams sends skip=0 for the first page.
            skip = 0;
            // The request is not cancelled if the fragment goes away.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String url = host + "network/facturas";
            Log.e("URL", url);

            StringRequest sr = new StringRequest(Request.Method.POST, url, (String response) -> {

                // The reply can arrive after the fragment has left its activity; returning early
                // avoids building toasts and views without a context.
                if (getActivity() == null) return;

                try {
                    JSONObject row = new JSONObject(response);
                    Iterator<String> keys = row.keys();
                    Map<String, String> data = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, row.getString(key));
                    }

                    // A response without a status key is handled as a failure.
                    if("OK".equals(data.get("status"))){

                        // The offset moves past the page just received, for example from 0 to 20,
                        // so the next load-more asks for rows 20 onward.
                        skip += limit;

                        JSONArray rows = new JSONArray(data.get("facturas"));
                        List<Factura> list = fillList(rows);

                        // Refresh replaces the rows, so the list is cleared before the new page is
                        // added.
                        mItemList.clear();
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page, for example 12 rows with a limit of 20, means the server
                        // has no more rows, so paging is marked complete.
                        if(list.size() < limit) {
                            // These calls use the base class's methods, not the overrides in this
                            // listener, so they report the state to RecyclerFragment and send no
                            // further request.
                            ItemInteractionListener.super.requestComplete();
                        } else {
                            ItemInteractionListener.super.requestMore();
                        }

                    }else{

                        ItemInteractionListener.super.requestFailure();
                        // The server's "error" text is shown as the message; if the reply has no
                        // such key, the toast has no text.
                        Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    ItemInteractionListener.super.requestFailure();

                    // A parse error reports failure, so the refresh indicator stops, and shows a
                    // toast.
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                }

            }, error -> {

                if (getActivity() == null) return;
                // A network failure or timeout reports failure to the base class, so the loading
                // state ends, and shows a connection error.
                ItemInteractionListener.super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }) {

                // Volley reads these form fields when it sends the request, so limit and skip hold
                // their values at that moment.
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;

                }
            };

            // Default timeout and zero retries: one attempt only, which a stalled server can't hold
            // for ever.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            queue.add(sr);

        }

        @Override
        public void requestMore() {

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String url = host + "network/facturas";

            StringRequest sr = new StringRequest(Request.Method.POST, url, (String response) -> {

                if (getActivity() == null) return;

                try {
                    JSONObject row = new JSONObject(response);
                    Iterator<String> keys = row.keys();
                    Map<String, String> data = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, row.getString(key));
                    }

                    if("OK".equals(data.get("status"))){

                        // After this page, skip moves up by limit again, for example from 20 to
                        // 40.
                        skip += limit;

                        JSONArray rows = new JSONArray(data.get("facturas"));
                        List<Factura> list = fillList(rows);

                        // Rows are appended without clearing, so earlier pages stay in the list.
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Paging ends on the first page shorter than limit; a full page leaves
                        // more loading possible.
                        if(list.size() < limit) {
                            ItemInteractionListener.super.requestComplete();
                        } else {
                            ItemInteractionListener.super.requestMore();
                        }

                    }else{

                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    ItemInteractionListener.super.requestFailure();

                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                }

            }, error -> {

                if (getActivity() == null) return;
                ItemInteractionListener.super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;

                }
            };

            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            queue.add(sr);

        }

    }

}
