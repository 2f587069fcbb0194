/*
 * Sends a single text command over a loopback TCP socket and blocks until the peer closes it.
 * writeMess opens the connection on first use and keeps it in socket. readNetResponseSync must
 * follow to drain and close it, after which the next writeMess connects anew.
 */
package com.dalnorix.selfcheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the box's root helper daemon, which listens on the loopback address and runs the
 * commands it is sent. Without the daemon every call throws IOException.
 */
public class HMSocketClient {
    private static final int PORT = 9527;
    private static final int TIMEOUT_MS = 30 * 1000;

    private Socket socket;

    private Socket connect() throws IOException {
        if (socket == null) {
            Socket s = new Socket();
            // Connecting fails after two seconds and each read after thirty seconds, both
            // surfacing as IOException.
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 2000);
            s.setSoTimeout(TIMEOUT_MS);
            socket = s;
        }
        return socket;
    }

    /**
     * Sends one command line to the daemon.
     */
    public void writeMess(String cmd) throws IOException {
        OutputStream out = connect().getOutputStream();
        out.write((cmd + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Waits until the daemon has run the command and closed the connection.
     */
    public void readNetResponseSync() throws IOException {
        try {
            InputStream in = connect().getInputStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1) {
                // the reply text is not used; the command writes its result to a file
            }
        } finally {
            if (socket != null) {
                // Closing and clearing in finally, even after a read timeout, means a used socket
                // is never reused.
                socket.close();
                socket = null;
            }
        }
    }
}
