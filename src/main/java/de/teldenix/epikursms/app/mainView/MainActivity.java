/*
 * Runs the main screen of an SMS relay app that takes messages from a server and sends them from
 * the phone. On resume it reads the stored server IP and port and opens a connection through
 * MinaClientHandler, passing itself in with setMainActivity. If no settings are saved, or there is
 * still no connection after three seconds, it opens the preferences screen instead. sendSms starts
 * SendSMSService with a Messenger around a DeliveryHandler; the handler logs each outcome and
 * writes a delivery report to the server in one of three formats chosen by static flags.
 * Connection state, counters and report text are static, so they outlive recreated activity
 * instances while the process lives.
 */
package de.teldenix.epikursms.app.mainView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.teldenix.epikurshared.android.AndroidNotification;
import de.teldenix.epikurshared.android.AndroidStatusNotification;
import de.teldenix.epikurshared.android.SMSDeliveryReport;
import de.teldenix.epikurshared.android.SMSDeliveryReport2;
import de.teldenix.epikurshared.android.SMSDeliveryReport3;
import de.teldenix.epikursms.app.R;
import de.teldenix.epikursms.app.minaClient.MinaClientHandler;
import de.teldenix.epikursms.app.preferences.PreferencesActivity;
import de.teldenix.epikursms.app.preferences.PreferencesFragment;
import de.teldenix.epikursms.app.services.SendSMSService;

import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Registers as a preference listener so that any change to the stored server settings drops the
 * current connection and starts a new one.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "Main Activity";

    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Holds the preference key for the server IP, not the IP itself; it is read from resources in
     * onCreate and is null until then.
     */
    private static String TELDENIX_SERVER_IP;
    private static String TELDENIX_SERVER_PORT;

    /**
     * The full format is for connection times and the shorter one for report entries; both use a
     * fixed German locale whatever the device language.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
    private static final SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.GERMANY);


    /**
     * Static, so a recreated activity restores the last known state from these fields in onResume
     * instead of starting blank.
     */
    private static boolean connectedToTeldenixServer = false;
    private static Date connectedLastTime = new Date();
    private static Date connectedStartTime = new Date();
    private static String versionInfo = "";
    private static Integer iSMScount = 0;
    private static Integer iSMSerrors = 0;
    /**
     * Both flags start true, so the newest report format (SMSDeliveryReport3) is used until a
     * setter clears after_20_1_0.
     */
    private static boolean after_4_17 = true;
    private static boolean after_20_1_0 = true;

    // handler für SharedPreferences
    private static SharedPreferences sharedPreferences;

    /**
     * onDestroy shuts down the connection only when this is false at that moment; onPause sets it
     * to true and onDestroy resets it to false afterwards.
     */
    private boolean onlyOnPause = true;

    // server socket Adresse der Teldenix Server
    private static String serverSocketAddress;

    //	UI references
    private TextView connectionStatusTextView;
    private TextView deliveryReport;
    private TextView deliverySMScount;
    private TextView connectionStartTimeTextView;
    private TextView connectionLastTimeTextView;
    private TextView connectionServerTextView;


    // handler für die SocketMina Verbindung
    private MinaClientHandler minaClientHandler;

    /**
     * Each new entry is put in front of this text, so the newest delivery result shows first.
     */
    private static String deliveryReportText = "";
    private static String deliverySMScountText = "SMS: " + 0;


    // speichert die Server-IP als String und den Server-Port als int
    public static boolean updateSharedPreferences(String key, Object value) {
        // The IP is stored as a string and the port as an int; a port value that is not numeric
        // throws NumberFormatException from parseInt, and any other key is ignored and returns
        // false. Before the first onCreate both keys are null, so equals fails and nothing is
        // written. commit writes synchronously, and a changed value notifies the registered
        // listener, which reconnects.
        Log.i(TAG, "updateSharedPreferences " + key + " with value: " + value.toString());
        if (key.equals(TELDENIX_SERVER_IP)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value.toString());
            return editor.commit();
        }
        if (key.equals(TELDENIX_SERVER_PORT)) {
            int port = Integer.parseInt(value.toString());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, port);
            return editor.commit();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Enter onCreate");
        super.onCreate(savedInstanceState);
        // Views must be bound after setContentView and before onResume writes into them, or those
        // writes hit null fields.
        setContentView(R.layout.activity_main);

        updateTextFieldsInView();

        versionInfo = getVersionInfo();
        setTitle(getTitle() + "  -  Version: " + versionInfo);
        // The keys have to be loaded before startApplication runs in onResume, because every
        // preference lookup uses them.
        TELDENIX_SERVER_IP = getString(R.string.teldenixServerIP);
        TELDENIX_SERVER_PORT = getString(R.string.teldenixServerPort);
        // minaClientHandler is an instance field, so a freshly created activity always starts with
        // null here and gets its own handler.
        if (minaClientHandler == null) {
            Log.i(TAG, "initialize MinaClientHandler");
            minaClientHandler = new MinaClientHandler();
        }
        // sharedPreferences is static, so only the first instance obtains it. Each instance is the
        // listener until its onDestroy.
        if (sharedPreferences == null) {
            sharedPreferences = getPreferences(MODE_PRIVATE);
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // The permission request runs asynchronously; onCreate continues and the connection starts
        // whether or not the user grants it.
        if (checkSelfPermission("android.permission.SEND_SMS") == PackageManager.PERMISSION_DENIED
                || checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {

            Log.d("permission", "permission denied to SEND_SMS and READ_PHONE_STATE - requesting it");
            String[] permissions = {"android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE"};

            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }

        Log.i(TAG, "Leave onCreate");
    }

    /**
     * Returns the package versionName, or an empty string when the package lookup fails.
     */
    private String getVersionInfo() {
        String result = "";
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }


    @Override
    protected void onDestroy() {
        Log.i(TAG, "Enter onDestroy -> isFinishing: " + (this.isFinishing() ? "true " : "false"));
        super.onDestroy();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        if (!onlyOnPause) {
            Log.i(TAG, "Destroy SMS handler and services");
            minaClientHandler.shutdownConnection();
            minaClientHandler = null;
        }
        onlyOnPause = false;
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "Enter onPause");
        onlyOnPause = true;
        super.onPause();
        Log.i(TAG, "Leave onPause");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true from this listener consumes the click, so onOptionsItemSelected is not
        // reached for the first menu item.
        menu.getItem(0).setOnMenuItemClickListener(item -> {
            showServerConnectionSettings();
            return true;
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is reported as handled here without any action of its own.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateTextFieldsInView() {
        Log.i(TAG, "updateTextFieldsInView");
        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
        // Re-run for every new instance, because views belong to one activity while the values
        // shown in them are static.
        connectionStatusTextView = findViewById(R.id.connection_status);
        deliveryReport = findViewById(R.id.delivery_report);
        // Lets the delivery report view scroll when its growing text exceeds the view height.
        deliveryReport.setMovementMethod(new ScrollingMovementMethod());
        deliverySMScount = findViewById(R.id.delivery_report_count);
        connectionStartTimeTextView = findViewById(R.id.connection_startTime);
        connectionLastTimeTextView = findViewById(R.id.connection_lastTime);
        connectionServerTextView = findViewById(R.id.connection_server);

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "Enter onResume");
        super.onResume();
        // Connects or re-attaches first; the block below then repaints every view from the static
        // state, since a new instance starts with empty views.
        startApplication();
        runOnUiThread(() -> {
            updateConnectionToServerStatus(connectedToTeldenixServer);
            connectionServerTextView.setText(serverSocketAddress);
            connectionStartTimeTextView.setText(simpleDateFormat.format(connectedStartTime));
            connectionLastTimeTextView.setText(simpleDateFormat.format(connectedLastTime));
            deliveryReport.setText(getDeliveryReportText());
            deliverySMScount.setText(deliverySMScountText);
        });
        Log.i(TAG, "Leave onResume");
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // getAll().get(key) gives null for a removed key, which is only logged.
        Log.i(TAG, "Shared Preferences " + key + " was changed to " + sharedPreferences.getAll().get(key));
        if (minaClientHandler != null) {
            minaClientHandler.shutdownConnection();
            // The old handler is shut down and replaced before reconnecting; whether
            // startApplication opens a new connection still depends on connectedToTeldenixServer
            // at that point.
            minaClientHandler = new MinaClientHandler();
        }
        startApplication();
    }

    private void startApplication() {
        boolean savedTeldenixServerPreferences = isTeldenixServerPreferencesSaved();
        Log.i(TAG, "Shared Preferences saved = " + savedTeldenixServerPreferences);
        Log.i(TAG, "Connection to Server = " + connectedToTeldenixServer);

        // When a connection already exists, only the activity reference in the handler is updated,
        // so callbacks reach the visible instance.
        if (!connectedToTeldenixServer) {
            if (savedTeldenixServerPreferences) {
                final String teldenixServerIP = sharedPreferences.getString(TELDENIX_SERVER_IP, "");
                final int teldenixServerPort = sharedPreferences.getInt(TELDENIX_SERVER_PORT, 0);
                // Shown as ip/port, e.g. port 5000 gives "<ip>/5000";
                // updateConnectionToServerServer later overwrites it with the socket's own text.
                serverSocketAddress = teldenixServerIP + "/" + teldenixServerPort;
                try {
                    minaClientHandler.setMainActivity(this);
                    minaClientHandler.initConnection(teldenixServerIP, teldenixServerPort);
                    // wenn nach einige Sek keine Verbindung zum Server vorhanden ist, Servereinstellungen anzeigen
                    new Thread(() -> {
                        try {
                            Thread.sleep(3000);
                            if (!connectedToTeldenixServer) {
                                showServerConnectionSettings();
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }).start();
                } catch (Exception e) {
                    // If initConnection throws, the watchdog thread is never started, because it
                    // is created after that call inside the same try block; the error is only
                    // logged.
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            } else {
                // Preference View anzeigen
                showServerConnectionSettings();
            }
        } else {
            Log.i(TAG, "The connection to the Teldenix server already exists");
            // update view
            minaClientHandler.setMainActivity(this);
        }

    }


    private void showServerConnectionSettings() {
        Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        MainActivity.this.startActivity(intent);
    }

    private boolean isTeldenixServerPreferencesSaved() {
        // Get value
        String teldenixServerIP = sharedPreferences.getString(TELDENIX_SERVER_IP, "");
        int teldenixServerPort = sharedPreferences.getInt(TELDENIX_SERVER_PORT, 0);
        Log.i(TAG, "Preferences -> IP: " + teldenixServerIP + "  Port: " + teldenixServerPort);
        // Settings count as saved only when the IP is non-empty and the port is non-zero, which
        // are exactly the defaults used when a key is missing.
        return !(teldenixServerIP.equals("") || teldenixServerPort == 0);
    }


    /**
     * Writes a view directly, so Android requires the caller to be on the UI thread; the same
     * holds for the other update methods except updateSMSDeliveryStatus.
     */
    public void updateConnectionToServerStatus(boolean connectedToTeldenixServer) {
        MainActivity.connectedToTeldenixServer = connectedToTeldenixServer;
        connectionStatusTextView.setText(connectedToTeldenixServer ? " Verbunden" : " Nicht verbunden");
    }

    public void updateConnectionLastTime(Date connectedLastTime) {
        MainActivity.connectedLastTime = connectedLastTime;
        connectionLastTimeTextView.setText(simpleDateFormat.format(connectedLastTime));
    }

    public void updateSMSDeliveryStatus() {
        // Posts the refresh to the UI thread, so DeliveryHandler can call it from whatever thread
        // its Looper runs on.
        runOnUiThread(() -> {
            Log.i(TAG, "updateSMSDeliveryStatus():deliverySMScountText:" + deliverySMScountText);
            deliveryReport.setText(getDeliveryReportText());
            deliverySMScount.setText(deliverySMScountText);
        });
    }


    public void updateConnectionFirstTime(Date connectedStartTime) {
        MainActivity.connectedStartTime = connectedStartTime;
        connectionStartTimeTextView.setText(simpleDateFormat.format(connectedStartTime));
    }

    public void updateConnectionToServerServer(SocketAddress address) {
        // Strips the first slash from the socket address text, e.g. "/<ip>:5000" becomes
        // "<ip>:5000".
        serverSocketAddress = address.toString().replaceFirst("/", "");
        connectionServerTextView.setText(serverSocketAddress);
    }


    /**
     * The extras keys come from string resources, so SendSMSService must read the same resource
     * strings to find message, number and Messenger.
     */
    public void sendSms(AndroidNotification smsData) {
        String message = smsData.getMessage();
        String receiverNumber = smsData.getReceiverNumber();
        //AndroidNotification namend UUID kommt aus Teldenix
        UUID notificationId = smsData.getNotificationId();

        //	Service direkt starten zum senden der SMS
        Intent sendSMS = new Intent(getApplicationContext(), SendSMSService.class);

        //	handler, um die Zustellung der SMS festzustellen
        DeliveryHandler handler = new DeliveryHandler(this);

        handler.setNotificationId(notificationId);
        handler.setSReceiver(getString(R.string.receiver));
        handler.setSDelivered(getString(R.string.delivered));
        handler.setSErrorMessage(getString(R.string.errorMessage));

        // The Messenger lets the service post its result back to this handler, which reports it to
        // the server.
        Messenger messenger = new Messenger(handler);

        sendSMS.putExtra(getString(R.string.messenger), messenger);
        sendSMS.putExtra("notificationId", notificationId.toString());
        sendSMS.putExtra(getString(R.string.send_sms), true);

        sendSMS.putExtra(getString(R.string.message), message);
        sendSMS.putExtra(getString(R.string.receiver_number), receiverNumber);


        // From Android O on, a background start must use startForegroundService, and the service
        // then has to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(sendSMS);
        } else {
            sendSMS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(sendSMS);
        }

    }


    /**
     * Static nested class, so it captures no activity implicitly; the activity it updates is
     * passed in explicitly.
     */
    static class DeliveryHandler extends Handler {
        private final MainActivity activity;
        /**
         * The three strings are bundle keys for reading the service's reply, not display text.
         */
        private UUID notificationId;
        private String sReceiver;
        private String sDelivered;
        private String sErrorMessage;


        public DeliveryHandler(MainActivity activity) {
            this.activity = activity;
        }

        private void setSReceiver(String sReceiver) {
            this.sReceiver = sReceiver;
        }

        private void setSDelivered(String sDelivered) {
            this.sDelivered = sDelivered;
        }

        private void setSErrorMessage(String sErrorMessage) {
            this.sErrorMessage = sErrorMessage;
        }

        private void setNotificationId(UUID notificationId) {
            this.notificationId = notificationId;

        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "start handleMessage");
            Bundle data = msg.getData();
            Log.i(TAG, "after  msg.getData");
            // The id is taken from the reply and replaces the one set before sending; a missing or
            // malformed value makes UUID.fromString throw.
            notificationId = UUID.fromString(data.getString("notificationId"));
            String receiver = data.getString(sReceiver);
            Log.i(TAG, "after getString");
            // A missing count defaults to 0, which updateDeliveryReportText treats as a failed
            // send.
            Integer deliveredCount = data.getInt(sDelivered, 0);
            String errorMessage = data.getString(sErrorMessage);

            // The static text and counters are updated before the view refresh is posted, so the
            // refresh shows this result.
            activity.updateDeliveryReportText(receiver, deliveredCount, errorMessage);
            activity.updateSMSDeliveryStatus();

            // The newest flag wins: with after_20_1_0 set, the report carries the notification id
            // and count; with only after_4_17, the count without an id; otherwise a delivered
            // boolean that is true for any count above zero.
            if (MainActivity.getAfter_20_1_0()) {
                SMSDeliveryReport3 smsDeliveryReport = new SMSDeliveryReport3(notificationId, receiver, deliveredCount);
                smsDeliveryReport.setErrorMessage(errorMessage);
                MinaClientHandler.writeInConnectionSession(smsDeliveryReport);
                Log.i(TAG, "new delivery report sent to Teldenix Server");
            } else if (MainActivity.getAfter_417()) {
                SMSDeliveryReport2 smsDeliveryReport = new SMSDeliveryReport2(receiver, deliveredCount);
                smsDeliveryReport.setErrorMessage(errorMessage);
                MinaClientHandler.writeInConnectionSession(smsDeliveryReport);
                Log.i(TAG, "delivery report sent to Teldenix Server");
            } else {
                SMSDeliveryReport smsDeliveryReport = new SMSDeliveryReport(receiver, deliveredCount > 0);
                smsDeliveryReport.setErrorMessage(errorMessage);
                // send delivery report to server
                MinaClientHandler.writeInConnectionSession(smsDeliveryReport);
                Log.i(TAG, "old delivery report sent to Teldenix Server");
            }
        }

    }


    /**
     * Sends a snapshot of the version, the connection start time and the success and error
     * counters; the request count is always sent as 0.
     */
    public void requestStatusOfSMS() {
        AndroidStatusNotification statusNotification = new AndroidStatusNotification();
        statusNotification.setVersionName(versionInfo);
        statusNotification.setStartTime(connectedStartTime);
        statusNotification.setSmsCount(iSMScount);
        statusNotification.setSmsErrors(iSMSerrors);
        statusNotification.setSmsRequests(0);

        MinaClientHandler.writeInConnectionSession(statusNotification);
        Log.i(TAG, "Status report sent to Teldenix Server");
    }


    public static boolean getAfter_417() {
        return after_4_17;
    }

    /**
     * An instance method, but it writes the static flag, so it changes the report format for every
     * instance and every DeliveryHandler.
     */
    public void setAfter_417(boolean after_4_17) {
        MainActivity.after_4_17 = after_4_17;
    }

    public static boolean getAfter_20_1_0() {
        return after_20_1_0;
    }

    public void setAfter_20_1_0(boolean after_20_1_0) {
        MainActivity.after_20_1_0 = after_20_1_0;
    }

    private void updateDeliveryReportText(String receiverNumber, Integer deliveredCount, String errorMessage) {
        // Example: a count of 2 prepends a time stamp, "2 SMS an" and the number, and raises
        // iSMScount by 2. A count of 0 adds one to iSMSerrors and prepends an error entry, leaving
        // the SMS count text unchanged.
        if (deliveredCount > 0) {
            setDeliveryReportText(simpleTimeFormat.format(new Date()) + "\n\t" + deliveredCount + " SMS an " + receiverNumber + " gesendet\n" + getDeliveryReportText());
            iSMScount += deliveredCount;
            deliverySMScountText = "SMS: " + iSMScount;
        } else {
            iSMSerrors++;
            setDeliveryReportText(simpleTimeFormat.format(new Date()) + "\n\tFehler: " + errorMessage + "\n\tSMS an " + receiverNumber + " nicht gesendet" + "\n" + getDeliveryReportText());
        }

        Log.i(TAG, getDeliveryReportText());
    }

    /**
     * @return the deliveryReportText
     */
    private String getDeliveryReportText() {
        return deliveryReportText;
    }

    /**
     * @param deliveryReportText the deliveryReportText to set
     */
    private void setDeliveryReportText(String deliveryReportText) {
        MainActivity.deliveryReportText = deliveryReportText;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity declares it handles; for
        // any other change the activity is recreated and onCreate shows the toast instead.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }


}
