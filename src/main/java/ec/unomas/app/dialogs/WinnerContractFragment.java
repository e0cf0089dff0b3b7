/*
 * Shows a contract web page inside a dialog and, on accept, tells the hosting activity to
 * register. The page URL is built from the web host string and the logged-in user's id taken from
 * the session. The "activity" argument names which of three host activities opened the dialog, and
 * `send()` casts `getActivity()` to that class. The name must therefore match the real host, or
 * the cast throws `ClassCastException`. Page script can call back through the "AndroidFunction"
 * bridge to open a success-guide dialog in the session language.
 */
package ec.unomas.app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import ec.unomas.app.R;
import ec.unomas.app.WinnerInviteActivity;
import ec.unomas.app.WinnerJoinActivity;
import ec.unomas.app.WinnerSignUpActivity;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;

public class WinnerContractFragment extends DialogFragment {

    private String host, activity;
    private User usuario = new User();

    SessionManager session;

    public WinnerContractFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `setStyle` must be called in `onCreate`, before the dialog exists, for the style to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_winner_contract, container, false);

        final WebView webView = (WebView) view.findViewById(R.id.webview);

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        // Only the session's user id is kept; it becomes the last path segment of the contract
        // URL.
        usuario.setId(user.get("_id"));

        host = getString(R.string.web_url);

        // Obtener argumentos enviados por la actividad que llama
        Bundle bundle = getArguments();
        // Callers must set arguments with an "activity" entry. Without arguments `getArguments()`
        // returns null and this line throws; a missing entry makes the `equals` calls in the
        // handlers throw instead.
        activity = bundle.getString("activity");

        Button btn_cancel_action = (Button) view.findViewById(R.id.cancel_action);
        btn_cancel_action.setOnClickListener(view1 -> {
            // Cancelling from the join flow also calls `distroy` on the host before dismissing;
            // the other hosts are only dismissed.
            if(activity.equals("WinnerJoinActivity")){
                WinnerJoinActivity.class.cast(getActivity()).distroy();
            }
            dismiss();
        });

        Button btn_accept_action = (Button) view.findViewById(R.id.action_accept);
        btn_accept_action.setOnClickListener(view12 -> {
            send();
        });

        // No separator is added between host and path, so the `web_url` string must end with "/"
        // for the URL to be well formed.
        String url = host + "contract/winner/" + usuario.getId();

        WebSettings webSettings = webView.getSettings();
        // JavaScript has to be on both for the page's own script and for the bridge registered
        // below.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChrome());
        // Page script reaches the bridge as "AndroidFunction"; only methods marked
        // `@JavascriptInterface` are callable from the page.
        webView.addJavascriptInterface(new WinnerContractFragment.JavaScriptInterface(getActivity()), "AndroidFunction");
        webView.loadUrl(url);

        return view;
    }

    private void send(){
        // If "activity" matches none of the three names, no registration happens but the dialog
        // still closes.
        if(activity.equals("WinnerJoinActivity")){
            WinnerJoinActivity.class.cast(getActivity()).registrar();
        }
        else if(activity.equals("WinnerInviteActivity")){
            WinnerInviteActivity.class.cast(getActivity()).registrar();
        }
        else if(activity.equals("WinnerSignUpActivity")){
            WinnerSignUpActivity.class.cast(getActivity()).registrar();
        }
        dismiss();
    }

    /**
     * Setting any `WebViewClient` keeps link navigation inside this WebView rather than handing it
     * to a browser; the overrides here keep the default behaviour.
     */
    private static class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * Returning true marks alert, confirm and prompt as handled, so the page shows no dialog; the
     * result is answered at once (alert confirmed, confirm and prompt cancelled), so the page
     * script goes on.
     */
    private static class MyWebChrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            result.cancel();
            return true;
        }
    }

    /**
     * This is an inner, non-static class so that its method can use the fragment's `session` and
     * `getActivity()`.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void abrirGuiaDelExito() {
            TermsFragment dialog = new TermsFragment();
            Bundle bundle = new Bundle();
            // The guide slug is suffixed with the session language; for example, language "es"
            // gives "guia_del_exito_es".
            bundle.putString("slug", "guia_del_exito_" + session.getLang());
            dialog.setArguments(bundle);
            dialog.show(getActivity().getSupportFragmentManager(),"guia_del_exito");
        }
    }
}
