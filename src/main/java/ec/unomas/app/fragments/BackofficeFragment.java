/*
 * Shows the signed-in member's network status screen. It builds a local User from the stored
 * session, binds the views, and posts the session token to the status endpoint; the JSON reply
 * fills the rank, points, dates, next-rank progress and bonus list. Every reply is flattened into
 * String maps, where nested objects and arrays stay as JSON text and are parsed again one level
 * down. The status reply also stores the sponsor code and reveals the bonus-points button, so the
 * sponsor dialog and the bonus grid do their work only after a successful status load. A PDF
 * download goes through the system DownloadManager, and a receiver registered on first use opens
 * the finished file; onDestroy removes that receiver and cancels every request, since each one is
 * tagged with this fragment.
 */
package ec.unomas.app.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.Bono;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.PuntosGrid;
import ec.unomas.app.models.Status;
import ec.unomas.app.models.User;
import ec.unomas.app.network.AccionesWinnerActivity;
import ec.unomas.app.network.ConyugeActivity;
import ec.unomas.app.network.DeletedPointsActivity;
import ec.unomas.app.network.EditSuscriptionActivity;
import ec.unomas.app.network.FacturasActivity;
import ec.unomas.app.network.HerederosActivity;
import ec.unomas.app.network.PuntosActivity;
import ec.unomas.app.network.ReportesActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are assigned in onCreateView before loadData queues its request. Volley runs
 * the response listeners on the main thread, and they write straight into these views.
 */
public class BackofficeFragment extends Fragment {
    /**
     * API base URL from resources. Endpoint paths such as network/status are appended with no
     * separator, so the resource value has to end with one.
     */
    private String host;
    /**
     * Sponsor code taken from the status reply. It stays empty until then, and loadPatrocinador
     * sends nothing while it is empty.
     */
    private String patrociandor_id = "";
    /**
     * Image host prefix. Avatars load from this value plus /avatars/ plus the stored file name.
     */
    private String bucketUrl = "";
    /**
     * Local user built only from session values: the auth token, which goes out as the token
     * parameter of every request here, plus the gender, avatar, marital status and country code
     * used for the avatar fallback and menu visibility.
     */
    private User usuario = new User();
    /**
     * Cached host activity. The callbacks and dialogs use it for contexts and system services
     * after onCreateView has run.
     */
    private FragmentActivity activity;
    /**
     * Text views bound once in onCreateView and filled by loadData's response listener.
     */
    private TextView estado_txt,
            rango, combo, plan, codigo, nuevos, fecha_registro, fecha_activacion, fecha_desactivacion, fecha_rango,
            link_txt, link_left_txt, link_right_txt, next_rango, rango_recalificado, porcentaje, max_puntos_izq, min_puntos_der, directos_requeridos,
            download_whitepaper, puntos_izq, puntos_der, personas_izq, personas_der, puntos_personales, puntos_maraton;
    ;
    /**
     * Progress dialog from the latest showProgress call. Only the bonus-grid request shows and
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private ListView list_bonos;
    private ImageView rango_icon, binario_activo, pts_bonos;
    /**
     * Adapter for the bonus list. Each fillList call replaces it with a new one.
     */
    private CustomListAdapter adapterNormal;
    private RoundCornerProgressBar progress1;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * True while the download receiver is registered. It stops a second registration on repeated
     * downloads, and it stops onDestroy from unregistering a receiver that was never registered,
     * which Android rejects with an IllegalArgumentException.
     */
    private boolean downloadReceiverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_status, container, false);
        // The Application object is cast to UNOMAS so the removed branch of loadData can reach its
        // mainActivity field.
        unomas = (UNOMAS) getActivity().getApplication();

        // SessionManager
        session = new SessionManager(getActivity().getApplicationContext());

        // Session values are read once here. A key absent from the session gives null in this map,
        // and that null is copied into usuario.
        HashMap<String, String> seshuser = session.getUserDetails();
        usuario.setAuthToken(seshuser.get("auth_token"));
        usuario.getProfile().setGender(seshuser.get("gender"));
        usuario.getProfile().setAvatar(seshuser.get("avatar"));
        usuario.getProfile().setEstadoCivil(seshuser.get("estado_civil"));
        Country country = new Country();
        country.setCode(seshuser.get("country_code"));
        // Only the country code is filled in. The menu uses it to decide whether invoices are
        // shown.
        usuario.getProfile().setCountry(country);

        // Read before the avatar load just below, which puts this prefix in front of the stored
        // file name.
        bucketUrl = getString(R.string.s3);
        CircularImageView profile_avatar = rootView.findViewById(R.id.avatar);
        // A null or empty stored avatar falls back to a bundled avatar chosen
        // by gender. Any gender other than "m" gets the female image.
        if (usuario.getProfile().getAvatar() != null && !usuario.getProfile().getAvatar().equals("")) {
            // RGB_565 uses two bytes per pixel instead of four. fit() waits until the view is
            // measured and scales the image to its bounds, and centerCrop fills the circle and
            // trims the overflow.
            Picasso.get().load(bucketUrl + "/avatars/" + usuario.getProfile().getAvatar()).config(Bitmap.Config.RGB_565).fit().centerCrop().into(profile_avatar);
        } else {
            // With no stored avatar the session gender is compared directly, so it has to be
            // non-null at this point.
            if (usuario.getProfile().getGender().equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(profile_avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(profile_avatar);
            }
        }
        // Read before loadData runs, since every request URL is built from it.
        host = getString(R.string.api_url);
        // Kept for the listeners and dialogs that need a context after this method returns.
        activity = getActivity();

        estado_txt = rootView.findViewById(R.id.estado);
        list_bonos = (ListView) rootView.findViewById(R.id.list_bonos);
        rango_icon = (ImageView) rootView.findViewById(R.id.rango_icon);
        rango = (TextView) rootView.findViewById(R.id.rango);
        combo = (TextView) rootView.findViewById(R.id.combo);
        plan = (TextView) rootView.findViewById(R.id.plan);
        codigo = (TextView) rootView.findViewById(R.id.codigo);
        nuevos = (TextView) rootView.findViewById(R.id.nuevos);
        pts_bonos = (ImageView) rootView.findViewById(R.id.pts_bonos);
        binario_activo = (ImageView) rootView.findViewById(R.id.binario_activo);
        personas_izq = (TextView) rootView.findViewById(R.id.personas_izq);
        personas_der = (TextView) rootView.findViewById(R.id.personas_der);
        puntos_izq = (TextView) rootView.findViewById(R.id.puntos_izq);
        puntos_der = (TextView) rootView.findViewById(R.id.puntos_der);
        puntos_personales = (TextView) rootView.findViewById(R.id.puntos_personales);
        puntos_maraton = (TextView) rootView.findViewById(R.id.puntos_maraton);
        rango_recalificado = (TextView) rootView.findViewById(R.id.rango_recalificado);
        next_rango = (TextView) rootView.findViewById(R.id.next_rango);
        max_puntos_izq = (TextView) rootView.findViewById(R.id.max_puntos_izq);
        min_puntos_der = (TextView) rootView.findViewById(R.id.min_puntos_der);
        directos_requeridos = (TextView) rootView.findViewById(R.id.directos_requeridos);
        porcentaje = (TextView) rootView.findViewById(R.id.porcentaje);
        // The bonus-points button starts hidden, and loadData shows it only after a successful
        // status reply, so the grid cannot be requested before then.
        pts_bonos.setOnClickListener(view -> showPuntosBonosBox());
        pts_bonos.setVisibility(View.GONE);

        link_txt = (TextView) rootView.findViewById(R.id.link_txt);
        link_left_txt = (TextView) rootView.findViewById(R.id.link_left_txt);
        link_right_txt = (TextView) rootView.findViewById(R.id.link_right_txt);
        // Sharing builds the join link from the code currently shown in codigo, trimmed, so before
        // the status reply arrives it uses the layout's own text. The link goes to a chooser as
        // plain text.
        link_txt.setOnClickListener(view -> {
            String link = "https://sampleapp.example/join/" + codigo.getText().toString().trim();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SAMPLEAPP");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });
        // Same join link with /A appended, the form shown in link_left_txt. For the code ABC1 the
        // shared text ends in /join/ABC1/A.
        link_left_txt.setOnClickListener(view -> {
            String link = "https://sampleapp.example/join/" + codigo.getText().toString().trim() + "/A";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SAMPLEAPP");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });
        // The /B variant, matching the text shown in link_right_txt.
        link_right_txt.setOnClickListener(view -> {
            String link = "https://sampleapp.example/join/" + codigo.getText().toString().trim() + "/B";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SAMPLEAPP");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        });
        // A long press copies the same link to the clipboard instead of sharing it. Returning true
        // consumes the long click, so the share click does not also fire.
        link_txt.setOnLongClickListener(v -> {
            String link = "https://sampleapp.example/join/" + codigo.getText().toString().trim();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", link);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        });
        // Clipboard copy of the /A link, matching the short-click share above.
        link_left_txt.setOnLongClickListener(v -> {
            String link = "https://sampleapp.example/join/" + codigo.getText().toString().trim() + "/A";
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", link);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        });
        // Clipboard copy of the /B link, matching the short-click share above.
        link_right_txt.setOnLongClickListener(v -> {
            String link = "https://sampleapp.example/join/" + codigo.getText().toString().trim() + "/B";
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", link);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        });

        // Opens the points detail screen for one side. The lado extra is L here and R for the
        // right-hand view below.
        puntos_izq.setOnClickListener(v -> {
            Intent detalle_pts = new Intent(getActivity().getApplicationContext(), PuntosActivity.class);
            detalle_pts.putExtra("lado", "L");
            startActivity(detalle_pts);
        });
        puntos_der.setOnClickListener(v -> {
            Intent detalle_pts = new Intent(getActivity().getApplicationContext(), PuntosActivity.class);
            detalle_pts.putExtra("lado", "R");
            startActivity(detalle_pts);
        });

        download_whitepaper = rootView.findViewById(R.id.download_whitepaper);
        // The download is named WhitePaper. download adds .pdf to both the notification title and
        // the saved file name, so the file lands as WhitePaper.pdf in Downloads.
        download_whitepaper.setOnClickListener(view -> {
            Toast.makeText(getActivity(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
            String url = "https://files-bucket.example/files/WinnerWhitePaper.pdf";
            download(url, "WhitePaper");
        });
        fecha_registro = (TextView) rootView.findViewById(R.id.fecha_registro);
        fecha_activacion = (TextView) rootView.findViewById(R.id.fecha_activacion);
        fecha_desactivacion = (TextView) rootView.findViewById(R.id.fecha_desactivacion);
        TextView guia_del_exito = rootView.findViewById(R.id.guia_del_exito);
        // Opens the guide dialog in the session's language.
        guia_del_exito.setOnClickListener(view -> {
            showGuiaDelExito();
        });
        fecha_rango = (TextView) rootView.findViewById(R.id.fecha_rango);
        // The date lines and rank icon start hidden. loadData shows a date only when its value is
        // non-empty, and the icon only for a rank it recognises.
        fecha_registro.setVisibility(View.GONE);
        fecha_activacion.setVisibility(View.GONE);
        fecha_desactivacion.setVisibility(View.GONE);
        fecha_rango.setVisibility(View.GONE);
        rango_icon.setVisibility(View.GONE);
        progress1 = (RoundCornerProgressBar) rootView.findViewById(R.id.progress_1);
        // Colours for the next-rank progress bar. fillProgress sets its maximum to 100 and its
        // progress to the percentage.
        progress1.setProgressColor(getResources().getColor(R.color.colorPrimaryLight));
        progress1.setProgressBackgroundColor(getResources().getColor(R.color.colorDark));
        TextView patrocinador = rootView.findViewById(R.id.patrocinador);
        // Tapping the sponsor label does nothing until loadData has stored a sponsor code.
        patrocinador.setOnClickListener(v -> {
            loadPatrocinador();
        });
        // Queued after every view is bound and every listener is set, because the response
        // callback writes straight into these fields.
        loadData();

        // Needed so that onPrepareOptionsMenu below runs for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Adjusts the host activity's shared menu for this screen. Each item is looked up by id and
     * most are hidden. Reports, deleted points and the acciones item stay visible, and conyuge and
     * facturas show under the conditions below. findItem returns null for an id the menu lacks, so
     * every id named here has to exist in the inflated menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mSearch = menu.findItem(R.id.action_search);
        MenuItem mAdvancedSearch = menu.findItem(R.id.action_advanced_search);
        MenuItem mNearMe = menu.findItem(R.id.action_near_me);
        MenuItem mResults = menu.findItem(R.id.action_results);
        MenuItem mAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem mAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem mEditandoPerfil = menu.findItem(R.id.action_edit_profile);
        MenuItem mSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem mDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mSend = menu.findItem(R.id.action_send);
        MenuItem mScann = menu.findItem(R.id.action_scann);
        MenuItem mTransferencia = menu.findItem(R.id.bank_transfer);
        MenuItem mMisCuentas = menu.findItem(R.id.bank_accounts);
        MenuItem mMisDirecciones = menu.findItem(R.id.shipping_addresses);
        MenuItem mTransferenciaFollow = menu.findItem(R.id.follow);
        MenuItem mAddClient = menu.findItem(R.id.action_add_client);
        MenuItem mFiles = menu.findItem(R.id.files);
        MenuItem mListeners = menu.findItem(R.id.action_listeners);
        MenuItem mNewListeningMode = menu.findItem(R.id.action_add_listening);
        MenuItem mAddAlbum = menu.findItem(R.id.action_add_album);
        MenuItem mTransferFriend = menu.findItem(R.id.friend_transfer);
        MenuItem mComponer = menu.findItem(R.id.componer);
        MenuItem mInvite = menu.findItem(R.id.action_invite);
        MenuItem msearchDebt = menu.findItem(R.id.action_search_topic);
        msearchDebt.setVisible(false);
        MenuItem mfilterTopic = menu.findItem(R.id.action_filter);
        mfilterTopic.setVisible(false);
        MenuItem mAddTopic = menu.findItem(R.id.action_add_topic);
        MenuItem mTransferirPaypal = menu.findItem(R.id.action_transfer_paypal);
        mTransferirPaypal.setVisible(false);
        mAddTopic.setVisible(false);
        mInvite.setVisible(false);
        mComponer.setVisible(false);
        mTransferFriend.setVisible(false);
        mAddAlbum.setVisible(false);
        mNewListeningMode.setVisible(false);
        mListeners.setVisible(false);
        mFiles.setVisible(false);
        mAddClient.setVisible(false);
        mTransferenciaFollow.setVisible(false);
        mMisDirecciones.setVisible(false);
        mMisCuentas.setVisible(false);
        mTransferencia.setVisible(false);
        mScann.setVisible(false);
        mSend.setVisible(false);
        mSuscribirNegocio.setVisible(false);
        mDatosCliente.setVisible(false);
        mSearch.setVisible(false);
        mAdvancedSearch.setVisible(false);
        mNearMe.setVisible(false);
        mResults.setVisible(false);
        mAddPublication.setVisible(false);
        mAddFriend.setVisible(false);
        mEditandoPerfil.setVisible(false);
        // Match
        MenuItem mEditarMatch = menu.findItem(R.id.action_edit_match);
        mEditarMatch.setVisible(false);
        MenuItem mDetenerMatch = menu.findItem(R.id.action_stop_match);
        mDetenerMatch.setVisible(false);
        MenuItem mAddGame = menu.findItem(R.id.action_add_game);
        mAddGame.setVisible(false);
        MenuItem mTransferirBitcoin = menu.findItem(R.id.action_transfer_bitcoin);
        mTransferirBitcoin.setVisible(false);
        MenuItem mTransferirEthereum = menu.findItem(R.id.action_transfer_ethereum);
        mTransferirEthereum.setVisible(false);
        MenuItem mTransferirTron = menu.findItem(R.id.action_transfer_tron);
        mTransferirTron.setVisible(false);
        mTransferirPaypal = menu.findItem(R.id.action_transfer_paypal);
        mTransferirPaypal.setVisible(false);
        MenuItem mTransferirAirtm = menu.findItem(R.id.action_transfer_airtm);
        mTransferirAirtm.setVisible(false);
        MenuItem mPatrocinar = menu.findItem(R.id.action_patrocinar);
        mPatrocinar.setVisible(false);
        MenuItem mTransferencias = menu.findItem(R.id.action_transfers);
        mTransferencias.setVisible(false);
        // Suscripcion
        MenuItem mEditarSuscripcion = menu.findItem(R.id.action_edit_suscription);
        mEditarSuscripcion.setVisible(false);
        MenuItem mConyuge = menu.findItem(R.id.action_conyuge);
        // The spouse item shows only when the stored marital status is exactly CASADO/A. The
        // comparison is case-sensitive and needs a non-null session value.
        if (usuario.getProfile().getEstadoCivil().equals("CASADO/A")) {
            mConyuge.setVisible(true);
        } else {
            mConyuge.setVisible(false);
        }
        MenuItem mHerederos = menu.findItem(R.id.action_herederos);
        mHerederos.setVisible(false);
        MenuItem mFacturas = menu.findItem(R.id.action_facturas);
        mFacturas.setVisible(false);
        MenuItem mReportes = menu.findItem(R.id.action_reportes);
        mReportes.setVisible(true);
        // Invoices show only for the country code EC. A missing country or code throws inside the
        // try, and the item then stays hidden from the line above.
        try {
            if (usuario.getProfile().getCountry().getCode().equals("EC")) {
                mFacturas.setVisible(true);
            }
        } catch (Exception ignored) {

        }
        MenuItem mActivarPatrocinado = menu.findItem(R.id.action_activar_pactrocinado);
        mActivarPatrocinado.setVisible(false);
        MenuItem mMarkAsReadNotis = menu.findItem(R.id.action_mark_as_read);
        mMarkAsReadNotis.setVisible(false);
        MenuItem mDeletedPoints = menu.findItem(R.id.action_deleted_points);
        mDeletedPoints.setVisible(true);
        MenuItem mConfig = menu.findItem(R.id.action_config);
        mConfig.setVisible(false);
        MenuItem mVerifyAccount = menu.findItem(R.id.action_verify_account);
        mVerifyAccount.setVisible(false);
        MenuItem mWestern = menu.findItem(R.id.action_western_union);
        mWestern.setVisible(false);
        MenuItem mAccionesWinner = menu.findItem(R.id.acciones_winner);
        mAccionesWinner.setVisible(true);
        MenuItem mViewMyProfile = menu.findItem(R.id.action_view_my_profile);
        mViewMyProfile.setVisible(false);
        MenuItem mSolicitudes = menu.findItem(R.id.action_solicitudes);
        mSolicitudes.setVisible(false);
        MenuItem mCoin = menu.findItem(R.id.action_coin);
        mCoin.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent viewIntent;
        if (id == R.id.action_edit_suscription) {
            viewIntent = new Intent(activity.getApplicationContext(), EditSuscriptionActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.action_conyuge) {
            viewIntent = new Intent(activity.getApplicationContext(), ConyugeActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.action_herederos) {
            viewIntent = new Intent(activity.getApplicationContext(), HerederosActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.action_facturas) {
            viewIntent = new Intent(activity.getApplicationContext(), FacturasActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.action_reportes) {
            viewIntent = new Intent(activity.getApplicationContext(), ReportesActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.action_deleted_points) {
            viewIntent = new Intent(activity.getApplicationContext(), DeletedPointsActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.acciones_winner) {
            viewIntent = new Intent(activity.getApplicationContext(), AccionesWinnerActivity.class);
            startActivity(viewIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the success guide in a TermsFragment dialog. The slug joins a fixed prefix with the
     * session language, so the language es gives guia_del_exito_es.
     */
    private void showGuiaDelExito() {
        TermsFragment mFragment = new TermsFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("slug", "guia_del_exito_" + session.getLang());
        mFragment.setArguments(mBundle);
        // The tag guia_del_exito names this dialog in the activity's fragment manager.
        mFragment.show(getActivity().getSupportFragmentManager(), "guia_del_exito");
    }

    /**
     * Fetches the sponsor for the code stored by loadData and shows it in a dialog. With no code
     * yet, the method returns without sending a request.
     */
    private void loadPatrocinador() {
        if (!patrociandor_id.isEmpty()) {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // The sponsor endpoint is posted to, with the code sent as a form field rather than in
            // the URL.
            String url = host + "network/sponsor";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            // The reply is flattened to a String map. getString turns the nested
                            // sponsor object into its JSON text, which is parsed again below.
                            JSONObject jsonbject = new JSONObject(response);
                            Iterator<String> iter = jsonbject.keys();
                            Map<String, String> map = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map.put(key, jsonbject.getString(key));
                            }
                            String status = map.get("status");
                            // A reply without a status gives null here. The exception lands in the
                            // catch below, which logs it and shows the connection-error toast.
                            if (status.equals("OK")) {
                                JSONObject jsancestor = new JSONObject(map.get("sponsor"));
                                iter = jsancestor.keys();
                                Map<String, String> mapAncestors = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    mapAncestors.put(key, jsancestor.getString(key));
                                }
                                // Only the id, names, avatar and gender are copied, which is all
                                // the sponsor dialog reads.
                                User userSponsor = new User();
                                userSponsor.setId(mapAncestors.get("id"));
                                userSponsor.setFirstName(mapAncestors.get("first_name"));
                                userSponsor.setLastName(mapAncestors.get("last_name"));
                                userSponsor.getProfile().setAvatar(mapAncestors.get("avatar"));
                                userSponsor.getProfile().setGender(mapAncestors.get("gender"));
                                showSponsor(userSponsor);
                            } else {
                                // Any status other than OK shows the server's error text as given.
                                Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.e("SPONSOR", "parse", ex);
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("code", patrociandor_id);
                    Log.e("PARAMS", "code=" + patrociandor_id);
                    return params;
                }
            };

            // The request is sent once with no retries. Network errors and parse failures both end
            // with a short toast.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    0,
                    0f));
            // The tag lets onDestroy cancel this request with cancelAll(this). A cancelled request
            // delivers to neither listener.
            postRequest.setTag(this);
            queue.add(postRequest);
        }
    }

    @Override
    public void onDestroy() {
        if (downloadReceiverRegistered) {
            activity.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Shows the sponsor in a dialog built from a custom layout. findViewById on the built dialog
     * searches that custom view. Tapping either the avatar or the name opens the sponsor's profile
     * by id.
     */
    private void showSponsor(User userSponsor) {
        MaterialDialog requestDialog = new MaterialDialog.Builder(activity)
                .title(R.string.patrocinador)
                .customView(R.layout.content_friend_request, true)
                .negativeText(R.string.close)
                .build();
        CircularImageView avatar = (CircularImageView) requestDialog.findViewById(R.id.avatar);
        TextView description = (TextView) requestDialog.findViewById(R.id.description);
        // The name is taken from the User's full-name getter, built from the first and last names
        // set in loadPatrocinador.
        description.setText(userSponsor.getFullname());

        // Same fallback as the user's own avatar, with placeholder and error drawables added for
        // the remote image.
        if (userSponsor.getProfile().getAvatar() != null && !userSponsor.getProfile().getAvatar().equals("")) {
            Picasso.get().load(bucketUrl + "/avatars/" + userSponsor.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
        } else {
            // The sponsor's gender has to be non-null when no avatar is stored.
            if (userSponsor.getProfile().getGender().equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }

        avatar.setOnClickListener(v -> {
            Intent viewProfile = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
            viewProfile.putExtra("user_id", userSponsor.getId());
            startActivity(viewProfile);
        });
        description.setOnClickListener(v -> {
            Intent viewProfile = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
            viewProfile.putExtra("user_id", userSponsor.getId());
            startActivity(viewProfile);
        });
        requestDialog.show();
    }

    /**
     * Builds a new blocking progress dialog on each call. Neither back nor an outside touch
     * cancels it, so only a dismiss call from a request listener closes it. The transparent window
     * background removes the default dialog frame.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void showPuntosBonosBox() {
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        // The session token is the only parameter. The server decides which member's grid to
        // return.
        String url = host + "network/puntos/bonos";
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed first, so the dialog closes whether parsing succeeds or throws.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonbject = new JSONObject(response);
                        Iterator<String> iter = jsonbject.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            map.put(key, jsonbject.getString(key));
                        }
                        String status = map.get("status");
                        if (status.equals("OK")) {
                            // Row zero is a header of localized, uppercased labels stored in the
                            // data fields, so the grid adapter draws it like any other row.
                            ArrayList<PuntosGrid> listData = new ArrayList<>();
                            PuntosGrid puntosDao = new PuntosGrid();
                            puntosDao.setBono(getResources().getString(R.string.bonos).toUpperCase());
                            puntosDao.setPtsIzq(getResources().getString(R.string.left).toUpperCase());
                            puntosDao.setPtsDer(getResources().getString(R.string.right).toUpperCase());
                            listData.add(puntosDao);
                            // grid is a JSON array kept as text by the flattening above. Each
                            // element becomes one row from its bono, pts_izq and pts_der values,
                            // shown exactly as the server sends them.
                            JSONArray puntosArray = new JSONArray(map.get("grid"));
                            for (int i = 0; i < puntosArray.length(); i++) {
                                JSONObject jsonpuntables = puntosArray.getJSONObject(i);
                                iter = jsonpuntables.keys();
                                Map<String, String> mpuntos = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    mpuntos.put(key, jsonpuntables.getString(key));
                                }
                                puntosDao = new PuntosGrid();
                                puntosDao.setBono(mpuntos.get("bono"));
                                puntosDao.setPtsIzq(mpuntos.get("pts_izq"));
                                puntosDao.setPtsDer(mpuntos.get("pts_der"));
                                listData.add(puntosDao);
                            }
                            // The dialog opens only after the whole array has parsed. A failure
                            // partway shows the connection-error toast instead.
                            fillTable(listData);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e("BONOS", "parse", ex);
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> progressDialog.dismiss()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Same single-attempt policy as the other requests here.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Shows the rows in a MaterialDialog whose custom view is not wrapped in a scroll view,
     * leaving scrolling to the ListView inside it.
     */
    private void fillTable(ArrayList<PuntosGrid> listaPuntos) {
        MaterialDialog requestDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.puntos_bonos))
                .customView(R.layout.content_puntos_grid, false)
                .negativeText(getResources().getString(R.string.close))
                .build();
        ListView listarecyclerPuntos = (ListView) requestDialog.findViewById(R.id.list_grid);
        // The adapter inflates its rows with the application context.
        GridListAdapter adapter = new BackofficeFragment.GridListAdapter(activity.getApplicationContext(), listaPuntos);
        listarecyclerPuntos.setAdapter(adapter);
        requestDialog.show();
    }

    /**
     * Loads the member's status and fills the screen. On OK it parses est, then the nested next
     * rank, then the top-level bonos array, and only after all of them parse does it draw the
     * progress bar and the bonus list. A removed status sends the user back to MainActivity; any
     * other status shows the server's error text.
     */
    private void loadData() {
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        String url = host + "network/status";
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // Top-level keys are copied as text. est and bonos hold JSON text that is
                        // parsed again below.
                        JSONObject jsonbject = new JSONObject(response);
                        Iterator<String> iter = jsonbject.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            map.put(key, jsonbject.getString(key));
                        }
                        String status = map.get("status");
                        if (status.equals("OK")) {
                            // The "est" field is itself a JSON object sent as a string value.
                            // Every field is flattened to a String map, so the numeric fields
                            // below are parsed by hand. A missing key gives null, and the parse
                            // then throws into the catch, which reports the error and leaves the
                            // rest of the screen unfilled.
                            JSONObject jsest = new JSONObject(map.get("est"));
                            iter = jsest.keys();
                            Map<String, String> mapEst = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                mapEst.put(key, jsest.getString(key));
                            }
                            // is_active is compared as text: only the string 1 counts as active,
                            // and every other value shows the inactive label.
                            if (mapEst.get("is_active").equals("1")) {
                                estado_txt.setText(getResources().getString(R.string.active));
                                estado_txt.setBackground(getResources().getDrawable(R.drawable.label_success));
                            } else {
                                estado_txt.setText(getResources().getString(R.string.inactive));
                                estado_txt.setBackground(getResources().getDrawable(R.drawable.label_dark));
                            }
                            // Stored for loadPatrocinador, which stays inactive until this line
                            // has run.
                            patrociandor_id = mapEst.get("patrocinador_id");
                            // The share and copy handlers read this text when clicked, so they use
                            // this code from here on.
                            codigo.setText(mapEst.get("code"));
                            rango.setText(mapEst.get("rango"));
                            // The icon is made visible, then hidden again for any rank outside the
                            // five names matched below. The match is exact and case-sensitive.
                            rango_icon.setVisibility(View.VISIBLE);
                            if (mapEst.get("rango").equals("EJECUTIVO")) {
                                rango_icon.setImageDrawable(getResources().getDrawable(R.drawable.wnr_ejecutivo));
                            } else if (mapEst.get("rango").equals("BRONCE")) {
                                rango_icon.setImageDrawable(getResources().getDrawable(R.drawable.wnr_bronce));
                            } else if (mapEst.get("rango").equals("PLATA")) {
                                rango_icon.setImageDrawable(getResources().getDrawable(R.drawable.wnr_plata));
                            } else if (mapEst.get("rango").equals("ORO")) {
                                rango_icon.setImageDrawable(getResources().getDrawable(R.drawable.wnr_oro));
                            } else if (mapEst.get("rango").equals("PLATINO")) {
                                rango_icon.setImageDrawable(getResources().getDrawable(R.drawable.wnr_platinum));
                            } else {
                                rango_icon.setVisibility(View.GONE);
                            }
                            // These values are shown as the server sends them, with no formatting.
                            combo.setText(mapEst.get("combo"));
                            plan.setText(mapEst.get("plan"));
                            nuevos.setText(mapEst.get("nuevos"));
                            // Revealed here, after the status fields above have been applied.
                            pts_bonos.setVisibility(View.VISIBLE);
                            personas_izq.setText(mapEst.get("personas_left") + " " + getResources().getString(R.string.personas));
                            personas_der.setText(mapEst.get("personas_right") + " " + getResources().getString(R.string.personas));
                            // Points arrive as text and are parsed as doubles. The %,.2f format
                            // adds grouping separators and two decimals under the default locale,
                            // so 1234.5 shows as 1,234.50 PTS in an English locale. The left and
                            // right values are kept for fillProgress.
                            double ptsleftCalc = Double.parseDouble(mapEst.get("puntos_left"));
                            double ptsrightCalc = Double.parseDouble(mapEst.get("puntos_right"));
                            puntos_izq.setText(String.format("%,.2f", ptsleftCalc) + " PTS");
                            puntos_der.setText(String.format("%,.2f", ptsrightCalc) + " PTS");
                            double ptsjouned = Double.parseDouble(mapEst.get("puntos_personales"));
                            puntos_personales.setText(String.format("%,.2f", ptsjouned) + " PTS");
                            double puntosMaraton = Double.parseDouble(mapEst.get("puntos_maraton"));
                            puntos_maraton.setText(String.format("%,.2f", puntosMaraton) + " PTS");
                            // The link texts use the same code and suffixes that the share and
                            // copy handlers rebuild from codigo.
                            link_txt.setText("https://sampleapp.example/join/" + mapEst.get("code"));
                            link_left_txt.setText("https://sampleapp.example/join/" + mapEst.get("code") + "/A");
                            link_right_txt.setText("https://sampleapp.example/join/" + mapEst.get("code") + "/B");

                            // Each date line appears only when its value is non-empty, prefixed by
                            // a localized label. A missing key gives null, isEmpty throws, and the
                            // fill ends in the catch.
                            String date_registro = mapEst.get("fecha_registro");
                            String date_activacion = mapEst.get("fecha_activacion");
                            String date_desactivacion = mapEst.get("fecha_desactivacion");
                            String date_rango = mapEst.get("fecha_rango");
                            if (!date_registro.isEmpty()) {
                                date_registro = getResources().getString(R.string.fecha_registro) + ": " + date_registro;
                                fecha_registro.setVisibility(View.VISIBLE);
                                fecha_registro.setText(date_registro);
                            }
                            if (!date_activacion.isEmpty()) {
                                date_activacion = getResources().getString(R.string.fecha_activacion) + ": " + date_activacion;
                                fecha_activacion.setVisibility(View.VISIBLE);
                                fecha_activacion.setText(date_activacion);
                            }
                            if (!date_desactivacion.isEmpty()) {
                                date_desactivacion = getResources().getString(R.string.fecha_desactivacion) + ": " + date_desactivacion;
                                fecha_desactivacion.setVisibility(View.VISIBLE);
                                fecha_desactivacion.setText(date_desactivacion);
                            }
                            if (!date_rango.isEmpty()) {
                                date_rango = getResources().getString(R.string.fecha_rango) + ": " + date_rango;
                                fecha_rango.setVisibility(View.VISIBLE);
                                fecha_rango.setText(date_rango);
                            }

                            // next is another JSON object kept as text inside est, describing the
                            // next rank. Every numeric field has to parse, or the catch ends the
                            // fill before the progress bar and bonus list are set.
                            JSONObject jsnext = new JSONObject(mapEst.get("next"));
                            iter = jsnext.keys();
                            Map<String, String> mapNext = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                mapNext.put(key, jsnext.getString(key));
                            }

                            // Of these fields, this screen reads the name, maximum, minimum, group
                            // points and required directs. The bonus values are parsed but not
                            // displayed.
                            Status nextStatus = new Status();
                            nextStatus.setId(mapNext.get("id"));
                            nextStatus.setName(mapNext.get("name"));
                            nextStatus.setGrupo(mapNext.get("grupo"));
                            nextStatus.setPuntosGrupal(Double.parseDouble(mapNext.get("puntos_grupal")));
                            nextStatus.setPuntosMaximo(Double.parseDouble(mapNext.get("puntos_maximo")));
                            nextStatus.setPuntosMinimo(Double.parseDouble(mapNext.get("puntos_minimo")));
                            nextStatus.setNuevoDirecto(Integer.parseInt(mapNext.get("nuevo_directo")));
                            nextStatus.setViajes(mapNext.get("viajes"));
                            nextStatus.setPremios(mapNext.get("premios"));
                            nextStatus.setBonoBinarioGlobal(Double.parseDouble(mapNext.get("bono_binario_global")));
                            nextStatus.setBonoConstructor(Double.parseDouble(mapNext.get("bono_constructor")));
                            nextStatus.setBonoReconocimiento(Double.parseDouble(mapNext.get("bono_reconocimiento")));
                            nextStatus.setBonoPorLinea(Double.parseDouble(mapNext.get("bono_por_linea")));
                            nextStatus.setBonoDesafio(Double.parseDouble(mapNext.get("bono_desafio")));
                            nextStatus.setBonoIgualacion(Double.parseDouble(mapNext.get("bono_igualacion")));
                            nextStatus.setBonoAplicacion(Double.parseDouble(mapNext.get("bono_aplicacion")));
                            nextStatus.setBonoCrecimiento(Double.parseDouble(mapNext.get("bono_crecimiento")));
                            nextStatus.setBonoUnilevel(Integer.parseInt(mapNext.get("bono_unilevel")));

                            // Boolean.parseBoolean is true only for the text true, ignoring case,
                            // so a value such as 1 shows the cross icon.
                            Boolean binario_activo_bool = Boolean.parseBoolean(mapEst.get("binario_activo"));
                            if (binario_activo_bool) {
                                binario_activo.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_white_24));
                            } else {
                                binario_activo.setImageDrawable(getResources().getDrawable(R.drawable.baseline_close_white_24));
                            }
                            // Shown as the raw server text after a localized label.
                            String rango_recalificado_txt = getResources().getString(R.string.rango_recalificado) + ": " + mapEst.get("rango_recalificado");
                            rango_recalificado.setText(rango_recalificado_txt);
                            next_rango.setText(getResources().getString(R.string.next_rango) + ": " + nextStatus.getName());
                            // These use Double's default text, not the grouped format above, so
                            // 1500 shows as 1500.0 PTS.
                            max_puntos_izq.setText(nextStatus.getPuntosMaximo() + " PTS");
                            min_puntos_der.setText(nextStatus.getPuntosMinimo() + " PTS");
                            directos_requeridos.setText(getResources().getString(R.string.directos_requeridos) + ": " + nextStatus.getNuevoDirecto());

                            // bonos sits in the top-level reply, not inside est. Each element
                            // gives a name and a numeric value.
                            JSONArray bonosJSON = new JSONArray(map.get("bonos"));
                            List<Bono> mListaBonos = new ArrayList<>();
                            for (int i = 0; i < bonosJSON.length(); i++) {
                                JSONObject bonojson = bonosJSON.getJSONObject(i);
                                iter = bonojson.keys();
                                Map<String, String> bonoMap = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    bonoMap.put(key, bonojson.getString(key));
                                }
                                Bono bono = new Bono();
                                bono.setName(bonoMap.get("name"));
                                // A value that does not parse as a double aborts the whole list
                                // through the catch.
                                bono.setValue(Double.parseDouble(bonoMap.get("value")));
                                mListaBonos.add(bono);
                            }
                            // Run last, so a failure anywhere above leaves the progress bar and
                            // the bonus list unfilled.
                            fillProgress(ptsleftCalc, ptsrightCalc, nextStatus);
                            fillList(mListaBonos);


                        } else {
                            // The removed status updates the session's group from the id and name
                            // in the reply, shows a toast and starts a fresh MainActivity. It then
                            // finishes the instance held by the Application object, if there is
                            // one.
                            if (status.equals("removed")) {
                                session.updateGroup(map.get("group_id"), map.get("group_name"));
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.you_are_not_a_winner), Toast.LENGTH_SHORT).show();
                                Intent viewIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
                                startActivity(viewIntent);
                                if (unomas.mainActivity != null)
                                    unomas.mainActivity.finish();
                            } else {
                                // Any other status shows the server's error text.
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("STATUS", "parse", ex);
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // A network failure leaves the screen as the layout built it, apart from this
                    // toast.
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Only the session token is sent. The server picks the member from it.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero timeout, zero retries and no backoff: each request is sent once. Errors are
        // reported with a toast, and a failed load leaves the default view.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Fills the progress toward the next rank as a percentage of its group points. Each side is
     * capped at the rank's maximum, the capped sides are summed and divided by puntos_grupal, and
     * the result is capped at 100. Example: left 800, right 300, maximum 500 and group 1000 give
     * 500 + 300 = 800, then 800 * 100 / 1000 = 80, shown as 80%.
     */
    private void fillProgress(double izq, double der, Status nextStatus) {
        progress1.setMax(100f);
        double puntosLeftCalc = izq >= nextStatus.getPuntosMaximo() ? nextStatus.getPuntosMaximo() : izq;
        double puntosRightCalc = der >= nextStatus.getPuntosMaximo() ? nextStatus.getPuntosMaximo() : der;
        double calculoPorcentaje = (puntosLeftCalc + puntosRightCalc) * 100;
        // A zero puntos_grupal with positive points divides to infinity, which the next line caps
        // at 100.
        calculoPorcentaje = calculoPorcentaje / nextStatus.getPuntosGrupal();
        calculoPorcentaje = calculoPorcentaje > 100 ? 100 : calculoPorcentaje;
        // %.0f rounds half up, so 79.5 shows as 80%.
        porcentaje.setText(String.format("%.0f", calculoPorcentaje) + "%");
        progress1.setProgress((float) calculoPorcentaje);
    }

    /**
     * Turns the bonos into name and text rows with two decimals and a USD suffix, then gives the
     * list a new adapter.
     */
    public void fillList(List<Bono> lista) {
        List<Info> listData = new ArrayList<>();
        for (Bono bono : lista) {
            // BigDecimal.valueOf(double) takes the double's decimal text, so HALF_UP works on that
            // value. For example, 2.675 shows as "2.68 USD".
            listData.add(new Info(bono.getName(), BigDecimal.valueOf(bono.getValue()).setScale(2, RoundingMode.HALF_UP).toString() + " USD"));
        }
        adapterNormal = new CustomListAdapter(activity.getApplicationContext(), listData);
        // Setting a new adapter replaces the previous rows entirely.
        list_bonos.setAdapter(adapterNormal);
    }

    /**
     * Adapter over prepared pairs of name and value text. Rows reuse recycled views through a
     * ViewHolder stored in the view's tag.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<Info> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, List<Info> listData) {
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
            // The position doubles as the row id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BackofficeFragment.CustomListAdapter.ViewHolder holder;
            // A new row is inflated and its text views looked up once. A recycled row reuses the
            // holder from its tag and skips findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bonos, null);
                holder = new BackofficeFragment.CustomListAdapter.ViewHolder();
                holder.bono = (TextView) convertView.findViewById(R.id.bono);
                holder.valor = (TextView) convertView.findViewById(R.id.valor);
                convertView.setTag(holder);
            } else {
                holder = (BackofficeFragment.CustomListAdapter.ViewHolder) convertView.getTag();
            }
            // The holder's fields are overwritten for every position, since a recycled row still
            // shows its previous content.
            holder.info = listData.get(position);
            holder.bono.setText(listData.get(position).getName());
            holder.valor.setText(listData.get(position).getValue());
            return convertView;
        }

        /**
         * Caches one row's views, plus the Info it currently shows.
         */
        class ViewHolder {
            Info info;
            TextView bono, valor;
        }
    }

    /**
     * Adapter for the bonus-points grid. It draws the header row built by showPuntosBonosBox the
     * same way as the data rows, from the bono text and the left and right point texts.
     */
    private class GridListAdapter extends BaseAdapter {
        private List<PuntosGrid> listData;
        private LayoutInflater layoutInflater;

        private GridListAdapter(Context aContext, List<PuntosGrid> listData) {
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
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BackofficeFragment.GridListAdapter.ViewHolder holder;
            // Same recycling scheme as the bonus list adapter, with three text views per row.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_grid, null);
                holder = new BackofficeFragment.GridListAdapter.ViewHolder();
                holder.bono = (TextView) convertView.findViewById(R.id.bono);
                holder.pts_izq = (TextView) convertView.findViewById(R.id.pts_izq);
                holder.pts_der = (TextView) convertView.findViewById(R.id.pts_der);
                convertView.setTag(holder);
            } else {
                holder = (BackofficeFragment.GridListAdapter.ViewHolder) convertView.getTag();
            }
            // Texts are set on every call so a recycled row shows the current position's values.
            holder.bono.setText(listData.get(position).getBono());
            holder.pts_izq.setText(listData.get(position).getPtsIzq());
            holder.pts_der.setText(listData.get(position).getPtsDer());
            return convertView;
        }

        class ViewHolder {
            TextView bono, pts_izq, pts_der;
        }
    }

    /**
     * Queues the file in the public Downloads folder as "<title>.pdf". A receiver is registered on
     * the first call and stays registered until onDestroy, so repeated taps add no duplicates.
     */
    private void download(String url, String title) {
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
        Uri uri = Uri.parse(url);
        // Creates the public Downloads folder if needed, so the destination set below points at an
        // existing folder.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        if (!downloadReceiverRegistered) {
            // The filter matches the completion action only. The finished download is then looked
            // up by the id the broadcast carries.
            activity.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Both Wi-Fi and mobile data are allowed by or-ing the two flags. The MIME type comes from
        // the URL's extension, so a .pdf URL gives application/pdf.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setMimeType(getMimeType(uri.toString()))
                .setTitle(title + ".pdf")
                .setDescription(getResources().getString(R.string.downloading));
        // Lets the media scanner index the saved file.
        request.allowScanningByMediaScanner();
        // The notification stays after completion, and the file is saved as the title plus .pdf in
        // the public Downloads folder.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + ".pdf");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned here is not stored. The receiver matches the completion through the
        // broadcast's id instead.
        manager.enqueue(request);
    }

    /**
     * Returns the MIME type for the URL's extension, or null when the extension is empty or
     * unknown to MimeTypeMap. For a URL ending in .pdf it returns application/pdf.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Registered by download and removed in onDestroy. On a completion broadcast it passes the
     * download id to openDownloadedAttachment, or 0 when the extra is missing.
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
     * Looks the download up by id and opens it only when its status is successful and a local URI
     * is recorded. The cursor is closed after the check whether or not a row was found.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // moveToFirst is false when the id matches no download, and then nothing is opened.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // getUriForDownloadedFile gives a content URI for the file, which the viewer reads
                // through the permission granted below.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Opens the file in an app that can view its type, and does nothing for a null URI. When no
     * app handles the type, a long toast says so.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            try {
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                // Lets the receiving app read the content URI. setFlags replaces any flags already
                // on the intent.
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }
}
