/*
 * Checks that the static $default$ methods of SocketConnector$_CC and DatagramConnector$_CC hand
 * back exactly what the connector passed to them returns for its default remote address and
 * session config.
 */
package org.apache.mina.transport.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

public class ConnectorForwardersTest {

    @Test
    public void forwardersReturnWhatTheConnectorReturns() {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 4711);
        NioSocketConnector socketConnector = new NioSocketConnector();
        NioDatagramConnector datagramConnector = new NioDatagramConnector();
        try {
            socketConnector.setDefaultRemoteAddress(address);
            datagramConnector.setDefaultRemoteAddress(address);

            assertEquals(address, SocketConnector$_CC.$default$getDefaultRemoteAddress(socketConnector));
            // assertSame rather than assertEquals: the forwarder must return the connector's own
            // config object, not an equal one.
            assertSame(socketConnector.getSessionConfig(), SocketConnector$_CC.$default$getSessionConfig(socketConnector));
            assertEquals(address, DatagramConnector$_CC.$default$getDefaultRemoteAddress(datagramConnector));
            assertSame(datagramConnector.getSessionConfig(), DatagramConnector$_CC.$default$getSessionConfig(datagramConnector));
        } finally {
            socketConnector.dispose();
            datagramConnector.dispose();
        }
    }
}
