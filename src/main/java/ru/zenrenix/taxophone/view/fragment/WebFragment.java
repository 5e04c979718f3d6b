/*
 * Shows either a remote page or a local HTML text in a WebView, and the type of listener passed to
 * attach() decides which one. attach() has to run before onCreateView, because the view is built
 * from the url and htmlText fields it fills. Remote pages get JavaScript, DOM storage and zoom
 * support. Local text is given a color and font and loaded with no base URL. The inner
 * WebViewClient reports page finish and errors back to the listener, and for local text it sends
 * http(s) and mailto links to other apps instead of loading them in place.
 */
package ru.zenrenix.taxophone.view.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.legal.LegalProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.fragment.base.BaseScreenFragment;

public class WebFragment extends BaseScreenFragment {

    /**
     * Remote page address; when it is non-null it takes precedence over htmlText in onCreateView.
     */
    private String url;
    /**
     * Local HTML content; a non-null value also makes handleUrl open links in other apps.
     */
    private String htmlText;

    private Listener listener;

    private boolean hasUrl() {
        return url != null;
    }

    private boolean hasHtmlText() {
        return htmlText != null;
    }

    /**
     * Stores the listener and picks the content from its runtime type. The checks are separate
     * ifs, so a listener that matches none of them leaves both fields unchanged, and url wins at
     * view creation if both are set.
     */
    public void attach(Listener listener) {
        this.listener = listener;

        if (listener instanceof AgreementActivity) {
            htmlText = PaymentManager.getInstance().getAgreementText();
        }

        if (
                listener instanceof TaxiCompanyActivity
                        || listener instanceof LegalInfoFragment
                        || listener instanceof PrivacyVersionUpdatedActivity
        ) {
            htmlText = LegalProvider.getInstance().getLegalText();
        }

        if (listener instanceof AddCardActivity) {
            url = PaymentManager.getInstance().getAddCardUrl();
        }

        if (listener instanceof PaymentAuthActivity) {
            url = PaymentManager.getInstance().getPaymentAuthUrl();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Updates the security provider through Google Play services; both failure types are
            // swallowed, so the fragment continues with whatever provider is already installed.
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_web, container, false);
        // The cast requires the root element of fragment_web to be a WebView.
        final WebView webView = (WebView) view;
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClient());

        // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // A scale of 0 leaves the initial zoom to the WebView default.
            webView.setInitialScale(0);
            webView.loadUrl(url);
        } else {
            // Reassigns the field itself, so each further onCreateView call wraps the already
            // wrapped text again.
            htmlText = "<font color='#3e4446'>" + htmlText + "</font>";
            // Alpha 1 of 255 makes the background almost fully transparent, so the host layout
            // shows through.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            // With a null base URL, relative links in the text resolve against no page.
            webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        }

        return view;
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // listener stays null if attach() was never called, so both callbacks check it.
            if (listener != null) {
                listener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (listener != null) {
                listener.onPageFailed();
            }
        }

        /**
         * API 24+ overload; the String overload below serves older versions, and both delegate to
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        private boolean handleUrl(String url) {
            if (hasHtmlText()) {
                Intent intent;

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else if (url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    intent.setType("message/rfc822");
                } else {
                    return false;
                }

                // startActivity throws ActivityNotFoundException when no app handles the intent,
                // and it is not caught here.
                startActivity(intent);
                return true;
            }

            return false;
        }
    }

    /**
     * Callbacks fired by WebClient; the implementing class also selects the content in attach().
     */
    public interface Listener {

        void onPageLoaded();

        void onPageFailed();
    }
}
