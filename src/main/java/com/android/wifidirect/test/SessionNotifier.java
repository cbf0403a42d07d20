/*
 * Server-side contract for accepting a connection and opening an ObexSession served by the given
 * handler.
 */
package com.android.wifidirect.test;

import java.io.IOException;

public interface SessionNotifier {

    public ObexSession acceptAndOpen(ServerRequestHandler handler)
            throws IOException;
    /**
     * Overload that also takes an Authenticator; like the first, it may throw IOException.
     */
    public ObexSession acceptAndOpen(ServerRequestHandler handler, Authenticator auth)
            throws IOException;
}
