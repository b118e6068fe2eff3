package de.teldenix.epikursms.app.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import de.teldenix.epikursms.app.R;
import de.teldenix.epikursms.app.mainView.MainActivity;

/**
 * Server settings: IP and port of the server. A confirmed value is stored in MainActivity's
 * preferences, whose listener then connects.
 */
public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        Preference.OnPreferenceChangeListener listener = (preference, newValue) ->
                MainActivity.updateSharedPreferences(preference.getKey(), newValue);
        findPreference(getString(R.string.teldenixServerIP)).setOnPreferenceChangeListener(listener);
        findPreference(getString(R.string.teldenixServerPort)).setOnPreferenceChangeListener(listener);
    }
}
