/*
 * Shows a dialog with a terms text fetched from the API by the "slug" argument. onCreateView reads
 * the session and the slug and starts TermsTask, which GETs host + "terms/" + slug, checks for
 * status "OK" and keeps the nested terms object's title and content. onPostExecute shows the title
 * and renders the content as HTML, or on failure shows the connection-error title with the error
 * text. onDestroyView cancels a task still running.
 */
package ec.unomas.app.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsFragment extends DialogFragment {
  private TextView _titleText;
  private TextView _contentText;

  private String host;

  private User usuario = new User();
  private TermsTask mTermsTask = null;
  SessionManager session;

  private String _slug;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_terms_of_use, container, false);

    host = getString(R.string.api_url);

    _titleText = (TextView) view.findViewById(R.id.title);
    _contentText = (TextView) view.findViewById(R.id.content);

    session = new SessionManager(getActivity().getApplicationContext());

    HashMap<String, String> user = session.getUserDetails();

    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));

    _slug = getArguments().getString("slug");

    mTermsTask = new TermsTask();
    mTermsTask.execute((Void) null);

    return view;
  }

  @Override
  public void onDestroyView() {
    // A request still running is cancelled, so a late answer touches no closed dialog.
    if (mTermsTask != null) mTermsTask.cancel(true);
    super.onDestroyView();
  }

  /**
   * title and content are written in doInBackground and read in onPostExecute, after the
   * background work has finished.
   */
  public class TermsTask extends AsyncTask < Void, Void, Boolean > {
    private String error = "";
    private String title;
    private String content;

    TermsTask() {
    }

    @Override
    protected Boolean doInBackground(Void...args) {
      if (!error.equals(""))
        return false;
      else {
        HttpClient httpClient = null;
        try {
          httpClient = HttpClientBuilder.create().build();

          // For a slug "privacy" the request goes to host + "terms/privacy"; the slug is appended
          // as given.
          String url = host + "terms/" + _slug;

          HttpGet httpGet = new HttpGet(url);

          httpGet.setHeader("Accept","application/json");
          httpGet.setHeader("Content-type","application/json");

          HttpResponse httpResponse = httpClient.execute(httpGet);
          if(httpResponse.getStatusLine().getStatusCode() == 200){
            String response = EntityUtils.toString(httpResponse.getEntity());
            JSONObject json = new JSONObject(response);
            // Values are flattened to strings, so the "terms" object arrives as JSON text and is
            // parsed again below.
            Iterator < String > jsonIter = json.keys();
            Map < String, String > map = new HashMap < String, String > ();

            while (jsonIter.hasNext()) {
              String key = jsonIter.next();
              String value = json.getString(key);
              map.put(key, value);
            }

            // A response without "status" is handled as a failure.
            if ("OK".equals(map.get("status"))){
              JSONObject termstring = new JSONObject(
                map.get("terms"));

              Iterator < String > j = termstring.keys();
              Map < String, String > termsMap = new HashMap < String, String > ();
              while(j.hasNext()){
                String key = j.next();
                String value = termstring.getString(key);
                termsMap.put(key, value);
              }

              // A key missing from the terms object leaves the matching field null.
              title = termsMap.get("title");
              content = termsMap.get("content");

            }else{
              error = map.get("error");
              return false;
            }

          }else{
            // A non-200 status uses the conection_error string, while thrown exceptions below use
            // error_conexion.
            error = getResources().getString(R.string.conection_error);
            return false;
          }

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } catch (IOException e3) {
            e3.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } catch (JSONException e4) {
            e4.printStackTrace();
            error = getResources().getString(R.string.error_conexion);
            return false;
        } finally {
            // Closes the client on every path, including the returns inside the try.
            HttpClientUtils.closeQuietly(httpClient);
        }
      }
      return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      mTermsTask = null;

      if (success) {
        _titleText.setText(title);
        // The content is treated as HTML, so its markup is rendered instead of shown as text.
        _contentText.setText(Html.fromHtml(content));
      }else {
        // On failure the title view shows the connection-error text and the content view shows the
        // server's error or the connection message.
        _titleText.setText(getResources().getString(R.string.error_conexion));
        _contentText.setText(error);
      }
    }

    @Override
    protected void onCancelled() {
      // After cancel, onPostExecute does not run, so the views are not touched.
      mTermsTask = null;
    }

  }
}
