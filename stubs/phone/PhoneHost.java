package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.teldenix.epikursms.app.R;
import de.teldenix.epikursms.app.mainView.MainActivity;
import de.teldenix.epikursms.app.preferences.PreferencesActivity;

/**
 * Phone host, no test: runs the app in Robolectric (sdk 35) as a program. It launches MainActivity
 * as the launcher does, brings up each activity that the app starts, pausing and resuming
 * MainActivity around it, and lets Phone play the telephony service, SendSMSService's start and the
 * radio. It prints the main screen each time it changes, and each toast. The user's touches are
 * typed on standard input:
 *   ip ADDRESS | port NUMBER   type into the open settings screen and confirm
 *   close                      close the settings screen
 *   menu                       tap the menu item
 *   turn                       turn the phone
 *   radio off | radio on
 *   screen                     show the screen
 *   quit
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    private static final String COMMANDS =
            "commands: ip ADDRESS | port NUMBER | close | menu | turn | radio off | radio on | screen | quit";

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(PhoneHost.class).wasSuccessful() ? 0 : 1);
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<PreferencesActivity> settings;
    private String shownScreen = "";
    private int shownToasts;

    @Test
    public void run() throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        Phone phone = new Phone();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        String[] asked = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
        System.out.println("the app asks for " + String.join(", ", asked) + ": granted");
        // Grants every permission the app asked for at once, with no dialog, unlike Android, which
        // asks the user, who may deny it.
        shadowOf(application).grantPermissions(asked);
        System.out.println(COMMANDS);
        while (true) {
            phone.step();
            startActivities();
            printChanges();
            String command = commands.poll(100, TimeUnit.MILLISECONDS);
            if (command == null || command.isEmpty()) {
                continue;
            }
            String[] words = command.split("\\s+", 2);
            switch (words[0]) {
                case "quit":
                    return;
                case "ip":
                case "port":
                    if (settings == null || words.length < 2) {
                        System.out.println("no settings screen open, or no value given");
                    } else {
                        Phone.type(settings.get(), words[0].equals("ip") ? 0 : 1, words[1]);
                    }
                    break;
                case "close":
                    if (settings != null) {
                        settings.pause().stop().destroy();
                        settings = null;
                        System.out.println("settings screen closed");
                        main.resume();
                    }
                    break;
                case "menu":
                    if (settings != null) {
                        System.out.println("the settings screen is in front: close it first");
                    } else {
                        // The options menu is built anew on each tap, and onPrepareOptionsMenu is
                        // never called, unlike Android, which calls it before it shows the menu.
                        Menu menu = new MenuBuilder(main.get());
                        main.get().onCreateOptionsMenu(menu);
                        menu.performIdentifierAction(R.id.action_settings, 0);
                    }
                    break;
                case "turn":
                    boolean portrait = main.get().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT;
                    RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
                    main.configurationChange();
                    break;
                case "radio":
                    phone.radioOn = !command.endsWith("off");
                    System.out.println("radio " + (phone.radioOn ? "on" : "off"));
                    break;
                case "screen":
                    shownScreen = "";
                    break;
                default:
                    System.out.println(COMMANDS);
            }
        }
    }

    /** Brings up the settings screen that the app starts; like singleTop, only one at a time. */
    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            // Intents for any other activity, and a second settings start while one is open, are
            // taken off the queue and dropped; on Android the activity would start or get the
            // intent.
            if (settings == null && intent.getComponent().getClassName().equals(PreferencesActivity.class.getName())) {
                // Main is only paused here and resumed on close; on Android, an activity that a
                // full-screen activity covers is also stopped and later restarted.
                main.pause();
                settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
                System.out.println("settings screen open: type ip ADDRESS and port NUMBER, then close");
            }
        }
    }

    private void printChanges() {
        MainActivity activity = main.get();
        String screen = "--- " + activity.getTitle()
                + "\nStatus:" + text(activity, R.id.connection_status)
                + "\nServer: " + text(activity, R.id.connection_server)
                + "\nStart: " + text(activity, R.id.connection_startTime)
                + "\nLetzter Kontakt: " + text(activity, R.id.connection_lastTime)
                + "\n" + text(activity, R.id.delivery_report_count)
                + "\n" + text(activity, R.id.delivery_report) + "\n---";
        if (!screen.equals(shownScreen)) {
            shownScreen = screen;
            System.out.println(screen);
        }
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String text(MainActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }
}
