/*
 * Runs a console server for the app's MINA connection: main binds it, hands each stdin line to
 * command() until "quit" or end of input, then disposes the acceptor. messageReceived stores the
 * latest app session, and every command and reply writes to it; before any app message arrives,
 * commands only print that no app is connected. sessionClosed clears the session only when the
 * closed session is the current one. Replies carry the protocol char, which is '3' until a proto
 * command changes it.
 */
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import de.teldenix.epikurshared.android.AndroidClient;
import de.teldenix.epikurshared.android.AndroidNotification;
import de.teldenix.epikurshared.android.AndroidStatusNotification;
import de.teldenix.epikurshared.android.SMSDeliveryReport;
import de.teldenix.epikurshared.android.SMSDeliveryReport2;
import de.teldenix.epikurshared.android.SMSDeliveryReport3;

/**
 * Server stand-in: the practice server at the other end of the app's MINA connection, listening on
 * 127.0.0.1 at the port given as the first argument. It prints each object that arrives, answers
 * the registration and each alive '.' with its protocol char, and sends what is typed:
 *   sms NUMBER TEXT   an SMS request with a new id
 *   status            a status request
 *   connected [TEXT]  a connected message
 *   proto C           sets the protocol char (':', '2' or '3') and sends it
 *   quit
 */
public class PracticeServer extends IoHandlerAdapter {

    private static final String COMMANDS = "commands: sms NUMBER TEXT | status | connected [TEXT] | proto C | quit";

    private volatile IoSession session;
    private volatile char protocol = '3';

    public static void main(String[] args) throws Exception {
        PracticeServer server = new PracticeServer();
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new ObjectSerializationCodecFactory(PracticeServer.class.getClassLoader())));
        acceptor.setHandler(server);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        System.out.println("server listens on " + acceptor.getLocalAddress()
                + "; " + COMMANDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            server.command(line.trim());
        }
        acceptor.dispose();
    }

    private void command(String line) {
        String[] words = line.split(" ", 3);
        if (session == null) {
            System.out.println("no app connected");
        } else if (words[0].equals("sms") && words.length > 1) {
            send(new AndroidNotification(UUID.randomUUID(), words[1], words.length > 2 ? words[2] : ""));
        } else if (words[0].equals("status")) {
            send(new AndroidNotification(UUID.randomUUID(), null, "getStatus"));
        } else if (words[0].equals("connected")) {
            String text = line.substring("connected".length()).trim();
            send(new AndroidNotification(UUID.randomUUID(), null, text.isEmpty() ? "connected" : text));
        } else if (words[0].equals("proto") && words.length > 1 && words[1].length() == 1) {
            protocol = words[1].charAt(0);
            send(protocol);
        } else {
            System.out.println(COMMANDS);
        }
    }

    private void send(Object message) {
        System.out.println("sent: " + (message instanceof AndroidNotification
                ? "AndroidNotification id=" + ((AndroidNotification) message).getNotificationId()
                        + " receiver=" + ((AndroidNotification) message).getReceiverNumber()
                        + " message=" + ((AndroidNotification) message).getMessage()
                : "'" + message + "'"));
        session.write(message);
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        this.session = session;
        if (message instanceof AndroidClient) {
            AndroidClient client = (AndroidClient) message;
            System.out.println("received: AndroidClient ip=" + client.getIp() + " port=" + client.getPort()
                    + " type=" + client.getAndroidAppType());
            send(protocol);
        } else if (message instanceof Character) {
            System.out.println("received: alive '" + message + "'");
            send(protocol);
        } else if (message instanceof SMSDeliveryReport) {
            SMSDeliveryReport report = (SMSDeliveryReport) message;
            System.out.println("received: SMSDeliveryReport receiver=" + report.getReceiverNumber()
                    + " delivered=" + report.isSmsDelivered() + " error=" + report.getErrorMessage());
        } else if (message instanceof SMSDeliveryReport2) {
            SMSDeliveryReport2 report = (SMSDeliveryReport2) message;
            System.out.println("received: SMSDeliveryReport2 receiver=" + report.getReceiverNumber()
                    + " delivered=" + report.getSmsDelivered() + " error=" + report.getErrorMessage());
        } else if (message instanceof SMSDeliveryReport3) {
            SMSDeliveryReport3 report = (SMSDeliveryReport3) message;
            System.out.println("received: SMSDeliveryReport3 id=" + report.getNotificationId()
                    + " receiver=" + report.getReceiverNumber() + " delivered=" + report.getSmsDelivered()
                    + " error=" + report.getErrorMessage());
        } else if (message instanceof AndroidStatusNotification) {
            AndroidStatusNotification status = (AndroidStatusNotification) message;
            System.out.println("received: AndroidStatusNotification version=" + status.getVersionName()
                    + " start=" + status.getStartTime() + " sms=" + status.getSmsCount()
                    + " errors=" + status.getSmsErrors() + " requests=" + status.getSmsRequests());
        } else {
            System.out.println("received: " + message);
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        System.out.println("app disconnected: " + session.getRemoteAddress());
        if (this.session == session) {
            this.session = null;
        }
    }
}
