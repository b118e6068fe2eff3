/*
 * Called from the @Before methods of GatewayTest and MainActivityTest; it writes private static
 * fields of MainActivity and MinaClientHandler, so it depends on their exact names.
 */
package de.teldenix.epikursms.app;

import java.lang.reflect.Field;

import de.teldenix.epikursms.app.mainView.MainActivity;
import de.teldenix.epikursms.app.minaClient.MinaClientHandler;

/** Sets the app's static state as a new process has it, for tests that start the app in one JVM. */
final class AppProcess {

    /**
     * Each field gets its start value so that one test's connection flag, counters and screen
     * texts do not carry into the next; a renamed field makes getDeclaredField throw.
     */
    static void restart() throws Exception {
        reset(MainActivity.class, "sharedPreferences", null);
        reset(MainActivity.class, "connectedToTeldenixServer", false);
        reset(MainActivity.class, "after_4_17", true);
        reset(MainActivity.class, "after_20_1_0", true);
        reset(MainActivity.class, "iSMScount", 0);
        reset(MainActivity.class, "iSMSerrors", 0);
        reset(MainActivity.class, "deliveryReportText", "");
        reset(MainActivity.class, "deliverySMScountText", "SMS: 0");
        reset(MinaClientHandler.class, "androidClient", null);
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lifts the private access check, and set with a null target writes the
        // static value.
        field.setAccessible(true);
        field.set(null, value);
    }
}
