/*
 * Preference screen in the app theme, with no headers, that hosts only PreferencesFragment.
 */
package de.teldenix.epikursms.app.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.teldenix.epikursms.app.R;

import java.util.List;

public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Teldenix);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {

    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any other fragment name, including one supplied by an incoming intent, is refused.
        return PreferencesFragment.class.getName().equals(fragmentName);
    }
}
