/*
 * Shows one billing record fetched from the API and lets the user upload a photo of the invoice or
 * download a document in XML or PDF. onCreate reads the id extra and the session token, then
 * loadFactura posts the token, parses the nested JSON reply into currentFactura and calls
 * fillData, which shows the amounts and reveals at most one action button based on the estado
 * string. Upload and download both build their URLs from currentFactura's id, so they only work
 * after a successful load, and the buttons stay hidden until then. One BroadcastReceiver,
 * registered on first use and released in onDestroy, opens each finished download in a viewer app.
 */
package ec.unomas.app.network;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Cierre;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Facturacion;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacturarActivity extends AppCompatActivity {

    /**
     * Replaced on every showProgress call. Each request's success and error paths dismiss it, and
     * because it is not cancelable, that dismissal is the only way it closes.
     */
    private ProgressDialog progressDialog;
    SessionManager session;

    @BindView(R.id.descripcion) TextView _descripcion;
    @BindView(R.id.total) TextView _total;
    @BindView(R.id.subtotal) TextView _subtotal;
    @BindView(R.id.iva) TextView _iva;
    @BindView(R.id.importe_total) TextView _importe_total;
    @BindView(R.id.estado) TextView _estado;
    @BindView(R.id.impuesto_renta) TextView _impuesto_renta;
    @BindView(R.id.impuesto_iva) TextView _impuesto_iva;
    @BindView(R.id.total_recibir) TextView _total_recibir;
    @BindView(R.id.upload_factura_btn) Button _upload_factura_btn;
    @BindView(R.id.descargar_retencion_btn) Button _descargar_retencion_btn;

    /**
     * Holds only the auth token copied from the session in onCreate. It is sent as the token form
     * field on every request this screen makes.
     */
    private User usuario = new User();
    /**
     * Starts as an empty Facturacion and is replaced with the parsed record once loadFactura
     * succeeds. The upload and download URLs and the download file names read its id and
     * claveAcceso.
     */
    private Facturacion currentFactura;
    private UNOMAS unomas;
    /**
     * Keeps the receiver registered at most once and lets onDestroy unregister it only when
     * needed, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean downloadReceiverRegistered = false;

    private String s3;
    /**
     * Base API URL from resources. Paths are appended by plain concatenation, as in host +
     * "network/facturacion/" + id, so the value must already end with a slash.
     */
    private String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facturar);
        // Must run after setContentView so the view lookups find the inflated layout.
        ButterKnife.bind(this);
        // Cast to UNOMAS so uploadFactura can later reach the facturacionFragment stored on it.
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        currentFactura = new Facturacion();
        _upload_factura_btn.setOnClickListener(v -> {
            showUploadPickerBox();
        });

        _descargar_retencion_btn.setOnClickListener(v -> {
            showDownloadPickerBox();
        });

        // Both actions stay hidden until fillData sees the loaded estado, so neither can be tapped
        // while currentFactura still has no id.
        _upload_factura_btn.setVisibility(View.GONE);
        _descargar_retencion_btn.setVisibility(View.GONE);

        // Obtenemos datos del intent
        String currentFacturaId = getIntent().getStringExtra("id");
        // The name extra becomes the screen title, and the id extra selects the record to fetch.
        this.setTitle(getIntent().getStringExtra("name"));
        loadFactura(currentFacturaId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow simply finishes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (downloadReceiverRegistered) {
            unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Shows a modal spinner with a transparent window background that neither back nor outside
     * taps can close. Every caller must dismiss progressDialog on both its success and error
     * paths, or the spinner stays up.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }



    /**
     * Posts the token to network/facturacion/{id} and builds currentFactura from the reply. Each
     * level's fields are copied into a map with getString, so nested objects such as factura,
     * cierre and client arrive as JSON text and are parsed again one level at a time. A
     * JSONException at any level shows the generic connection error toast.
     */
    private void loadFactura(String facturaId) {
        showProgress(getResources().getString(R.string.loading));
        String url = host + "network/facturacion/" + facturaId;
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest putRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before parsing, so the spinner closes whether the reply is accepted,
            // rejected or malformed.
            progressDialog.dismiss();
            try {
                JSONObject jsonResponse = new JSONObject(response);
                Iterator<String> keysResponse = jsonResponse.keys();
                Map valoresResponse = new HashMap();
                while(keysResponse.hasNext()) {
                    String key = keysResponse.next();
                    valoresResponse.put(key, jsonResponse.getString(key));
                }

                // A reply without "status" is handled as a failure.
                if ("OK".equals(valoresResponse.get("status"))) {
                    JSONObject jsonFactura = new JSONObject((String)valoresResponse.get("factura"));
                    Iterator<String> keysFactura = jsonFactura.keys();
                    Map valoresFactura = new HashMap();
                    while(keysFactura.hasNext()) {
                        String key = keysFactura.next();
                        valoresFactura.put(key, jsonFactura.getString(key));
                    }

                    currentFactura = new Facturacion();
                    currentFactura.setId((String)valoresFactura.get("id"));
                    // Only id, name, desde and hasta are taken from cierre; any other keys are
                    // ignored.
                    JSONObject jsonCierre = new JSONObject((String)valoresFactura.get("cierre"));
                    Iterator<String> keysCierre = jsonCierre.keys();
                    Map valoresCierre = new HashMap();
                    while(keysCierre.hasNext()) {
                        String key = keysCierre.next();
                        valoresCierre.put(key, jsonCierre.getString(key));
                    }
                    Cierre cierre = new Cierre();
                    cierre.setId((String)valoresCierre.get("id"));
                    cierre.setName((String)valoresCierre.get("name"));
                    cierre.setDesde((String)valoresCierre.get("desde"));
                    cierre.setHasta((String)valoresCierre.get("hasta"));
                    currentFactura.setCierre(cierre);

                    Cliente cliente = new Cliente();
                    JSONObject jsonCliente = new JSONObject((String)valoresFactura.get("client"));
                    Iterator<String> keysCliente = jsonCliente.keys();
                    Map valoresCliente = new HashMap();
                    while(keysCliente.hasNext()) {
                        String key = keysCliente.next();
                        valoresCliente.put(key, jsonCliente.getString(key));
                    }
                    cliente.setRazonSocial((String)valoresCliente.get("razon_social"));
                    cliente.setIdentification((String)valoresCliente.get("identification"));
                    cliente.setEmail((String)valoresCliente.get("email"));
                    cliente.setPhone((String)valoresCliente.get("phone"));
                    cliente.setAddress((String)valoresCliente.get("address"));
                    currentFactura.setClient(cliente);
                    currentFactura.setDescripcion((String)valoresFactura.get("descripcion"));
                    currentFactura.setEstado((String)valoresFactura.get("estado"));
                    currentFactura.setFilename((String)valoresFactura.get("filename"));
                    // Amounts arrive as strings and go through Double.parseDouble, so "112.00"
                    // becomes 112.0.
                    currentFactura.setSubtotal(Double.parseDouble((String)valoresFactura.get("subtotal")));
                    currentFactura.setIva(Double.parseDouble((String)valoresFactura.get("iva")));
                    currentFactura.setImporteTotal(Double.parseDouble((String)valoresFactura.get("importeTotal")));
                    currentFactura.setImpuestoRenta(Double.parseDouble((String)valoresFactura.get("impuesto_renta")));
                    currentFactura.setImpuestoIva(Double.parseDouble((String)valoresFactura.get("impuesto_iva")));
                    currentFactura.setTotalRecibir(Double.parseDouble((String)valoresFactura.get("totalRecibir")));
                    // Only the exact string "1" counts as retained; "0", "true" or any other value
                    // gives false.
                    currentFactura.setRetenido(((String)valoresFactura.get("retenido")).equals("1"));
                    currentFactura.setClaveAcceso((String)valoresFactura.get("claveAcceso"));

                    // Volley delivers responses on the main thread, so fillData can touch the
                    // views directly.
                    fillData();
                } else {
                    // On a non-OK status, the server's error field is shown as it is.
                    Toast.makeText(getApplicationContext(), (CharSequence) valoresResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Network failures and HTTP error statuses arrive here instead of the response
            // listener.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Evitar que se hagan reintentos
        putRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(putRequest);
    }



    /**
     * Formats each amount with two decimals and grouping in the default locale, so 1234.5 becomes
     * "1,234.50 USD" in an English locale. GENERADO reveals the upload button, PAGADO reveals the
     * download button, and any other estado leaves both hidden.
     */
    private void fillData() {
        try {
            _descripcion.setText(currentFactura.getDescripcion());
            _total.setText(String.format("%,.2f", currentFactura.getSubtotal()) + " USD");
            _subtotal.setText(String.format("%,.2f", currentFactura.getSubtotal()) + " USD");
            _iva.setText(String.format("%,.2f", currentFactura.getIva()) + " USD");
            _importe_total.setText(String.format("%,.2f", currentFactura.getImporteTotal()) + " USD");
            _estado.setText(currentFactura.getEstado());
            _impuesto_renta.setText(String.format("%,.2f", currentFactura.getImpuestoRenta()) + " USD");
            _impuesto_iva.setText(String.format("%,.2f", currentFactura.getImpuestoIva()) + " USD");
            _total_recibir.setText(String.format("%,.2f", currentFactura.getTotalRecibir()) + " USD");
            if (currentFactura.getEstado().equals("GENERADO")) {
                _upload_factura_btn.setVisibility(View.VISIBLE);
            } else if (currentFactura.getEstado().equals("PAGADO")) {
                _descargar_retencion_btn.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {

        }
    }



    /**
     * Offers camera or gallery as the source. Either choice dismisses the dialog and starts a
     * PickerBuilder that names the image "factura" in the folder "unomas" and passes the chosen
     * Uri to photoSelected.
     */
    private void showUploadPickerBox() {
        MaterialDialog dialogPhoto = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.upload_factura_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton photoCamera = (ImageButton) dialogPhoto.getCustomView().findViewById(R.id.camera);
        photoCamera.setOnClickListener((View v) -> {
            dialogPhoto.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA).setOnImageReceivedListener(this::photoSelected)
                    .setImageName("factura").setImageFolderName("unomas").setCropScreenColor(Color.BLUE).start();
        });
        ImageButton photoGallery = (ImageButton) dialogPhoto.getCustomView().findViewById(R.id.gallery);
        photoGallery.setOnClickListener((View v) -> {
            dialogPhoto.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY).setOnImageReceivedListener(this::photoSelected)
                    .setImageName("factura").setImageFolderName("unomas").setCropScreenColor(Color.BLUE).start();
        });
        dialogPhoto.show();
    }

    /**
     * Turns the picked Uri into a file path with FilePath.getPath and starts the upload with that
     * path.
     */
    private void photoSelected(Uri path) {
        uploadFactura(FilePath.getPath(this, path));
    }

    /**
     * Posts the photo to network/facturacion/{id}/upload. On OK it asks the fragment stored on the
     * application object to reload and then closes this screen. Any other status or a malformed
     * reply only shows a toast and keeps the screen open.
     */
    private void uploadFactura(String path){
        showProgress(getResources().getString(R.string.uploading));
        String url = host + "network/facturacion/" + currentFactura.getId() + "/upload";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest putRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonResponse = new JSONObject(response);
                Iterator<String> keysResponse = jsonResponse.keys();
                Map valoresResponse = new HashMap();
                while(keysResponse.hasNext()) {
                    String key = keysResponse.next();
                    valoresResponse.put(key, jsonResponse.getString(key));
                }

                if ("OK".equals(valoresResponse.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
                    // The null check skips the reload when no fragment is stored on the
                    // application object.
                    if ( unomas.facturacionFragment != null ){
                        unomas.facturacionFragment.reload();
                    }
                    FacturarActivity.this.finish();
                } else {
                    Toast.makeText(getApplicationContext(), (CharSequence) valoresResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Runs when Volley builds the body, off the main thread. The file is first passed
                // to Utils.saveScaledPhotoToFile and then turned into a string by
                // Utils.getStringImage. An IOException from scaling is only printed, and the
                // upload carries on with the same file.
                Map<String, String> params = new HashMap<>();
                File imagenFile = new File(path);
                try {
                    Utils.saveScaledPhotoToFile(imagenFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri imagenSaved = Uri.fromFile(imagenFile);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(imagenSaved));
                // Only the last segment of path is sent, without its directories.
                params.put("filename", imagenFile.getName());
                return params;
            }
        };

        // Evitar que se hagan reintentos
        putRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(putRequest);
    }


    /**
     * Each button starts a download of network/facturacion/{id}/xml or /pdf named after
     * claveAcceso, so a key "ABC" saves as "ABC.xml" or "ABC.pdf". The dialog stays open, so both
     * files can be fetched one after the other.
     */
    private void showDownloadPickerBox() {
        MaterialDialog dialogPhoto = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.descargar_retencion))
                .customView(R.layout.dialog_download_comprobante, false)
                .negativeText(getResources().getString(R.string.close))
                .build();
        ImageButton xmlButton = (ImageButton) dialogPhoto.getCustomView().findViewById(R.id.xml_btn);
        xmlButton.setOnClickListener((View v) -> {
            this.downloadFile( host + "network/facturacion/" + this.currentFactura.getId() + "/xml"  , currentFactura.getClaveAcceso() + ".xml" );
        });
        ImageButton pdfButton = (ImageButton) dialogPhoto.getCustomView().findViewById(R.id.pdf_btn);
        pdfButton.setOnClickListener((View v) -> {
            this.downloadFile( host + "network/facturacion/" + this.currentFactura.getId() + "/pdf"  , currentFactura.getClaveAcceso() + ".pdf" );
        });
        dialogPhoto.show();
    }

    /**
     * Reacts only to ACTION_DOWNLOAD_COMPLETE and passes the finished download's id to
     * openDownloadedAttachment, which decides whether anything opens.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Returns right after enqueueing. Opening the file happens later, in
     * attachmentDownloadCompleteReceive, once the system reports completion.
     */
    private void downloadFile(String filePath, String filename) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
        Uri downloadUri = Uri.parse(filePath);
        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Creates the public Downloads directory if it does not exist yet, so the destination set
        // below has a parent.
        if(!direct.exists()) {
            direct.mkdirs();
        }

        // Registered on the first tap and unregistered in onDestroy.
        if (!downloadReceiverRegistered) {
            registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // Allow download over Wi-Fi and mobile network
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);

        // The MIME type is guessed from the URL's extension by getMimeType and can be null when no
        // extension is recognised.
        request.setMimeType(getMimeType(downloadUri.toString()));

        // Set Title of Request
        request.setTitle(filename);

        // Set Description of Request
        request.setDescription(getResources().getString(R.string.downloading));

        // Lets the media scanner index the saved file so other apps can see it.
        request.allowScanningByMediaScanner();

        // The system notification stays visible after the download finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Save the file in the public Downloads directory
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        // Get download service and enqueue file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Returns the MIME type registered for the URL's extension, or null when the extension is
     * empty or unknown. For example, a URL ending in "report.pdf" gives "application/pdf".
     */
    private String getMimeType(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Looks the download up by id and opens it only if it succeeded and has a local URI, using the
     * content Uri from getUriForDownloadedFile rather than the raw local path. The cursor is
     * closed whether or not a row was found.
     */
    private void openDownloadedAttachment(final Context context, final long downloadID) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadID), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Sends an ACTION_VIEW intent that grants read permission on the Uri so the receiving app can
     * open it. A null Uri does nothing, and if no app handles the MIME type, a long toast tells
     * the user.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            try {
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }

}
