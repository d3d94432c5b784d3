/*
 * Robolectric tests that drive the app's support features end to end: feedback and crash mails,
 * the rating prompt, the in-app update check, settings, the file provider, logging, the debug
 * bridge and the About dialog. Each test sets preferences through PtPreferences or the default
 * SharedPreferences first, then launches through the AppTestBase helpers, because the activities
 * read those values as they start. Results are read back from started intents, files in the cache
 * directory, logback appenders and the static fields of the two shadows declared here.
 */
package com.garvivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.support.CrashHandler;
import app.support.FeedbackSender;
import app.support.LikeThisAppDialogFragment;
import app.support.LogManager;
import app.support.PtPreferences;
import ch.qos.logback.classic.Logger;
import org.slf4j.LoggerFactory;
import support.R;

public class SupportJobsTest extends AppTestBase {
    /**
     * Base content URI of the app's file provider; the tests expect cache files under cache/ and
     * rolling log files under logs/.
     */
    private static final String FILES = "content://com.garvivan.android.files/";

    /**
     * Fails the test unless the started intent is a chooser, then unwraps the mail intent that the
     * chooser wraps in EXTRA_INTENT.
     */
    private static Intent mailOf(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Turns the EXTRA_STREAM attachment URIs into strings, keeping their order, so they can be
     * compared with FILES paths.
     */
    private static List<String> attachments(Intent mail) {
        List<String> names = new ArrayList<>();
        for (Object uri : mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) names.add(uri.toString());
        return names;
    }

    /**
     * Reads a file from the app's cache directory as UTF-8 text, e.g. the Log.txt and Sysinfo.txt
     * written by the feedback and crash paths.
     */
    private static String cached(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app().getCacheDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void feedbackMailCarriesTheLogTheDeviceInfoAndTheLogFiles() throws Exception {
        // Rolling file logging is switched on for one more day before anything is logged, so log
        // files exist to be attached as well.
        PtPreferences.setRollingDebugLogEnabledUntilDate(new Date().getTime() + DateUtils.DAY_IN_MILLIS);
        LoggerFactory.getLogger("Test").info("before feedback");
        PtMainActivity activity = launch();
        FeedbackSender.startFeedback(activity);
        Intent mail = mailOf(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<String> files = attachments(mail);
        // Attachments come in a fixed order: the log dump, the device info, the screenshot, then
        // every rolling log file, so the total is 3 plus the number of log files.
        assertEquals(FILES + "cache/Log.txt", files.get(0));
        assertEquals(FILES + "cache/Sysinfo.txt", files.get(1));
        assertEquals(FILES + "cache/Screenshot.jpg", files.get(2));
        assertEquals(3 + LogManager.listLogFiles().length, files.size());
        assertTrue(files.get(3).startsWith(FILES + "logs/Log."));
        // A line logged before feedback started ends up in Log.txt, so the dump includes earlier
        // log output.
        assertTrue(cached("Log.txt").contains("before feedback"));
        assertTrue(cached("Sysinfo.txt").contains("Package Name: com.garvivan.android"));
    }

    /**
     * Looks the prompt up by the tag the class's toString gives; null means the prompt is not
     * showing.
     */
    private static DialogFragment ratingPrompt(PtMainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LikeThisAppDialogFragment.class.toString());
    }

    /**
     * Records 4 running days with the last one a day ago, so today's launch counts as a new day
     * and reaches the 5 that the next test asserts.
     */
    private static PtMainActivity launchOnTheFifthDay() {
        PtPreferences.saveAppRunningDays(4, new Date().getTime() - DateUtils.DAY_IN_MILLIS);
        return launch();
    }

    /**
     * idle() lets the work posted by the click run before the caller checks preferences or
     * dialogs.
     */
    private static void clickInPrompt(PtMainActivity activity, int button) {
        ratingPrompt(activity).requireView().findViewById(button).performClick();
        idle();
    }

    @Test
    public void ratingPromptShowsOnceOnTheFifthDay() {
        PtMainActivity activity = launchOnTheFifthDay();
        assertEquals(5, PtPreferences.appRunningDaysCount);
        assertNotNull(ratingPrompt(activity));
        // A pause and resume must not add a second prompt; the count below checks that only one
        // instance is attached.
        controller.pause().resume();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LikeThisAppDialogFragment).count());
    }

    @Test
    public void likeDisablesPromptsAndOpensTheStoreOnce() {
        PtMainActivity activity = launchOnTheFifthDay();
        clickInPrompt(activity, R.id.likeButton);
        assertTrue(PtPreferences.likeThisAppDisabled);
        // Confirms the follow-up dialog that appears after the like button.
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.garvivan.android", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second read returning null shows that only the store activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dontLikeDisablesPromptsAndMailsTheDeviceInfo() {
        PtMainActivity activity = launchOnTheFifthDay();
        clickInPrompt(activity, R.id.dontLikeButton);
        assertTrue(PtPreferences.likeThisAppDisabled);
        pressInLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent mail = mailOf(shadowOf(activity).getNextStartedActivity());
        // The dislike path mails the device info alone, without the log or a screenshot.
        assertEquals(List.of(FILES + "cache/Sysinfo.txt"), attachments(mail));
    }

    @Test
    public void cancelAsksAgainLater() {
        PtMainActivity activity = launchOnTheFifthDay();
        clickInPrompt(activity, R.id.cancelButton);
        // Cancel resets the day count to 1 instead of disabling prompts, so the prompt comes back
        // after more running days.
        assertEquals(1, PtPreferences.appRunningDaysCount);
        assertFalse(PtPreferences.likeThisAppDisabled);
    }

    @Test
    public void withoutThePlayStoreTheUpdateCheckChangesNothing() {
        // With no Play Store present, the update check must neither finish the activity nor start
        // anything.
        PtMainActivity activity = launch();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Hands the app the Play library's own fake in place of the Play Store, with the update that the test offers. */
    @Implements(AppUpdateManagerFactory.class)
    public static class OfferedUpdate {
        /**
         * Set by the test before launch; create returns whatever is stored here, so it must be
         * assigned before the activity asks for a manager.
         */
        static FakeAppUpdateManager updates;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return updates;
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Play library package, which the
     * OfferedUpdate shadow needs before it can replace AppUpdateManagerFactory.create.
     */
    @Test
    @Config(shadows = OfferedUpdate.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void anOfferedImmediateUpdateStartsAndItsCancellationEndsTheApp() throws Exception {
        OfferedUpdate.updates = new FakeAppUpdateManager(app());
        // Version code 56 is higher than the installed 55 (asserted in the crash report test), so
        // the fake reports an update.
        OfferedUpdate.updates.setUpdateAvailable(56, AppUpdateType.IMMEDIATE);
        PtMainActivity activity = launch();
        assertTrue(OfferedUpdate.updates.isImmediateFlowVisible());

        // onAppUpdateResult is private, so it is called through reflection with the cancelled
        // result the update flow would deliver; cancelling an immediate update must finish the
        // activity.
        java.lang.reflect.Method result = PtMainActivity.class.getDeclaredMethod("onAppUpdateResult", ActivityResult.class);
        result.setAccessible(true);
        result.invoke(activity, new ActivityResult(Activity.RESULT_CANCELED, null));
        assertTrue(activity.isFinishing());
    }

    /**
     * ResultAtFinish captures the result code the settings activity holds when it finishes.
     */
    @Test
    @Config(shadows = ResultAtFinish.class)
    public void settingsShowTheTextPreferencesWithTheirValues() {
        // commit() writes synchronously, so the value is stored before the settings screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("alternative_server", "https://alt.garvivan.example/").commit();
        PtPreferences.setGarvivanUsername("anna");
        PtSettingsActivity settings = Robolectric.buildActivity(PtSettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_title), settings.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("https://alt.garvivan.example/", fragment.findPreference("alternative_server").getSummary());
        // Nothing was stored for the signup server, so its summary shows the value the settings
        // screen supplies on its own.
        assertEquals("https://signup-test.garvivan.example/", fragment.findPreference("alternative_signup_server").getSummary());
        assertEquals("anna", fragment.findPreference("garvivan_username").getSummary());
        ((EditTextPreference) fragment.findPreference("garvivan_username")).callChangeListener("ben");
        // callChangeListener only runs the preference's change listener without storing anything,
        // so the new summary "ben" comes from that listener.
        assertEquals("ben", fragment.findPreference("garvivan_username").getSummary());

        // Leaving settings with back must finish with RESULT_OK, which the launching activity uses
        // to decide whether to reload.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, ResultAtFinish.result);
    }

    /** Notes the result that an activity holds when it finishes: what Android hands back. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * Result code of the last activity that finished while this shadow was active.
         */
        static int result;

        @Implementation
        @Override
        protected void finish() {
            // Read before super.finish() runs, so it holds the code that Android hands back to the
            // caller.
            result = getResultCode();
            super.finish();
        }
    }

    @Test
    public void anotherServerChosenInTheSettingsLoadsWhenComingBack() {
        PtPreferences.setGarvivanUsername("anna");
        PtMainActivity activity = launch();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_alternative_server", true)
                .putString("alternative_server", "https://alt.garvivan.example/").commit();
        returnResult(2, Activity.RESULT_OK, new Intent());
        assertEquals("https://alt.garvivan.example/anna", loadedUrl(activity));
        // After the page moves elsewhere, a second return with unchanged settings is expected to
        // keep that page rather than reload the start URL.
        webView(activity).loadUrl(SERVER + "tasks");
        returnResult(2, Activity.RESULT_OK, new Intent());
        assertEquals(SERVER + "tasks", loadedUrl(activity));
    }

    @Test
    public void renderingChangesSayRestartAndTheLinkFilterSwitchesTheAlias() {
        // No activity is launched here, so the toast shows that the preference listener reacts to
        // the change on its own.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("webview_software_rendering_enabled", true).commit();
        assertEquals(app().getString(R.string.webviewRenderingChangedMessage), ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("disable_http_intent_filter", true).commit();
        // Turning the link filter preference on disables this activity alias through the package
        // manager.
        ComponentName alias = new ComponentName(app(), "com.garvivan.android.PtMainActivity.AliasHttpIntentFilter");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(alias));
    }

    /**
     * The handler starts the crash screen from the application context, so the intent is read from
     * the application's shadow, not an activity's.
     */
    private static Intent crash(Throwable error) {
        withoutExit(() -> new CrashHandler().uncaughtException(Thread.currentThread(), error));
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void aCrashWritesTheReportAndOpensTheCrashScreen() throws Exception {
        Intent screen = crash(new IllegalStateException("broken"));
        assertEquals(PtUncaughtExceptionActivity.class.getName(), screen.getComponent().getClassName());
        // The default of true makes this assert prove that the extra is present and set to false.
        assertFalse(screen.getBooleanExtra("WebviewNotFound", true));
        assertTrue(cached("Log.txt").contains("broken"));
        // The report written at crash time carries the device info, including versionCode 55.
        assertTrue(cached("Sysinfo.txt").contains("versionCode: 55"));

        PtUncaughtExceptionActivity shown = Robolectric.buildActivity(PtUncaughtExceptionActivity.class, screen).setup().get();
        assertEquals(shown.getString(R.string.exception_feedback), ((TextView) shown.findViewById(R.id.exception_feedback)).getText());
        shown.findViewById(R.id.send_report_button).performClick();
        // The report mail from the crash screen attaches the log and device info but no
        // screenshot.
        assertEquals(List.of(FILES + "cache/Log.txt", FILES + "cache/Sysinfo.txt"),
                attachments(mailOf(shadowOf(shown).getNextStartedActivity())));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aMissingWebViewIsNamedOnTheCrashScreen() {
        // A NameNotFoundException for the WebView package, wrapped as the cause, is enough for the
        // handler to flag a missing WebView.
        Throwable missing = new RuntimeException(new PackageManager.NameNotFoundException("com.google.android.webview"));
        Intent screen = crash(missing);
        // The default of false makes this assert prove that the handler set the flag.
        assertTrue(screen.getBooleanExtra("WebviewNotFound", false));
        PtUncaughtExceptionActivity shown = Robolectric.buildActivity(PtUncaughtExceptionActivity.class, screen).setup().get();
        assertEquals(shown.getString(R.string.webview_not_found), ((TextView) shown.findViewById(R.id.exception_feedback)).getText());
        shown.findViewById(R.id.back_button).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void fileProviderServesCacheAndLogFilesReadOnly() throws Exception {
        // The provider is attached under the same authority that the FILES URIs use.
        PtFileProvider provider = Robolectric.setupContentProvider(PtFileProvider.class, "com.garvivan.android.files");
        // Writes the 4 bytes of "info" so that the reported size and the descriptor's size can
        // both be checked as 4.
        try (FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "Sysinfo.txt"))) {
            out.write("info".getBytes(StandardCharsets.UTF_8));
        }
        try (Cursor row = provider.query(Uri.parse(FILES + "cache/Sysinfo.txt"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Sysinfo.txt", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor file = provider.openFile(Uri.parse(FILES + "cache/Sysinfo.txt"), "r")) {
            assertEquals(4, file.getStatSize());
        }
        LoggerFactory.getLogger("Test").info("for the log file");
        // Enabling with the current time still attaches the file appender (the logging test
        // asserts this), so the next line creates a log file.
        PtPreferences.setRollingDebugLogEnabledUntilDate(new Date().getTime());
        LoggerFactory.getLogger("Test").info("in the log file");
        String logName = LogManager.listLogFiles()[0].getName();
        try (Cursor row = provider.query(Uri.parse(FILES + "logs/" + logName), null, null, null, null)) {
            assertTrue(row.moveToFirst());
        }
        assertEquals("text/plain", provider.getType(Uri.parse(FILES + "logs/" + logName)));
        // The extension match ignores case: .LOG is text/plain, and a name without an extension
        // falls back to application/octet-stream.
        assertEquals("text/plain", provider.getType(Uri.parse(FILES + "cache/trace.LOG")));
        assertEquals("image/png", provider.getType(Uri.parse(FILES + "cache/a.png")));
        assertEquals("image/jpeg", provider.getType(Uri.parse(FILES + "cache/Screenshot.jpg")));
        assertEquals("application/json", provider.getType(Uri.parse(FILES + "cache/contacts.json")));
        assertEquals("application/octet-stream", provider.getType(Uri.parse(FILES + "cache/README")));

        // An encoded slash lets the path climb out of cache/; the provider must refuse it, with
        // null from query and FileNotFoundException from openFile.
        assertNull(provider.query(Uri.parse(FILES + "cache/..%2Fshared_prefs"), null, null, null, null));
        assertThrows(java.io.FileNotFoundException.class, () -> provider.openFile(Uri.parse(FILES + "cache/..%2Fshared_prefs"), "r"));
        assertNull(provider.query(Uri.parse(FILES + "cache/images/JPEG_garvivan.jpg"), null, null, null, null));
    }

    /**
     * Casts the SLF4J root logger to logback's Logger so the tests can look its appenders up by
     * name.
     */
    private static Logger root() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    @Test
    public void logsAreKeptInMemoryAndInDailyFilesWhileSwitchedOn() {
        // The in-memory log keeps messages even while file logging is off.
        LoggerFactory.getLogger("Test").info("remember me");
        assertTrue(LogManager.getLogContents().contains("remember me"));

        // An end date of now attaches the PtRollingFile appender; an end date a day in the past,
        // further down, detaches it again.
        PtPreferences.setRollingDebugLogEnabledUntilDate(new Date().getTime());
        assertNotNull(root().getAppender("PtRollingFile"));
        LoggerFactory.getLogger("Test").info("to the file");
        assertTrue(LogManager.listLogFiles().length > 0);
        // After clearing, the next logged line starts a fresh file, so exactly one file exists
        // again.
        LogManager.clearLogs();
        assertEquals(0, LogManager.listLogFiles().length);
        LoggerFactory.getLogger("Test").info("to the file again");
        assertEquals(1, LogManager.listLogFiles().length);
        PtPreferences.setRollingDebugLogEnabledUntilDate(new Date().getTime() - DateUtils.DAY_IN_MILLIS);
        assertNull(root().getAppender("PtRollingFile"));

        // The logcat appender follows this preference in both directions.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("logcat_in_release_build", true).commit();
        assertNotNull(root().getAppender("logcat"));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("logcat_in_release_build", false).commit();
        assertNull(root().getAppender("logcat"));
    }

    @Test
    public void debugBridgeShowsLogAndProfile() throws Exception {
        PtMainActivity activity = launchWithDebugMenu();
        LoggerFactory.getLogger("Test").info("shown in the page");
        // page calls the named method on the JavaScript interface the debug menu registers;
        // showLog writes the log into the page through a javascript: URL.
        page(activity, "ptAndroidInterfaceDebug", "showLog");
        assertTrue(loadedUrl(activity).startsWith("javascript:document.body.innerHTML="));
        assertTrue(loadedUrl(activity).contains("shown in the page"));
        page(activity, "ptAndroidInterfaceDebug", "showUserProfile");
        assertTrue(loadedUrl(activity).contains("PtUserProfile"));
    }

    @Test
    public void debugBridgeResetsAndShowsTheRatingPrompt() throws Exception {
        PtMainActivity activity = launchWithDebugMenu();
        // Resetting does not show the prompt at once; it appears on the next resume.
        page(activity, "ptAndroidInterfaceDebug", "resetLikeThisApp");
        assertNull(ratingPrompt(activity));
        controller.pause().resume();
        idle();
        assertNotNull(ratingPrompt(activity));

        // likeThisApp shows the prompt even after prompts were disabled.
        PtPreferences.setLikeThisAppDisabled();
        PtMainActivity other = launchWithDebugMenu();
        page(other, "ptAndroidInterfaceDebug", "likeThisApp");
        assertNotNull(ratingPrompt(other));
    }

    @Test
    public void debugBridgeClearsLogsAndRecreatesTheWebView() throws Exception {
        PtMainActivity activity = launchWithDebugMenu();
        PtPreferences.setRollingDebugLogEnabledUntilDate(new Date().getTime());
        LoggerFactory.getLogger("Test").info("to the file");
        page(activity, "ptAndroidInterfaceDebug", "clearRollingDebugLogFiles");
        assertEquals(0, LogManager.listLogFiles().length);
        WebView before = webView(activity);
        // Passing true makes the bridge build a new WebView instance, checked by identity.
        page(activity, "ptAndroidInterfaceDebug", "initializeWebView", true);
        assertNotSame(before, webView(activity));
    }

    @Test
    public void debugBridgeThrowsAnUnhandledErrorAfterTwoSeconds() throws Exception {
        PtMainActivity activity = launchWithDebugMenu();
        page(activity, "ptAndroidInterfaceDebug", "throwUnhandledException");
        // After one second nothing has been thrown; the second second reaches the two-second delay
        // and the posted error escapes, with a cause carrying the test message.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        OutOfMemoryError error = assertThrows(OutOfMemoryError.class, () -> ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS));
        assertEquals("just testing exception stack trace", error.getCause().getMessage());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPagesInTheHelpDrawer() throws Exception {
        PtMainActivity activity = launch();
        clickMenu(activity, R.string.titleAbout);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = about.findViewById(androidx.appcompat.R.id.alertTitle);
        // The About title is formatted with the version name, here "1.0".
        assertEquals(activity.getString(R.string.aboutTitle, "1.0"), title.getText().toString());
        // Item 2 opens the privacy page in the help drawer's WebView and closes the dialog.
        about.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(activity.getString(R.string.privacyUrl), shadowWeb(helpView(activity)).getLastLoadedUrl());
        assertFalse(about.isShowing());
    }
}
