package com.android.wifidirect.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection a SessionThread reads and writes.
 */
public interface ObexTransport {

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
