/*
 * Answers on a loopback port that the constructor publishes as the JVM-wide HTTP proxy, so a plain
 * HTTP request for any host lands here. A daemon thread serves one connection at a time: it
 * discards the request head, writes the reply and closes the connection. close ends the thread by
 * making the blocked accept throw.
 */
package com.zalnenex.bmobpay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The web server behind getBeiJingTime, on 127.0.0.1: it answers every request with a fixed Date
 * header. The JVM's http.proxyHost/http.proxyPort settings send the code's request here.
 */
final class DateServer implements AutoCloseable {
    static final String DATE = "Wed, 16 Dec 2026 09:00:00 GMT";
    /**
     * The seconds value the tests expect getBeiJingTime to return when it reads DATE.
     */
    static final long SECONDS = 1797411600L;

    /**
     * Port 0 lets the system pick a free port, and binding to loopback keeps it local.
     */
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Thread thread = new Thread(this::serve);

    DateServer() throws IOException {
        thread.setDaemon(true);
        thread.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
    }

    private void serve() {
        while (true) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                // Skips header lines up to the blank line or end of stream; a request body is
                // never read.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + DATE
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
        thread.join(); // until its accept returns, a new connection could still be answered
    }
}
