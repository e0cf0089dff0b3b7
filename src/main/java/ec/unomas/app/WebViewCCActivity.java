/*
 * Loads the page named by the "url" extra into a WebView with JavaScript enabled, under a custom
 * action bar, and exposes a bridge object called AndroidFunction to the page. When the page calls
 * finishAndReload, the bridge refreshes those of four screens that are currently stored on UNOMAS,
 * then closes this activity. JavaScript alert, confirm and prompt calls are answered at once,
 * without native dialogs.
 */
package ec.unomas.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WebViewCCActivity extends AppCompatActivity {

    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_c_c);

        // Cast to UNOMAS so the JavaScript bridge can reach the screen fields stored there.
        unomas = (UNOMAS) getApplication();

        String title = getResources().getString(R.string.agregar_saldo_mediante2);

        // The toolbar title comes from the "title" extra when one is passed; otherwise it comes
        // from the default string resource.
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }

        setToolbar(title);

        WebView wv = (WebView) findViewById(R.id.webview);

        String url = getIntent().getStringExtra("url");

        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new MyWebViewClient());
        wv.setWebChromeClient(new MyWebChrome());
        // Exposes the bridge to page script as the global object AndroidFunction. Only methods
        // marked @JavascriptInterface can be called through it.
        wv.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
        wv.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the action bar's own title with an inflated custom view. The title is the given
     * text, and the subtitle is the card string in upper case on every call.
     */
    public void setToolbar(String title) {
        LayoutInflater li = getLayoutInflater();
        View customView = li.inflate(R.layout.custom_action_bar_layout1, null);

        ((TextView)customView.findViewById(R.id.toolbar_title)).setText(title);
        ((TextView)customView.findViewById(R.id.toolbar_subtitle)).setText(getResources().getString(R.string.credit_or_debit_card).toUpperCase());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setCustomView(customView);
    }

    public class JavaScriptInterface{
        Context mContext;

        JavaScriptInterface(Context c){
            mContext = c;
        }

        /**
         * Called by page script once the page is done. Android runs bridge methods on a WebView
         * background thread, not the main thread. Each of the four screens is refreshed only if
         * its field is set, and then this activity is closed.
         */
        @JavascriptInterface
        public void finishAndReload(){

            if(unomas.walletMultichainFragment!=null){
                unomas.walletMultichainFragment.loadAmount();
            }

            if(unomas.transactionsFragment!=null){
                unomas.transactionsFragment.reload();
            }

            if(unomas.ordersActivity!=null){
                unomas.ordersActivity.loadOrder();
            }

            if(unomas.investActivity!=null){
                unomas.investActivity.clouseAndOpenInvestment();
            }

            finish();

        }

        /**
         * Shows whatever text the page passes in as a short toast.
         */
        @JavascriptInterface
        public void showToast(String codigo) {
            Toast.makeText(mContext, codigo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Setting a WebViewClient keeps link navigation inside this WebView instead of handing URLs to
     * another app. The overrides keep the default behavior.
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

    private static class MyWebChrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirms every alert at once without showing a dialog. Returning true tells the
            // WebView the alert was handled.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Cancelling makes confirm() return false in page script, and no dialog is shown.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Cancelling makes prompt() return null in page script, and no dialog is shown.
            result.cancel();
            return true;
        }
    }
}
