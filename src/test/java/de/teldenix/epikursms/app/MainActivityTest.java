/*
 * Starts MainActivity in Robolectric with no server saved and checks the start screen, the
 * orientation toast and the settings flow. Each test resets the statics first, because the
 * activity keeps its state there.
 */
package de.teldenix.epikursms.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.teldenix.epikursms.app.mainView.MainActivity;
import de.teldenix.epikursms.app.preferences.PreferencesActivity;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        AppProcess.restart();
    }

    @Test
    public void startShowsTitleAndOpensSettingsWhileNoServerIsSaved() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals("SMS Gateway  -  Version: 1.5", activity.getTitle().toString());
        // The start toast names the current orientation; the configuration change below must
        // produce a new one.
        assertEquals("portrait", ShadowToast.getTextOfLatestToast());
        assertEquals(" Nicht verbunden", activity.<TextView>findViewById(R.id.connection_status).getText().toString());
        // With nothing saved, the start asks for SEND_SMS and opens PreferencesActivity.
        assertEquals("android.permission.SEND_SMS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("landscape", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedSettingsAreStoredAndPortZeroOpensSettingsAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the very intent that the main screen started.
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();

        // Position 0 is the IP field and position 1 is the port field.
        Phone.type(preferences, 0, "127.0.0.1");
        // Cleared so that the next started activity can only come from the port entry.
        shadowOf(activity).clearNextStartedActivities();
        Phone.type(preferences, 1, "0");

        SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", saved.getString(activity.getString(R.string.teldenixServerIP), null));
        // The default of -1 would show a missing key. Port 0 is stored as an int, and storing it
        // opens settings again.
        assertEquals(0, saved.getInt(activity.getString(R.string.teldenixServerPort), -1));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
