/*
 * Exercises how the main screen answers its web view: link clicks, downloads and their completion,
 * connectivity broadcasts, and the calls a page makes on the object named ptAndroidInterface,
 * which page() invokes by method name. Each test launches PtMainActivity, drives its
 * WebViewClient, WebChromeClient or DownloadListener through Robolectric shadows, then reads the
 * outcome from the shadows: started intents, queued DownloadManager requests, toasts, dialogs and
 * the web view's last loaded URL. Runtime permissions are granted or withheld on the application
 * before the step that checks them. Two nested shadows stand in for DownloadManager.query and
 * PrintManager.print; their static fields carry values between test and shadow.
 */
package com.garvivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.support.MimeTypeDialogFragment;
import app.support.PtPreferences;
import support.R;

public class PageBridgeTest extends AppTestBase {
    /**
     * The two media permissions the storage steps check; grant-result arrays passed to
     * onRequestPermissionsResult pair with this order by index.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * Returns the WebViewClient's own answer: false means the web view loads the URL itself, true
     * means the app took it over as a download or an outside activity.
     */
    private static boolean link(PtMainActivity activity, String url) {
        return shadowWeb(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    /**
     * Each call removes one intent from the shadow's queue, so consecutive calls see consecutive
     * starts; null means nothing more was started.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts that exactly count requests are queued so far, then returns the newest at index
     * count - 1; with count 1 that is request 0, so a step that queued an extra download fails
     * here.
     */
    private static DownloadManager.Request lastDownload(int count) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(count, downloads.getRequestCount());
        return downloads.getRequest(count - 1);
    }

    @Test
    public void linksOfTheServerStayAndOthersOpenOutside() {
        // Granted before launch so the file link below is queued at once instead of waiting on a
        // permission prompt.
        shadowOf(app()).grantPermissions(STORAGE);
        PtMainActivity activity = launch();
        // Pages of the server and bundled assets stay in the web view.
        assertFalse(link(activity, SERVER + "tasks"));
        assertFalse(link(activity, "file:///android_asset/start.html"));

        // A files link is taken over as a download whose title is the file name at the end of its
        // path query, here report.pdf.
        assertTrue(link(activity, SERVER + "files?path=/docs/report.pdf"));
        assertEquals("report.pdf", shadowOf(lastDownload(1)).getTitle());

        // A link to another host leaves the app as ACTION_VIEW carrying the URL unchanged.
        assertTrue(link(activity, "https://other.example/page"));
        Intent outside = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());

        assertTrue(link(activity, "mailto:anna@example.com"));
        assertEquals("mailto:anna@example.com", nextStarted(activity).getDataString());
    }

    /**
     * Fires the download listener with a fixed user agent and a content length of 10, then idles
     * the main looper so the permission check, enqueue and toast have run before the caller
     * asserts.
     */
    private static void download(PtMainActivity activity, String url, String disposition, String type) {
        shadowWeb(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", disposition, type, 10);
        idle();
    }

    @Test
    public void aDownloadIsEnqueuedUnderItsNameWithTheServersCookie() {
        shadowOf(app()).grantPermissions(STORAGE);
        PtMainActivity activity = launch();
        // Set before the download so the request can carry the server's cookie; the assertion
        // below only finds the header name in the request's header map.
        CookieManager.getInstance().setCookie(SERVER, "session=1");
        // The title comes from the filename in the Content-Disposition value.
        download(activity, SERVER + "export", "attachment; filename=\"report.pdf\"", "application/pdf");
        DownloadManager.Request request = lastDownload(1);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("Cookie"));
        assertEquals(activity.getString(R.string.downloadStarted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionRefusedForGoodOffersTheAppSettings() {
        // Nothing is granted, so this download waits for the storage answer below.
        PtMainActivity activity = launch();
        download(activity, SERVER + "export", null, "application/pdf");
        // Both media permissions denied under request code 101 while the app has none; the screen
        // then starts an activity for result, read below.
        activity.onRequestPermissionsResult(101, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(settings.getComponent().getClassName().contains("AppSettingsDialogHolderActivity"));
    }

    /** Delivers the broadcast as Android does: to the receiver that the screen registered, in its context. */
    @Test
    public void aDownloadWaitingForPermissionSurvivesRecreation() {
        PtMainActivity activity = launch();
        download(activity, SERVER + "export", "attachment; filename=\"report.pdf\"", "application/pdf");
        // Recreation throws away the instance that held the waiting download; the test passes only
        // if the new instance still queues it once the answer arrives.
        activity = controller.recreate().get();
        // Granted before the answer so the new instance finds the permission in effect when it
        // enqueues.
        shadowOf(app()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(101, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("report.pdf", shadowOf(lastDownload(1)).getTitle());
    }

    /**
     * Reads the private downloadReceiver field by reflection and calls onReceive directly with
     * ACTION_DOWNLOAD_COMPLETE and the given id, in the activity's context, then idles so work it
     * posts runs before the caller asserts.
     */
    private static void complete(PtMainActivity activity, long id) throws Exception {
        ((DownloadReceiver) field(activity, "downloadReceiver")).onReceive(activity,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** Robolectric's download rows lack the media type: this one answers a finished download in full. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Static so the test can set the row's media type before complete() runs the query.
         */
        static String mediaType;
        /**
         * Must be set before any query runs: Uri.fromFile and getName would fail on null.
         */
        static File file;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Ignores the query's ids and always returns one successful row, sized by the file's
            // length, so whichever id the app asks about looks finished.
            MatrixCursor row = new MatrixCursor(new String[]{DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_MEDIAPROVIDER_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_MEDIA_TYPE,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            row.addRow(new Object[]{Uri.fromFile(file), null, null, file.getName(), mediaType, 0, null,
                    DownloadManager.STATUS_SUCCESSFUL, file.length()});
            return row;
        }
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void finishedDownloadsOpenInTheHelpViewOrTheDownloadsList() throws Exception {
        shadowOf(app()).grantPermissions(STORAGE);
        PtMainActivity activity = launch();
        // Id 7 was never queued by the screen, and completing it starts nothing.
        complete(activity, 7);
        assertNull(nextStarted(activity));

        // Ids 0 and 1 passed to complete() below follow the order in which this test queues its
        // two downloads.
        download(activity, SERVER + "page.html", null, "text/html");
        FinishedDownloads.mediaType = "text/html";
        // Reuses pickedFile to write the HTML body into the finished file.
        FinishedDownloads.file = new File(pickedFile("<p>hi</p>").getPath());
        complete(activity, 0);
        // A finished HTML download is shown in the help view from a copy in the cache directory
        // named HTML_fieldapp.html, not handed to another app.
        assertEquals(Uri.fromFile(new File(app().getCacheDir(), "HTML_fieldapp.html")).toString(),
                shadowWeb(helpView(activity)).getLastLoadedUrl());

        // Other media types open the system's downloads list.
        download(activity, SERVER + "report.pdf", null, "application/pdf");
        FinishedDownloads.mediaType = "application/pdf";
        complete(activity, 1);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted(activity).getAction());
    }

    @Test
    public void connectivityBroadcastsSetTheNetworkState() {
        launch();
        // Sent to the whole application; the receiver the screen registered sets the static
        // NetworkState.connected flag.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(NetworkState.connected);
    }

    @Test
    public void pageBridgeVersionProgressAndUsername() throws Exception {
        PtMainActivity activity = launch();
        // The bridge reports version 2.
        assertEquals(2, page(activity, "ptAndroidInterface", "version"));
        View bottomBar = activity.findViewById(R.id.bottomBar);
        // Progress 40 from the chrome client; 50 ms of main-looper time lets the posted update
        // show the bottom bar.
        shadowWeb(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 40);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        // Progress 100 through the bridge; the bar is only gone after the looper advances, here by
        // 2 seconds.
        page(activity, "ptAndroidInterface", "setWebViewProgress", 100);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, bottomBar.getVisibility());

        // The bridge writes the name straight into PtPreferences.
        page(activity, "ptAndroidInterface", "initUsername", "anna");
        assertEquals("anna", PtPreferences.garvivanUsername);
        WebView view = webView(activity);
        // Counted before the two finished pages so only reloads caused by them are measured.
        int reloads = shadowWeb(view).getReloadInvocations();
        shadowWeb(view).getWebViewClient().onPageFinished(view, loadedUrl(activity));
        shadowWeb(view).getWebViewClient().onPageFinished(view, loadedUrl(activity));
        // Two finished pages after the username arrives give exactly one reload, so the reload
        // fires once, not on every finished page.
        assertEquals(reloads + 1, shadowWeb(view).getReloadInvocations());
        // With a stored username and no override, resolveUri points at that user's page on the
        // server.
        assertEquals(SERVER + "anna", SignupUtils.resolveUri(null));
    }

    /** Records the print jobs that the app hands to the print service. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Name of the most recent print job; print returns null, so no job object exists and only
         * the name is checked.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printStartsAPrintJob() throws Exception {
        PtMainActivity activity = launch();
        page(activity, "ptAndroidInterface", "print");
        assertEquals(activity.getString(R.string.printJobName), RecordingPrintManager.lastJob);
    }

    @Test
    public void feedbackUnavailableSaysSoOtherwiseMailsWhenTheDrawerCloses() throws Exception {
        PtMainActivity activity = launch();
        // A first argument of 1 gives the feedback-unavailable toast.
        page(activity, "ptAndroidInterface", "onAnywhereShowFeedbackFailed", 1, null);
        assertEquals(activity.getString(R.string.feedbackUnavailable), ShadowToast.getTextOfLatestToast());

        // A first argument of 0 only arms the mail; the chooser starts after the drawer closes.
        page(activity, "ptAndroidInterface", "onAnywhereShowFeedbackFailed", 0, null);
        DrawerLayout drawers = activity.findViewById(R.id.drawerLayout);
        // Opened and closed without animation so the drawer listener fires without running
        // animations; idle() then runs what it posts.
        drawers.openDrawer(activity.findViewById(R.id.leftDrawer), false);
        drawers.closeDrawer(activity.findViewById(R.id.leftDrawer), false);
        idle();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(activity).getAction());
        // A second open and close starts nothing, so the armed mail runs once.
        drawers.openDrawer(activity.findViewById(R.id.leftDrawer), false);
        drawers.closeDrawer(activity.findViewById(R.id.leftDrawer), false);
        assertNull(nextStarted(activity));
    }

    @Test
    public void getFileStartsAPickerForOneTypeAndAChooserForTwo() throws Exception {
        PtMainActivity activity = launch();
        // One media type starts a picker wrapped in EXTRA_INTENT with that type; the last argument
        // is a size limit, as the over-limit test shows.
        page(activity, "ptAndroidInterface", "getFile", "image/png", "cb", 1000);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/png", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Two types, comma separated, show a MimeTypeDialogFragment first, found under "FRAGMENT"
        // followed by the class's toString.
        page(activity, "ptAndroidInterface", "getFile", "image/png,.pdf", "cb", 1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT" + MimeTypeDialogFragment.class)
                instanceof MimeTypeDialogFragment);
    }

    /**
     * Overwrites notes.txt in the app's files directory with content as UTF-8 and returns its file
     * URI.
     */
    private static Uri pickedFile(String content) throws Exception {
        File file = new File(app().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aPickedFileReturnsToThePage() throws Exception {
        PtMainActivity activity = launch();
        page(activity, "ptAndroidInterface", "getFile", "text/plain", "cb", 1000);
        // The picker's answer arrives under request code 3; the page is then called back as cb,
        // and name and Base64 NO_WRAP content are fetched through separate getters.
        returnResult(3, Activity.RESULT_OK, new Intent().setData(pickedFile("hello")));
        assertTrue(loadedUrl(activity).startsWith("javascript:cb("));
        assertEquals("notes.txt", page(activity, "ptAndroidInterface", "getFileNameResult"));
        assertEquals(Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                page(activity, "ptAndroidInterface", "getFileResult"));
    }

    @Test
    public void aFileOverTheLimitShowsAnErrorAndReturnsNothing() throws Exception {
        PtMainActivity activity = launch();
        // A limit of 3 against the 8 bytes of "too long" triggers the error dialog.
        page(activity, "ptAndroidInterface", "getFile", "text/plain", "cb", 3);
        returnResult(3, Activity.RESULT_OK, new Intent().setData(pickedFile("too long")));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The expected text is fileTooLarge formatted with "0".
        assertEquals(String.format(activity.getString(R.string.fileTooLarge), "0"), message.getText().toString());
        assertNull(page(activity, "ptAndroidInterface", "getFileResult"));
        // Counted so that pause and resume are shown not to bring the error dialog back.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void contactsAreReadInTheContactsScreenAndReturnToThePage() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PtMainActivity activity = launch();
        // With the permission held, getContacts starts PtContactsActivity for result and passes
        // the callback name along.
        page(activity, "ptAndroidInterface", "getContacts", "cb");
        Intent contacts = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PtContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals("cb", contacts.getStringExtra("javascript_callback"));

        // Stands in for PtContactsActivity's answer: the JSON file name, the callback, and the
        // page URL current at call time.
        Intent result = new Intent().putExtra("contacts_filename", "contacts.json")
                .putExtra("javascript_callback", "cb").putExtra("call_url", webView(activity).getUrl());
        // Written before the result is returned, since the screen reads the contacts from this
        // file when it handles the result.
        try (FileOutputStream out = app().openFileOutput("contacts.json", 0)) {
            out.write("[{\"nickname\":\"U\"}]".getBytes(StandardCharsets.UTF_8));
        }
        returnResult(1, Activity.RESULT_OK, result);
        assertEquals("javascript:cb(window.ptAndroidInterface.getContactsResult());", loadedUrl(activity));
        assertEquals("[{\"nickname\":\"U\"}]", page(activity, "ptAndroidInterface", "getContactsResult"));
    }

    @Test
    public void refusedContactsGiveAnEmptyResult() throws Exception {
        PtMainActivity activity = launch();
        // The permission is not granted and a rationale is reported, so getContacts asks instead
        // of starting the contacts screen.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        page(activity, "ptAndroidInterface", "getContacts", "cb");
        // A refusal under request code 100 still answers the page, with the empty object "{}".
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("{}", page(activity, "ptAndroidInterface", "getContactsResult"));
    }

    /**
     * Location, accounts and contacts: the permissions the signup prefill reads from.
     */
    private static final String[] PROFILE = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};

    @Test
    public void signupIsPrefilledFromTheDevice() throws Exception {
        // Runs AsyncTask work inline so the profile lookup has finished and the page is loaded
        // before loadedUrl is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app()).grantPermissions(PROFILE);
        // The device account supplies the email and the SIM supplies the country, upper-cased in
        // the URL.
        shadowOf(AccountManager.get(app())).addAccount(new Account("anna@example.com", "com.google"));
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
        PtMainActivity activity = launch();
        page(activity, "ptAndroidInterface", "askForUserProfileDataV2");
        Uri signup = Uri.parse(loadedUrl(activity));
        assertEquals("signup.garvivan.example", signup.getHost());
        assertEquals("fill", signup.getQueryParameter("withSignupData"));
        assertEquals("anna@example.com", signup.getQueryParameter("emailaddress1"));
        assertEquals("AT", signup.getQueryParameter("address1_country"));
    }

    @Test
    public void refusedProfilePermissionsStillLoadTheSignupPage() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PtMainActivity activity = launch();
        page(activity, "ptAndroidInterface", "askForUserProfileDataV2");
        // No permission is held, so a dialog appears; refusing it still loads the signup page,
        // only without an email.
        pressInLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        Uri signup = Uri.parse(loadedUrl(activity));
        assertEquals("fill", signup.getQueryParameter("withSignupData"));
        assertNull(signup.getQueryParameter("emailaddress1"));
    }

    /**
     * Records the allow flag; it stays null until invoke is called, and unboxing null in an
     * assertion would throw.
     */
    private static class Answer implements GeolocationPermissions.Callback {
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    @Test
    public void geolocationIsGrantedOnlyWithThePermission() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        PtMainActivity activity = launch();
        Answer answer = new Answer();
        // With both location permissions held, the prompt is allowed at once.
        shadowWeb(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, answer);
        assertTrue(answer.allowed);

        // Revoked and marked for a rationale, so the next prompt is answered only after the
        // permission result.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Answer refused = new Answer();
        shadowWeb(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER, refused);
        // Both denied under request code 102; the waiting callback then gets false.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(refused.allowed);
    }
}
