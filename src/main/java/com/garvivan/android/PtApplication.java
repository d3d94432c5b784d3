/*
 * Holds process-wide state as statics on the Application subclass: the instance itself, the
 * default server URIs read from resources, a numeric status, and lazily cached build facts such as
 * the debug flag and the version code and name. onCreate must run before the static helpers are
 * useful, since they read instance and the shared preferences it installs; helpers called earlier
 * log an error and return a fallback. getServerUri and getSignupServerUri let a preference
 * override the default server, and fall back with a toast when the configured value has no host.
 */
package com.garvivan.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.CrashHandler;
import app.support.LogManager;
import app.support.PtPreferences;
import support.R;

public class PtApplication extends Application
{
  private static final Logger logger = LoggerFactory.getLogger("PtApplication");

  /**
   * Null means not computed yet; see isDebugBuild.
   */
  private static Boolean debugBuild = null;

  // Default server URIs, used unless an alternative server is configured
  static Uri defaultServerUri;
  public static Uri defaultSignupServerUri;

  public static int status = 0; // 105 means active, see isActiveStatus()

  public static boolean isCustomTabsSupported() {
    return CustomTabsClient.getPackageName(appContext, Collections.emptyList()) != null;
  }

  public static PtApplication instance;
  /**
   * For example, an empty value or a bare host name without a scheme and "//" parses with a null
   * host, so the default URI is returned and a long toast shows the error message.
   */
  public static Uri getServerUri(){
    if(PtPreferences.getSharedPreferences().getBoolean("use_alternative_server", false)){
      try{
        String alternativeServer = PtPreferences.getSharedPreferences().getString("alternative_server", "");
        Uri alternativeServerUri = Uri.parse(alternativeServer);

        String alternativeServerHost = alternativeServerUri.getHost();

		if(alternativeServerHost!=null&&!alternativeServerHost.isEmpty()) {
          return alternativeServerUri;
        }else{
          // Thrown only to reach the shared fallback in the catch below, which also handles any
          // runtime failure while reading the preference.
          throw new Exception("Invalid alternative server: "+alternativeServer+". Fallback to default server");
        }
      }catch(Exception e){
        logger.error(e.getMessage(),e);
        showToast(instance, e.getMessage(), Toast.LENGTH_LONG);
        return defaultServerUri;
      }
    }else{
      return defaultServerUri;
    }
  }

  /**
   * Follows the same rules as getServerUri, with its own preference keys and default.
   */
  public static Uri getSignupServerUri() {
    if (PtPreferences.getSharedPreferences().getBoolean("use_alternative_signup_server", false)) {
      try {
        String alternativeServer =
          PtPreferences.getSharedPreferences().getString("alternative_signup_server", "");
        Uri alternativeServerUri = Uri.parse(alternativeServer);

        String alternativeServerHost = alternativeServerUri.getHost();

        if (alternativeServerHost != null && !alternativeServerHost.isEmpty()) {
          return alternativeServerUri;
        } else {
          throw new Exception("Invalid alternative signup server: " + alternativeServer +
                              ". Fallback to default server");
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        showToast(instance, e.getMessage(), Toast.LENGTH_LONG);
        return defaultSignupServerUri;
      }
    } else {
      return defaultSignupServerUri;
    }
  }// public static Uri getSignupServerUri() {

  private static Context appContext;
  /**
   * Prefers a context given through setAppContext and falls back to the application instance,
   * which is null before onCreate.
   */
  public static Context getAppContext()
  {
    if(appContext!=null)
      return appContext;
    else
      return instance;
  }

  public static Boolean isDebugBuild()
  {
    if(debugBuild==null)
    {
      // Before onCreate the answer is true but is not cached, so a later call still reads the real
      // flag.
      if(instance==null)
      {
        logger.error("Access to isDebugBuild before Instance was initialized!");
        return true;
      }
      // Computed once from FLAG_DEBUGGABLE in the application info and cached for the rest of the
      // process.
      debugBuild = ((instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
   return debugBuild;
  }

  public static Boolean isActiveStatus(){
	  return status==105;
  }

  static public void setAppContext(Context ctx) {
    PtApplication.appContext = ctx;
  }

  public static Boolean requireDebugBuild()
  {
    Boolean isDebug = isDebugBuild();
    if(isDebug==false)
    {
    }
    return isDebug;
  }

  /**
   * Posts the toast to the main looper, so callers such as getServerUri can run on any thread.
   */
  private static void showToast(final Context context, final String message, final int duration){
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, message, duration).show();
      }
    };

    mainHandler.post(myRunnable);
  }

  /**
   * -1 marks a value not yet read; a failed lookup leaves it at -1, so the next call tries again.
   */
  static private int versCodeCache = -1;
  static public int getVersionCode()
  {
    if(PtApplication.instance==null)
    {
      logger.error("Access to versionName before Instance was initialized!");
      return -1;
    }
    if(versCodeCache==-1)
    {
      try
      {
        versCodeCache = instance.getPackageManager().getPackageInfo(
          PtApplication.instance.getPackageName(), 0).versionCode;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        logger.error(e.getMessage(),e);
      }
    }
    return versCodeCache;
  }

  /**
   * Null marks a value not yet read; after a failed lookup the method returns null and retries on
   * the next call.
   */
  static private String versNameCache = null;
  static public String getVersionName()
  {
    if(PtApplication.instance==null)
    {
      logger.error("Access to versionName before Instance was initialized!");
      return "<not known yet>";
    }
    if(versNameCache == null)
    {
      try
      {
        versNameCache = instance.getPackageManager().getPackageInfo(
          PtApplication.instance.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        logger.error(e.getMessage(),e);
      }
    }
    return versNameCache;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set first, because the following lines and every static helper read instance.
    instance = this;
    defaultServerUri = Uri.parse(getResources().getString(R.string.default_server_url));
    defaultSignupServerUri = Uri.parse(instance.getResources().getString(R.string.default_signup_server_url));

    // Installed before logging is set up, so an exception in the rest of onCreate already reaches
    // the crash handler.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

    // logback setup
    try
    {
      LogManager.init();
    }
    catch (Exception e)
    {
      // Logback may not be usable here, so the failure goes straight to the Android log.
      Log.e("fieldapp", "Error initializing logback: " + e.getMessage() + ": " + Log.getStackTraceString(e));
    }
    try
    {
      logger.info("onCreate");
      // PtPreferences needs this before getServerUri or getSignupServerUri read preferences; if
      // setting it fails, the user sees a toast with the reason.
      PtPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
    }
    catch (Exception e)
    {
      logger.error("onCreate: Could not set shared preferences", e);
      Toast.makeText(this, "Could not set shared preferences: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    logger.info("onLowMemory called");
  }

  @Override
  public void onTerminate()
  {
    logger.debug("onTerminate - this is never called in production");
    // The platform calls onTerminate only in emulated processes, so this unregistering is not a
    // dependable cleanup step on devices.
    PtPreferences.unregisterListener();
    super.onTerminate();
  }


  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    logger.debug("onTrimMemory: " + level);
  }

}
