package com.android.wifidirect.test;

/**
 * What SessionNotifier.acceptAndOpen returns.
 */
public class ObexSession {
}
