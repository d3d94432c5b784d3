/*
 * Base for Robolectric tests of the main screen. launch builds PtMainActivity through an
 * ActivityController kept in the static controller, and then runs the main looper until it is
 * idle. The helpers reach into the started activity through view ids, Robolectric shadows and
 * reflection. After each step that posts work to the main looper, idle() runs that work so
 * assertions see its results. The app's statics are cleared after every test, and controller is
 * meaningful only after a launch.
 */
package com.garvivan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.support.MenuItem;
import app.support.PtPreferences;
import support.R;

/**
 * Starts the app as Android does and plays the page's side; resets what the app keeps in statics
 * for one process, since Robolectric runs every test in the same one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = "https://app.garvivan.example/";

    @After
    public void resetProcessState() throws Exception {
        // Goes through setStatic, so the field is cleared by reflection whatever its access.
        setStatic(PtPreferences.class, "prefs", null);
        PtPreferences.garvivanUsername = null;
        PtPreferences.suppressSignupPage = false;
        PtApplication.status = 0;
        NetworkState.connected = false;
        // Any default handler set during a test would otherwise stay in place for every later test
        // in the process.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Finds only fields declared on type itself, not inherited ones; any other name throws
     * NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks only at the runtime class of owner, so a field declared in a superclass is not found.
     */
    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PtMainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Overwritten by every launch; returnResult drives this same controller, so it always refers
     * to the activity launched last.
     */
    protected static ActivityController<PtMainActivity> controller;

    protected static PtMainActivity launchWithDebugMenu() {
        PtApplication.status = 105;
        return launch();
    }

    protected static PtMainActivity launch(Intent intent) {
        // The class name is set on whatever intent is passed in, so a VIEW intent reaches
        // PtMainActivity rather than being resolved by its action.
        intent.setClassName(app(), PtMainActivity.class.getName());
        // setup() runs create, start, post-create, resume and visible; the idle() that follows
        // runs what those steps posted.
        controller = Robolectric.buildActivity(PtMainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Hands an activity result to the main screen, which takes it up when it resumes. */
    protected static void returnResult(int requestCode, int resultCode, Intent data) {
        controller.get().onActivityResult(requestCode, resultCode, data);
        // The pause and resume give the activity the resume in which it takes up the result;
        // idle() then runs what that resume posted.
        controller.pause().resume();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static WebView webView(PtMainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    protected static WebView helpView(PtMainActivity activity) throws Exception {
        return (WebView) field(activity, "webViewHelp");
    }

    protected static ShadowWebView shadowWeb(WebView view) {
        return Shadow.extract(view);
    }

    protected static String loadedUrl(PtMainActivity activity) {
        return shadowWeb(webView(activity)).getLastLoadedUrl();
    }

    /** Calls a method of an object that the activity hands to its web view under that name. */
    protected static Object page(PtMainActivity activity, String bridge, String method, Object... args) throws Exception {
        Object target = shadowWeb(webView(activity)).getJavascriptInterface(bridge);
        // Picks the first declared method with the same name and argument count; parameter types
        // are not compared, and getDeclaredMethods skips inherited methods.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Lets the call go through even when the method or its class is not public.
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                // Runs what the bridge method posted to the main looper before its result is
                // returned.
                idle();
                return result;
            }
        }
        // Reached when no method of that name takes exactly args.length arguments.
        throw new NoSuchMethodException(method);
    }

    protected static void clickMenu(PtMainActivity activity, int titleRes) {
        ListView list = activity.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the item's text resource id, so the lookup does not depend on the entry's
            // position or language.
            if (((MenuItem) list.getItemAtPosition(i)).textResId == titleRes) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settleDrawers(activity);
                return;
            }
        }
        // Fails the test when the menu lacks that entry, for example a debug entry in a release
        // menu.
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    /** Lets the drawers' animations run to their end; nothing draws them here. */
    protected static void settleDrawers(PtMainActivity activity) {
        DrawerLayout drawers = activity.findViewById(R.id.drawerLayout);
        // Forty steps of 20 ms give the drawers 800 ms of looper time; each computeScroll advances
        // the drawer slide that drawing would otherwise advance.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            drawers.computeScroll();
        }
    }

    /** Presses a button of the dialog shown last and lets the main looper run its click. */
    protected static void pressInLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Runs code that ends the process, keeping the test process alive. */
    @SuppressWarnings("removal")
    protected static void withoutExit(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException that the catch below swallows;
        // checkPermission allows everything else, so only exiting is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            code.run();
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so later tests run under the previous manager even if the code
            // throws something else.
            System.setSecurityManager(before);
        }
    }

    protected static boolean isOpen(PtMainActivity activity, int drawerId) {
        DrawerLayout drawers = activity.findViewById(R.id.drawerLayout);
        // drawerId must be a drawer child of drawerLayout, such as leftDrawer or rightDrawer.
        return drawers.isDrawerOpen(activity.findViewById(drawerId));
    }
}
