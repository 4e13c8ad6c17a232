/*
 * Shows a web page whose address arrives as an intent extra, inside a themed screen with a
 * toolbar, a progress bar and a network-error view. onCreate binds the views and then hands
 * loading to a WebView. Its chrome client feeds the progress bar, and its view client hides the
 * bar when the page finishes or swaps in an error layout when loading fails. The unbinder sets the
 * bound view fields to null in onDestroy, so each WebView callback checks them before use.
 */
package music.acsllc.musicplayer.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.reactivex.disposables.Disposable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.ActivityThemer;
import music.acsllc.musicplayer.utils.AnalyticsUtils;

public class WebActivity extends BaseThemedActivity {

    private Unbinder unbinder;
    private Disposable disposable;

    @BindView(R.id.web_view)
    WebView webView;
    @BindView(R.id.web_progress)
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a URL there is nothing to show, so the screen closes before any layout is set;
        // onDestroy still runs afterwards while unbinder is null.
        if (getIntent() == null || !getIntent().hasExtra("Extra_URL")) {
            finish();
            return;
        }

        setContentView(R.layout.activity_web);
        if (ThemeHelper.isLightTheme(this)) {
            ActivityThemer.applyLightStatusBar(this);
            ActivityThemer.applyLightNavigationBar(this);
        }

        unbinder = ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title extra is optional; when it is absent the toolbar keeps its default title.
        if (getIntent().hasExtra("Extra_Title")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("Extra_Title"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // WebChromeClient reports progress as a percentage from 0 to 100, so a max of 100 lets
        // each value be set as is, e.g. 42 fills 42% of the bar.
        progressBar.setMax(100);
        int accentColor = ThemeHelper.getControlColor(this);
        com.afollestad.appthemeengine.c.b_2.a(progressBar, accentColor, false);
        progressBar.getProgressDrawable()
                .setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        webView.loadUrl(getIntent().getStringExtra("Extra_URL"));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Page callbacks can arrive after onDestroy has unbound the views and set this
                // field to null; returning early avoids touching a released view.
                if (progressBar == null) {
                    return;
                }

                // Jumping to the max covers pages that finish before progress reaches 100; the bar
                // is then hidden.
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showNetworkError();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (progressBar == null) {
                    return;
                }

                progressBar.setProgress(newProgress);
            }
        });
    }

    private void showNetworkError() {
        // unbind clears webView and progressBar together, so this one check also covers the
        // progressBar use below.
        if (webView == null) {
            return;
        }

        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        showErrorStub(R.id.network_error, R.id.network_error_stub);
        // The refresh button lives in the layout the stub inflates, so it can only be found after
        // showErrorStub has run.
        findViewById(R.id.refresh).setOnClickListener(v ->
                webView.reload());
    }

    // Inflates the stub unless the stub or its inflated layout is already shown
    private void showErrorStub(int layoutStub, int layout) {
        // The first id is looked up as the ViewStub and the second as its inflated layout; making
        // the stub visible inflates it and replaces it in the view hierarchy.
        ViewStub viewStub = (ViewStub) findViewById(layoutStub);

        if (viewStub != null && viewStub.isShown()) {
            return;
        }

        View viewLayout = findViewById(layout);

        if (viewLayout != null && viewLayout.isShown()) {
            return;
        }

        if (viewStub != null) {
            viewStub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsUtils.logPageView(this, "订阅详情界面");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; the screen finishes, but the event
        // still passes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }

        // Disposal happens only while the disposable is still live, so an already disposed or
        // unset field is skipped.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        super.onDestroy();
    }
}
