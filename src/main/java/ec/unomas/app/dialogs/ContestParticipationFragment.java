/*
 * Collects photos from the gallery as thumbnails and submits them as one entry in a contest, given
 * by the "concurso_id" argument. Pressing save starts a chain of uploads: uploadImage posts one
 * picked file, keeps the filename the server returns, and calls itself again until every picked
 * file has one. It then calls save, which posts the joined filenames to the contest's
 * participation endpoint. The lists images and pics, and the counter index, are shared by these
 * steps and by removePicture. Keeping them aligned by position lets a later save attempt resume
 * where a failure stopped.
 */
package ec.unomas.app.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ContestParticipationFragment extends DialogFragment {
    /**
     * Application object; save uses it to reload the participants list when one is registered
     * there.
     */
    private UNOMAS unomas;
    /**
     * Position in images of the file being uploaded. It is incremented after each upload and
     * decremented when an uploaded photo is removed, so a second save attempt after a failure
     * continues from the first file not yet uploaded.
     */
    private int index = 0;
    private ProgressDialog progressDialog;
    private LinearLayout linearLayout;
    /**
     * Local file paths of the picked photos, in the same order as their thumbnails; each path is
     * also its thumbnail's tag.
     */
    private ArrayList<String> images = new ArrayList<>();
    /**
     * Server filenames from finished uploads; pics.get(i) is the upload of images.get(i), because
     * uploads run strictly in list order.
     */
    private ArrayList<String> pics = new ArrayList<>();
    private Activity activity;
    /**
     * host is the API base that relative paths are appended to; concurso_id comes from the
     * arguments and is placed in the participation URL.
     */
    private String host, concurso_id;
    private Button save_btn;

    /**
     * Only the id and auth token are filled from the session; the token goes with every request.
     */
    private User usuario = new User();
    SessionManager session;

    /**
     * Reads the session user and the arguments, binds the note text, and wires the add and save
     * buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contest_participation, container, false);

        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        activity = getActivity();
        host = getString(R.string.api_url);
        // The fragment must be created with arguments holding "concurso_id" and "nota"; without a
        // Bundle, getArguments() returns null and this line throws.
        concurso_id = getArguments().getString("concurso_id");
        String nota = getArguments().getString("nota");

        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

        TextView note = (TextView) view.findViewById(R.id.note);
        note.setText(nota);

        ImageButton addImage = (ImageButton) view.findViewById(R.id.addImage);
        addImage.setOnClickListener(view1 -> addPhoto());

        save_btn = (Button) view.findViewById(R.id.save_btn);
        // With at least one picked photo, the upload chain starts and ends in save(); with none,
        // only a toast is shown and nothing is sent.
        save_btn.setOnClickListener(view12 -> {
            if(images.size()>0){
                showProgress(getResources().getString(R.string.uploading));
                uploadImage();
            }else{
                Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.no_images_attached), Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the dialog title
        String title = getResources().getString(R.string.add_photos);
        getDialog().setTitle(title);
    }

    /**
     * Opens the gallery picker; each image it delivers is handed to appendPicture as a Uri.
     */
    private void addPhoto(){
        new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                .setOnImageReceivedListener(uri -> appendPicture(uri))
                .setImageName("item")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
    }

    /**
     * Adds a 60dp square thumbnail for the picked image and records its file path in images.
     */
    public void appendPicture(Uri uri){
        ImageView imageView = new ImageView(activity);
        Resources r = getResources();
        // Converts dp to pixels for this screen; at a density of 2.0, 60dp becomes 120px and 5dp
        // becomes 10px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        // The 60 by 60 given here is replaced at once by the pixel sizes computed above.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(60, 60);
        layoutParam.width = (int) px;
        layoutParam.height = (int) px;
        layoutParam.rightMargin = (int) px2;
        layoutParam.topMargin = (int) px2;

        // The resolved path becomes the view tag; removePicture matches it against images, and
        // getParams reads the file from it.
        String file = FilePath.getPath(activity, uri);
        imageView.setTag(file);
        imageView.setLayoutParams(layoutParam);
        // A long press asks whether to remove this photo.
        imageView.setOnLongClickListener(view -> {
            removePicture(view);
            return false;
        });
        // RGB_565 stores 2 bytes per pixel instead of 4, which lowers memory use for the
        // thumbnails.
        Picasso.get().load(uri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(imageView);
        // The view and its path are appended together, so the thumbnails stay in the same order as
        // images.
        linearLayout.addView(imageView);
        images.add(file);
    }

    /**
     * After confirmation, removes every entry whose path equals the pressed view's tag, together
     * with its thumbnail and any uploaded filename.
     */
    public void removePicture(View imageView){
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.remove_photo))
                .content(getResources().getString(R.string.confirm_delete_photo))
                .positiveText(getResources().getString(R.string.accept))
                .negativeText(getResources().getString(R.string.cancel))
                .onPositive((dialog, which) -> {
                    String viewTag = String.valueOf(imageView.getTag());
                    for(int i=0;i<images.size();i++){
                        if(images.get(i).equals(viewTag)){
                            // Thumbnails sit one child after their images position, so entry i is
                            // child i + 1.
                            linearLayout.removeViewAt(i+1);
                            images.remove(i);
                            // A position below pics.size() was already uploaded, so its server
                            // filename is dropped and index steps back to keep pointing at the
                            // next file to send.
                            if(i<pics.size()){
                                pics.remove(i);
                                index--;
                            }
                            // Steps back so the entry that shifted into position i is checked too;
                            // the same path added twice is removed twice.
                            i--;
                        }
                    }
                }).show();
    }

    /**
     * Shows a new modal spinner that cannot be cancelled by the back key or an outside touch, so
     * it stays until code dismisses it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Uploads the next file not yet sent; each success re-enters this method, and once all files
     * are sent it hands over to save().
     */
    public void uploadImage(){
        // More files remain while pics is shorter than images; with 3 photos and 1 uploaded, the
        // file at index 1 is sent next.
        if(pics.size()<images.size()){
            String url = host + "uploads/image";
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Iterator<String> iter = jsonObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, jsonObj.getString(key));
                    }

                    // A response without a status key is handled as a failure.
                    if("OK".equals(map.get("status"))){
                        // Stores the returned name at the same position as its source file and
                        // advances index before sending the next file.
                        pics.add(map.get("filename"));
                        index++;
                        uploadImage();
                    }else{
                        progressDialog.dismiss();
                        save_btn.setEnabled(true);
                        Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    save_btn.setEnabled(true);
                    Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                progressDialog.dismiss();
                // The spinner is closed first; when the fragment is no longer attached, the button
                // and toast are skipped.
                if (getActivity() == null) return;
                save_btn.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters
                    Map<String, String> parameters = new HashMap<String, String>();
                    // getParams runs when Volley builds the body, so it reads index at that time,
                    // not when the request was created.
                    File file = new File(images.get(index));
                    Uri uri = Uri.fromFile(file);

                    parameters.put("token",usuario.getAuthToken());
                    // The image is sent as a string form field produced by Utils.getStringImage,
                    // together with its name and content type.
                    parameters.put("image", Utils.getStringImage(uri));
                    parameters.put("filename", file.getName());
                    parameters.put("content-type",Utils.getContentType(file));
                    parameters.put("type", "photo");
                    return parameters;
                }
            };
            // Zero retries, so a failed upload is not resent automatically; saving again resumes
            // from the first file not yet uploaded.
            request.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
            queue.add(request);
        }else{
            // All files have names on the server; this spinner is closed because save() opens its
            // own.
            progressDialog.dismiss();
            save();
        }
    }

    /**
     * Registers the uploaded filenames as this user's entry in the contest and closes the dialog
     * on success.
     */
    private void save(){
        save_btn.setEnabled(false);
        showProgress(activity.getString(R.string.saving));

        // For contest id 42 this becomes host + "concursos/42/participar".
        final String url = host+"concursos/"+ concurso_id +"/participar";
        Log.e("URL",url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jsonObj.getString(key));
                }

                // On "OK", the participants list is reloaded if one is registered, and the dialog
                // closes; otherwise the button comes back and the server's "error" text is shown.
                if("OK".equals(map.get("status"))){
                    Toast.makeText(activity, activity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    if (unomas.concursosParticipantesFragment != null) unomas.concursosParticipantesFragment.reload();
                    dismiss();
                }else{
                    save_btn.setEnabled(true);
                    Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                save_btn.setEnabled(true);
                Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            save_btn.setEnabled(true);
            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("token",usuario.getAuthToken());

                // Joins the names with commas and drops the trailing one: ["a.jpg","b.jpg"] gives
                // "a.jpg,b.jpg," and then "a.jpg,b.jpg".
                String lista = "";
                for (String id: pics) {
                    lista += id+",";
                }
                parameters.put("images",lista.substring(0,lista.length()-1));
                Log.e("PARAMETERS",parameters.get("images"));
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        queue.add(request);
    }
}
