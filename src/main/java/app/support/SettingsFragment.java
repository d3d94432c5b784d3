/*
 * One static listener serves all three text preferences: onResume attaches it and calls it once
 * with the stored value, so each summary is right before any edit, and onPause detaches it again.
 */
package app.support;

import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import support.R;

/**
 * Settings screen built from R.xml.preferences. While it is resumed, the three text preferences
 * show their current value as summary.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
	{
	/**
	 * ListPreference shows the label of the chosen value, or no summary when the value is not
	 * among its entries (index -1); CheckBoxPreference is left as it is; any other preference
	 * shows the raw string.
	 */
	private static final Preference.OnPreferenceChangeListener summaryUpdater =
			new Preference.OnPreferenceChangeListener()
				{
				private void applySummary(Preference preference, String newValue)
					{
					if (preference instanceof ListPreference)
						{
						ListPreference listPreference = (ListPreference) preference;
						int selectedIndex = listPreference.findIndexOfValue(newValue);
						preference.setSummary( (selectedIndex >= 0 ? listPreference.getEntries()[selectedIndex] : null) );
						}
					else if (!(preference instanceof CheckBoxPreference))
						{
						preference.setSummary(newValue);
						}
					}
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
					{
					applySummary(preference, newValue.toString());
					// Returning true lets the new value be stored.
					return true;
					}
				};
	
	private static void updateSummary(Preference preference)
		{
		preference.setOnPreferenceChangeListener(summaryUpdater);
		// Reads through the default SharedPreferences with "" for an absent key; getString needs
		// the key to hold a string.
		summaryUpdater.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}

    private static void clearSummaryUpdater(Preference preference)
        {
        preference.setOnPreferenceChangeListener(null);
        }
	
	@Override
	public void onPause()
		{
		super.onPause();
        clearSummaryUpdater(findPreference("alternative_server"));
        clearSummaryUpdater(findPreference("alternative_signup_server"));
        clearSummaryUpdater(findPreference("garvivan_username"));
		}

	@Override
	public void onResume()
		{
		super.onResume();
		updateSummary(findPreference("alternative_server"));
		updateSummary(findPreference("alternative_signup_server"));
		updateSummary(findPreference("garvivan_username"));
		}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey)
		{
		setPreferencesFromResource(R.xml.preferences, rootKey);

		}
	}
