/*
 * Static calls that take a SocketConnector as their first argument, each returning the matching
 * accessor's value unchanged.
 */
package org.apache.mina.transport.socket;

import java.net.SocketAddress;

import org.apache.mina.core.session.IoSessionConfig;

/**
 * Static forwarders to the accessors of a {@link SocketConnector}.
 */
public final class SocketConnector$_CC {
    /**
     * A null $this throws NullPointerException when the accessor is called.
     */
    public static SocketAddress $default$getDefaultRemoteAddress(SocketConnector $this) {
        return $this.getDefaultRemoteAddress();
    }

    public static IoSessionConfig $default$getSessionConfig(SocketConnector $this) {
        return $this.getSessionConfig();
    }
}
