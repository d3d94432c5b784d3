/*
 * Connects a WebView's browser-chrome events to the hosting app. Load progress goes to a
 * WebViewProgressListener, new windows that pages open are served by a WebViewProvider, and
 * geolocation requests go to a GeolocationPrompt. JavaScript alert and confirm calls are shown as
 * AppCompat dialogs that answer the page's JsResult. Console errors are logged, and can also be
 * shown as a toast. The host objects are passed in through the constructor, and the callbacks only
 * read them.
 */
package com.garvivan.android;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.WebViewProgressListener;

public class PtWebChromeClient extends WebChromeClient  {
    public final static Logger logger = LoggerFactory.getLogger("PtWebChromeClient");

    /**
     * Gets the requesting origin together with the WebView's own callback, so the implementer
     * decides and must answer through that callback for the page's location request to finish.
     */
    public interface  GeolocationPrompt {
        void showGeolocationPrompt(String origin, GeolocationPermissions.Callback callback);
    }

    /**
     * Asked once for each window-creation request; the WebView it returns becomes the target of
     * the page's new window.
     */
    public interface WebViewProvider {
        WebView getWebView();
    }

    private GeolocationPrompt geolocationPrompt;
    private WebViewProgressListener webViewHost;
    private WebViewProvider webViewProvider;
    private ChromeCallback chromeCallback;

    /**
     * webViewHost and webViewProvider may be null; updateProgress and onCreateWindow check for
     * null before using them.
     */
    public PtWebChromeClient(WebViewProgressListener webViewHost, ChromeCallback chromeCallback, WebViewProvider webViewProvider, GeolocationPrompt geolocationPrompt){
        this.geolocationPrompt = geolocationPrompt;
        this.webViewHost = webViewHost;
        this.webViewProvider = webViewProvider;
        this.chromeCallback = chromeCallback;
    }

    /**
     * Progress reports are dropped quietly when no host listener was supplied.
     */
    private void updateProgress(int progress){
        if(this.webViewHost != null) {
            this.webViewHost.setWebViewProgress(progress);
        }
    }

    /**
     * Clears the references to the host objects before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        webViewHost = null;
        webViewProvider = null;
        chromeCallback = null;
        this.geolocationPrompt = null;
        super.finalize();
    }

    @Override
    public void onCloseWindow(WebView window) {
        logger.debug("onCloseWindow: "+window.getUrl());
        super.onCloseWindow(window);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // A toast appears only for ERROR-level messages, and only when the build is a debug build
        // or the app reports an active status.
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            if (PtApplication.isDebugBuild() || PtApplication.isActiveStatus()) {
                Toast.makeText(PtApplication.getAppContext(), "onConsoleMessage Error (only in debug build): " + message.message(), Toast.LENGTH_SHORT).show();
            }
        }
        // Every console message is written at error level, whatever its real level, including ones
        // that also showed a toast.
        logger.error("onConsoleMessage: "+message.message());
        return super.onConsoleMessage(message);
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        logger.debug("onCreateWindow: "+webView.getUrl());
        // With no provider the method returns false, which tells the WebView that no window was
        // created.
        if(webViewProvider != null) {
            WebView secondaryWebView = webViewProvider.getWebView();
            // The message's obj carries the transport the WebView expects to be filled in. Sending
            // the message only after setWebView is what attaches the new page to the secondary
            // WebView.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(secondaryWebView);
            message.sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        logger.debug("onExceedDatabaseQuota: "+url+" databaseIdentifier: "+databaseIdentifier+" quota: "+currentQuota+" estimatedDatabaseSize: "+estimatedSize+" totalQuota: "+totalUsedQuota);
        // Grants at least 1 MiB, or twice the estimated size if that is larger. For example,
        // 300000 bytes estimated gives 1048576, while 800000 gives 1600000.
        quotaUpdater.updateQuota(Math.max(1024*1024, estimatedSize*2));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // The callback is passed on unanswered, so the request waits until the prompt
        // implementation invokes it.
        geolocationPrompt.showGeolocationPrompt(origin, callback);
    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true means the app handles the dialog itself. The page's script then waits
        // until result is confirmed or cancelled, so every way out of the dialog must call one of
        // the two.
        new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or outside touch cancels, so the page is never left
                        // waiting.
                        result.cancel();
                    }
                })
                .create().show();

        return true;
    };


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms, so the page's confirm() returns true. The Cancel button and a dismissal
        // both cancel, so it returns false.
        new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create().show();

        return true;
    };


    @Override
    public void onProgressChanged(WebView view, int newProgress){
        logger.info("onProgressChanged: "+newProgress);
        // The host listener gets the raw 0–100 value before the superclass sees it.
        updateProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }
}
