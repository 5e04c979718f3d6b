/*
 * Shows the tariffs page of the current taxi company in a WebView under the top bar, with a
 * progress view that stays visible until the page reports it has finished loading.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.legal.LegalProvider;

/**
 * The tariffs page of the current company. The menu offers this screen only when the company has
 * a tariffs URL.
 */
public class TariffsActivity extends TopBarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_tariffs, getString(R.string.menu_item_tariffs));

        View progressView = findViewById(R.id.web_progress);
        WebView webView = findViewById(R.id.tariffs_web_view);
        // The page may rely on scripts and DOM storage; the lint warning about enabling JavaScript
        // is suppressed on onCreate for this.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
            }
        });
        // The URL comes from LegalProvider for the company that CityRepository holds as current.
        // The client is set before this call, so the finish callback is already in place for this
        // load.
        webView.loadUrl(LegalProvider.getInstance().getTariffsUrl(CityRepository.getInstance().getCurrentVtm()));
    }
}
