/*
 * Shows a full-screen dialog whose WebView loads the job's payment URL, and reports back through
 * I3DPayment when the dialog closes. CustomWebClient checks each navigation: when canClose
 * matches, it sets afterPayment and dismisses, and onPageFinished records that a page has loaded.
 * onResume resets afterPayment and registers the dialog with the application as open. onDismiss
 * passes afterPayment, initialUrlLoaded and jobDbId to the callback and clears that registration.
 * The back key dismisses without setting afterPayment.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.microsoft.appcenter.analytics.Analytics;

@SuppressLint("ValidFragment")
public class SeldalioShared3DSecureDialog extends DialogFragment implements DialogInterface.OnKeyListener {
    WebView webView;
    /**
     * Database id handed back unchanged in On3DDialogClosed; -1 only until a constructor
     * overwrites it, which both constructors do.
     */
    long jobDbId = -1;
    ImageView ivClose;

    public interface I3DPayment {
        /**
         * afterPaymentClosing is true only when a navigation matched canClose; initialUrlLoaded is
         * true once any page has finished loading.
         */
        void On3DDialogClosed(boolean afterPaymentClosing, boolean initialUrlLoaded, long jobDbId);
    }
    I3DPayment i3dPayment = null;
    String  title = null;
    Job job;
    /**
     * Set by CustomWebClient on a closing URL, reset to false on each onResume, and read in
     * onDismiss.
     */
    boolean afterPayment = false;
    boolean initialUrlLoaded = false;

    /**
     * The job must carry payUrl, which onCreateView loads, and i3dPayment must be non-null because
     * onDismiss calls it unconditionally.
     */
    public SeldalioShared3DSecureDialog(Job job, long jobDbId, I3DPayment i3dPayment) {
        this.job = job;
        this.i3dPayment = i3dPayment;
        this.jobDbId = jobDbId;
    }

    public SeldalioShared3DSecureDialog(Job job, long jobDbId, I3DPayment i3dPayment, String title) {
        this.job = job;
        this.i3dPayment = i3dPayment;
        this.jobDbId = jobDbId;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and the platform's full-screen Theme; onResume then stretches the window to
        // match the parent.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.card3d, container, false);

        ivClose = (ImageView) v.findViewById(R.id.imageViewCard3dClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView tvTitle = (TextView) v.findViewById(R.id.textViewCard3dTitle);
        // A null or empty title leaves the layout's own title text.
        if(title != null && title.length() > 0)
            tvTitle.setText(title);

        webView  = (WebView) v.findViewById(R.id.webViewCard3dWebView);

        webView.setWebViewClient(new CustomWebClient());
        try {
            webView.clearFormData();
            // Clears form autofill data and the in-memory cache only (false keeps the disk cache
            // files); any failure is ignored so the page still loads.
            webView.clearCache(false);
        }catch (Exception e){

        }

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setSupportMultipleWindows(false);
        ws.setAllowFileAccess(false);
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);
        LOG.i("BOOKER", "3dDialog oncreate view loading URL = " + job.payUrl);
        webView.loadUrl(job.payUrl);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: fills the screen, attaches this fragment as dismiss and key
        // listener, and marks the dialog open in the application with a reference to it.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().setOnDismissListener(this);
        getDialog().setOnKeyListener(this);
        // Each resume starts as not yet paid, so afterPayment is true only after a canClose match
        // from this point on.
        afterPayment = false;
        SeldalioSharedApplication.getInstance().setCard3dDialogOpen(true, getDialog());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LOG.i("BOOKER", "3dDialog closed afterPayment =" + afterPayment);
        // Reached for every way of closing (closing URL, back key or cancel), so the callback can
        // tell them apart only by afterPayment.
        i3dPayment.On3DDialogClosed(afterPayment, initialUrlLoaded, jobDbId);
        SeldalioSharedApplication.getInstance().setCard3dDialogOpen(false, null);
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dialog cancel is followed by onDismiss, which clears the same flag again and runs the
        // callback.
        SeldalioSharedApplication.getInstance().setCard3dDialogOpen(false, null);
        super.onCancel(dialog);
    }

    class CustomWebClient extends android.webkit.WebViewClient {

        public CustomWebClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOG.i("BOOKER", "3dDialog shouldOverrideUrlLoading URL = " + url + " payURL = " + job.payUrl);
            if (canClose(url)) {
                afterPayment = true;
                // getDialog can be null once the fragment is detached; a failed dismiss is only
                // logged, and afterPayment is already set.
                try{
                    if(getDialog() != null)
                       getDialog().dismiss();
                }catch (Exception e){
                    LOG.i("BOOKER", "3dDialog shouldOverrideUrlLoading exception " + e.getMessage());
                }
                return true;
            }
            return false;
        }

        /**
         * A URL closes the dialog if it contains /complete or /declined, or if it has no query
         * string. For example .../3ds/complete?id=7 and .../done both close, while .../3ds?step=2
         * keeps loading.
         */
        boolean canClose(String url){
            boolean closedPayment = false;
            if(url.contains("/complete"))
                closedPayment = true;
            else if(url.contains("/declined"))
                closedPayment = true;
            else if(!url.contains("?"))
                closedPayment = true;
            return closedPayment;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.i("BOOKER", "3dDialog onPageFinished URL = " + url + " payURL = " + job.payUrl);
            // Set on every finished page, not only the first, and never reset.
            initialUrlLoaded = true;
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Defers to the default WebViewClient handling, which cancels a load that hits an SSL
            // error.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        boolean val = false;
        // Back logs an abort event, dismisses and consumes the key; afterPayment keeps its value,
        // normally false, so the callback treats the payment as not completed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Analytics.trackEvent(getString(R.string.aca_booking_wf_cc_payment_abort));
            getDialog().dismiss();
            return true;
        }

        return val;
    }
}
