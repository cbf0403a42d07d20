package com.android.wifidirect.test;

/**
 * What SessionNotifier.acceptAndOpen may authenticate a session with.
 */
public interface Authenticator {
}
