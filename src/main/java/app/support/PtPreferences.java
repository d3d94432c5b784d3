/*
 * Keeps a set of app settings mirrored in static fields and reacts to changes in one
 * SharedPreferences instance. setSharedPreferences must be called once: it registers the change
 * listener, applies XML defaults, migrates stored values by the last used version code, records
 * the current code, then replays the listener for every tracked key so the fields and logging
 * settings match storage. After that, writes made through the setter methods reach the fields
 * through the same listener. The initializing flag tells this startup replay apart from later
 * changes.
 */
package app.support;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.garvivan.android.PtApplication;

import java.util.Date;

import support.R;

import org.slf4j.Logger;

public abstract class PtPreferences
	{
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("PtPreferences");
	
	/**
	 * Set to true whenever a server or signup server key changes; nothing in this class resets it.
	 */
	public static Boolean alternativeServerSettingsChanged = false;
	public static Boolean webviewSoftwareRendering = false;
	public static String garvivanUsername = null;
	public static Boolean suppressSignupPage = false;
	public static Boolean likeThisAppDisabled = false;
	public static int appRunningDaysCount = 0;
	public static long appRunningDaysCountTime = 0;
	
	
	private static Boolean initializing = true; // helper to know if some of the preferences values were just loaded (no message box should be shown)


	/**
	 * Used both for live change events and for the startup replay; each known key updates its
	 * static field or applies a side effect, and other keys are only logged. Where a getter's
	 * default is the current field, an absent key leaves the field as it is.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
			new SharedPreferences.OnSharedPreferenceChangeListener()
				{
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
					{
					logger.debug("onSharedPreferenceChanged: " + key);
					
					
					if (key.equals("logcat_in_release_build"))
						{
						LogManager.setUseLogcatInReleaseBuild(sharedPreferences.getBoolean(key, false));
						}
					else if (key.equals("rolling_debug_log_enabled_until_date_time"))
						{
						LogManager.setRollingDebugLogEnabledUntil(sharedPreferences.getLong("rolling_debug_log_enabled_until_date_time", 0));
						}
					else if (key.equals("alternative_server") || key.equals("use_alternative_server"))
						{
						alternativeServerSettingsChanged = true;
						}
					else if (key.equals("alternative_signup_server") || key.equals("use_alternative_signup_server"))
						{
						alternativeServerSettingsChanged = true;
						}
					else if (key.equals("suppress_signup_page"))
						{
						suppressSignupPage = sharedPreferences.getBoolean("suppress_signup_page", suppressSignupPage);
						}
					else if (key.equals("webview_software_rendering_enabled"))
						{
						Boolean oldValue = webviewSoftwareRendering;
						webviewSoftwareRendering = sharedPreferences.getBoolean("webview_software_rendering_enabled", webviewSoftwareRendering);
						// A toast appears only for a real change made after startup; during the
						// replay initializing is true, so loading the stored value stays silent.
						if (!isInitializing() && !oldValue.equals(webviewSoftwareRendering))
							Toast.makeText(PtApplication.instance, R.string.webviewRenderingChangedMessage, Toast.LENGTH_LONG).show();
						}
					else if (key.equals("disable_http_intent_filter"))
						{
						
						ComponentName component = new ComponentName(PtApplication.instance.getPackageName(), "com.garvivan.android.PtMainActivity.AliasHttpIntentFilter");
						
						// Turns the activity alias that handles http links on or off;
						// DONT_KILL_APP keeps the running process alive while the component state
						// changes.
						if (sharedPreferences.getBoolean("disable_http_intent_filter", false))
							PtApplication.instance.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
						else
							PtApplication.instance.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
						}
					else if (key.equals("garvivan_username"))
						garvivanUsername = sharedPreferences.getString("garvivan_username", garvivanUsername);
					else if (key.equals("app_running_days_count"))
						appRunningDaysCount = sharedPreferences.getInt("app_running_days_count", 1);
					else if (key.equals("app_running_days_count_time"))
						appRunningDaysCountTime = sharedPreferences.getLong("app_running_days_count_time", new Date().getTime());
					else if (key.equals("like_this_app_disabled"))
						likeThisAppDisabled = sharedPreferences.getBoolean("like_this_app_disabled", false);
					}
				};
	
	private static void overrideChangedDefaults()
		{
		/*
		 * Stores changed default values for users coming from older versions
		 * (the last used version code is kept in "pref_version_code", see storeVersionCode).
		 */
		try {
			
			// -1 means no version code was ever stored, as on a fresh install; it is below every
			// threshold, so each block runs except the one that also needs >= 0.
			int lastUsedVersionCode = prefs.getInt("pref_version_code", -1);
			
			if (lastUsedVersionCode < 28) {
				// These commits can reach the listener, which setSharedPreferences registers
				// first, so the static fields follow the migrated values.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("like_this_app_disabled", false);
				editor.putInt("app_running_days_count", 1);
				editor.putLong("app_running_days_count_time", (new Date()).getTime());
				editor.commit();
				}
			
			if (lastUsedVersionCode < 37) {
				prefs.edit().putLong("rolling_debug_log_enabled_until_date_time", 0).commit();
				}
			
			if (lastUsedVersionCode < 45) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("use_alternative_signup_server", false);
				editor.putString("alternative_signup_server", PtApplication.instance.getResources().getString(R.string.defaultAlternativeSignupServer));
				editor.commit();
				}

			// Only upgrades from a stored code below 47 get the signup page suppressed; a fresh
			// install (-1) does not. Example: a stored 46 runs this block and the one for 55,
			// while a stored 50 runs only the one for 55.
			if (lastUsedVersionCode < 47 && lastUsedVersionCode >= 0) {
				prefs.edit().putBoolean("suppress_signup_page", true).commit();
				}

			if (lastUsedVersionCode < 55) {
				prefs.edit().putBoolean("disable_http_intent_filter", false).commit();
				}

			}
		catch (Exception ex)
			{
			// A failure skips the remaining migration steps but is only logged, so startup
			// continues.
			logger.error("OverrideChangedDefaults: " + ex.getMessage(), ex);
			}
		}
	
	/**
	 * Has to run after overrideChangedDefaults: once the current code is stored, the migration
	 * could no longer see the old one.
	 */
	private static void storeVersionCode()
		{
		// store version code, so that migration code above (overrideChangedDefaults) can see the history of versions
		int lastUsedVersionCode = prefs.getInt("pref_version_code", -1);
		// Writes only when the stored code differs from the running one.
		if (lastUsedVersionCode != PtApplication.getVersionCode())
			{
			try {
				prefs.edit().putInt("pref_version_code", PtApplication.getVersionCode()).commit();
				}
			catch (Exception ex)
				{
				logger.error("Could not override preference: " + ex.getMessage(), ex);
				}
			}
		}
	
	public static void resetLikeThisAppPrompt ()
		{
		try {
			logger.debug("setLikeThisAppDisabled");
			SharedPreferences.Editor editor = PtPreferences.getSharedPreferences().edit();
			editor.putBoolean("like_this_app_disabled", false);
			// The counters are reset to 6 days, last counted one day before now.
			Date oneDayAgo = new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS);
			editor.putLong("app_running_days_count_time", oneDayAgo.getTime());
			editor.putInt("app_running_days_count", 6);
			editor.commit();
			}
		catch (Exception ex)
			{
			logger.error("setLikeThisAppDisabled: " + ex.getMessage(), ex);
			}
		}
	
	public static void setLikeThisAppDisabled ()
		{
		try {
			logger.debug("setLikeThisAppDisabled");
			PtPreferences.getSharedPreferences().edit().putBoolean("like_this_app_disabled", true).commit();
			}
		catch (Exception ex)
			{
			logger.error("setLikeThisAppDisabled: " + ex.getMessage(), ex);
			}
		}
	
	/**
	 * Writes count and timestamp in one commit, so the two are stored together; the listener then
	 * copies both into the static fields.
	 */
	public static void saveAppRunningDays (int appRunningDays, long timeInMs)
		{
		try {
			Date date = new Date();
			date.setTime(timeInMs);
			logger.debug("Saving app_running_days_count_time: " + date);
			logger.debug("Saving app_running_days_count: " + appRunningDays);
			SharedPreferences.Editor editor = PtPreferences.getSharedPreferences().edit();
			editor.putLong("app_running_days_count_time", timeInMs);
			editor.putInt("app_running_days_count", appRunningDays);
			editor.commit();
			}
		catch (Exception ex)
			{
			logger.error("saveAppRunningDays: " + ex.getMessage(), ex);
			}
		}
	
	/**
	 * Unlike most setters here, a failure is not caught, and prefs must already be set.
	 */
	public static void setSuppressSignupPage() {
		prefs.edit().putBoolean("suppress_signup_page", true).commit();
		}
	
	/**
	 * expirationTime is epoch milliseconds, as passed to Date; the listener forwards the stored
	 * value to LogManager.
	 */
	public static void setRollingDebugLogEnabledUntilDate (long expirationTime)
		{
		try {
			 logger.debug("setRollingDebugLogEnabledUntilDate: " + new Date(expirationTime).toGMTString());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("rolling_debug_log_enabled_until_date_time", expirationTime);
			editor.commit();
			}
		catch (Exception ex)
			{
			logger.error("setRollingDebugLogEnabledUntilDate: " + ex.getMessage(), ex);
			}
		}
	
	/**
	 * Failures are not caught here; prefs must already be set, and the listener updates
	 * garvivanUsername.
	 */
	public static void setGarvivanUsername(String username) {
		prefs.edit().putString("garvivan_username", username).commit();
		}
	
	private static SharedPreferences prefs;
	/**
	 * Throws on a second call. The listener is registered and initializing is set before defaults
	 * and migration write values, and the replay comes after them so the fields see the final
	 * stored values.
	 */
	public static void setSharedPreferences(SharedPreferences sharedPreferences) throws Exception
		{
		logger.debug("SetSharedPreferences");
		if (prefs != null)
			throw new Exception("Trying to overwrite sSharedPreferences that are already set.");
		prefs = sharedPreferences;
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
		initializing = true;
		// With readAgain false, XML defaults are applied only if they have not been applied
		// before, and existing values are kept.
		PreferenceManager.setDefaultValues(PtApplication.instance, R.xml.preferences, false);
		
		overrideChangedDefaults();
		storeVersionCode();
		
		// make sure that all listeners see the details from preferences
		preferenceListener.onSharedPreferenceChanged(prefs, "rolling_debug_log_enabled_until_date_time");
		preferenceListener.onSharedPreferenceChanged(prefs, "logcat_in_release_build");
		preferenceListener.onSharedPreferenceChanged(prefs, "use_alternative_server");
		preferenceListener.onSharedPreferenceChanged(prefs, "alternative_server");
		preferenceListener.onSharedPreferenceChanged(prefs, "use_alternative_signup_server");
		preferenceListener.onSharedPreferenceChanged(prefs, "alternative_signup_server");
		preferenceListener.onSharedPreferenceChanged(prefs, "suppress_signup_page");
		preferenceListener.onSharedPreferenceChanged(prefs, "webview_software_rendering_enabled");
		preferenceListener.onSharedPreferenceChanged(prefs, "garvivan_username");
		preferenceListener.onSharedPreferenceChanged(prefs, "disable_http_intent_filter");
		preferenceListener.onSharedPreferenceChanged(prefs, "like_this_app_disabled");
		preferenceListener.onSharedPreferenceChanged(prefs, "app_running_days_count");
		preferenceListener.onSharedPreferenceChanged(prefs, "app_running_days_count_time");
		
		// From here on, a change to the WebView rendering key shows a toast.
		initializing = false;
		}
	
	/**
	 * Does nothing before setSharedPreferences; afterwards the static fields stop following
	 * storage.
	 */
	public static void unregisterListener()
		{
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}
		
	/**
	 * Null until setSharedPreferences has run.
	 */
	public static android.content.SharedPreferences getSharedPreferences()
		{
		return prefs;
		}
	
	static Boolean isInitializing() {
		return initializing;
		}

	static Logger getLogger() {
		return logger;
		}
	}
