/*
 * Runs the SMS app under Robolectric against a MINA server bound on loopback inside the test, and
 * checks both what the app sends over the serialized-object connection and what its screen shows.
 * Setup binds the server to a free port and saves that address in the activity's preferences
 * before the real activity is created. It then waits for the app's registration, which also
 * records the server-side session that send() writes to. Every message from the app lands in one
 * queue, and next() takes messages strictly in arrival order, so each test must ask for them in
 * the order the app sends them.
 */
package de.teldenix.epikursms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.teldenix.epikurshared.android.AndroidClient;
import de.teldenix.epikurshared.android.AndroidClientType;
import de.teldenix.epikurshared.android.AndroidNotification;
import de.teldenix.epikurshared.android.AndroidStatusNotification;
import de.teldenix.epikurshared.android.SMSDeliveryReport;
import de.teldenix.epikurshared.android.SMSDeliveryReport2;
import de.teldenix.epikurshared.android.SMSDeliveryReport3;
import de.teldenix.epikursms.app.mainView.MainActivity;
import de.teldenix.epikursms.app.minaClient.MinaClientHandler;
import phone.Phone;

/** The app, started with a saved server, against a server inside the test. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    /**
     * Filled by the MINA I/O thread and drained by next() on the test thread, hence a thread-safe
     * blocking queue.
     */
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private NioSocketAcceptor acceptor;
    /**
     * Replaced by the session of each received message, written from the I/O thread; null until
     * the app's first message, so send() works only after setup has taken the registration.
     */
    private volatile IoSession server;
    private Phone phone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AndroidClient registration;

    @Before
    public void startAppConnectedToServer() throws Exception {
        acceptor = new NioSocketAcceptor();
        // Objects travel as Java serialization; the test's class loader is passed so incoming
        // classes such as AndroidClient can be resolved.
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new ObjectSerializationCodecFactory(getClass().getClassLoader())));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                server = session;
                received.add(message);
            }
        });
        // Lets lostConnectionIsMadeAgainOnceTheServerIsBack bind the same port again right after
        // unbinding it.
        acceptor.setReuseAddress(true);
        // Port 0 takes any free port, and its number is read back from getLocalAddress() for the
        // preferences and the assertions.
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));

        AppProcess.restart();

        // Built without running its lifecycle, only to reach the preferences, so the address is
        // stored before the activity under test starts.
        MainActivity context = Robolectric.buildActivity(MainActivity.class).get();
        // getPreferences names its file after the activity class, so every MainActivity instance
        // shares these values; commit() writes synchronously, unlike apply().
        context.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.teldenixServerIP), "127.0.0.1")
                .putInt(context.getString(R.string.teldenixServerPort), acceptor.getLocalAddress().getPort())
                .commit();
        phone = new Phone();
        // setup() drives the activity from create through resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Blocks until the first message arrives; anything other than an AndroidClient fails
        // setup, and the arrival also sets server.
        registration = (AndroidClient) next(AndroidClient.class);
    }

    @After
    public void stop() {
        new MinaClientHandler().shutdownConnection();
        // Frees the port and the acceptor's I/O threads.
        acceptor.dispose();
    }

    private Object next(Class<?> type) throws Exception {
        // A one-element array carries the message out of the lambda, which can only capture
        // effectively final locals.
        Object[] found = new Object[1];
        assertTrue("no " + type.getSimpleName() + " received", phone.waitFor(() -> {
            Object message = received.poll();
            // A message of the wrong type fails at once instead of being skipped or put back.
            if (message != null && !type.isInstance(message)) {
                throw new AssertionError("received " + message + " instead of " + type.getSimpleName());
            }
            found[0] = message;
            // An empty poll returns false; if the limit runs out, assertTrue fails with for
            // example "no AndroidClient received".
            return message != null;
        }, 25000));
        return found[0];
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private void send(Object message) {
        // Writes to the session of the latest message from the app.
        server.write(message);
    }

    @Test
    public void registrationArrivesFirstAndScreenShowsTheConnection() throws Exception {
        // The server's view of the client socket: the registration must carry the app's own local
        // port, not the server's.
        InetSocketAddress client = (InetSocketAddress) server.getRemoteAddress();
        assertEquals("127.0.0.1", registration.getIp());
        assertEquals(client.getPort(), registration.getPort());
        assertEquals(AndroidClientType.SMS_APP, registration.getAndroidAppType());
        assertEquals(" Verbunden", text(R.id.connection_status));
        assertEquals("127.0.0.1:" + acceptor.getLocalAddress().getPort(), text(R.id.connection_server));
    }

    @Test
    public void protocolCharSelectsReportFormAndSilenceBringsAliveMessage() throws Exception {
        // The protocol char chooses the report class for the notifications that follow: ':' gives
        // SMSDeliveryReport, '2' gives SMSDeliveryReport2 and '3' gives SMSDeliveryReport3.
        send(':');
        send(new AndroidNotification(UUID.randomUUID(), "0171", "a"));
        assertEquals("0171", ((SMSDeliveryReport) next(SMSDeliveryReport.class)).getReceiverNumber());
        send('2');
        send(new AndroidNotification(UUID.randomUUID(), "0172", "b"));
        assertEquals(1, (int) ((SMSDeliveryReport2) next(SMSDeliveryReport2.class)).getSmsDelivered());
        send('3');
        send(new AndroidNotification(UUID.randomUUID(), "0173", "c"));
        next(SMSDeliveryReport3.class);

        // With nothing left to answer, the next message must be the alive '.' within next()'s
        // 25000 limit; '.' is boxed to Character, so equals compares it with the message.
        assertEquals('.', next(Character.class));
    }

    @Test
    public void settingsChangeReachesTheScreenMadeAfterTheFirstWasClosed() throws Exception {
        // The first activity is fully destroyed, so the settings change must reach the second one.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A static call that changes the saved IP; the new screen's status must fall to not
        // connected.
        MainActivity.updateSharedPreferences(activity.getString(R.string.teldenixServerIP), "localhost");
        assertTrue(phone.waitFor(() -> text(R.id.connection_status).equals(" Nicht verbunden"), 5000));
    }

    @Test
    public void lostConnectionIsMadeAgainOnceTheServerIsBack() throws Exception {
        InetSocketAddress address = acceptor.getLocalAddress();
        acceptor.unbind();
        assertTrue(phone.waitFor(() -> text(R.id.connection_status).equals(" Nicht verbunden"), 5000));
        // The condition is never true, so this waits out the whole 25000 before the server comes
        // back.
        phone.waitFor(() -> false, 25000); // the first try finds no server

        // Binds the same address again, which setReuseAddress allows; the app must reconnect and
        // send a fresh registration.
        acceptor.bind(address);
        next(AndroidClient.class);
        assertTrue(phone.waitFor(() -> text(R.id.connection_status).equals(" Verbunden"), 5000));
    }

    @Test
    public void smsRequestIsSentAndReported() throws Exception {
        UUID id = UUID.randomUUID();
        send(new AndroidNotification(id, "0170", "Ihr Termin"));
        // The report echoes the request's id and number.
        SMSDeliveryReport3 report = (SMSDeliveryReport3) next(SMSDeliveryReport3.class);
        assertEquals(id, report.getNotificationId());
        assertEquals("0170", report.getReceiverNumber());
        assertEquals(1, (int) report.getSmsDelivered());
        assertEquals(List.of("Ihr Termin"), phone.sent.get(0).parts);
        assertEquals("0170", phone.sent.get(0).number);
        assertTrue(text(R.id.delivery_report).contains("1 SMS an 0170 gesendet"));
        // Count after one SMS that went out in a single part.
        assertEquals("SMS: 1", text(R.id.delivery_report_count));
    }

    @Test
    public void longTextGoesOutInPartsAndFailuresAreReported() throws Exception {
        send(new AndroidNotification(UUID.randomUUID(), "0170", "x".repeat(200)));
        // 200 characters exceed the 160-character limit of one GSM 7-bit SMS, so the text goes out
        // in 2 parts and the report counts 2.
        assertEquals(2, (int) ((SMSDeliveryReport3) next(SMSDeliveryReport3.class)).getSmsDelivered());
        assertEquals(2, phone.sent.get(0).parts.size());

        phone.radioOn = false;
        send(new AndroidNotification(UUID.randomUUID(), "0171", "Ihr Termin"));
        SMSDeliveryReport3 radioOff = (SMSDeliveryReport3) next(SMSDeliveryReport3.class);
        assertEquals(0, (int) radioOff.getSmsDelivered());
        assertEquals("Radio Off", radioOff.getErrorMessage());
        assertTrue(text(R.id.delivery_report).contains("Fehler: Radio Off"));

        send(new AndroidNotification(UUID.randomUUID(), "0172", ""));
        assertEquals("Versand einer leeren SMS nicht m\u00f6glich!",
                ((SMSDeliveryReport3) next(SMSDeliveryReport3.class)).getErrorMessage());
        // The count sums delivered parts: 2 from the long text and 0 each from the radio-off and
        // empty requests. That gives "SMS: 2", not 3 requests or 1 successful request.
        assertEquals("SMS: 2", text(R.id.delivery_report_count));
    }

    @Test
    public void partsOfTwoLongTextsAreReportedEachWithTheirOwnResults() throws Exception {
        // Turned off here, and the test answers each part's sent intent itself below.
        phone.radioAnswers = false;
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        send(new AndroidNotification(first, "0171", "x".repeat(200)));
        send(new AndroidNotification(second, "0172", "y".repeat(200)));
        // Both requests, each of 2 parts, are out before any part is answered, so the app has two
        // requests open at once.
        assertTrue(phone.waitFor(() -> phone.sent.size() == 2, 5000));
        // The first request gets one failed part and one good part; the second gets two good
        // parts.
        phone.answer(phone.sent.get(0).sentIntents.get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
        phone.answer(phone.sent.get(0).sentIntents.get(1), Activity.RESULT_OK);
        phone.answer(phone.sent.get(1).sentIntents.get(0), Activity.RESULT_OK);
        phone.answer(phone.sent.get(1).sentIntents.get(1), Activity.RESULT_OK);

        // The first report shows 0 delivered despite its one OK part and carries the radio-off
        // error, while the second counts both its parts, so results are not mixed between
        // requests.
        SMSDeliveryReport3 failed = (SMSDeliveryReport3) next(SMSDeliveryReport3.class);
        assertEquals(first, failed.getNotificationId());
        assertEquals(0, (int) failed.getSmsDelivered());
        assertEquals("Radio Off", failed.getErrorMessage());
        SMSDeliveryReport3 delivered = (SMSDeliveryReport3) next(SMSDeliveryReport3.class);
        assertEquals(second, delivered.getNotificationId());
        assertEquals(2, (int) delivered.getSmsDelivered());
    }

    @Test
    public void statusRequestIsAnswered() throws Exception {
        // A null receiver with "getStatus" asks for status instead of an SMS.
        send(new AndroidNotification(UUID.randomUUID(), null, "getStatus"));
        AndroidStatusNotification status = (AndroidStatusNotification) next(AndroidStatusNotification.class);
        assertEquals("1.5", status.getVersionName());
        // Zero, since no SMS was sent in this test.
        assertEquals(0, status.getSmsCount());
        assertEquals(0, status.getSmsRequests());
    }

    @Test
    public void connectedMessageShowsConnected() throws Exception {
        // Forces the screen to not connected first, so that the change back can be seen.
        activity.updateConnectionToServerStatus(false);
        // A null-receiver message other than getStatus must set the status back to connected.
        send(new AndroidNotification(UUID.randomUUID(), null, "Hallo"));
        assertTrue(phone.waitFor(() -> text(R.id.connection_status).equals(" Verbunden"), 5000));
    }
}
