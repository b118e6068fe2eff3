/*
 * Two static methods that take a DatagramConnector as an explicit argument and return what its
 * matching accessor returns, unchanged.
 */
package org.apache.mina.transport.socket;

import java.net.SocketAddress;

import org.apache.mina.core.session.IoSessionConfig;

/**
 * Static forwarders to the accessors of a {@link DatagramConnector}.
 */
public final class DatagramConnector$_CC {
    public static SocketAddress $default$getDefaultRemoteAddress(DatagramConnector $this) {
        return $this.getDefaultRemoteAddress();
    }

    /**
     * Passing null as $this throws NullPointerException.
     */
    public static IoSessionConfig $default$getSessionConfig(DatagramConnector $this) {
        return $this.getSessionConfig();
    }
}
