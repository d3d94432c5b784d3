/*
 * Checks rules that run without driving the web view: which URIs count as help, web or external,
 * how server URIs come from preferences, how the start URI and last URL are chosen and kept,
 * preference migrations and their static mirrors, the rating-prompt day count, profile and contact
 * data, the drawer menu adapter, string truncation and the log buffer. Many tests write to the
 * default shared preferences with commit() and then read static fields of PtPreferences, which a
 * registered listener keeps in step. startPreferencesAfter resets that listener and the stored
 * prefs so migrations run as on a new process.
 */
package com.garvivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import org.junit.Test;

import java.util.Date;

import app.support.CyclicBufferAppender;
import app.support.LikeThisAppManager;
import app.support.MenuItemAdapter;
import app.support.PtPreferences;
import app.support.PtTools;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;
import org.slf4j.LoggerFactory;
import support.R;

public class RulesTest extends AppTestBase {
    /**
     * The default shared preferences, the store PtPreferences mirrors and the server getters read.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void uriChecksTellHelpWebAndExternalPages() {
        // The server's help path and the legal host count as help; a plain server page, null and
        // mailto do not.
        assertTrue(UriChecks.isHelpUri(Uri.parse(SERVER + "help/faq")));
        assertTrue(UriChecks.isHelpUri(Uri.parse("https://legal.garvivan.example/anything")));
        assertFalse(UriChecks.isHelpUri(Uri.parse(SERVER + "tasks")));
        assertFalse(UriChecks.isHelpUri(null));
        assertFalse(UriChecks.isHelpUri(Uri.parse("mailto:anna@garvivan.example")));
        assertFalse(UriChecks.isExternalUri(Uri.parse("tel:+431234")));
        // A web URI needs an http or https scheme and the app's host; a scheme-less, ftp or
        // foreign URI fails.
        assertFalse(UriChecks.isWebUri(Uri.parse("//app.garvivan.example/tasks")));
        assertTrue(UriChecks.isWebUri(Uri.parse("http://app.garvivan.example/tasks")));
        assertFalse(UriChecks.isWebUri(Uri.parse("ftp://app.garvivan.example/tasks")));
        assertFalse(UriChecks.isWebUri(Uri.parse("https://other.example/")));
        // A server page that is not help counts as external; help pages and tel do not.
        assertTrue(UriChecks.isExternalUri(Uri.parse(SERVER + "tasks")));
        assertFalse(UriChecks.isExternalUri(Uri.parse(SERVER + "help/faq")));
    }

    @Test
    public void serverUrisTakeAValidAlternativeAndFallBackFromAnInvalidOne() {
        // commit() writes synchronously, so the getters below see the values at once.
        prefs().edit().putBoolean("use_alternative_server", true).putString("alternative_server", "https://alt.garvivan.example/")
                .putBoolean("use_alternative_signup_server", true).putString("alternative_signup_server", "https://signup-alt.garvivan.example/").commit();
        assertEquals("https://alt.garvivan.example/", PtApplication.getServerUri().toString());
        assertEquals("https://signup-alt.garvivan.example/", PtApplication.getSignupServerUri().toString());
        // Values without a scheme or host are rejected and both getters fall back to their
        // defaults.
        prefs().edit().putString("alternative_server", "alt").putString("alternative_signup_server", "/signup").commit();
        assertEquals(SERVER, PtApplication.getServerUri().toString());
        assertEquals("https://signup.garvivan.example/", PtApplication.getSignupServerUri().toString());
    }

    @Test
    public void resolveUriPrefersTheOverrideThenTheSignupThenTheUsersPage() {
        // An explicit URI wins; without one and without a username the signup page is asked for
        // signup data.
        assertEquals(SERVER + "x", SignupUtils.resolveUri(Uri.parse(SERVER + "x")));
        assertEquals("https://signup.garvivan.example/?withSignupData=request", SignupUtils.resolveUri(null));
        PtPreferences.setGarvivanUsername("anna");
        assertEquals(SERVER + "anna", SignupUtils.resolveUri(null));
    }

    @Test
    public void lastUrlSavesAndRestoresBothUrls() {
        LastUrl last = new LastUrl();
        // Help URL set last, so after restoring, the current state is the help one.
        last.setUrl(SERVER + "a");
        last.setHelpUrl(SERVER + "help/b");
        Bundle state = new Bundle();
        last.saveState(state);
        LastUrl restored = new LastUrl();
        restored.restoreState(state);
        assertEquals(SERVER + "a", restored.getUrl());
        assertTrue(restored.getCurrentState().isHelpUrl);
        assertEquals(SERVER + "help/b", restored.getCurrentState().url);
        // Setting the plain URL switches the current state away from help.
        restored.setUrl(SERVER + "c");
        assertFalse(restored.getCurrentState().isHelpUrl);
    }

    /** Starts the preferences anew, as a new process does, over a stored version code (-1: none). */
    private static void startPreferencesAfter(int versionCode) throws Exception {
        // Unregistered first so clearing the store does not fire into the static mirrors.
        PtPreferences.unregisterListener();
        // like_this_app_disabled is seeded true so the tests can see whether a migration resets
        // it.
        SharedPreferences.Editor editor = prefs().edit().clear().putBoolean("like_this_app_disabled", true);
        if (versionCode >= 0) editor.putInt("pref_version_code", versionCode);
        editor.commit();
        // Clearing the static prefs through reflection lets setSharedPreferences run its
        // first-time path, migrations included.
        setStatic(PtPreferences.class, "prefs", null);
        PtPreferences.setSharedPreferences(prefs());
    }

    @Test
    public void migrationsRunByTheStoredVersionCode() throws Exception {
        // With no stored version the store is treated as new: the seeded flag is reset, the day
        // count starts at 1, a test signup server is written and the version code becomes 55.
        startPreferencesAfter(-1);
        assertFalse(PtPreferences.likeThisAppDisabled);
        assertFalse(PtPreferences.suppressSignupPage);
        assertEquals(1, PtPreferences.appRunningDaysCount);
        assertEquals("https://signup-test.garvivan.example/", prefs().getString("alternative_signup_server", null));
        assertEquals(55, prefs().getInt("pref_version_code", 0));

        // Starting from 40 keeps the seeded flag and turns on suppressSignupPage.
        startPreferencesAfter(40);
        assertTrue(PtPreferences.likeThisAppDisabled);
        assertTrue(PtPreferences.suppressSignupPage);

        // At 55 no migration runs: the seed stays and nothing else is written.
        startPreferencesAfter(55);
        assertTrue(PtPreferences.likeThisAppDisabled);
        assertFalse(prefs().getBoolean("suppress_signup_page", false));
        assertNull(prefs().getString("alternative_signup_server", null));
    }

    @Test
    public void theListenerMirrorsEachKey() {
        // Cleared first; the six keys below leave it false and only the alternative signup server
        // key sets it.
        PtPreferences.alternativeServerSettingsChanged = false;
        prefs().edit().putString("garvivan_username", "ben").putBoolean("suppress_signup_page", true)
                .putBoolean("like_this_app_disabled", true).putInt("app_running_days_count", 3)
                .putLong("app_running_days_count_time", 1000).putBoolean("webview_software_rendering_enabled", true).commit();
        assertEquals("ben", PtPreferences.garvivanUsername);
        assertTrue(PtPreferences.suppressSignupPage);
        assertTrue(PtPreferences.likeThisAppDisabled);
        assertEquals(3, PtPreferences.appRunningDaysCount);
        assertEquals(1000, PtPreferences.appRunningDaysCountTime);
        assertTrue(PtPreferences.webviewSoftwareRendering);
        assertFalse(PtPreferences.alternativeServerSettingsChanged);
        prefs().edit().putString("alternative_signup_server", "https://signup-alt.garvivan.example/").commit();
        assertTrue(PtPreferences.alternativeServerSettingsChanged);
    }

    @Test
    public void ratingPromptCountsAtMostOnceADay() {
        LikeThisAppManager manager = new LikeThisAppManager(launch());
        // Two days counted, the last one a day ago; of the two checks only the first adds a day,
        // giving 3.
        PtPreferences.saveAppRunningDays(2, new Date().getTime() - DateUtils.DAY_IN_MILLIS);
        manager.checkAndShow();
        manager.checkAndShow();
        assertEquals(3, PtPreferences.appRunningDaysCount);
    }

    @Test
    public void userProfilePicksTheHighestPriorityAndCleansNames() {
        UserProfileUtils.UserProfile profile = new UserProfileUtils.UserProfile();
        // The non-free exchange address beats the free Google one, and the empty address at
        // priority 10 is not chosen.
        profile.addEmail(UserProfileUtils.UserProfile.EmailEntry.PRIORITY_GOOGLE_FREE, "anna@gmail.com");
        profile.addEmail(UserProfileUtils.UserProfile.EmailEntry.PRIORITY_ANDROIDEXCHANGE_NONFREE, "anna@garvivan.example");
        profile.addEmail(10, "");
        assertEquals("anna@garvivan.example", profile.getEmail());
        profile.addCountry(UserProfileUtils.UserProfile.CountryEntry.PRIORITY_ADDRESS_HOME, "DE");
        // The SIM's network country beats the home address's.
        profile.addCountry(UserProfileUtils.UserProfile.CountryEntry.PRIORITY_SIM_NETWORK, "AT");
        assertEquals("AT", profile.getCountry());
        // A prefix with no given name and a blank family name yields no name at all.
        profile.addName(10, "Dr.", null, "  ");
        assertNull(profile.getName());
        // Parts are trimmed and their first letter upper-cased: "  anna maria " becomes "Anna
        // maria".
        profile.addName(10, " Dr. ", "  anna maria ", "berg");
        assertEquals("Dr.", profile.getName().namePrefix);
        assertEquals("Anna maria", profile.getName().nameGiven);
        assertEquals("Berg", profile.getName().nameFamily);

        // The free-mail check ignores case in the domain and is false for null.
        assertTrue(UserProfileUtils.isFreeEmail("Anna@GMX.at"));
        assertFalse(UserProfileUtils.isFreeEmail("anna@garvivan.example"));
        assertFalse(UserProfileUtils.isFreeEmail(null));
    }

    @Test
    public void contactJsonNamesItsKeysAndLeavesEmptyListsOut() throws Exception {
        ContactJson.VCard card = new ContactJson.VCard();
        // An empty card serialises to "{}": empty lists are left out.
        assertEquals("{}", card.toJson().toString());
        ContactJson.TypedValue mail = new ContactJson.TypedValue();
        mail.value = "anna@garvivan.example";
        card.emails.add(mail);
        card.phones.add(new ContactJson.Telephone());
        card.addresses.add(new ContactJson.Address());
        card.organization.put("Garvivan");
        // Keys collected in a TreeSet so the comparison does not depend on JSONObject's key order;
        // each list appears once it has an element, even an empty one.
        java.util.TreeSet<String> keys = new java.util.TreeSet<>();
        card.toJson().keys().forEachRemaining(keys::add);
        assertEquals("[adr, email, org, tel]", keys.toString());
        assertEquals("anna@garvivan.example", card.toJson().getJSONArray("email").getJSONObject(0).getString("value"));
    }

    @Test
    public void menuAdapterHasSectionsAndItems() {
        MenuItemAdapter adapter = new MenuItemAdapter(app());
        adapter.addSection(1, R.string.titleSectionMain);
        adapter.addItem(2, R.string.titleHome, R.drawable.ic_home);
        // Sections use view type 0 and are disabled; items use type 1 and are enabled.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        FrameLayout parent = new FrameLayout(app());
        View item = adapter.getView(1, null, parent);
        // An item with no badge shows its icon and hides the badge; a section view has no icon
        // view.
        assertEquals(View.VISIBLE, item.findViewById(R.id.menuItemIcon).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.menuItemBadge).getVisibility());
        assertNull(adapter.getView(0, null, parent).findViewById(R.id.menuItemIcon));
    }

    @Test
    public void truncateWithEllipsisKeepsTheLength() {
        // The result is 8 characters, 4 kept plus " ...".
        assertEquals("abcd ...", PtTools.truncateWithEllipsis("abcdefghij", 8));
        // A string exactly as long as the limit is shortened too; only shorter ones, like the
        // 7-character one next, come back whole.
        assertEquals("abcd ...", PtTools.truncateWithEllipsis("abcdefgh", 8));
        assertEquals("abcdefg", PtTools.truncateWithEllipsis("abcdefg", 8));
        assertNull(PtTools.truncateWithEllipsis(null, 8));
    }

    @Test
    public void cyclicBufferReplaysOldestFirstAndKeepsItsEvents() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        CyclicBufferAppender buffer = new CyclicBufferAppender();
        java.util.List<String> replayed = new java.util.ArrayList<>();
        AppenderBase<ILoggingEvent> list = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                replayed.add(event.getMessage());
            }
        };
        // The buffer needs a context, its downstream appender and a start before doAppend stores
        // events.
        buffer.setContext(context);
        buffer.addAppender(list);
        list.start();
        buffer.start();
        ch.qos.logback.classic.Logger logger = context.getLogger("Test");
        buffer.doAppend(new LoggingEvent("x", logger, Level.INFO, "first", null, null));
        buffer.doAppend(new LoggingEvent("x", logger, Level.INFO, "second", null, null));
        // Appending only stores; nothing reaches the downstream appender until a replay.
        assertTrue(replayed.isEmpty());
        buffer.replayBuffer();
        // Replay sends oldest first and keeps the events, so a second replay repeats them, giving
        // four.
        buffer.replayBuffer();
        assertEquals(4, replayed.size());
        assertEquals(java.util.List.of("first", "second", "first", "second"), replayed);
    }
}
