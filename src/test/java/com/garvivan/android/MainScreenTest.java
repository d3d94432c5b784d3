package com.garvivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.support.PtPreferences;
import support.R;

/**
 * Drives the main activity through the helpers of AppTestBase. The tests cover which start URL
 * loads for each stored preference, the left drawer's menu entries and what each one does, and the
 * back and menu keys. They also cover the connection error panel and the help view in the right
 * drawer. Web view events are raised by calling the installed WebViewClient and WebChromeClient
 * directly through their shadows, since Robolectric loads no real pages. Each test launches a
 * fresh activity, and AppTestBase resets the statics so one test's preferences do not leak into
 * the next.
 */
public class MainScreenTest extends AppTestBase {
    @Test
    public void freshInstallLoadsTheSignupPage() {
        // With no username stored and signup not suppressed, launch loads the signup page with its
        // request query.
        assertEquals("https://signup.garvivan.example/?withSignupData=request", loadedUrl(launch()));
    }

    @Test
    public void storedUsernameLoadsTheUsersPage() {
        PtPreferences.setGarvivanUsername("anna");
        // The stored username is appended to the server URL as its path.
        assertEquals(SERVER + "anna", loadedUrl(launch()));
    }

    @Test
    public void suppressedSignupLoadsTheServer() {
        PtPreferences.setSuppressSignupPage();
        // With signup suppressed and no username, the bare server URL loads.
        assertEquals(SERVER, loadedUrl(launch()));
    }

    @Test
    public void viewIntentOfTheServerLoadsOverHttps() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.garvivan.example/x"));
        // The intent's http URL comes back as https, keeping the host and path.
        assertEquals(SERVER + "x", loadedUrl(launch(view)));
    }

    @Test
    public void alternativeServerWithoutHostFallsBackAndSaysSo() {
        // commit() writes synchronously, so the preference is in place before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("use_alternative_server", true).putString("alternative_server", "nohost").commit();
        PtPreferences.setSuppressSignupPage();
        // An alternative server with no host is rejected: the default server loads and a toast
        // names the rejected value.
        assertEquals(SERVER, loadedUrl(launch()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid alternative server: nohost"));
    }

    @Test
    public void releaseMenuHasFiveEntriesAndTheVersionLabelUnlocksDebug() {
        PtMainActivity activity = launch();
        ListView menu = activity.findViewById(R.id.drawerList);
        // The release menu has five entries and no debug bridge is registered on the web view.
        assertEquals(5, menu.getCount());
        assertNull(shadowWeb(webView(activity)).getJavascriptInterface("ptAndroidInterfaceDebug"));
        View label = activity.findViewById(R.id.versionLabel);
        // Five clicks then a long click on the version label raise the menu from 5 to 12 entries
        // and register the ptAndroidInterfaceDebug bridge.
        for (int i = 0; i < 5; i++) label.performClick();
        label.performLongClick();
        assertEquals(12, menu.getCount());
        assertNotNull(shadowWeb(webView(activity)).getJavascriptInterface("ptAndroidInterfaceDebug"));
    }

    /**
     * Calls the client's start and then its finish, as a real load would; the start clears
     * errorReceived, so the finish lets the host hide its error.
     */
    private static void finishLoad(WebView view, String url) {
        shadowWeb(view).getWebViewClient().onPageStarted(view, url, null);
        shadowWeb(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void homeLoadsTheStartUrl() {
        PtMainActivity activity = launch();
        // loadUrl on the shadow only records the URL; Home must replace it with the start URL.
        webView(activity).loadUrl(SERVER + "elsewhere");
        clickMenu(activity, R.string.titleHome);
        assertEquals("https://signup.garvivan.example/?withSignupData=request", loadedUrl(activity));
    }

    @Test
    public void reloadReloadsTheShownPageOrGoesBackToTheLastOne() {
        PtMainActivity activity = launch();
        // After a finished load of the current URL, Reload calls reload() once more.
        finishLoad(webView(activity), loadedUrl(activity));
        int reloads = shadowWeb(webView(activity)).getReloadInvocations();
        clickMenu(activity, R.string.titleReload);
        assertEquals(reloads + 1, shadowWeb(webView(activity)).getReloadInvocations());

        String last = loadedUrl(activity);
        // Once about:blank is loaded, Reload loads the last real URL again instead of reloading
        // the blank page.
        webView(activity).loadUrl("about:blank");
        clickMenu(activity, R.string.titleReload);
        assertEquals(last, loadedUrl(activity));
    }

    @Test
    public void clearCacheOffersThreeOptionsAndSaysItCleared() {
        PtMainActivity activity = launchWithDebugMenu();
        clickMenu(activity, R.string.titleClearCache);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists three options; its positive button then clears the web view's cache and
        // shows the cacheCleared toast.
        assertEquals(3, dialog.getListView().getCount());
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowWeb(webView(activity)).wasClearCacheCalled());
        assertEquals(activity.getString(R.string.cacheCleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensTheRightDrawer() {
        PtMainActivity activity = launchWithDebugMenu();
        clickMenu(activity, R.string.titleHelp);
        assertTrue(isOpen(activity, R.id.rightDrawer));
    }

    @Test
    public void settingsStartsTheSettingsScreenForAResult() {
        PtMainActivity activity = launchWithDebugMenu();
        clickMenu(activity, R.string.titleSettings);
        // getNextStartedActivityForResult shows that the settings screen was started for a result,
        // not with a plain start.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PtSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startPageLoadsTheAsset() throws Exception {
        PtMainActivity activity = launchWithDebugMenu();
        clickMenu(activity, R.string.titleStartPage);
        assertEquals("file:///android_asset/start.html", loadedUrl(activity));
        // Opening start.html proves the asset exists, since open throws when it is missing.
        activity.getAssets().open("start.html").close();
    }

    @Test
    public void resetMakesNewWebViews() throws Exception {
        PtMainActivity activity = launchWithDebugMenu();
        WebView main = webView(activity);
        WebView help = helpView(activity);
        // Reset replaces both the main and the help web view with new objects.
        clickMenu(activity, R.string.titleReset);
        assertNotSame(main, webView(activity));
        assertNotSame(help, helpView(activity));
    }

    @Test
    public void exitAsksAndEnds() {
        PtMainActivity activity = launch();
        clickMenu(activity, R.string.titleExit);
        // The positive button ends the process; withoutExit keeps the test alive, and the activity
        // must already be finishing.
        withoutExit(() -> pressInLatestDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    private static void press(PtMainActivity activity, int key) {
        // Keys go straight to onKeyDown; settleDrawers then lets any drawer motion end before
        // isOpen is checked.
        activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        settleDrawers(activity);
    }

    @Test
    public void backClosesTheLeftDrawerThenAsksToExit() {
        PtMainActivity activity = launch();
        press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(isOpen(activity, R.id.leftDrawer));
        // The first back closes the open left drawer; the second, with no drawer open, shows the
        // exit dialog.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(isOpen(activity, R.id.leftDrawer));
        press(activity, KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exitMessage),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backGoesBackInTheHelpView() throws Exception {
        PtMainActivity activity = launch();
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(activity.findViewById(R.id.rightDrawer), false);
        // With the right drawer open and the help view able to go back, back goes back in the help
        // view exactly once.
        shadowWeb(helpView(activity)).setCanGoBack(true);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowWeb(helpView(activity)).getGoBackInvocations());
    }

    @Test
    public void menuKeyTogglesTheLeftDrawer() {
        PtMainActivity activity = launch();
        press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(isOpen(activity, R.id.leftDrawer));
        press(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(isOpen(activity, R.id.leftDrawer));
    }

    private static void failLoad(PtMainActivity activity, String url) {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the client passes the error on to the host
        // through onWebViewError.
        shadowWeb(webView(activity)).getWebViewClient().onReceivedError(webView(activity), -2, "host lookup", url);
        idle();
    }

    private static String errorText(PtMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.connectionErrorText)).getText().toString();
    }

    @Test
    public void loadErrorOfAnotherHostShowsTheErrorAndRetryLoadsAgain() {
        PtMainActivity activity = launch();
        String last = loadedUrl(activity);
        // Start, progress 40, an error for another host's resource, then finish. The error leaves
        // errorReceived true, so the finish does not hide it. The error's forced progress of 100
        // has the bottom bar gone once two seconds have run.
        shadowWeb(webView(activity)).getWebViewClient().onPageStarted(webView(activity), last, null);
        shadowWeb(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 40);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        failLoad(activity, "https://cdn.other.example/lib.js");
        shadowWeb(webView(activity)).getWebViewClient().onPageFinished(webView(activity), last);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectionErrorPanel).getVisibility());
        // NetworkState.connected is false after the reset, so the offline text shows.
        assertEquals(activity.getString(R.string.connectionErrorOffline), errorText(activity));

        // With connected true the same error switches the panel to the online text.
        NetworkState.connected = true;
        failLoad(activity, "https://cdn.other.example/lib.js");
        assertEquals(activity.getString(R.string.connectionErrorOnline), errorText(activity));

        // With about:blank loaded, Retry loads the last page URL again.
        webView(activity).loadUrl("about:blank");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(last, loadedUrl(activity));
        // Back hides the error details while the panel itself stays.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.connectionErrorDetails).getVisibility());
        // A clean load of the same page hides the panel through onHideConnectionError.
        finishLoad(webView(activity), last);
        assertEquals(View.GONE, activity.findViewById(R.id.connectionErrorPanel).getVisibility());
    }

    @Test
    public void loadErrorsOfTheServerAreIgnored() {
        PtMainActivity activity = launch();
        // An error for a server URL leaves the panel hidden, unlike the other-host error above.
        failLoad(activity, SERVER + "api");
        assertEquals(View.GONE, activity.findViewById(R.id.connectionErrorPanel).getVisibility());
    }

    @Test
    public void failedRequestOfThePageShowsTheError() throws Exception {
        PtMainActivity activity = launch();
        // onXHRFailed on the ptAndroidInterface bridge shows the panel with the online text, even
        // though NetworkState.connected is false.
        page(activity, "ptAndroidInterface", "onXHRFailed");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectionErrorPanel).getVisibility());
        assertEquals(activity.getString(R.string.connectionErrorOnline), errorText(activity));
    }

    @Test
    public void aNewWindowGetsAFreshHelpView() throws Exception {
        PtMainActivity activity = launch();
        WebView before = helpView(activity);
        // A transport from the main view. onCreateWindow must return true and hand over a newly
        // made help view, which is then the activity's webViewHelp.
        WebView.WebViewTransport transport = webView(activity).new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWeb(webView(activity)).getWebChromeClient().onCreateWindow(webView(activity), false, true, message));
        assertNotSame(before, transport.getWebView());
        assertSame(helpView(activity), transport.getWebView());
    }

    @Test
    public void aHelpPageOpensTheRightDrawerAndClosingItGivesAFreshHelpView() throws Exception {
        PtMainActivity activity = launch();
        WebView help = helpView(activity);
        // Only a page start is raised, with a help URL of the server in the help view, and that
        // alone opens the right drawer.
        shadowWeb(help).getWebViewClient().onPageStarted(help, SERVER + "help/faq", null);
        settleDrawers(activity);
        assertTrue(isOpen(activity, R.id.rightDrawer));
        // Back closes the right drawer, and the closed help view is replaced by a new one.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(isOpen(activity, R.id.rightDrawer));
        assertNotSame(help, helpView(activity));
    }
}
