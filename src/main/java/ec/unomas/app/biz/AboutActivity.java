/*
 * Lets a business owner view and edit the business's "about" text and picture. onCreate binds the
 * views and reads the session token, then loadAbout posts to the about endpoint, and fillData
 * fills the form and turns saving on. Saving runs validate, then calls saveAbout directly when no
 * new photo was picked, or runs uploadPhoto first and passes the filename the server returns to
 * saveAbout. _filePath (set by photoSelected) and _image (set by fillData) carry the photo state
 * between these steps. Every request is tagged with the activity so onDestroy can cancel those
 * still pending.
 */
package ec.unomas.app.biz;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {

  /**
   * Used only in onCreate, to copy the stored auth token into usuario.
   */
  SessionManager session;
  /**
   * Request URLs are built by appending relative paths such as "business/about" straight onto this
   * value, so any separator has to be part of the resource string itself.
   */
  private String host;
  /**
   * Base for picture URLs: fillData appends "/images/" and the image file name.
   */
  private String s3;
  /**
   * Replaced by each showProgress call, so the listeners dismiss whichever dialog was shown last.
   */
  private ProgressDialog progressDialog;
  /**
   * Application object whose myBiz supplies the business id and type used by this screen.
   */
  private UNOMAS unomas;

  @BindView(R.id.image_view)
  ImageView _picture;
  @BindView(R.id.add_photo_btn)
  Button _add_photo_btn;
  @BindView(R.id.about_us)
  EditText _about_text;
  @BindView(R.id.save_btn)
  Button _save_btn;

  /**
   * Local path of a newly picked photo, and empty means saveAboutUs skips the upload. It is not
   * cleared after a save, so later saves upload the same file again.
   */
  private String _filePath = "";
  /**
   * Server file name of the current picture, taken from the load response and sent unchanged when
   * no new photo is picked.
   */
  private String _image = "";

  /**
   * Only carries the auth token that every request posts as "token".
   */
  private User usuario = new User();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    // Must follow setContentView so the bound views exist before the listeners below dereference
    // them.
    ButterKnife.bind(this);

    unomas = (UNOMAS) this.getApplication();

    // session manager
    session = new SessionManager(getApplicationContext());
    HashMap<String, String> user = session.getUserDetails();
    usuario.setAuthToken(user.get("auth_token"));

    this.host = this.getString(R.string.api_url);
    this.s3 = this.getString(R.string.s3);

    //si presiono el boton agregar foto despliega el dialogo de seleccion
    this._add_photo_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddPhotoBox();
      }
    });
    //si presiono el boton guardar
    this._save_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveAboutUs();
      }
    });

    // Freelance businesses get the "about me" title, and every other type keeps the default title.
    if(unomas.myBiz.getBusinessType().getCode().equals("freelance"))
      setTitle(this.getResources().getString(R.string.about_me));

    // The form fills asynchronously; saving stays disabled until the load succeeds.
    this._save_btn.setEnabled(false);
    loadAbout();
  }

  @Override
  protected void onDestroy() {
    // Cancelling by tag stops Volley from delivering responses for requests still queued or
    // running, so no listener touches this destroyed screen.
    HelperUtil.getRequestQueue(this).cancelAll(this);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar home arrow closes the screen instead of navigating to a parent.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Both buttons dismiss the chooser and start PickerBuilder with the same name, folder and crop
   * colour. They differ only in the source, and either path ends in photoSelected.
   */
  public void showAddPhotoBox() {
    MaterialDialog dialog = new MaterialDialog.Builder(this)
        .title(getResources().getString(R.string.add_picture_from))
        .customView(R.layout.dialog_add_foto, false)
        .negativeText(getResources().getString(R.string.cancel))
        .build();

    ImageButton imgBtnCamera = (ImageButton)dialog.getCustomView().findViewById(R.id.camera);
    imgBtnCamera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        dialog.dismiss();

        // 1 = camara
        new PickerBuilder(AboutActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
            .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
              @Override
              public void onImageReceived(Uri imageUri) {
                photoSelected(imageUri);
              }
            })
            .setImageName("about")
            .setImageFolderName("unomas")
            .setCropScreenColor(Color.BLUE)
            .start();

      }
    });

    ImageButton imgBtnGallery = (ImageButton)dialog.getCustomView().findViewById(R.id.gallery);
    imgBtnGallery.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        // 0 = galeria
        new PickerBuilder(AboutActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
            .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
              @Override
              public void onImageReceived(Uri imageUri) {
                photoSelected(imageUri);
              }
            })
            .setImageName("about")
            .setImageFolderName("unomas")
            .setCropScreenColor(Color.BLUE)
            .start();
      }
    });
    dialog.show();
  }

  /**
   * Resolves the content Uri to a file path that uploadPhoto reads later. The button label shows
   * that file's name, while the preview loads from the Uri itself.
   */
  public void photoSelected(Uri imageUri) {
    this._filePath = FilePath.getPath(this, imageUri);

    File file = new File(this._filePath);
    this._add_photo_btn.setText(file.getName());

    //Load Image
    Picasso.get()
        .load(imageUri)
        .placeholder(R.drawable.ic_timelapse_white_48dp)
        .error(R.drawable.placeholder)
        .config(Bitmap.Config.RGB_565)
        .fit().centerCrop()
        .into(this._picture);

  }

  /**
   * Entry point for the save button. On a validation failure it enables the button again and
   * returns. Otherwise the text goes straight to saveAbout with the current _image, or a new photo
   * is uploaded first.
   */
  public void saveAboutUs() {

    if (!validate()) {
      this._save_btn.setEnabled(true);
      return;
    }

    if(this._filePath.isEmpty()) {
      // Example: the load returned image "a.jpg" and no photo was picked, so saveAbout(text,
      // "a.jpg") keeps the same picture on the server.
      saveAbout(this._about_text.getText().toString().trim(), this._image);
    }
    else {
      uploadPhoto();
    }

  }

  /**
   * Only the text is checked, and it is trimmed first, so whitespace alone counts as empty.
   * Clearing the error beforehand removes a message left from an earlier attempt.
   */
  public boolean validate() {

    boolean valid = true;

    String about_text = this._about_text.getText().toString().trim();

    this._about_text.setError(null);

    //Validar campo acerca de
    if (about_text.isEmpty()) {
      this._about_text.setError(getString(R.string.error_field_required));
      valid = false;
    }

    return valid;
  }

  /**
   * The dialog cannot be cancelled by back or by an outside tap, so only the request listeners
   * close it.
   */
  public void showProgress(String msg) {
    progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(msg);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);

    //Muestra
    progressDialog.show();
  }
  public void loadAbout() {
    // Example: business id 7 gives host + "business/7/about".
    String url_app = this.host+"business/"+unomas.myBiz.getId()+"/about";
    // Establecemos la conexion
    RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
    //String JSON
    StringRequest aboutRequest = new StringRequest(Request.Method.POST, url_app, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          //JSON Object
          JSONObject jObj = new JSONObject(response);
          //Get Keys
          Iterator<String> iter = jObj.keys();
          //Recive Response
          final Map<String, String> jsonData = new HashMap<>();
          while (iter.hasNext()) {
            String _key = iter.next();
            // getString turns numbers and booleans into text, so the map flattens the response one
            // level into strings.
            String _val = jObj.getString(_key);
            jsonData.put(_key, _val);
          }

          String estado = jsonData.get("status");

          // Any status other than "OK", or none, leaves the form empty without a message.
          if("OK".equals(estado)) {
            // If "about_us" or "image" is absent from the response, null is passed on.
            fillData(jsonData.get("about_us"), jsonData.get("image"));
            _save_btn.setEnabled(true);
          }

        } catch (JSONException e) {
          // A body that is not valid JSON gets the same message as a network error.
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }

      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override
      protected Map<String, String> getParams() {

        Map<String, String> params = new HashMap<>();

        params.put("token", usuario.getAuthToken());

        return params;
      }

    };

    //Tiempo de espera para la conexion (0 = Sin Limite), sin reintentos
    aboutRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    // This tag is what cancelAll in onDestroy matches.
    aboutRequest.setTag(this);

    // Agrega solicitud a la cola
    requestQueue.add(aboutRequest);
  }
  /**
   * Keeps image for a later save without a new photo, then loads s3 + "/images/" + image into the
   * preview. A failed load shows the placeholder drawable.
   */
  private void fillData(String about, String image) {

    this._image = image;
    //Set values
    this._about_text.setText(about);

    //Load Image
    Picasso.get()
        .load(this.s3+"/images/"+image)
        .placeholder(R.drawable.ic_timelapse_white_48dp)
        .error(R.drawable.placeholder)
        .config(Bitmap.Config.RGB_565)
        .fit().centerCrop()
        .into(this._picture);

  }
  /**
   * Uploads the picked file together with the token, file name, content type and a fixed type of
   * "image". On success it hands the returned filename to saveAbout, and on failure it enables the
   * save button again.
   */
  public void uploadPhoto() {
    // Disables the button during the upload; the error paths enable it again and saveAbout()
    // keeps it disabled once the upload succeeds.
    this._save_btn.setEnabled(false);
    showProgress(getResources().getString(R.string.uploading));

    // Establecemos la conexion
    RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
    String url_app = this.host+"uploads/image";
    Log.e("URL",url_app);
    //String JSON
    StringRequest imageRequest = new StringRequest(Request.Method.POST, url_app, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {

        //Oculta
        progressDialog.dismiss();

        try{
          //JSON Object
          JSONObject jObj = new JSONObject(response);

          //Get Keys
          Iterator<String> iter = jObj.keys();
          //Recive Response
          final Map<String, String> jsonData = new HashMap<>();

          while (iter.hasNext()) {
            String _key = iter.next();
            String _val = jObj.getString(_key);
            jsonData.put(_key, _val);
          }

          // Get estado del json
          String estado = jsonData.get("status");

          //Si se cargo correctamente la foto
          if("OK".equals(estado)) {
            // The filename returned by the server is saved, not the local one, so the business
            // record refers to the uploaded copy.
            saveAbout(_about_text.getText().toString().trim(), jsonData.get("filename"));
          }else {
            // The error text shown here is the server's own "error" value.
            ShowMessage.danger(jsonData.get("error"),findViewById(android.R.id.content));
            _save_btn.setEnabled(true);
          }
        } catch (JSONException e) {
          _save_btn.setEnabled(true);
          ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        _save_btn.setEnabled(true);
        ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
      }
    }) {

      @Override
      protected Map<String, String> getParams() {

        Map<String, String> params = new HashMap<>();

        // Volley calls getParams when it builds the body, so the file at _filePath is read at send
        // time, not when uploadPhoto runs.
        File ff = new File(_filePath);
        Uri uri = Uri.fromFile(ff);

        params.put("token", usuario.getAuthToken());
        String image = Utils.getStringImage(uri);
        params.put("image", image);
        params.put("filename", ff.getName());
        String type = Utils.getContentType(ff);
        params.put("content-type", type);
        params.put("type", "image");

        return params;
      }

    };

    //Tiempo de espera para la conexion (0 = Sin Limite), sin reintentos
    imageRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    imageRequest.setTag(this);

    // Agrega solicitud a la cola
    requestQueue.add(imageRequest);

  }
  /**
   * Posts the text and image name for myBiz. image is either the previously loaded _image or,
   * after an upload, the new server filename.
   */
  public void saveAbout(String about_us, String image) {

    this._save_btn.setEnabled(false);
    this.showProgress(getResources().getString(R.string.saving));

    // Establecemos la conexion
    String url_app = this.host+"business/about";
    RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

    //String JSON
    StringRequest saveRequest = new StringRequest(Request.Method.POST, url_app, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {

        try{
          // Dismissing inside the try, before parsing, closes the dialog even when the body is not
          // JSON.
          progressDialog.dismiss();
          //JSON Object
          JSONObject jObj = new JSONObject(response);

          //Get Keys
          Iterator<String> iter = jObj.keys();
          //Recive Response
          final Map<String, String> jsonData = new HashMap<>();

          while (iter.hasNext()) {
            String _key = iter.next();
            String _val = jObj.getString(_key);
            jsonData.put(_key, _val);
          }

          // Get estado del json
          String estado = jsonData.get("status");

          //Si se guardo correctamente
          if("OK".equals(estado)) {
            // A non-OK status shows an error message instead.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }

          // The button is enabled again after either status so the user can retry.
          _save_btn.setEnabled(true);
        } catch (JSONException e) {
          _save_btn.setEnabled(true);
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        _save_btn.setEnabled(true);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override
      protected Map<String, String> getParams() {

        Map<String, String> params = new HashMap<>();

        params.put("token", usuario.getAuthToken());
        params.put("biz_id",unomas.myBiz.getId());
        params.put("about_us",about_us);
        params.put("image",image);
        return params;
      }

    };

    //Tiempo de espera para la conexion (0 = Sin Limite), sin reintentos
    saveRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    saveRequest.setTag(this);

    // Agrega solicitud a la cola
    requestQueue.add(saveRequest);

  }

}
