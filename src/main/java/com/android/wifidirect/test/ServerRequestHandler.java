package com.android.wifidirect.test;

/**
 * What SessionNotifier.acceptAndOpen hands requests to.
 */
public class ServerRequestHandler {
}
