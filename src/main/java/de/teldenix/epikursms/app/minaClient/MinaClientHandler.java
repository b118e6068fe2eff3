/*
 * Keeps one MINA TCP client connection to a configured server, passes each received object on to
 * MainActivity and reconnects when the link goes quiet. The public initConnection stores the
 * address, starts a watchdog thread once, and builds a connector whose serialization codec carries
 * Java objects. The connect itself runs in an AsyncTask while the caller waits up to about ten
 * seconds. All state is static and shared by the handler instances, the AsyncTask and the
 * watchdog, and a reentrant lock guards it. lastTime is refreshed by every received message and
 * drives the watchdog. setMainActivity must run before any session event, because sessionOpened,
 * sessionClosed and messageReceived all use activity; shutdownConnection sets closed, which ends
 * the watchdog and blocks further reconnects.
 */
package de.teldenix.epikursms.app.minaClient;

import android.os.AsyncTask;
import android.util.Log;

import de.teldenix.epikurshared.android.AndroidClient;
import de.teldenix.epikurshared.android.AndroidClientType;
import de.teldenix.epikurshared.android.AndroidNotification;
import de.teldenix.epikursms.app.mainView.MainActivity;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * This class contains the Handler for incoming sessions
 */
public class MinaClientHandler extends IoHandlerAdapter {

    private static final String TAG = "MinaClientHandler";

    /**
     * Current session, replaced on every connect attempt; it is set to null while a connect is
     * pending or after it fails, and read by the watchdog and writeInConnectionSession.
     */
    private static IoSession session;

    /**
     * Built from the first session's local address only, and never reset, so every later
     * connection sends the same object in onPostExecute.
     */
    private static AndroidClient androidClient;

    private static MainActivity activity;

    private static NioSocketConnector connector;
    private static String teldenixServerIp;
    private static int teldenixServerPort;
    private static Thread connectionDaemon;
    /**
     * Must be reentrant: the public initConnection holds it while calling the private
     * initConnection, which locks again and may call closeConnection, which locks a third time;
     * the watchdog nests the same way.
     */
    private static final Lock syncLock = new ReentrantLock();
    /**
     * Set by shutdownConnection and cleared by the public initConnection; volatile because the
     * watchdog thread polls it.
     */
    private static volatile boolean closed = false;

    /**
     * Lets the wait loop in the private initConnection stop early when the connect attempt has
     * already failed.
     */
    private static volatile boolean sessionFailed = false;

    /**
     * Time of the last received message in ms; the watchdog measures silence against it.
     */
    private static volatile long lastTime = System.currentTimeMillis();

    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable) {
        Log.i(TAG, "Exception in MINA Handler");
        throwable.printStackTrace();
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
        // MINA calls handler methods on its I/O threads, so UI updates are posted to the
        // activity's UI thread.
        activity.runOnUiThread(() -> activity.updateConnectionToServerStatus(true));
        Log.i(TAG, "Connection to server (remote) " + session.getRemoteAddress() + " has been opened ");
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);
        activity.runOnUiThread(() -> activity.updateConnectionToServerStatus(false));
        Log.i(TAG, "Connection to server (remote) " + session.getRemoteAddress() + " has been closed ");
    }

    public void setMainActivity(final MainActivity activity) {
        MinaClientHandler.activity = activity;
    }

    @Override
    public synchronized void messageReceived(IoSession session, Object o) throws Exception {
        Log.i(TAG, " messageReceived: start");

        try {
            super.messageReceived(session, o);
        } catch (Exception e) {
            Log.i(TAG, " messageReceived: exception catched");
            Log.e(TAG, e.getMessage());
        }
        Log.i(TAG, " messageReceived: after super");
        // TODO: do we need to synchronize here?
        lastTime = System.currentTimeMillis();
        activity.runOnUiThread(() -> {
            activity.updateConnectionLastTime(new Date());
            activity.updateConnectionToServerStatus(true);
            activity.updateSMSDeliveryStatus();
        });

        Log.i(TAG, " messageReceived: after update");
        // Character objects are the server's alive replies; they only switch the activity's two
        // version flags.
        if (o instanceof Character)
        {
            Log.i(TAG, "Alive message received from server : " + session.getRemoteAddress());
            //Char message from server
            // Characters could be :
            //       : => <417 version
            //       2=> >= 417 version
            //       3 => >=20.1.0 version

            if (o.equals(':')) {
                //SMS App version <417
                activity.setAfter_417(false);
                activity.setAfter_20_1_0(false);
            } else if (o.equals('2')) {
                //SMS App version >= 417
                activity.setAfter_417(true);
                activity.setAfter_20_1_0(false);

            } else if (o.equals('3')) {
                //SMS App version >= 20.1.0
                activity.setAfter_417(true);
                activity.setAfter_20_1_0(true);

            }
        }
        else if (o instanceof AndroidNotification)
        {
            AndroidNotification androidNotification = (AndroidNotification) o;
            String message = androidNotification.getMessage();
            Log.i(TAG, "Message received is : " + message);
            String receiverNumber = androidNotification.getReceiverNumber();
            Log.i(TAG, "Receiver Number  is : " + receiverNumber);
            // A null receiver marks a control message: "getStatus" asks for the SMS status, and
            // any other text is taken as a connected notice.
            if (receiverNumber == null) {
                if (message.equals("getStatus")) {
                    // server pings, if client is ready to send next SMS
                    Log.i(TAG, "received getStatusRequest message");
                    activity.runOnUiThread(() -> activity.requestStatusOfSMS());
                } else {//received connected message
                    Log.i(TAG, "received connected message");
                    activity.runOnUiThread(() -> activity.updateConnectionToServerStatus(true));
                }
            } else {
                // A notification with a receiver number is an SMS order and is handed to the
                // activity on the UI thread.
                activity.runOnUiThread(() -> activity.sendSms(androidNotification));
            }
        }
        else
        {
            Log.i(TAG, "unknown message received");
        }
    }

    private static void setClient(IoSession session) {
        if (androidClient == null) {
            String[] localAddress = session.getLocalAddress().toString().split(":");
            String ip = localAddress[0].substring(1);
            int localPort = Integer.parseInt(localAddress[1]);
            androidClient = new AndroidClient(ip, localPort);
            androidClient.setAndroidAppType(AndroidClientType.SMS_APP);//for SMS app the value must be permanent SMS_APP
            Log.i(TAG, "Connection to server (remote) " + session.getRemoteAddress() + " from client "
                    + session.getLocalAddress() + " has succeeded ");
            Log.i(TAG, "Send Client Object " + ip + " " + localPort);
        }
    }

    /**
     * This class handles the connection in separate thread, so that Main activity can continue...
     */
    private static class ConnectionClass extends AsyncTask<SocketAddress, Void, IoSession> {
        @Override
        protected IoSession doInBackground(SocketAddress... socketAddresses) {
            // Resets both flags so the caller's wait loop watches this attempt only.
            sessionFailed = false;
            session = null;
            try {
                // Normally the connector already exists, because initConnection builds it before
                // starting this task; otherwise one is built here.
                if (connector == null) {
                    initConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }

            Log.i(TAG, "StartMinaConnection with address: " + socketAddresses[0]);
            try {
                ConnectFuture future = connector.connect(socketAddresses[0]);
                future.awaitUninterruptibly();
                // getSession throws RuntimeIoException when the connect failed, which routes a
                // failure into the catch below.
                session = future.getSession();
                setClient(session);

                activity.runOnUiThread(() ->
                {
                    activity.updateConnectionToServerServer(session.getRemoteAddress());
                    activity.updateConnectionFirstTime(new Date());
                });
            } catch (RuntimeIoException e) {
                Log.e(TAG, "Failed to get the session. Set session to null");
                session = null;
                sessionFailed = true;
            }
            return session;
        }

        @Override
        protected void onPostExecute(IoSession connectedSession) {
            if (connectedSession != null) {
                Log.i(TAG, "StartMinaConnection write to session the first time");
                connectedSession.write(androidClient);
                Log.i(TAG, "StartMinaConnection was initialized");
            }
        }
    }

    //TODO: extract mina connection to separate class and use synchronized connector

    public static synchronized void writeInConnectionSession(Object object) {
        session.write(object);
    }

    /**
     * Returns at once once closed is set; otherwise it replaces any existing connector and waits,
     * while holding the lock, for the connect task.
     */
    private static void initConnection() throws Exception {
        Log.i(TAG, "initConnection closed= " + closed);
        if (closed) {
            return;
        }
        try {
            syncLock.lock();
            if (connector != null) {
                closeConnection();
            }

            connector = new NioSocketConnector();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(teldenixServerIp, teldenixServerPort);
            Log.i(TAG, "init connection to TELDENIX server: " + teldenixServerIp + ":" + teldenixServerPort);
            connector.getFilterChain().addLast("codec",
                    new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
            // Each connector gets a new handler, but since all fields are static the activity set
            // earlier still applies.
            connector.setHandler(new MinaClientHandler());
            ConnectionClass connectionClass = new ConnectionClass();
            connectionClass.execute(inetSocketAddress);
            // wait up to 10 seconds for the connection task
            for (int i = 0; i < 10 && session == null && !sessionFailed; ++i) {
                Log.i(TAG, "wait for connection thread. Status: " + connectionClass.getStatus());
                Thread.sleep(1000);
            }
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * closeOnFlush lets queued writes go out before the session closes; the finally block always
     * clears connector, even after an exception, so the next initConnection builds a fresh one.
     */
    private static void closeConnection() {
        try {
            syncLock.lock();
            if (connector != null) {
                Log.i(TAG, "closed notifications connection");
                if (session != null) {
                    session.closeOnFlush();
                }
                connector.dispose();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            connector = null;
            syncLock.unlock();
        }
    }

    /**
     * Saves the server address for later reconnects, starts the watchdog if none is running, and
     * connects only when no connector exists.
     */
    public void initConnection(String teldenixServerIp, int teldenixServerPort) throws Exception {
        try {
            Log.i(TAG, "initConnection to " + teldenixServerIp + ":" + teldenixServerPort);

            syncLock.lock();
            closed = false;
            MinaClientHandler.teldenixServerIp = teldenixServerIp;
            MinaClientHandler.teldenixServerPort = teldenixServerPort;
            if (connectionDaemon == null) {
                final long checkIntervall = 20000;
                // With a 20000 ms check interval the watchdog forces a reconnect after 60000 ms
                // without any received message.
                final long maxResponseTime = 3 * checkIntervall;
                connectionDaemon = new Thread(() -> {
                    while (!closed) {
                        long currTime = System.currentTimeMillis();
                        // Milliseconds since the last received message.
                        long duration = currTime - lastTime;
                        if (duration >= checkIntervall) {
                            // Snapshot of the session, compared later under the lock so the
                            // watchdog does not tear down a session another thread has already
                            // replaced.
                            IoSession currSession = session;
                            if (!closed) {
                                boolean connected = false;
                                try {
                                    Log.i(TAG, "Alive message is send to : " + currSession.getRemoteAddress());
                                    // Pings the server with '.'; any exception here, e.g. from a
                                    // missing session, leaves connected false.
                                    writeInConnectionSession('.');
                                    NioSocketConnector currConnector = connector;
                                    connected = currConnector != null && currConnector.isActive()
                                            && currSession.isConnected();
                                } catch (Exception e) {
                                    // probably connection is lost
                                    // we'll see after sleep
                                }
                                // Example: a reply came 65000 ms ago, so 65000 >= 60000 forces a
                                // reconnect even while the session still reports connected.
                                if (!connected || duration >= maxResponseTime) {
                                    try {
                                        syncLock.lock();
                                        if (currSession == session) {
                                            Log.i(TAG, "Lost notifications connection detected. " + "connected= " + connected);
                                            closeConnection();
                                            try {
                                                initConnection();
                                                // Counting the reconnect as fresh contact gives the
                                                // new session a full interval before the next ping.
                                                lastTime = System.currentTimeMillis();
                                            } catch (Exception e) {
                                                Log.e(TAG, String.valueOf(e.getMessage()));
                                            }
                                        }
                                    } finally {
                                        syncLock.unlock();
                                    }
                                }
                            }
                            // After a ping the sleep below becomes 20000 - 15000 = 5000 ms, so a
                            // silent server is pinged about every 5 s until the 60 s limit.
                            duration = checkIntervall / 4 * 3;
                        }
                        try {
                            // With no ping due it sleeps the rest of the interval, e.g. last
                            // message 8000 ms ago gives a 12000 ms sleep.
                            Thread.sleep(checkIntervall - duration);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage());
                        } // TODO: handle properly
                    }
                    try {
                        syncLock.lock();
                        // Cleared under the lock so a later public initConnection can start a new
                        // watchdog.
                        connectionDaemon = null;
                    } finally {
                        syncLock.unlock();
                    }
                });
                connectionDaemon.start();
            }
            if (connector == null) {
                initConnection();
            }
        } finally {
            syncLock.unlock();
        }
    }

    public void shutdownConnection() {
        // closed is set first so the watchdog and the private initConnection stop reconnecting
        // before the connection is torn down.
        closed = true;
        closeConnection();
    }

}
