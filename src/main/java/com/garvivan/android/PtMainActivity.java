/*
 * Runs the app's web interface in a main WebView and a help WebView hosted in the right navigation
 * drawer, and uses the left drawer menu for navigation and maintenance actions. Pages call native
 * code through the JavaScript bridge PtAndroidInterface to pick files, read contacts, print or ask
 * for profile-data permissions. Each request stores its JS callback and calling URL in a small
 * state object, then passes through an EasyPermissions check. Any activity result is only stored
 * in onActivityResult and handled later in onResume by processActivityResultData. Downloads go to
 * the system DownloadManager, and geolocation prompts from the chrome client are answered once
 * location permissions are settled. Lifecycle callbacks save and restore the pending requests,
 * URLs and WebView histories, and restored WebViews are reloaded later through delayed handler
 * messages from onPostResume.
 */
package com.garvivan.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.google.android.play.core.install.model.ActivityResult.RESULT_IN_APP_UPDATE_FAILED;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import support.AboutDialog;
import support.DownloadInfo;
import app.support.FeedbackSender;
import app.support.LikeThisAppManager;
import app.support.LogManager;
import app.support.MenuItem;
import app.support.MenuItemAdapter;
import app.support.MimeTypeDialogFragment;
import app.support.PtPreferences;
import app.support.PtTools;
import support.R;
import app.support.WebViewProgressListener;

/**
 * Activity that contains the WebView
 */
public class PtMainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, SignupUtils.SignupListener,
        PtWebChromeClient.GeolocationPrompt {
	/**
	 * These Uris are parsed from string resources when the class is first loaded, so
	 * PtApplication.instance must already be set by then, or the static initializer throws and the
	 * activity class cannot load.
	 */
	public final static Uri faqUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.faqUrl));
	public final static Uri privacyUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.privacyUrl));
	public final static Uri termsUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.termsUrl));
	public final static Uri feedbackUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.feedbackUrl));
	public final static Uri imprintUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.imprintUrl));
    public static final Uri startUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.startUrl));
    public static final Uri aboutUri = Uri.parse(PtApplication.instance.getResources().getString(R.string.aboutUrl));

    /**
     * Set in onCreate from PtApplication.getServerUri(); startDownload compares download hosts
     * with its host to decide whether to send the WebView cookie, so it must be assigned before
     * any download starts.
     */
    public static Uri homeUri;

    /**
     * Prepended to each WebView's default user agent together with version code and name; the
     * startsWith check keeps it from being added twice when the same WebView's settings are
     * configured again.
     */
    private static final String userAgentPrefix = PtApplication.instance.getResources().getString(R.string.userAgentPrefix);

    private static final org.slf4j.Logger log = LoggerFactory.getLogger("PtMainActivity");

    // activity request codes
    private static final int INTENT_REQUEST_CODE_READ_CONTACTS = 1;
    /**
     * Activity request codes go to startActivityForResult or AppSettingsDialog and come back
     * through onActivityResult into the switch in processActivityResultData, so each value must
     * stay unique within that switch.
     */
    private static final int INTENT_REQUEST_CODE_SHOW_SETTINGS = 2;
    /**
     * Public and handed to PtTools.startFilePicker from getFile; the picker's result is matched
     * against it to run the file-to-JavaScript path.
     */
    public static final int INTENT_REQUEST_CODE_GET_FILE = 3;
    private static final int PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_GET_CONTACTS = 4;
    private static final int PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_DOWNLOAD_FILE = 5;
    private static final int PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_GEOLOCATION = 6;
    private static final int PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_ASK_FOR_USER_PROFILE_DATA = 7;

    // permission request codes
    private static final int PERMISSION_REQUEST_CODE_READ_CONTACTS = 100;
    private static final int PERMISSION_REQUEST_CODE_WRITE_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CODE_ACCESS_LOCATION = 102;
    private static final int PERMISSION_REQUEST_CODE_ASK_FOR_USER_PROFILE_DATA = 103;
    
    /**
     * Drawer views are looked up once in onCreate and nulled in onDestroy, so drawer helpers must
     * not run after the activity is destroyed.
     */
    private DrawerLayout drawerLayout;
    /** views for right and left navigation drawers */
    private View leftDrawer;
    private LinearLayout rightDrawer;

    /**
     * The error state counts as showing only while both views are visible; retryConnection hides
     * only the details, and onHideConnectionError hides the panel once a page loads again.
     */
    private View connectionErrorPanel;
    private View connectionErrorDetails;

    /** The WebView for the default startpage */
    private WebView webView;

    /**
     * Lives inside rightDrawer and is rebuilt by recreateWebViewHelp whenever the right drawer
     * closes or the chrome client asks for a new view, so code must always read the field and
     * never keep an old reference.
     */
    private WebView webViewHelp;
    /** WebViewClient which handles user event requests on mWebView */
    private PtWebViewClient webViewClient;
    /** WebViewClient which handles user event requests on mWebViewHelp */
    private PtWebViewClient webViewHelpClient;

    /**
     * One ChromeCallback per WebView is shared by that view's PtWebViewClient and
     * PtWebChromeClient; webViewHelpWrapper plays the same role for the help WebView.
     */
    private ChromeCallback chromeCallback;
    private ChromeCallback webViewHelpWrapper;

    private MenuItemAdapter drawerAdapter;
    /**
     * Every enqueued download id is handed to downloadReceiver, which is registered for completion
     * broadcasts in onResume and unregistered in onPause.
     */
    private DownloadManager downloadManager;
    private DownloadReceiver downloadReceiver;
    private ListView drawerList;

    /**
     * Created at the end of onCreate and asked to check and show itself on every onPostResume.
     */
    private LikeThisAppManager ratingPrompt;

    /**
     * Holds only the latest activity result until processActivityResultData runs in onResume and
     * clears it; a second result arriving before that overwrites the first.
     */
    private ActivityResultHolder activityResult;

    // Manage In-App Updates
    AppUpdateManager appUpdateManager;

    /**
     * Web URI taken from the launching or a new intent, already rewritten to https; it is consumed
     * (set to null) by onPostResume or loadStartUrl.
     */
    private Uri intentDataUri;

    /**
     * Handler used to reload the main webview asynchronously
     */
    @SuppressLint("HandlerLeak")
    private android.os.Handler asyncUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is handled, and it runs mReloadRunnable, which may post message 1
            // again; any other what value goes to the default handling.
            switch (msg.what) {
                case 1:
                    // reload webview
                    mReloadRunnable.run();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    /**
     * Polls the main WebView until it has made some progress before reloading: at progress 10 or
     * less it re-posts message 1 after 100 ms, so a reading of 10 waits again while 45 triggers
     * reload(). Polling goes on until progress exceeds 10 or onDestroy removes the pending
     * messages.
     */
    private final Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            log.debug("mAsyncUIHandler reloading mWebView");
            final int progres = webView.getProgress();
            log.debug("mAsyncUIHandler Progress? : " + progres);
            if (progres <= 10) {
                // wait ...
                Date d = new Date();
                log.debug(d.getTime() + ": Progres=10 in mReloadRunnable. Waiting ...");
                asyncUiHandler.sendEmptyMessageDelayed(1, 100);
            } else {
                log.debug("in mReloadRunnable. Reloading ...");
                webView.reload();
            }
        }
    };

    /**
     * Shared by both WebViews. mailto: links open a mail app through an intent; every other URL is
     * stored in mLastRequestDownloadFile first, so the permission flow can resume the same
     * download after a grant or a return from app settings.
     */
    final android.webkit.DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            log.debug("onDownloadStart: " + url + "; mimeType: " + mimeType + "; contentDisposition: " + contentDisposition + " userAgent: "
                    + userAgent);
            if (url.startsWith("mailto:")) {
                // open a mail app
                Intent mailToIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PtTools.startIntentSafe(mailToIntent, PtMainActivity.this);
            } else {
            	// start a download
            	mLastRequestDownloadFile = new DownloadFileState(new DownloadInfo(url, contentDisposition, mimeType));
            	permissionsRequiredDownloadFile();
            }
        }
    };

    /**
     * The result is only stored here; processActivityResultData handles it in onResume, which runs
     * after this callback and after any onRestoreInstanceState, so the restored request state
     * objects are already in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // the data is processed in onResume
        activityResult = new ActivityResultHolder(requestCode, resultCode, data);
    }

    /**
     * Detach WebView to allow rotation, so that the WebView/Activity does not leak
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The WebViews are removed from their parents before the framework handles the change and
        // then re-added as the same instances, so page state and history carry over.
        if (webView != null) {
            log.debug("onConfigurationChanged with detached webviews");
            // Remove the WebView from the old placeholder
            LinearLayout webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
            webViewPlaceholder.removeAllViews();
            rightDrawer.removeAllViews();

            super.onConfigurationChanged(newConfig);

            // Load the layout resource for the new configuration
            webViewPlaceholder.addView(webView);
            rightDrawer.addView(webViewHelp);
        } else {
            // The WebView could be null when it's destroyed
            log.warn("onConfigurationChanged while webview is null!");
            super.onConfigurationChanged(newConfig);
        }
    }
    
    /**
     * The order matters: the static app context is set first, the splash screen is installed
     * before super.onCreate, and the intent URI is recorded before the layout exists so that
     * loadStartUrl can use it later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate");

        // keep static app context in sync
        PtApplication.setAppContext(this);

        SplashScreen.installSplashScreen(this);

        handleIntentData(getIntent());

        // Configure WebView cookies
        CookieManager.getInstance().setAcceptCookie(true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        leftDrawer = findViewById(R.id.leftDrawer);
        rightDrawer = findViewById(R.id.rightDrawer);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The listener locks and unlocks the drawers whenever one of them opens or closes.
        drawerLayout.setDrawerListener(mDrawerListener);
        // lock the right drawer closed for the initial state
        if (!drawerLayout.isDrawerOpen(rightDrawer)) {
            // On a fresh start the right drawer is locked closed so it can only open through code;
            // mDrawerListener locks it again each time it closes.
            if (savedInstanceState == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
            }
        } else {
            log.error("TODO: im onCreate right drawer is opened !");
        }
        drawerLayout.setDrawerShadow(R.drawable.left_drawer_shadow, Gravity.START);
        drawerLayout.setDrawerShadow(R.drawable.right_drawer_shadow, Gravity.END);

        connectionErrorPanel = findViewById(R.id.connectionErrorPanel);

        // The menu button opens the left drawer, the same as the menu key in onKeyDown.
        ImageButton ibtn = findViewById(R.id.menuButton);
        ibtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLeftDrawer();
            }
        });
        
        connectionErrorDetails = findViewById(R.id.connectionErrorDetails);
        connectionErrorDetails.setVisibility(View.GONE);

        // set version info according debug/release
        if (PtApplication.isDebugBuild()) {
            // Debug builds append the version name in parentheses to the label text and show it;
            // release builds hide the label.
            TextView tv = findViewById(R.id.versionInfo);
            tv.setText(tv.getText() + " (" + PtApplication.getVersionName() + ")");
            // show the gui version info
            tv.setVisibility(View.VISIBLE);
        } else {
            // hide the gui version info
            findViewById(R.id.versionInfo).setVisibility(View.GONE);
        }
        
        // Release builds turn the version label into a hidden counter: each click adds 1 to
        // PtApplication.status and a long press adds 100, after which updateDebugMenu decides
        // whether to rebuild the menu and the debug bridge.
        if (!PtApplication.isDebugBuild()) {
            // clicks on the version label count towards enabling the debug menu
            View view = findViewById(R.id.versionLabel);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PtApplication.status += 100;
                    updateDebugMenu(true);
                    // Returning false leaves the long press unconsumed, so the framework may also
                    // deliver a click and add 1 more.
                    return false;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PtApplication.status = PtApplication.status + 1;
                    updateDebugMenu(true);
                }
            });
        }

        // Shown and hidden by the runnables below while pages load; it is null after onDestroy,
        // which those runnables check for.
        bottomBar = findViewById(R.id.bottomBar);

        // Get DownloadManager
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Create the receiver that is used if a download has been finished
        downloadReceiver = new DownloadReceiver(downloadManager, this);

        // Set the adapter for the list view
        drawerList = findViewById(R.id.drawerList);

        // The adapter is filled before it is attached to the list, and populateDrawerMenu clears
        // it first so it can be called again later.
        drawerAdapter = new MenuItemAdapter(this);
        populateDrawerMenu();
        drawerList.setAdapter(drawerAdapter);
        // Set the list's click listener
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The help WebView is built before the main one is set up; recreateWebViewHelp needs
        // rightDrawer, which is looked up above.
        recreateWebViewHelp();

        // Called with false, so it configures the WebView inflated from the layout instead of
        // creating a new one.
        initializeWebView(false);


        // Assigned only after both WebViews exist; startDownload reads its host.
        homeUri = PtApplication.getServerUri();
        log.debug("URI_HOME: " + PtMainActivity.homeUri.toString());

        // Bridge calls check this flag on the UI thread and do nothing while it is false; onStop
        // clears it and onResume sets it again.
        mActivityIsReady = true;

        // Only a fresh start checks for changed server settings; after recreation the pages come
        // from the restored WebView state.
        if (savedInstanceState == null) {
            // handle urls for alternativeServer
            handleAlternativeServer();
        }

        ratingPrompt = new LikeThisAppManager(this);
    }

    /**
     * Sets up the main WebView with its clients, JavaScript bridges, download listener and
     * settings. With recreate true, the old instance is torn down first and a new one with the
     * same id is put into the placeholder, so the lookup by id afterwards finds the new view
     * either way.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView(boolean recreate) {
        log.debug("InitializeWebView");

        if (recreate) {
            log.debug("RecreateWebView");
            // Remove the WebView from the old placeholder
            final LinearLayout webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
            webViewPlaceholder.removeAllViews();

            // The old view's clients are cleared before destroy() so no callback reaches this
            // activity from a view that is going away.
            if (webView != null) {
                log.debug("old ID: " + webView.getId());
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
                chromeCallback = null;
                webViewClient = null;
            }
            webView = new WebView(this);
            log.debug("new ID: " + R.id.webView);
            // The new view gets R.id.webView because the findViewById call below locates the main
            // WebView by that id.
            webView.setId(R.id.webView);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            webViewPlaceholder.addView(webView);
        }

        webView = findViewById(R.id.webView);

        // A fresh ChromeCallback and client are built for every call; the client also receives
        // webViewCallbacks, which feed errors and page starts back into this activity.
        chromeCallback = new ChromeCallback(webView);
        webViewClient = new PtWebViewClient(new PtAndroidInterface(null), chromeCallback, webViewCallbacks);
        // Two interface instances exist: the one without a client is given to the WebViewClient
        // and the WebChromeClient, while the one registered with JavaScript holds webViewClient,
        // which initUsername needs for markForReload.
        webView.addJavascriptInterface(new PtAndroidInterface(webViewClient), "ptAndroidInterface");
        // the debug bridge only for debug builds or an unlocked debug menu
        if (PtApplication.isDebugBuild() || PtApplication.isActiveStatus()) {
            webView.addJavascriptInterface(new PtDebugInterface(), PtDebugInterface.JAVASCRIPT_INTERFACE_NAME);
        }

        // software rendering if configured in the preferences
        if (PtPreferences.webviewSoftwareRendering) {
            // Software layers are set per view, so recreateWebViewHelp repeats this for the help
            // WebView.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // enable debugging
        if (PtApplication.requireDebugBuild()) {
            // Content debugging is a process-wide static switch that both WebView setups turn on
            // under the same condition.
            WebView.setWebContentsDebuggingEnabled(PtApplication.requireDebugBuild());
        }
        webView.setWebViewClient(webViewClient);
        // The chrome client receives WEB_VIEW_PROVIDER, which rebuilds the help WebView on demand,
        // and this activity as the GeolocationPrompt that answers location requests.
        webView.setWebChromeClient(new PtWebChromeClient(new PtAndroidInterface(null), chromeCallback, WEB_VIEW_PROVIDER, this));
        webView.setDownloadListener(downloadListener);

        // the geolocation store path
        String geolocationDatabasePath = PtApplication.instance.getDir("webviewdatabase", MODE_PRIVATE).getPath();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationDatabasePath(geolocationDatabasePath);
        settings.setGeolocationEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // enable LocalStorage
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(true);
        // Allow new windows
        settings.setSupportMultipleWindows(true);

        String currentUA = settings.getUserAgentString();
        if (!currentUA.startsWith(userAgentPrefix)) {
            // Example result: the prefix, then " (versionCode; versionName) ", then the WebView's
            // own default user agent string.
            settings.setUserAgentString(userAgentPrefix + " (" + PtApplication.getVersionCode() + "; " + PtApplication.getVersionName() + ") "
                    + settings.getUserAgentString());
        }

        settings.setDatabaseEnabled(true);

        log.debug("mWebView hashCode: " + System.identityHashCode(webView));
    }

    /**
     * @return Returns Boolean when webview is in error
     */
    private Boolean isConnectionErrorShowing() {
        // Returns true only while both the panel and its details are visible; once retryConnection
        // hides the details, the back key stops triggering retries.
        return connectionErrorPanel.getVisibility() == View.VISIBLE && connectionErrorDetails.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDestroy() {
        // Teardown order: pending handler work is dropped first so no delayed reload or bottom-bar
        // runnable touches a destroyed WebView, then the start URL task is cancelled, the WebViews
        // are blanked and destroyed, and the fields are cleared.
        log.debug("onDestroy");

        // breakdown the uiHandler
        uiHandler.removeCallbacksAndMessages(null);
        // breakdown the asyncUiHandler
        asyncUiHandler.removeCallbacksAndMessages(null);
        if (startUrlTask != null) {
            startUrlTask.cancel(true);
            startUrlTask = null;
        }

        // Destroy WebView
        if (webView != null) {
            // The main WebView is pointed at about:blank and loses its clients before it is
            // removed from contentFrame and destroyed.
            webView.loadUrl("about:blank");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            if (chromeCallback != null) {
                chromeCallback = null;
            }
            // remove from parent
            FrameLayout contentFrame = findViewById(R.id.contentFrame);
            contentFrame.removeView(webView);

            webView.destroy();
            webView = null;
        }

        destroyHelpWebView();

        // After this point the handlers and views are null, so nothing may post to them or call
        // the drawer helpers.
        drawerLayout = null;
        leftDrawer = null;
        rightDrawer = null;
        connectionErrorPanel = null;
        connectionErrorDetails = null;
        webView = null;
        webViewHelp = null;
        webViewClient = null;
        webViewHelpClient = null;
        chromeCallback = null;
        webViewHelpWrapper = null;
        drawerAdapter = null;
        downloadManager = null;
        downloadReceiver = null;
        drawerList = null;
        urlResolver = null;
        rightDrawerPending = false;
        ratingPrompt = null;
        uiHandler = null;
        bottomBar = null;
        asyncUiHandler = null;

        // Clears the static app context that onCreate set.
        PtApplication.setAppContext(null);

        super.onDestroy();
    }

    /**
     * Tracks the last main and help URLs and which one is current; onPageStarted feeds it,
     * retryConnection and the Reload item read it, and it is saved with the instance state.
     */
    private LastUrl urlResolver = new LastUrl();

    /**
     * Implements desktop UI flow for the app: back button closes the right drawer and goes back in its webview history. back button closes the app on the
     * start webview.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order: a visible connection error triggers a retry; an open
        // left drawer closes; an open right drawer goes back in help history or else closes and
        // gets a fresh help view; otherwise the main WebView goes back, and at its first page the
        // exit dialog appears. The event is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // go back in history of webview, if drawer is open, and can go back
            log.debug("onKeyDown: KEYCODE_BACK");

            if (isConnectionErrorShowing()) {
                // retry the current connection attempt
                this.retryConnection();
                return true;
            }

            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
                return true;
            } else if (drawerLayout.isDrawerOpen(rightDrawer)) {
                if (webViewHelp.canGoBack()) {
                    webViewHelp.goBack();
                    return true;
                }
                // close the right drawer
                closeRightDrawer();
                // get a fresh help webview
                recreateWebViewHelp();

                return true;
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                showExitDialog();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the left drawer and closes the right drawer before opening the
            // left one.
            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            } else {
                // close right drawer
                if (drawerLayout.isDrawerOpen(rightDrawer)) {
                    closeRightDrawer();
                }
                openLeftDrawer();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void retryConnection() {
        // Hiding the details first may open a right drawer that was held back by the error; the
        // last URL is then loaded again in the WebView it came from, as recorded by urlResolver.
        log.debug("OnConnectionErrorRetryButtonClick");
        hideConnectionErrorDetails();
        
        LastUrl.UrlState url = urlResolver.getCurrentState();

        if (url.isHelpUrl) {
            // navigate to last Helpurl
            log.debug("Navigate to HelpUrl: " + url.url);
            loadUrlInWebViewHelp(url.url);
        } else {
            // navigate to last url
            log.debug("Navigate to Url: " + url.url);
            loadUrlInWebView(url.url);
        }
    }

    private void openLeftDrawer() {
        log.debug("OpenLeftDrawer");
        drawerLayout.openDrawer(leftDrawer);
    }

    /**
     * Set when opening the right drawer was requested while a connection error was showing;
     * hideConnectionErrorDetails clears it and opens the drawer then.
     */
    private Boolean rightDrawerPending = false;

    /**
     * Opens the right drawer if not already opened. If a connection error is showing, the opening is postponed.
     */
    private void openRightDrawer() {
        // Does nothing when the drawer is already open, and otherwise opens it at once unless the
        // connection error is up.
        log.debug("OpenRightDrawer");
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            return;
        }
        if (!isConnectionErrorShowing()) {
            drawerLayout.openDrawer(rightDrawer);
            return;
        }
        // open the right drawer once the connection error is hidden
        rightDrawerPending = true;
    }

    private void handleIntentData(final Intent intent) {
        // save Uri for later processing in onPostResume
        Uri intentDataUri = intent.getData();
        // Only data that UriChecks.isWebUri accepts is kept; a null or other data leaves any
        // earlier intentDataUri unchanged.
        if (intentDataUri != null && UriChecks.isWebUri(intentDataUri)) {
            // patch the scheme to https, if needed
            if ("http".equals(intentDataUri.getScheme())) {
                log.debug("onCreate: patching scheme from http to https for:" + intentDataUri.toString());
                Uri.Builder uriBuilder = intentDataUri.buildUpon();
                uriBuilder.scheme("https");
                intentDataUri = uriBuilder.build();
            }

            log.debug("onCreate: mIntentDataUri set to " + intentDataUri.toString());
            // The local variable shadows the field, so the result is stored in the field
            // explicitly here.
            this.intentDataUri = intentDataUri;
        }
    }

    private void showConnectionError(final String message, String description) {
        // The right drawer is closed first so the error panel is not hidden behind the help
        // WebView; the retry listener is set again on every call and replaces the earlier one.
        log.warn("ShowConnectionError: " + message + " (" + description + ")");
        closeRightDrawer();
        connectionErrorPanel.setVisibility(View.VISIBLE);
        // ensure the connecionErrorDetails is visible
        connectionErrorDetails.setVisibility(View.VISIBLE);
        // set connection error text
        final TextView cnViewText = findViewById(R.id.connectionErrorText);
        cnViewText.setText(message);
        // set connection error description
        final TextView desc = findViewById(R.id.connectionErrorDescription);
        desc.setText(description);
        final Button retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnection();
            }
        });
    }

    /**
     * Closes the right drawer.
     */
    private void closeRightDrawer() {
        log.debug("CloseRightDrawer ...");
        drawerLayout.closeDrawer(rightDrawer);
    }

    /**
     * Null until onCreate looks it up and again after onDestroy; both runnables check for null.
     */
    private View bottomBar = null;

    /* A runnable that we use to show the bottom bar with a delay */
    final Runnable showBottomBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The bar appears at once with a zero-length animation, and setListener(null) removes
            // the listener that hideBottomBarRunnable left on the view's reused animator, which
            // would otherwise set the bar to GONE when the animation ends.
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.animate().translationY(0).setDuration(0).setListener(null);
            }
        }
    };

    /* A runnable that we use to hide the bottom bar with a delay */
    private int bottomBarHeight = 0;
    final Runnable hideBottomBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (bottomBar == null) {
                return;
            }
            if (bottomBarHeight == 0) {
                bottomBarHeight = bottomBar.getHeight();
            }
            bottomBar.animate().translationY(bottomBarHeight).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * Deletes mWebviewHelp and creates a fresh new one.
     */
    public WebView recreateWebViewHelp() {
        // Builds the replacement help WebView: the old one is destroyed and all children of
        // rightDrawer are removed, a new view gets its own ChromeCallback and clients, and it is
        // added to the drawer before being stored in webViewHelp. The new view is returned so
        // WEB_VIEW_PROVIDER can hand it to the chrome client.
        log.debug("RecreateWebViewHelp");
        destroyHelpWebView();

        WebView newWebView = new WebView(this);

        webViewHelpWrapper = new ChromeCallback(newWebView);
        webViewHelpClient = new PtWebViewClient(new PtAndroidInterface(null), webViewHelpWrapper, webViewCallbacks);
        newWebView.setWebViewClient(webViewHelpClient);
        // This chrome client gets no WebViewProvider, so the help view never triggers a rebuild of
        // itself.
        newWebView.setWebChromeClient(new PtWebChromeClient(new PtAndroidInterface(null), webViewHelpWrapper, null, this));
        // enable debugging
        if (PtApplication.requireDebugBuild()) {
            WebView.setWebContentsDebuggingEnabled(PtApplication.requireDebugBuild());
        }

        // the geolocation store path
        String geolocationDatabasePath = PtApplication.instance.getDir("webviewdatabase", MODE_PRIVATE).getPath();

        WebSettings settings = newWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationDatabasePath(geolocationDatabasePath);
        settings.setGeolocationEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(true);
        // Only the help WebView turns on file access explicitly; the main WebView keeps the
        // default setting.
        settings.setAllowFileAccess(true);

        // no new windows in the help webview
        settings.setSupportMultipleWindows(false);

        String currentUA = settings.getUserAgentString();
        if (!currentUA.startsWith(userAgentPrefix)) {
            settings.setUserAgentString(userAgentPrefix + " (" + PtApplication.getVersionCode() + "; " + PtApplication.getVersionName() + ") "
                    + settings.getUserAgentString());
        }

        settings.setDatabaseEnabled(true);
        newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        newWebView.setDownloadListener(downloadListener);
        // The view is added to the drawer before the field is assigned, so the drawer and
        // webViewHelp always point at the same instance.
        rightDrawer.addView(newWebView);

        // software rendering if configured in the preferences
        if (PtPreferences.webviewSoftwareRendering) {
            newWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webViewHelp = newWebView;
        log.debug("mWebViewHelp hashCode: " + System.identityHashCode(webViewHelp));

        return newWebView;
    }

    private void destroyHelpWebView() {
        // Can be called when no help view exists; rightDrawer is emptied in every case, and an
        // existing view is blanked, loses its clients and is destroyed.
        log.debug("DestroyWebViewHelp");
        rightDrawer.removeAllViews();
        if (webViewHelp != null) {
            webViewHelp.loadUrl("about:blank");
            webViewHelp.setWebChromeClient(null);
            webViewHelp.setWebViewClient(null);
            webViewHelp.destroy();
            webViewHelp = null;
            webViewHelpClient = null;
            if (webViewHelpWrapper != null) {
                webViewHelpWrapper = null;
            }
        }
    }

    private void showBottomBarDelayed(int delayMillis) {
        // Removing both runnables first means only the latest show or hide request runs: progress
        // 50 followed by 100 within 10 ms leaves only the hide, posted for 25 ms later.
        uiHandler.removeCallbacks(hideBottomBarRunnable);
        uiHandler.removeCallbacks(showBottomBarRunnable);
        uiHandler.postDelayed(showBottomBarRunnable, delayMillis);
    }

    private void hideBottomBarDelayed(int delayMillis) {
        uiHandler.removeCallbacks(hideBottomBarRunnable);
        uiHandler.removeCallbacks(showBottomBarRunnable);
        uiHandler.postDelayed(hideBottomBarRunnable, delayMillis);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The URI is only recorded here; onPostResume loads it once the activity is resumed.
        this.handleIntentData(intent);
    }

    @Override
    protected void onPause() {
        log.info("onPause");
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is caught and logged so onPause still completes.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            log.error("Caught IllegalArgumentException in onPause: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A pending intent URI wins over restored state: an external URI loads in the main
        // WebView, cancels the pending main reload and closes the right drawer; a help or home URI
        // loads in the help WebView (whose page start opens the drawer) and cancels the help
        // reload; any other URI is dropped with a warning.
        if (this.intentDataUri != null) {
            if (UriChecks.isExternalUri(this.intentDataUri)) {
                // if we got an onNewIntent, load new intent data to main webview
                log.debug("onPostResume: loading mIntentDataUri");
                this.loadUrlInWebView(this.intentDataUri.toString());
                this.intentDataUri = null;
                this.reloadWebViewPending = false;

                // and close rightdrawer
                if (drawerLayout.isDrawerOpen(rightDrawer)) {
                    this.closeRightDrawer();
                }
            } else if (UriChecks.isHelpOrHomeUri(this.intentDataUri)) {
                // we have a help url inside the intent
                log.debug("onPostResume: loading help mIntentDataUri");
                this.loadUrlInWebViewHelp(this.intentDataUri.toString());
                // mIntentDataUri is processed
                this.intentDataUri = null;
                this.reloadWebViewHelpPending = false;
            } else {
                log.warn("onPostResume: mIntentDataUri is set, but not processed: " + this.intentDataUri.toString());
                this.intentDataUri = null;
            }
        }

        // process reload states for webview & -help
        if (reloadWebViewPending) {
            log.debug("Reloading mWebView because of persistent state asynchronously");
            reloadWebViewPending = false;
            // Using asynchronous UI Handler to break out of the current onResume
            asyncUiHandler.sendEmptyMessageDelayed(1, 100);
        }
        if (reloadWebViewHelpPending) {
            // When offline with the drawer open, the drawer is closed and reloadWebViewHelpPending
            // stays true, so the help reload is tried again on the next resume.
            if (!NetworkState.connected && drawerLayout.isDrawerOpen(rightDrawer)) {
                log.debug("No connectivity -> closing right drawer and no reload");
                closeRightDrawer();
            } else {
                log.debug("Reloading mWebViewHelp because of persistent state asynchronously");
                reloadWebViewHelpPending = false;
                asyncUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("mAsyncUIHandler reloading mWebViewHelp");
                        log.debug("Progress? : " + webViewHelp.getProgress());
                        webViewHelp.reload();
                    }
                }, 100);
            }
        }

        ratingPrompt.checkAndShow();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // and re-invokes the matching @AfterPermissionGranted method once all permissions are
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        log.debug("onRestoreInstanceState");
        // Restores what onSaveInstanceState wrote: URL state, WebView histories and the four
        // request states. WebView reloads are only flagged here and run from onPostResume.
        super.onRestoreInstanceState(savedInstanceState);

        urlResolver.restoreState(savedInstanceState);

        // restore state of webView & -help
        Bundle webViewState = savedInstanceState.getBundle("STATE_mWebView");
        if (webViewState != null && !webViewState.isEmpty()) {
            log.debug("Restoring state of mWebView");
            webView.restoreState(webViewState);
            // reload of mWebView must be called asynchronously
            reloadWebViewPending = true;
        }
        Bundle webViewHelpState = savedInstanceState.getBundle("STATE_mWebViewHelp");
        // The help state is missing or null unless the right drawer was open when the state was
        // saved, so usually only the main WebView is restored.
        if (webViewHelpState != null && !webViewHelpState.isEmpty()) {
            log.debug("Restoring state of mWebViewHelp");
            webViewHelp.restoreState(webViewHelpState);
            // reload of mWebViewHelp must be called asynchronously
            reloadWebViewHelpPending = true;
        }

        // update menu depending on preferences
        updateDebugMenu(false);

        mLastRequestGetFile.restoreFromBundle("mLastRequestGetFile", savedInstanceState);
        mLastRequestGetContacts.restoreFromBundle("mLastRequestGetContacts", savedInstanceState);
        mLastRequestDownloadFile.restoreFromBundle("mLastRequestDownloadFile", savedInstanceState);
        // Only the geolocation origin can be restored; the WebView callback object is not restored
        // and stays null, which the code checks before invoking it.
        mLastRequestGeolocation.restoreFromBundle("mLastRequestGeolocation", savedInstanceState);
    }

    /**
     * Set by onRestoreInstanceState and consumed by onPostResume.
     */
    private Boolean reloadWebViewPending = false;
    private Boolean reloadWebViewHelpPending = false;

    @Override
    protected void onResume() {
        log.debug("onResume");
        // The bridge is enabled again before anything else, so queued JavaScript calls are no
        // longer ignored.
        mActivityIsReady = true;
        super.onResume();

        // check for immediate app updates
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
                    handleImmediateUpdate(appUpdateInfo);
                });

        // register download listener
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // also get notified of connectivity changes
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // exported, so that broadcasts of the system's DownloadManager are received
        ContextCompat.registerReceiver(this, downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        // Runs last so that a stored result sees a fully resumed activity with a registered
        // receiver.
        processActivityResultData();

    }

    @Override
    public void onRationaleDenied(final int requestCode) {
        // Called when the user cancels the EasyPermissions rationale dialog; each request is
        // finished negatively: contacts get an empty "{}" result, downloads close the right
        // drawer, geolocation is denied, and the profile request goes on without data.
        log.info("onRationaleDenied: " + requestCode);
        if (requestCode == PERMISSION_REQUEST_CODE_READ_CONTACTS) {
            //since user denied permission for sending our contacts, we must return an empty contact result.
            returnEmptyContacts();
        }
        else if (requestCode == PERMISSION_REQUEST_CODE_WRITE_STORAGE) {
            closeRightDrawer();
        }
        else if (requestCode == PERMISSION_REQUEST_CODE_ACCESS_LOCATION){
            if (mLastRequestGeolocation.callback != null) {
                //Since we did not get the permission for accessing the location, we should disable it
                mLastRequestGeolocation.callback.invoke(mLastRequestGeolocation.origin, false, false);
                mLastRequestGeolocation.callback = null;
                mLastRequestGeolocation.origin = null;
            }
        }
        else if (requestCode == PERMISSION_REQUEST_CODE_ASK_FOR_USER_PROFILE_DATA) {
            //user denied permission for sending profile data, so we continue without it
            this.startUrlAsyncTask();
        } else {
            log.warn("onRationaleDenied with unexpected reqeustCode: " + requestCode);
        }
    }

    /**
     * Nothing to do here: after acceptance EasyPermissions goes on to the system permission
     * request.
     */
    @Override
    public void onRationaleAccepted(final int requestCode) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the four pending requests, the URL state and the WebView histories under fixed
        // keys that onRestoreInstanceState reads back.
        log.debug("onSaveInstanceState");
        super.onSaveInstanceState(outState);

        mLastRequestGetContacts.saveToBundle("mLastRequestGetContacts", outState);
        mLastRequestGetFile.saveToBundle("mLastRequestGetFile", outState);
        mLastRequestDownloadFile.saveToBundle("mLastRequestDownloadFile", outState);
        mLastRequestGeolocation.saveToBundle("mLastRequestGeolocation", outState);

        // save url resolver state of mWebView & -help
        urlResolver.saveState(outState);

        // save state of webView & - help
        Bundle webViewHelpState = null;
        // The help history is saved only while the right drawer is open; otherwise a null bundle
        // is stored, which the restore code treats as nothing to restore.
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            log.debug("Saving right drawer state");
            webViewHelpState = new Bundle();
            webViewHelp.saveState(webViewHelpState);
        }
        // Note: putBundle(String, null) works
        outState.putBundle("STATE_mWebViewHelp", webViewHelpState);

        log.debug("Saving left drawer state");

        Bundle webViewState = new Bundle();
        // The main WebView's history is always saved.
        webView.saveState(webViewState);
        outState.putBundle("STATE_mWebView", webViewState);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // register for in-app updates
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
                    // Starts an immediate update when one is available; the result comes back
                    // through appUpdateLauncher to onAppUpdateResult.
                    handleAvailableUpdate(appUpdateInfo);
                });

    }

    @Override
    protected void onStop() {
        log.info("onStop");
        // From here until onResume, bridge callbacks return early, and the result getters return
        // placeholder values.
        mActivityIsReady = false;
        super.onStop();
    }

    private void processActivityResultData() {
        // Handles the stored activity result by request code; finally clears it so each result is
        // handled once even when an exception is thrown, and exceptions are only logged.
        if (this.activityResult == null) {
            return;
        }
        log.debug("processActivityResultData");
        try {
            switch (this.activityResult.requestCode) {
                case INTENT_REQUEST_CODE_GET_FILE: {
                    if (this.activityResult.result.getResultCode() == Activity.RESULT_OK) {
                        log.debug("onActivityResult INTENT_REQUEST_CODE_GET_FILE: OK");

                        // the result data may be null, then the image is taken from the temp image file
                        final Intent data = this.activityResult.result.getResultData();
                        String filename = "file";
                        Uri uri;
                        File fileToDelete = null;
                        // With no result intent, the picked image can only be the temp image file,
                        // and it is used only if it exists and is not empty; otherwise nothing is
                        // returned to JavaScript.
                        if (data==null) {
                            log.debug("resultData is null");
                            final File file = PtTools.getTempImageFile();
                            if (file.exists() && file.length()!=0) {
                                fileToDelete = file;
                                filename = file.getName();
                                uri = Uri.parse("file://" + file.getAbsolutePath());
                                log.debug("data uri: " + uri.toString());
                            } else {
                                // if data uri is null and the file is not valid, return
                                log.error("processActivityResultData INTENT_REQUEST_CODE_GET_FILE: no valid result data found and file is empty");
                                return;
                            }
                        } else {
                            if (data.getData() != null) {
                                uri = data.getData();
                                final File file = PtTools.getTempImageFile();
                                if (uri.compareTo(Uri.parse(file.getAbsolutePath())) == 0) {
                                    log.debug("overriding uri: " + uri);
                                    fileToDelete = file;
                                    uri = Uri.parse("file://" + file.getAbsolutePath());
                                }
                            } else {
                                // A result intent without a URI falls back to the temp image file;
                                // failing that, a Bitmap in the "data" extra is inserted into the
                                // MediaStore, and the temp file is still preferred if it now
                                // exists.
                                final File file = PtTools.getTempImageFile();
                                if (file.exists() && file.length()>0) {
                                    uri = Uri.parse("file://" + file.getAbsolutePath());
                                    fileToDelete = file;
                                } else {
                                    // if data uri is null and the file is not valid, return
                                    if (data.getExtras().get("data") == null) {
                                        log.error("processActivityResultData INTENT_REQUEST_CODE_GET_FILE: no valid result data found");
                                        return;
                                    }
                                    Object obj = data.getExtras().get("data");
                                    if (!(obj instanceof Bitmap)) {
                                        log.error("processActivityResultData INTENT_REQUEST_CODE_GET_FILE: extras-data of unexpected type");
                                        return;
                                    }
                                    Bitmap bp = (Bitmap) obj;
                                    uri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bp, "temp", null));
                                    final File newFile = PtTools.getTempImageFile();
                                    if (newFile.exists() && newFile.length()>0) {
                                        fileToDelete = newFile;
                                        uri = Uri.parse("file://" + newFile.getAbsolutePath());
                                    }
                                }
                            }
                            log.debug("data uri: " + uri.toString());

                            // The name sent to JavaScript: for file URIs or URIs without a scheme
                            // it is the last path segment; for content URIs it is read from the
                            // provider, trying the _data column before _display_name and keeping
                            // "unnamed_content" if neither is usable. The temp-file case above
                            // already set the file's own name.
                            if (uri.getScheme() == null) {
                                filename = uri.getLastPathSegment();
                            } else if (uri.getScheme().equals("file")) {
                                // just use last path segment
                                filename = uri.getLastPathSegment();
                            } else if (uri.getScheme().equals("content")) {
                                filename = "unnamed_content";
                                // query the content resolver for the name
                                Cursor c = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                                if (c != null) {
                                    try {
                                        if (c.moveToFirst()) {
                                            int columnData = c.getColumnIndex("_data");
                                            if (columnData >= 0 && (!c.isNull(columnData))) {
                                                filename = c.getString(columnData);
                                            } else {
                                                int columnDisplayname = c.getColumnIndex("_display_name");
                                                if (columnDisplayname >= 0) {
                                                    filename = c.getString(columnDisplayname);
                                                }
                                            }
                                        }
                                    } finally {
                                        // The cursor is closed in finally, so it is released even
                                        // when a column read throws.
                                        c.close();
                                    }
                                }
                            }
                        }
                        log.debug("Filename: " + filename);

                        // we can not transfer streams directly to JS function, so read bytes into buffer and pass that buffer to web.
                        InputStream in = this.getContentResolver().openInputStream(uri);
                        // The stream is copied in 16 KiB chunks; the limit is checked after each
                        // chunk, so reading stops once the buffer passes maxFileSizeBytes.
                        // Example: with a limit of 5,000,000 bytes, 305 chunks give 4,997,120
                        // bytes and the 306th gives 5,013,504, which ends reading. With a limit of
                        // 0, any non-empty file counts as too large.
                        byte[] buffer = new byte[16*1024];
                        // the file size is limited by maxFileSizeBytes of the request

                        boolean bufferFull = false;
                        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                        try {
                            int bytesRead = 0;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                bufferStream.write(buffer, 0, bytesRead);
                                // break reading in case of a limit
                                if (bufferStream.size() > mLastRequestGetFile.maxFileSizeBytes) {
                                    bufferFull = true;
                                    break;
                                }
                            }
                        } catch (IOException ex) {
                            log.error(ex.getMessage(), ex);
                            throw ex;
                        } finally {
                            // The stream is closed and the temp file deleted whether reading
                            // succeeds, throws or stops at the limit.
                            in.close();
                            if (fileToDelete != null) {
                                try {
                                    log.warn("Deleting fileToDelete");
                                    fileToDelete.delete();
                                } catch (Exception e) {
                                    log.error("could not delete fileToDelete: " + e.getMessage());
                                }
                            }
                        }

                        // The limit is shown in whole megabytes, for example 5,000,000 / 1024 /
                        // 1024 = 4.77, rounded to "5"; nothing is returned to JavaScript in this
                        // case.
                        if (bufferFull) {
                            // we have a file that is too large
                            String message = String.format(getString(R.string.fileTooLarge), String.valueOf(Math.round(mLastRequestGetFile.maxFileSizeBytes / 1024.0 / 1024.0)));
                            PtTools.showErrorDialog(this, null, message, null);
                            log.warn(message + ": " + (bufferStream.size() / 1024.0 / 1024.0));
                            return;
                        }

                        log.debug("Read bytes: " + bufferStream.size());

                        // NO_WRAP yields a single line of Base64 that is about 4/3 the size of the
                        // bytes, and that string is later handed to JavaScript through
                        // getFileResult.
                        byte[] resultByteArray = bufferStream.toByteArray();
                        // perform Base64 encoding
                        String base64Content = new String(Base64.encode(resultByteArray, Base64.NO_WRAP));

                        bufferStream.close();

                        // pass result to js callback
                        returnFileToJs(filename, base64Content);

                    } else {
                        // RESULT NOT OK
                        log.error("processActivityResultData INTENT_REQUEST_CODE_GET_FILE: NOT OK: " + this.activityResult.result.getResultCode());
                    }

                    break;
                }
                case INTENT_REQUEST_CODE_READ_CONTACTS: {
                    if (this.activityResult.result.getResultCode() == Activity.RESULT_OK) {
                        log.debug("onActivityResult INTENT_REQUEST_CODE_READ_CONTACTS: OK");

                        // The contacts activity writes its JSON to a private file and returns the
                        // file name; it is read fully as UTF-8 in 16384-character chunks and then
                        // deleted.
                        String contactsFileName = this.activityResult.result.getResultData().getStringExtra("contacts_filename");
                        BufferedReader inputReader = new BufferedReader(new InputStreamReader(openFileInput(contactsFileName), StandardCharsets.UTF_8));
                        StringBuilder sb= new StringBuilder();
                        int cnt;
                        char[] inputBuffer= new char[16384];

                        while ((cnt = inputReader.read(inputBuffer)) > 0) {
                            sb.append(new String(inputBuffer, 0, cnt));
                        }
                        String contactsJson = sb.toString();
                        inputReader.close();

                        // delete temp file
                        deleteFile(contactsFileName);

                        // The callback and calling URL are taken back from the result extras,
                        // which permissionsRequiredGetContacts put into the launching intent, so
                        // they survive even if this activity was recreated meanwhile.
                        mLastRequestGetContacts.calledFromUrl = this.activityResult.result.getResultData().getStringExtra("call_url");
                        mLastRequestGetContacts.javascriptCallback = this.activityResult.result.getResultData().getStringExtra("javascript_callback");

                        // pass result to js callback
                        returnContactsToJs(contactsJson);

                    } else {
                        // RESULT NOT OK
                        log.error("processActivityResultData INTENT_REQUEST_CODE_READ_CONTACTS: NOT OK");
                    }

                    break;
                }
                case INTENT_REQUEST_CODE_SHOW_SETTINGS: {
                    log.debug("onActivityResult INTENT_REQUEST_CODE_SHOW_SETTINGS");

                    // Returning from settings closes the menu and reloads the start page if the
                    // server settings changed.
                    drawerLayout.closeDrawer(leftDrawer);
                    handleAlternativeServer();

                    break;
                }
                case PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_GET_CONTACTS: {
                    log.debug("onActivityResult INTENT_REQUEST_CODE_APPSETTINGSDIALOG_GET_CONTACTS");
                    // After the user returns from the system app settings, the permission is
                    // checked again: with it, the contacts request goes on; without it, JavaScript
                    // gets an empty result.
                    if (hasContactsPermission()) {
                        // go on with requiredContacts
                        permissionsRequiredGetContacts();
                    } else {
                        // return empty contacts
                        returnEmptyContacts();
                    }
                    break;
                }
                case PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_DOWNLOAD_FILE: {
                    log.debug("onActivityResult INTENT_REQUEST_CODE_APPSETTINGSDIALOG_DOWNLOAD_FILE");
                    // The stored download is retried only if storage access is now granted;
                    // otherwise nothing else happens.
                    if (hasStoragePermission()) {
                        permissionsRequiredDownloadFile();
                    }
                    break;
                }
                case PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_GEOLOCATION: {
                    log.debug("onActivityResult INTENT_REQUEST_CODE_APPSETTINGSDIALOG_GEOLOCATION");
                    // Geolocation is granted through the normal path if location access is now
                    // allowed; otherwise the waiting WebView callback is denied and cleared.
                    if (hasLocationPermission()) {
                        // go on with required permissionsRequiredGeolocation
                        permissionsRequiredGeolocation();
                    } else {
                        if (mLastRequestGeolocation.callback != null) {
                            // the user did not grant the permission via the app settings screen
                            mLastRequestGeolocation.callback.invoke(mLastRequestGeolocation.origin, false, false);
                            mLastRequestGeolocation.callback = null;
                            mLastRequestGeolocation.origin = null;
                        }
                    }

                    break;
                }
                case PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_ASK_FOR_USER_PROFILE_DATA: {
                    log.debug("onActivityResult INTENT_REQUEST_CODE_APPSETTINGSDIALOG_ASK_FOR_USER_PROFILE_DATA");
                    // Profile data is optional, so the start URL task runs after a return from
                    // settings whether or not the permissions were granted.
                    this.startUrlAsyncTask();
                    break;
                }
                default: {
                    log.error("processActivityResultData: unexpected resultCode: " + this.activityResult.result.getResultCode());
                }
            }
        } catch (Exception e) {
            log.error("processActivityResultData: " + e.getMessage(), e);
        } finally {
            this.activityResult = null;
        }

    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> perms) {
        log.info("onPermissionsDenied:" + requestCode + ":" + perms);
        if (requestCode == PERMISSION_REQUEST_CODE_READ_CONTACTS) {
            // Permanently denied: an AppSettingsDialog is shown whose request code brings the
            // user's return into processActivityResultData. Denied once: the request ends with an
            // empty contacts result.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                // User has denied permission and checked never ask again.
                // show a dialog, which leads to the app settings.
                AppSettingsDialog dialog = new AppSettingsDialog.Builder(this)
                        .setTitle(R.string.permissionDeniedTitle)
                        .setRationale(R.string.permissionDeniedRationale)
                        .setPositiveButton(R.string.openSettingsButton)
                        .setNegativeButton(android.R.string.cancel)
                        .setRequestCode(PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_GET_CONTACTS)
                        .setThemeResId(R.style.SettingsDialogTheme)
                        .build();
                dialog.show();
            } else {
                // return empty contact result
                returnEmptyContacts();
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_WRITE_STORAGE) {
            // The right drawer is closed for any denial; only a permanent one offers the app
            // settings, and the download is otherwise dropped.
            closeRightDrawer();
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                // User has denied permission and checked never ask again.
                // show a dialog, which leads to the app settings.
                AppSettingsDialog dialog = new AppSettingsDialog.Builder(this)
                        .setTitle(R.string.permissionDeniedTitle)
                        .setRationale(R.string.permissionDeniedRationale)
                        .setPositiveButton(R.string.openSettingsButton)
                        .setNegativeButton(android.R.string.cancel)
                        .setRequestCode(PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_DOWNLOAD_FILE)
                        .setThemeResId(R.style.SettingsDialogTheme)
                        .build();
                dialog.show();
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_ACCESS_LOCATION) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog dialog = new AppSettingsDialog.Builder(this)
                        .setTitle(R.string.permissionDeniedTitle)
                        .setRationale(R.string.permissionDeniedRationale)
                        .setPositiveButton(R.string.openSettingsButton)
                        .setNegativeButton(android.R.string.cancel)
                        .setRequestCode(PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_GEOLOCATION)
                        .setThemeResId(R.style.SettingsDialogTheme)
                        .build();
                dialog.show();

            } else {
                // A plain denial answers the WebView's geolocation request with false, and the
                // callback is cleared so it is never invoked twice.
                if (mLastRequestGeolocation.callback != null) {
                    // deny the geolocation request
                    mLastRequestGeolocation.callback.invoke(mLastRequestGeolocation.origin, false, false);
                    mLastRequestGeolocation.callback = null;
                    mLastRequestGeolocation.origin = null;
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_ASK_FOR_USER_PROFILE_DATA) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog dialog = new AppSettingsDialog.Builder(this)
                        .setTitle(R.string.permissionDeniedTitle)
                        .setRationale(R.string.permissionDeniedRationale)
                        .setPositiveButton(R.string.openSettingsButton)
                        .setNegativeButton(android.R.string.cancel)
                        .setRequestCode(PERMISSION_REQUEST_CODE_APPSETTINGSDIALOG_ASK_FOR_USER_PROFILE_DATA)
                        .setThemeResId(R.style.SettingsDialogTheme)
                        .build();
                dialog.show();
            } else {
                // continue execution of pending start url request
                this.startUrlAsyncTask();
            }
        } else {
            log.warn("Unhandled PtMainActivity.onPermissionsDenied for requestCode: " + requestCode);
        }
    }

    /**
     * Boxed Boolean read by the bridge methods; written by onCreate, onResume and onStop.
     */
    private Boolean mActivityIsReady = false;

    private void returnContactsToJs(String contactsJson) {
        log.info("returnFromJavaScriptGetContacts: " + mLastRequestGetContacts.javascriptCallback);
        // Each GetContactsState delivers at most once: the processed flag blocks late calls, such
        // as a rationale denial after a result was already sent, and getContacts creates a fresh
        // state with processed false.
        if(mLastRequestGetContacts.processed) {
            // call has already been processed. ignore any further calls
            return;
        }
        
        mLastRequestGetContacts.processed = true;

        // The JSON is stored in the state and the page callback fetches it through
        // getContactsResult instead of having it embedded in the javascript: URL. It is called
        // only if the WebView still shows the URL the request came from, compared ignoring case.
        if (mLastRequestGetContacts.javascriptCallback != null && !mLastRequestGetContacts.javascriptCallback.isEmpty()) {
            mLastRequestGetContacts.result = contactsJson;
            if (webView.getUrl().equalsIgnoreCase(mLastRequestGetContacts.calledFromUrl)) {
                webView.loadUrl("javascript:" + mLastRequestGetContacts.javascriptCallback + "(window.ptAndroidInterface.getContactsResult());");
            } else {
                // drop the result if url does not matches anymore
                log.warn("returnFromJavaScriptGetContacts call_url changed: '" + mLastRequestGetContacts.calledFromUrl + "'. Current Url: '" + webView
                        .getUrl() + "'. GetContacts-Javascript callback will not be called. Results are dropped.");
            }
        } else {
            log.error("returnFromJavaScriptGetContacts: Javascript callback not set");
        }
        // we should make sure that the variables for the contacts javascript function
        // are cleared
        mLastRequestGetContacts.calledFromUrl = null;
        mLastRequestGetContacts.javascriptCallback = null;
    }

    private void returnEmptyContacts(){
        log.info("returnFromJavaScriptGetContactsEmpty: " + mLastRequestGetContacts.javascriptCallback);
        // An empty JSON object stands for no contacts, for a denied permission as well as a
        // cancelled rationale.
        String contactsJson = "{}";
        //pass the result to the callee (java script)
        returnContactsToJs(contactsJson);
    }

    private void returnFileToJs(final String fileName, String result) {
        log.info("returnFromJavaScriptGetFile");

        // The callback reads the name and the Base64 data through two getters, each of which
        // clears its field once read; delivery again requires the WebView to still show the
        // calling URL.
        if (mLastRequestGetFile.javascriptCallback != null && !mLastRequestGetFile.javascriptCallback.isEmpty()) {
            mLastRequestGetFile.resultFileName = fileName;
            mLastRequestGetFile.resultFile = result;
            final String urlString = "javascript:" + mLastRequestGetFile.javascriptCallback + "(window.ptAndroidInterface.getFileNameResult(), window.ptAndroidInterface.getFileResult());";
            if (webView.getUrl().equalsIgnoreCase(mLastRequestGetFile.calledFromUrl)) {
                webView.loadUrl(urlString);
            } else {
                // drop the result if url does not matches anymore
                log.warn("returnFromJavaScriptGetFile mLastJavascriptGetFileUrl changed: '" + mLastRequestGetFile.calledFromUrl + "'. Current Url: "
                        + "'" + webView.getUrl() + "'. GetFile-Javascript callback will not be called. Results are dropped.");
            }
        } else {
            log.error("returnFromJavaScriptGetFile: Javascript callback not set");
        }
        // we should make sure that the variables for the file javascript function
        // are cleared
        mLastRequestGetFile.calledFromUrl = null;
        mLastRequestGetFile.javascriptCallback = null;
        mLastRequestGetFile.maxFileSizeBytes = 0;
    }

    public void loadUrlInWebView(String url) {
        log.debug("LoadUrlInWebView " + System.identityHashCode(webView) + ": " + url);
        // All main-WebView navigation in this class goes through here or through
        // loadUrlInWebViewHelp for the help view.
        webView.loadUrl(url);
    }

    public void loadUrlInWebViewHelp(String url) {
        log.debug("LoadUrlInWebViewHelp" + System.identityHashCode(webViewHelp) + ": " + url);
        webViewHelp.loadUrl(url);
    }

    /**
     * An on-UI-thread handler that can be used to run code in the future on the UI thread
     */
    Handler uiHandler = new Handler();

    private void showExitDialog() {
        // The user hit the back button at the root document of the WebView.
        // So we ask the user if s/he wants to exit the app.

        // flush the cookies before exiting the application
        CookieManager.getInstance().flush();

        new AlertDialog.Builder(PtMainActivity.this)
                .setTitle("")
                .setMessage(R.string.exitMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // finish current activity and terminate app
                        moveTaskToBack(true);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                    }
                }

        ).create().show();
    }

    /**
     * Rebuilds the drawer menu if the debug menu is active.
     */
    private void updateDebugMenu(Boolean isUserPrefClick) {
        // With an active status, the full menu is built and the debug bridge added, and a toast
        // appears only for label clicks; with status above 105 but not active, the menu is rebuilt
        // and the bridge removed; otherwise nothing changes. A newly added JavaScript interface
        // becomes visible to pages after the next page load.
        if (PtApplication.isActiveStatus()) {
            populateDrawerMenu();
            webView.addJavascriptInterface(new PtDebugInterface(), PtDebugInterface.JAVASCRIPT_INTERFACE_NAME);
            log.warn("DEBUG menu enabled");
            if (isUserPrefClick) {
                Toast.makeText(this, "DEBUG menu enabled", Toast.LENGTH_LONG).show();
            }
        } else if (PtApplication.status > 105) {
            populateDrawerMenu();
            webView.removeJavascriptInterface(PtDebugInterface.JAVASCRIPT_INTERFACE_NAME);
        }
    }
    
    /**
     * The Item Click Listener of the drawer menu.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Menu entries are told apart by the integer resources that populateDrawerMenu
            // assigned, so both places must use the same resource ids.
            drawerList.setItemChecked(position, true);

            MenuItem m = (MenuItem) parent.getItemAtPosition(position);

            if (m.itemId == getResources().getInteger(R.integer.menuConfigureServer)) {
                // do nothing
            } else if (m.itemId == getResources().getInteger(R.integer.menuHome)) {
                // home
                loadStartUrl();
            } else if (m.itemId == getResources().getInteger(R.integer.menuReload)) {
                // reload. do only reload if currently displayed url is actually last url.
                // otherwise just navigate to last url.
                if (webView.getUrl() != null && webView.getUrl().equals(urlResolver.getUrl())) {
                    // Reload happens only when the WebView still shows the URL that urlResolver
                    // last recorded; otherwise, for example after a data: error page that was not
                    // recorded, the recorded URL is loaded instead.
                    log.debug("Reload: " + webView.getUrl());
                    webView.reload();
                } else {
                    log.debug("Navigate instead of Reload: " + urlResolver.getUrl());
                    loadUrlInWebView(urlResolver.getUrl());
                }
            } else if (m.itemId == getResources().getInteger(R.integer.menuFeedback)) {
                // FEEDBACK
                String jsSnippet = "javascript:"
                        + "try { if ((typeof window.ptAnywhereShowFeedback) == 'function') {  if (!window.ptAnywhereShowFeedback()) {window.ptAndroidInterface.onAnywhereShowFeedbackFailed(1, null);}  } else {  window.ptAndroidInterface.onAnywhereShowFeedbackFailed(0, null); }"
                        + "} catch (e) {var s = ''+e;window.ptAndroidInterface.onAnywhereShowFeedbackFailed(2, s);};";
                // The injected script asks the page to open its feedback; a missing function
                // reports code 0, a false return code 1 and a thrown error code 2 with its text,
                // all through onAnywhereShowFeedbackFailed.
                webView.loadUrl(jsSnippet);
            } else if (m.itemId == getResources().getInteger(R.integer.menuAbout)) {
                // ABOUT
                AboutDialog aboutDialog = new AboutDialog(PtMainActivity.this);
                aboutDialog.show();
            } else if (m.itemId == getResources().getInteger(R.integer.menuExit)) {
                // EXIT
                showExitDialog();
            } else if (m.itemId == getResources().getInteger(R.integer.menuSectionMain)) {
                // section header, nothing to do
            } else if (m.itemId == getResources().getInteger(R.integer.menuHelp)) {
                // open help in right drawer
                drawerLayout.closeDrawer(leftDrawer);
                // Returns early because the left drawer is already closed and the right drawer
                // requested; the closeDrawer call at the end is skipped.
                openRightDrawer();
                return;
            } else if (m.itemId == getResources().getInteger(R.integer.menuClearCache)) {
                // clear cache
                final List<Integer> selected = new ArrayList<>();

                // initial checked state for our three options -> only the first item is selected
                final boolean[] itemsChecked = new boolean[]{true, false, false};

                // selected starts as a copy of the preselected options (only option 0) and is then
                // updated by each checkbox change, so it always matches the boxes that are ticked.
                for (int i = 0; i < itemsChecked.length; i++) {
                    if (itemsChecked[i]) {
                        selected.add(i);
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PtMainActivity.this);

                builder.setTitle(R.string.titleClearCache)
                        .setMultiChoiceItems(R.array.clearDataOptions, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                if (isChecked) {
                                    selected.add(which);
                                } else if (selected.contains(which)) {
                                    selected.remove(Integer.valueOf(which));
                                }
                            }
                        })
                        .setPositiveButton(R.string.clearDataButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Option 0 clears both WebView caches, option 1 all cookies,
                                // option 2 form data and stored passwords; the toast appears only
                                // if at least one option was chosen.
                                boolean canClear = false;

                                // cache
                                if (selected.contains(0)) {
                                    canClear = true;
                                    log.debug("clearCache");
                                    webView.clearCache(true);
                                    webViewHelp.clearCache(true);
                                }

                                // cookies
                                if (selected.contains(1)) {
                                    canClear = true;
                                    log.debug("removeAllCookie");
                                    CookieManager.getInstance().removeAllCookie();
                                    CookieManager.getInstance().flush();
                                }

                                // form data and passwords
                                if (selected.contains(2)) {
                                    canClear = true;
                                    log.debug("clearFormData");
                                    webView.clearFormData();
                                    webViewHelp.clearFormData();
                                    WebViewDatabase dbm = WebViewDatabase.getInstance(PtMainActivity.this);
                                    dbm.clearFormData();
                                    dbm.clearHttpAuthUsernamePassword();
                                    dbm.clearUsernamePassword();
                                }

                                if (canClear) {
                                    Toast.makeText(view.getContext(), R.string.cacheCleared, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

            } else if (m.itemId == getResources().getInteger(R.integer.menuSettings)) {
                // change settings
                Intent intent = new Intent(PtMainActivity.this, PtSettingsActivity.class);
                startActivityForResult(intent, INTENT_REQUEST_CODE_SHOW_SETTINGS);
            } else if (m.itemId == getResources().getInteger(R.integer.menuSectionSecond)) {
                // section header, nothing to do
            } else if (m.itemId == getResources().getInteger(R.integer.menuStartPage)) {
                // load local start url
                loadUrlInWebView("file:///android_asset/start.html");
            } else if (m.itemId == getResources().getInteger(R.integer.menuReset)) {
                // recreate both webviews
                destroyHelpWebView();
                // Reset destroys the help view first, then rebuilds the main WebView as a new
                // instance with new clients, and finally builds a new help view.
                initializeWebView(true);
                recreateWebViewHelp();
            } else {
                // Any id not matched above is logged and shown in a toast so a missing menu
                // mapping can be noticed.
                String message = "Unconfigured item im Menu with tag: " + m.itemId + " on position: " + position;
                log.error("DrawerItemClickListener: " + message);
                Toast.makeText(PtApplication.instance, message, Toast.LENGTH_LONG).show();
            }

            drawerLayout.closeDrawer(leftDrawer);
        }
    }
    
    private void handleAlternativeServer() {
        log.debug("HandleAlternativeServer");
        // to prevent unnecessary reload
        if (PtPreferences.alternativeServerSettingsChanged) {
            log.debug("HandleAlternativeServer: sAlternativeServerSettingsChanged");
            this.webViewClient.markForReload(true);
            this.loadStartUrl();

            // reset the change flag for alternative Server Settings
            PtPreferences.alternativeServerSettingsChanged = false;
        }
        
    }

    /**
     * Populates the drawerAdapter to use for drawer events.
     * 
     * The advanced features are only added for debug builds or an active debug status.
     */
    private void populateDrawerMenu() {
        
        // clear all entries
        drawerAdapter.clear();

        // The adapter is cleared first so repeated calls from updateDebugMenu never duplicate
        // entries; the order of the addItem calls sets the menu order, and each id must match a
        // branch in DrawerItemClickListener.
        drawerAdapter.addItem(getResources().getInteger(R.integer.menuHome), R.string.titleHome, R.drawable.ic_home);
        drawerAdapter.addItem(getResources().getInteger(R.integer.menuReload), R.string.titleReload, R.drawable.ic_reload);
        drawerAdapter.addItem(getResources().getInteger(R.integer.menuFeedback), R.string.titleFeedbackAnywhere, android.R.drawable.ic_dialog_email);

        drawerAdapter.addItem(getResources().getInteger(R.integer.menuAbout), R.string.titleAbout, android.R.drawable.ic_menu_info_details);
        drawerAdapter.addItem(getResources().getInteger(R.integer.menuExit), R.string.titleExit, R.drawable.ic_exit);

        // hidden development features from here on ...

        if (PtApplication.isDebugBuild() || PtApplication.isActiveStatus()) {
            drawerAdapter.addSection(getResources().getInteger(R.integer.menuSectionMain), R.string.titleSectionMain);

            drawerAdapter.addItem(getResources().getInteger(R.integer.menuClearCache), R.string.titleClearCache, android.R.drawable.ic_menu_delete);
            drawerAdapter.addItem(getResources().getInteger(R.integer.menuHelp), R.string.titleHelp, android.R.drawable.ic_menu_help);
            drawerAdapter.addItem(getResources().getInteger(R.integer.menuSettings), R.string.titleSettings, android.R.drawable.ic_menu_preferences);

            drawerAdapter.addSection(getResources().getInteger(R.integer.menuSectionSecond), R.string.titleSectionSecond);

            drawerAdapter.addItem(getResources().getInteger(R.integer.menuStartPage), R.string.titleStartPage, android.R.drawable.ic_dialog_alert);
            drawerAdapter.addItem(getResources().getInteger(R.integer.menuReset), R.string.titleReset, android.R.drawable.ic_dialog_alert);
        }
    }
    
    /**
     * Each field is replaced by a new state object for every new request; getFile and getContacts
     * record webView.getUrl() at request time so the result can only go back to the same page.
     */
    private GetContactsState mLastRequestGetContacts = new GetContactsState();
    private GetFileState mLastRequestGetFile = new GetFileState();
    private DownloadFileState mLastRequestDownloadFile = new DownloadFileState();
    public GeolocationState mLastRequestGeolocation = new GeolocationState();

    /**
     * Callbacks of the WebViewClients
     */
    private final PtWebViewClient.WebViewCallbacks webViewCallbacks = new PtWebViewClient.WebViewCallbacks() {

        @Override
        public void onWebViewError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors from hosts equal to the configured or the default server host, compared
            // ignoring case, are ignored; all other errors, including URLs without a host, show
            // the panel with an online or offline message.
            log.debug("onWebViewError listener .... showing ConnectionError UI: " + failingUrl);
            // we should ignore special server files here
            Uri currentUri = Uri.parse(failingUrl);
            String currentHost = currentUri.getHost();
            if (currentHost != null) {
                currentHost = currentHost.toLowerCase();
                if (currentHost.equalsIgnoreCase(PtApplication.getServerUri().getHost())) {
                    // ignore server connection error
                    return;
                } else if (currentHost.equalsIgnoreCase(PtApplication.defaultServerUri.getHost())) {
                    // ignore server connection error
                    return;
                }
            }
            // any other WebView error -> show a ConnectionError panel to the user
            if (NetworkState.connected) {
                showConnectionError(getResources().getString(R.string.connectionErrorOnline), description);
            } else {
                showConnectionError(getResources().getString(R.string.connectionErrorOffline), "");
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            log.debug("onPageStarted listener .... " + PtTools.truncateWithEllipsis(url, 100)); //mask the post data
            // data:text/html pages are never recorded, so retry and Reload always aim at a real
            // URL; a help page that starts loading also opens the right drawer.
            if (view == webView) {
                if (!url.startsWith("data:text/html;")) {
                    // set the URL for the UI resolver
                    urlResolver.setUrl(url);
                }
            } else {
                // for help pages, we open the right drawer, but not if the url is a data uri
                if (!url.startsWith("data:text/html;")) {
                    // open the right drawer, if it is not open already
                    openRightDrawer();
                    urlResolver.setHelpUrl(url);
                }
            }
        }

        @Override
        public void onHideConnectionError(WebView view, String url) {
            // The details are hidden before the panel, which also opens a right drawer held back
            // by the error.
            log.debug("onHideConnectionError .... hiding ConnectionError UI: " + url);
            hideConnectionErrorDetails();
            hideConnectionErrorPanel();
        }

        @Override
        public void onDownloadExternalFile(String url) {
            log.debug("onDownloadExternalFile .... " + url);
            // The file name is the path query parameter with everything up to its last slash
            // removed, for example path=/docs/2/report.pdf gives report.pdf; the content
            // disposition is built from it and the MIME type is left null.
            String fileName = Uri.parse(url).getQueryParameter("path").replaceAll(".*/", "");
            String contentDisposition = "attachment; filename = " + fileName;
            mLastRequestDownloadFile = new DownloadFileState(new DownloadInfo(url, contentDisposition, null));
            permissionsRequiredDownloadFile();
        }

    };

	private void hideConnectionErrorDetails() {
        // Besides hiding the details, this is the place where a right drawer that was held back by
        // an error gets opened.
        if (connectionErrorDetails.getVisibility() == View.VISIBLE) {
            connectionErrorDetails.setVisibility(View.GONE);
        }
        if (rightDrawerPending) {
            rightDrawerPending = false;
            openRightDrawer();
        }
    }
    
    private void hideConnectionErrorPanel() {
        if (connectionErrorPanel.getVisibility() == View.VISIBLE) {
            connectionErrorPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the code and data in an Instrumentation.ActivityResult just to carry them from
     * onActivityResult to onResume.
     */
    private static class ActivityResultHolder {
        final int requestCode;
        final Instrumentation.ActivityResult result;

        public ActivityResultHolder(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.result = new Instrumentation.ActivityResult(resultCode, data);
        }
    }

    private static class GetContactsState {
        /**
         * Starts false, and returnContactsToJs sets it the first time a result is delivered.
         */
        Boolean processed = false;
        String calledFromUrl;

        public GetContactsState() {
        }

        /**
         * Keys are the given name plus a suffix, for example "mLastRequestGetContacts.mProcessed",
         * matching saveToBundle.
         */
        public void restoreFromBundle(String name, Bundle savedInstanceState) {
            javascriptCallback = savedInstanceState.getString(name + ".mJavaScriptCallback", null);
            calledFromUrl = savedInstanceState.getString(name + ".mCalledFromUrl", null);
            processed = savedInstanceState.getBoolean(name + ".mProcessed", false);
            result = savedInstanceState.getString(name + ".mResult", null);
        }

        public void saveToBundle(String name, Bundle outState) {
            outState.putString(name + ".mJavaScriptCallback", javascriptCallback);
            outState.putString(name + ".mCalledFromUrl", calledFromUrl);
            outState.putBoolean(name + ".mProcessed", processed);
            outState.putString(name + ".mResult", result);
        }

        public GetContactsState(String javaScriptCallback, String calledFromUrl) {
            this();
            this.calledFromUrl = calledFromUrl;
            this.javascriptCallback = javaScriptCallback;
        }

        String javascriptCallback;
        String result;
    }

    private static class GetFileState {
        String calledFromUrl;

        public GetFileState() {
        }

        /**
         * Restores the same five fields saveToBundle writes, including the pending Base64 result
         * and its file name; a missing limit becomes 0.
         */
        public void restoreFromBundle(String name, Bundle savedInstanceState) {
            javascriptCallback = savedInstanceState.getString(name + ".mJavaScriptCallback", null);
            calledFromUrl = savedInstanceState.getString(name + ".mCalledFromUrl", null);
            maxFileSizeBytes = savedInstanceState.getInt(name + ".mMaxFileSizeBytes", 0);
            resultFileName = savedInstanceState.getString(name + ".mResultFileName", null);
            resultFile = savedInstanceState.getString(name + ".mResultFile", null);
        }

        public void saveToBundle(String name, Bundle outState) {
            outState.putString(name + ".mJavaScriptCallback", javascriptCallback);
            outState.putString(name + ".mCalledFromUrl", calledFromUrl);
            outState.putInt(name + ".mMaxFileSizeBytes", maxFileSizeBytes);
            outState.putString(name + ".mResultFileName", resultFileName);
            outState.putString(name + ".mResultFile", resultFile);
        }

        public GetFileState(String javaScriptCallback, String calledFromUrl, int fileSizeLimitBytes) {
            this();
            this.calledFromUrl = calledFromUrl;
            this.javascriptCallback = javaScriptCallback;
            this.maxFileSizeBytes = fileSizeLimitBytes;
        }

        String javascriptCallback;
        int maxFileSizeBytes;
        String resultFileName;
        String resultFile;
    }

    private static class DownloadFileState {
        public DownloadFileState() {
            // The default holds a DownloadInfo with only nulls, so restoreFromBundle always has an
            // object to fill.
            this(new DownloadInfo(null,null,null));
        }

        public void restoreFromBundle(String name, Bundle savedInstanceState) {
            // Delegates to DownloadInfo with the key prefix name + ".mDownloadFile".
            downloadFile.restoreFromBundle(name + ".mDownloadFile", savedInstanceState);
        }

        public void saveToBundle(String name, Bundle outState) {
            downloadFile.saveToBundle(name + ".mDownloadFile", outState);
        }

        public DownloadFileState(DownloadInfo downloadFile) {
            this.downloadFile = downloadFile;
        }

        final DownloadInfo downloadFile;
    }

    private static class GeolocationState {
        /**
         * The callback belongs to the live WebView and is never saved, so after recreation only
         * the origin comes back and the callback is null.
         */
        GeolocationPermissions.Callback callback;
        String origin;

        public GeolocationState() {
        }

        public void restoreFromBundle(String name, Bundle savedInstanceState) {
            origin = savedInstanceState.getString(name + ".mOrigin", null);
        }

        public void saveToBundle(String name, Bundle outState) {
            outState.putString(name + ".mOrigin", origin);
        }

        public GeolocationState(GeolocationPermissions.Callback callback, String origin) {
            this.callback = callback;
            this.origin = origin;
        }
    }

    private class PtAndroidInterface implements WebViewProgressListener {
        private final int ON_UPDATE_OFF = 0;
        private final int ON_UPDATE_RIGHT = 1;
        private final int ON_UPDATE_LEFT = 2;
        private final PtWebViewClient mWebViewClient;

        /**
         * mWebViewClient is null for the instances given to the clients, and only the instance
         * registered with JavaScript can run initUsername.
         */
        public PtAndroidInterface(PtWebViewClient webViewClient) {
            mWebViewClient = webViewClient;
        }
        
        /**
         * Called from the Javascript API; always returns true.
         */
        @JavascriptInterface
        public boolean canUseTouchEventsInButton() {
            return true;
        }

        @JavascriptInterface
        public void initUsername(final String username) {
            log.debug("PtAndroidInterface.initUsername called ... " + username);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The username is stored and the main client is marked for reload only while
                    // the activity is ready; calls made while stopped are dropped.
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.initUsername: mActivityIsReady == false");
                        return;
                    }

                    PtPreferences.setGarvivanUsername(username);

                    mWebViewClient.markForReload(true);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void setWebViewProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.setWebViewProgress: mActivityIsReady == false");
                        return;
                    }

                    // Progress of 100 or more hides the bottom bar after 25 ms, 0 to 99 shows it
                    // after 10 ms, and negative values are ignored; for example 30 shows it and a
                    // later 100 hides it.
                    if (progress >= 100) {
                        hideBottomBarDelayed(25);
                    } else if (progress >= 0) {
                        showBottomBarDelayed(10);
                    }
                }
            });
        }

        @JavascriptInterface
        public int version() {
            return 2;
        }

        /**
         * Initiates the Web Print process to enable printing.
         */
        @JavascriptInterface
        public void print() {
            log.debug("PtAndroidInterface.print called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Prints the main WebView's current page through the system PrintManager, with
                    // names taken from string resources.
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.print: mActivityIsReady == false");
                        return;
                    }

                    log.debug("Printing contents of the webview ...");
                    // Get a PrintManager instance
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    // Get a print adapter instance
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(getString(R.string.printDocumentName));
                    // set the name of the job
                    printManager.print(getString(R.string.printJobName), printAdapter, null);
                }
            });
        }

        /**
         * Lets the user pick a file of the accepted types and passes it to the javascript callback.
         */
        @JavascriptInterface
        public void getFile(final String accept, final String javascriptCallback, final int maxFileSizeBytes) {
            log.debug("PtAndroidInterface.getFile called ...");
            log.debug("accept: " + accept);
            log.debug("callback: " + javascriptCallback);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The request state is replaced before any picker appears, so the result goes
                    // to this callback and must come back while the WebView still shows the
                    // current URL.
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.getFile: mActivityIsReady == false");
                        return;
                    }

                    mLastRequestGetFile = new GetFileState(javascriptCallback, webView.getUrl(), maxFileSizeBytes);

                    final MimeTypeMap mime = MimeTypeMap.getSingleton();

                    String[] acceptContentType = accept.split(",");

                    // add (handle) default accept value
                    if (accept.isEmpty()) {
                        acceptContentType = new String[]{"*/*"};
                    }
                    // maintain a list of unique Mimetypes
                    ArrayList<String> displayMimeTypes = new ArrayList<>(0);

                    // A string made only of commas splits into no parts and is then used whole as
                    // its single entry.
                    if (acceptContentType.length == 0) {
                        acceptContentType = new String[]{accept};
                    }

                    for (String type : acceptContentType) {
                        type = type.trim();
                        // an extension (like .docx) is mapped to its mime type if known
                        if (type.startsWith(".") && !type.contains("/")) {
                            String extensionName = type.substring(1);
                            if (mime.hasExtension(extensionName)) {
                                type = mime.getMimeTypeFromExtension(extensionName);
                            }
                        }
                        if (!displayMimeTypes.contains(type)) {
                            displayMimeTypes.add(type);
                        }
                    }

                    // in case we have only one mimetype, we start directly with the file chooser
                    if (displayMimeTypes.size() == 1) {
                        PtTools.startFilePicker(PtMainActivity.this, INTENT_REQUEST_CODE_GET_FILE, displayMimeTypes.get(0));
                    } else {
                        // show mime type chooser dialog
                        final MimeTypeDialogFragment mimeTypeDialog = MimeTypeDialogFragment.newInstance(displayMimeTypes, javascriptCallback, maxFileSizeBytes);

                        mimeTypeDialog.show(PtMainActivity.this.getSupportFragmentManager(), "FRAGMENT" + MimeTypeDialogFragment.class.toString());
                    }
                }
            });
        }

        @JavascriptInterface
        public String getFileNameResult() {
            log.debug("PtAndroidInterface.getFileNameResult called ... ");
            // Returns and clears the stored name, so a second call gets null; while the activity
            // is not ready it returns a fixed placeholder text instead of null.
            if (!mActivityIsReady) {
                log.warn("PtAndroidInterface.getFileNameResult: mActivityIsReady == false");
                return "<Activity is not ready>";
            }

            String fileResult = mLastRequestGetFile.resultFileName;
            // reset result once it has been consumed
            mLastRequestGetFile.resultFileName = null;
            return fileResult;
        }

        @JavascriptInterface
        public String getFileResult() {
            log.debug("PtAndroidInterface.getFileResult called ... ");
            // Returns and clears the stored Base64 data so it is handed out only once; while the
            // activity is not ready it returns null.
            if (!mActivityIsReady) {
                log.warn("PtAndroidInterface.getFileResult: mActivityIsReady == false");
                return null;
            }

            String fileResult = mLastRequestGetFile.resultFile;
            // reset result once it has been consumed
            mLastRequestGetFile.resultFile = null;
            return fileResult;
        }

        @JavascriptInterface
        public void getContacts(final String javaScriptCallback) {
            log.debug("PtAndroidInterface.getContacts called ...");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.getContacts: mActivityIsReady == false");
                        return;
                    }

                    // A fresh state with processed false is created before the permission flow, so
                    // an old processed flag cannot block this request.
                    mLastRequestGetContacts = new GetContactsState(javaScriptCallback, webView.getUrl());
                    permissionsRequiredGetContacts();
                }
            });

        }
        
        @JavascriptInterface
        public String getContactsResult() {
            log.debug("PtAndroidInterface.getContactsResult called ... ");
            // Returns and clears the stored JSON so it is handed out only once; while the activity
            // is not ready it returns null.
            if (!mActivityIsReady) {
                log.warn("PtAndroidInterface.getContactsResult: mActivityIsReady == false");
                return null;
            }

            String contactsResult = mLastRequestGetContacts.result;
            // reset result once it has been consumed
            mLastRequestGetContacts.result = null;
            return contactsResult;
        }

        @JavascriptInterface
        public void onXHRFailed() {
            log.debug("PtAndroidInterface.onXHRFailed called ...");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.onXHRFailed: mActivityIsReady == false");
                        return;
                    }
                    // Shows the online error without a description and then reports progress 100,
                    // which posts one more runnable that hides the bottom bar after 25 ms.
                    showConnectionError(getResources().getString(R.string.connectionErrorOnline), "");

                    // inject a final progress event to hide the bottom bar
                    setWebViewProgress(100);
                }
            });
        }

        /**
         * Called from the Javascript API when showing the feedback failed.
         */
        @JavascriptInterface
        public void onAnywhereShowFeedbackFailed(final int code, final String errorMessage) {
            log.debug("PtAndroidInterface.onAnywhereShowFeedbackFailed called ... " + code + " Message: " + errorMessage);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.onAnywhereShowFeedbackFailed: mActivityIsReady == false");
                        return;
                    }

                    // Codes 0 and 2 mark native feedback as pending, and it starts when the left
                    // drawer closes; code 1 only shows a toast that feedback is unavailable.
                    if (code == 0) {
                        // feedback is started when the left drawer is closed
                        feedbackPending = true;
                    } else if (code == 1) {
                        Toast.makeText(PtMainActivity.this, R.string.feedbackUnavailable, Toast.LENGTH_LONG).show();
                    } else {
                        feedbackPending = true;
                    }
                }
            });
        }

        @JavascriptInterface
        public void askForUserProfileDataV2() {
            log.debug("PtAndroidInterface.askForUserProfileData called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mActivityIsReady) {
                        log.warn("PtAndroidInterface.askForUserProfileData: mActivityIsReady == false");
                        return;
                    }
                    // we need the permissions !
                    permissionsRequiredAskForUserProfileData();
                }
            });
        }

    }

    /**
     * Set by onAnywhereShowFeedbackFailed and cleared by mDrawerListener when the left drawer
     * closes.
     */
    Boolean feedbackPending = false;
    /**
     * Implements a JavaScript debug interface
     */
    private class PtDebugInterface {

        /**
         * Name under which the debug bridge is added in initializeWebView and updateDebugMenu and
         * removed again there.
         */
        public static final String JAVASCRIPT_INTERFACE_NAME = "ptAndroidInterfaceDebug";

        @JavascriptInterface
        public void clearRollingDebugLogFiles() {
            log.debug("ptAndroidInterfaceDebug.clearRollingDebugLogFiles called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each debug call runs on the UI thread and turns any exception into a log
                    // entry and an error dialog instead of letting it escape.
                    String errMessage = null;
                    try {
                        LogManager.clearLogs();
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                        log.error("Error in clearRollingDebugLogFiles: " + errMessage);
                        PtTools.showErrorDialog(PtMainActivity.this, "Error", "Error in clearRollingDebugLogFiles: " + errMessage, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void initializeWebView(final boolean recreate) {
            log.debug("ptAndroidInterfaceDebug.initializeWebView called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMessage = null;
                    try {
                        // With recreate true this destroys the WebView whose page made the call
                        // and replaces it with a new instance.
                        PtMainActivity.this.initializeWebView(recreate);
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                        log.error("Error in initializeWebView: " + errMessage);
                        PtTools.showErrorDialog(PtMainActivity.this, "Error", "Error in initializeWebView: " + errMessage, null);
                    }
                }
            });
        }
        
        @JavascriptInterface
        public void likeThisApp() {
            log.debug("ptAndroidInterfaceDebug.likeThisApp called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMessage = null;
                    try {
                        ratingPrompt.show();
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                        log.error("Error in likeThisApp: " + errMessage);
                        PtTools.showErrorDialog(PtMainActivity.this, "Error", "Error in likeThisApp: " + errMessage, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void resetLikeThisApp() {
            log.debug("ptAndroidInterfaceDebug.resetLikeThisApp called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMessage = null;
                    try {
                        PtPreferences.resetLikeThisAppPrompt();
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                        log.error("Error in resetLikeThisApp: " + errMessage);
                        PtTools.showErrorDialog(PtMainActivity.this, "Error", "Error in resetLikeThisApp: " + errMessage, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showLog() {
            log.debug("ptAndroidInterfaceDebug.showLog called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMessage = null;
                    try {
                        // JSONObject quote
                        String contents = JSONObject.quote(TextUtils.htmlEncode(LogManager.getLogContents()));
                        webView.loadUrl("javascript:" + "document.body.innerHTML=" + contents + ";alert('log shown');");
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                        log.error("Error in showLog: " + errMessage);
                        PtTools.showErrorDialog(PtMainActivity.this, "Error", "Error in showLog: " + errMessage, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showUserProfile() {
            log.debug("ptAndroidInterfaceDebug.showUserProfile called ...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMessage = null;
                    try {
                        // JSONObject quote
                        String contents = UserProfileUtils.getUserProfile(PtMainActivity.this).toString();
                        webView.loadUrl("javascript:" + "document.body.innerHTML=" + JSONObject.quote(TextUtils.htmlEncode(contents)) + ";alert('User Profile shown');");
                    } catch (Exception e) {
                        errMessage = e.getMessage();
                        log.error("Error in showUserProfile: " + errMessage);
                        PtTools.showErrorDialog(PtMainActivity.this, "Error", "Error in showLog: " + errMessage, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void throwUnhandledException() {
            log.debug("ptAndroidInterfaceDebug.throwUnhandledException called ...");
            // The toast is shown at once; two seconds later a runnable on uiHandler throws an
            // OutOfMemoryError whose cause is the test exception, and nothing catches it on the UI
            // thread.
            Toast.makeText(PtMainActivity.this, "Going to throw an unhandled Exception in 2 Seconds ...", Toast.LENGTH_LONG).show();

            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    // nested causes for the stack trace
                    try {
                        throw new Exception("just testing exception stack trace");
                    } catch (Exception e) {
                        Error innerCase = new OutOfMemoryError("This exception was thrown and was not handled by purpose");
                        innerCase.initCause(e);
                        throw innerCase;
                    }
                }
            }, 2000);
        }

    }

    private final PtWebChromeClient.WebViewProvider WEB_VIEW_PROVIDER = new PtWebChromeClient.WebViewProvider() {
        @Override
        public synchronized WebView getWebView() {
            // Each call destroys the current help WebView and returns a newly built one; the
            // method is synchronized so two requests cannot overlap.
            return recreateWebViewHelp();
        }
    };

    @Override
    public void showGeolocationPrompt(String geolocationOrigin, GeolocationPermissions.Callback callback) {
        // The new request replaces the stored one, so an earlier callback that was never answered
        // is dropped without being invoked.
        mLastRequestGeolocation = new GeolocationState(callback, geolocationOrigin);
        permissionsRequiredGeolocation();
    }

    /**
     * Keeps the drawers consistent: while the right drawer is open the left one is locked closed
     * and the help view gets focus; when it closes, it is locked again, the left drawer is
     * unlocked, the main URL is recorded again in urlResolver and a fresh help WebView is built;
     * when the left drawer closes, pending feedback starts.
     */
    final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        
        @Override
        public void onDrawerOpened(View view) {
            if (view == rightDrawer) {
            
                log.debug("mDrawerListener opened Right");

                // keep the left drawer closed while the right drawer is open
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawer);
                try {
                    if (webViewHelp != null) {
                        // focus the help webview
                        webViewHelp.requestFocus();
                    }
                    
                } catch (Exception e) {
                    log.error("could not request focus: " + e.getMessage(), e);
                }
            } else if (view == leftDrawer) {
                log.debug("mDrawerListener opened Left");
            }
        }
        
        @Override
        public void onDrawerClosed(View view) {
            if (view == rightDrawer) {
                log.debug("mDrawerListener closed Right");
                
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawer);
                if (view == rightDrawer) {
                    // Records the main URL again through setUrl, the same call onPageStarted makes
                    // for main pages, after help pages were being recorded.
                    urlResolver.setUrl(urlResolver.getUrl());
                }

                // get a fresh help webview
                recreateWebViewHelp();
            } else if (view == leftDrawer) {
                log.debug("mDrawerListener closed Left");

                // start a pending feedback
                if (feedbackPending) {
                    feedbackPending = false;
                    // Feedback starts here, after the menu drawer has closed, rather than in the
                    // bridge call that requested it.
                    FeedbackSender.startFeedback(PtMainActivity.this);
                }
            }
        }
    };
    
    // *
    // * Activity Launcher for APP Updates
    // *
    
    private final ActivityResultLauncher<IntentSenderRequest> appUpdateLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    this::onAppUpdateResult);

    private void onAppUpdateResult(ActivityResult result) {
        // Only immediate updates are started, so a cancelled update ends the activity, while a
        // failed or unknown result is only logged and the app keeps running.
        if (result.getResultCode() == Activity.RESULT_OK) {
            log.debug("mAppUpdateActivityResultLauncher: RESULT_OK. The user has accepted the update.");
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            log.warn("mAppUpdateActivityResultLauncher: RESULT_CANCELED. The user has denied or cancelled the update. Quit the app.");
            finish();
        } else if (result.getResultCode() == RESULT_IN_APP_UPDATE_FAILED) {
            log.error("mAppUpdateActivityResultLauncher: RESULT_IN_APP_UPDATE_FAILED.  Some other error prevented either the user from providing consent or the update to proceed.");
        } else {
            log.error("mAppUpdateActivityResultLauncher: Unexpected result: " + result.getResultCode());
        }
    }

    /**
     * Resumes an update that is already in progress.
     * @param appUpdateInfo
     */
    private void handleImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        // Only an update that this app started and that is still in progress is resumed, using the
        // immediate flow again.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    appUpdateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
        }
    }

    /**
     * Starts an available update if its type is allowed.
     * @param appUpdateInfo
     */
    private void handleAvailableUpdate(AppUpdateInfo appUpdateInfo) {
        // The update starts only when one is available and the immediate type is allowed; other
        // update states and types are ignored.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        appUpdateLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
            }
        }
    }

    /**
     * Non-null while a task is running; onResult clears it and onDestroy cancels and clears it.
     */
    private SignupUtils.SignupUriTask startUrlTask;

    private void startUrlAsyncTask() {
        // Only one task runs at a time; a second call while one is running is logged and ignored,
        // which matters because several paths (grant, denial, rationale, settings return) all end
        // here.
        if (startUrlTask != null) {
            log.error("mStartUrlAsyncTask is already assigned. not launching again.");
        } else {
            log.info("starting mStartUrlAsyncTask");
            startUrlTask = new SignupUtils.SignupUriTask(PtMainActivity.this);
            startUrlTask.execute(PtMainActivity.this);
        }
    }

    @Override
    public void onResult(String uri) {
        // clear pending url state
        startUrlTask = null;

        log.debug("onCalculatedSignupUtilsDetermineAutomaticallyUrl: " + uri);
        loadUrlInWebView(uri);
    }

    @Override
    public void onProgress(Boolean showProgressIndicator) {
        // The bottom bar follows the task's progress with no delay, replacing any pending show or
        // hide.
        if (showProgressIndicator) {
            showBottomBarDelayed(0);
        } else {
            hideBottomBarDelayed(0);
        }

    }

    /**
     * Loads the start url, using an external intent uri if there is one
     */
    private void loadStartUrl() {
        String signupUrl;
        // An external URI from the intent is used once for SignupUtils.resolveUri and then
        // cleared; otherwise resolveUri gets null.
        if (UriChecks.isExternalUri(intentDataUri)) {
            signupUrl = SignupUtils.resolveUri(intentDataUri);
            // the external uri is consumed
            intentDataUri = null;
        } else {
            signupUrl = SignupUtils.resolveUri(null);
        }
        loadUrlInWebView(signupUrl);
    }

    /*
     * *************
     * PERMISSIONS
     * *************
     */

    //Get Contacts
    private String[] getContactsPermissions() {
        // Only the contacts permission itself; getProfilePermissions also includes it.
        return new String[] {
                READ_CONTACTS
        };
    }

    //File Access
    private String[] getStoragePermissions() {
        String[] PERMISSIONS_STORAGE;

        // Below API 33 (TIRAMISU) the classic external storage permissions are requested; from API
        // 33 on the granular image and video permissions are requested instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS_STORAGE = new String[] {
                    WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE
            };
        } else {
            // granular media permissions
            PERMISSIONS_STORAGE = new String[] {
                    READ_MEDIA_IMAGES,
                    READ_MEDIA_VIDEO
            };

        }

        return PERMISSIONS_STORAGE;
    }

    //Geo Location
    private String[] getLocationPermissions() {
        return new String[] {
                ACCESS_COARSE_LOCATION,
                ACCESS_FINE_LOCATION
        };
    }

    // Profile data
    private String[] getProfilePermissions() {
        // Counts as granted only when all four are granted; EasyPermissions.hasPermissions checks
        // every entry.
        return new String[] {
                ACCESS_COARSE_LOCATION,
                ACCESS_FINE_LOCATION,
                GET_ACCOUNTS,
                READ_CONTACTS
        };
    }

    /*
        CHECK PERMISSION METHODS
     */

    private boolean hasProfilePermissions() {
        // The has* helpers are used both before a request and after a return from app settings.
        return EasyPermissions.hasPermissions(this, getProfilePermissions());
    }

    private boolean hasContactsPermission() {
        return EasyPermissions.hasPermissions(this, getContactsPermissions());
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, getStoragePermissions());
    }

    private boolean hasLocationPermission() {
        return EasyPermissions.hasPermissions(this, getLocationPermissions());
    }

    /**
     * Opens the DownloadManager Request
     */
    private void startDownload(final DownloadInfo mediaEntry) {
        // Builds the DownloadManager request from the stored DownloadInfo, shown with a
        // notification that stays visible after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaEntry.url));
        request.setDescription("Download requested by garvivan: " + mediaEntry.url);

        String filename = mediaEntry.getFileName();
        request.setTitle(filename);

        // explicit mimeType for the target file
        request.setMimeType(mediaEntry.mimeType);

        // update the filename to the explicit content filename
        if (filename.startsWith("downloadfile") && mediaEntry.contentDisposition != null) {
            // if we have an fallback download name, we try to extract the filename by our own
            Pattern p = Pattern.compile("attachment;\\s*filename\\*\\s*=\\s*([^']*)''([^\"]*)\\s*$", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(mediaEntry.contentDisposition);
            if (m.find()) {
                // get UTF-8 Name from matching group
                filename = m.group(2);
                // decode UTF-8 name
                filename = Uri.decode(filename);
            }
        }

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The public Downloads folder is tried first; if that throws, the file goes to the app's
        // own external Downloads folder.
        try {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        } catch (Exception ex) {
            log.warn("StartDownload: " + ex.getMessage());
            request.setDestinationInExternalFilesDir(PtApplication.instance, Environment.DIRECTORY_DOWNLOADS, filename);
        }

        // The title is set again because the file name may have changed after the first setTitle
        // call.
        request.setTitle(filename);

        // add the current cookie
        String url = mediaEntry.url;
        // The WebView cookie is sent only when the download host ends with the home host, compared
        // ignoring case, so requests to the app's own server stay authenticated.
        if (Uri.parse(url).getHost().toLowerCase().endsWith(PtMainActivity.homeUri.getHost().toLowerCase())) {
            String serverCookie = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("Cookie", serverCookie);
        }

        // The new id is registered with downloadReceiver so the completion broadcast can be
        // matched to this download.
        long requestId = downloadManager.enqueue(request);
        log.debug("StartDownload: requestId: " + requestId);

        // add to receiver
        downloadReceiver.addDownloadId(requestId);
        // show a small toast message to notify the user
        Toast.makeText(PtMainActivity.this, R.string.downloadStarted, Toast.LENGTH_SHORT).show();
    }

    @AfterPermissionGranted(PERMISSION_REQUEST_CODE_ASK_FOR_USER_PROFILE_DATA)
    private void permissionsRequiredAskForUserProfileData() {
        // Re-run by EasyPermissions once all profile permissions are granted. All granted: start
        // the task. Some refused before: request them with the library's rationale. Never asked:
        // this app's own dialog comes first, where OK requests them and cancel or dismiss goes on
        // without profile data.
        log.info("permissionsRequiredAskForUserProfileData");
        if (hasProfilePermissions()) {
            this.startUrlAsyncTask();
        } else if (EasyPermissions.somePermissionDenied(this, getProfilePermissions())) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, PERMISSION_REQUEST_CODE_ASK_FOR_USER_PROFILE_DATA, getProfilePermissions())
                    .setRationale(R.string.permissionRationaleProfileData)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(0)
                    .build());
        } else {
            // explain the request before asking for the permissions
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permissionDeniedTitle)
                    .setMessage(R.string.permissionRationaleProfileData)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(PtMainActivity.this, PERMISSION_REQUEST_CODE_ASK_FOR_USER_PROFILE_DATA, getProfilePermissions())
                                    .setRationale(R.string.permissionRationaleProfileData)
                                    .setPositiveButtonText(android.R.string.ok)
                                    .setNegativeButtonText(android.R.string.cancel)
                                    .setTheme(0)
                                    .build());
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            startUrlAsyncTask();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                            startUrlAsyncTask();
                        }
                    }).create().show();
        }
    }

    @AfterPermissionGranted(PERMISSION_REQUEST_CODE_WRITE_STORAGE)
    private void permissionsRequiredDownloadFile() {
        // Closes the help drawer, then downloads the stored file if storage access is granted, or
        // requests it; the grant re-runs this method with the same stored request.
        log.info("permissionsRequiredDownloadFile");
        closeRightDrawer();
        if (hasStoragePermission()) {
            startDownload(mLastRequestDownloadFile.downloadFile);
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, PERMISSION_REQUEST_CODE_WRITE_STORAGE, getStoragePermissions())
                    .setRationale(R.string.permissionRationaleStorage)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(0)
                    .build());
        }
    }

    @AfterPermissionGranted(PERMISSION_REQUEST_CODE_ACCESS_LOCATION)
    private void permissionsRequiredGeolocation() {
        log.info("permissionsRequiredGeolocation");
        // Granted permissions allow the WebView request without retaining the decision, and the
        // callback is cleared so it is answered once; without a pending callback nothing happens.
        if (hasLocationPermission()) {
            if (mLastRequestGeolocation.callback != null) {
                // allow the geolocation request
                mLastRequestGeolocation.callback.invoke(mLastRequestGeolocation.origin, true, false);
                mLastRequestGeolocation.callback = null;
                mLastRequestGeolocation.origin = null;
            }
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, PERMISSION_REQUEST_CODE_ACCESS_LOCATION, getLocationPermissions())
                    .setRationale(R.string.permissionRationaleLocation)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(0)
                    .build());
        }
    }

    @AfterPermissionGranted(PERMISSION_REQUEST_CODE_READ_CONTACTS)
    private void permissionsRequiredGetContacts() {
        // With the permission, the contacts activity is started with the callback and the calling
        // URL as extras, which come back in its result; without it, the permission is requested
        // and this method runs again after a grant.
        log.info("permissionsRequiredGetContacts");
        if (hasContactsPermission()) {
            // read the contacts in a separate activity
            Intent intent = new Intent(this, PtContactsActivity.class);
            intent.putExtra("javascript_callback", mLastRequestGetContacts.javascriptCallback);
            intent.putExtra("call_url", mLastRequestGetContacts.calledFromUrl);
            startActivityForResult(intent, INTENT_REQUEST_CODE_READ_CONTACTS);
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, PERMISSION_REQUEST_CODE_READ_CONTACTS, getContactsPermissions())
                    .setRationale(R.string.permissionRationaleContacts)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(0)
                    .build());
        }
    }

}
