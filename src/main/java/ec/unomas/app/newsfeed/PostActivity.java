/*
 * Shows one blog post in a WebView. onCreate reads an account and a slug from the launching
 * Intent, joins them onto the web_url string resource, turns JavaScript on and loads the page. The
 * toolbar home button closes the screen. The nested client leaves every callback at its default
 * behaviour, but setting a client at all keeps followed links loading inside this WebView.
 */
package ec.unomas.app.newsfeed;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import ec.unomas.app.R;

public class PostActivity extends AppCompatActivity {

    private static class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The default result is false, so the WebView loads the requested link itself.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post);

        ButterKnife.bind(this);

        String baseUrl = getString(R.string.web_url);

        WebView mWebView = (WebView) findViewById(R.id.webview);

        String accountParm;
        String slugParm;

        // The biz_id/post_id pair is used whenever biz_id is present, otherwise account/slug. A
        // missing extra comes back null and is joined into the address as the text null.
        if (getIntent().hasExtra("biz_id")) {
            accountParm = getIntent().getStringExtra("biz_id");
            slugParm = getIntent().getStringExtra("post_id");

        } else {
            accountParm = getIntent().getStringExtra("account");
            slugParm = getIntent().getStringExtra("slug");
        }

        // For account a1 and slug s2 the page is web_url followed by web/blog/post/a1/s2, so
        // web_url must end with its own slash.
        String url = baseUrl + "web/blog/post/" + accountParm + "/" + slugParm;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        // The default chrome client shows a page's alert, confirm and prompt for the user to answer.
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Closing the activity returns to whatever screen started it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
