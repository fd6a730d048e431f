/*
 * Starts a local mosquitto broker on a free port and waits until it accepts TCP connections, then
 * runs the exporter's main against it. It then polls the /metrics page until both expected lines
 * appear or a 30-second deadline passes, and finally stops the broker.
 */
package com.taldavik.exporter.mosquitto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class MosquittoExporterTest {

    /**
     * The value must start with a nonzero digit, so an uptime gauge still at zero does not match.
     */
    private static final Pattern UPTIME = Pattern.compile("(?m)^mosquitto_uptime [1-9][0-9.]*$");

    @Test
    public void exportsTheBrokersSysTopicsOnMetrics() throws Exception {
        int brokerPort = freePort();
        int httpPort = freePort();
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(brokerPort)).start();
        try {
            // The broker wait and the metrics polling share this one deadline.
            long deadline = System.currentTimeMillis() + 30_000;
            while (!listens(brokerPort) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            MosquittoExporter.main(new String[] {"tcp://localhost:" + brokerPort, String.valueOf(httpPort)});

            String metrics = "";
            while (System.currentTimeMillis() < deadline
                    && !(metrics.contains("\nmosquitto_clients_connected 1.0\n") && UPTIME.matcher(metrics).find())) {
                Thread.sleep(500);
                try (InputStream in = new URL("http://localhost:" + httpPort + "/metrics").openStream()) {
                    metrics = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            assertTrue(metrics, metrics.contains("\nmosquitto_clients_connected 1.0\n"));
            assertTrue(metrics, UPTIME.matcher(metrics).find());
        } finally {
            broker.destroy();
        }
    }

    /**
     * Binding port zero lets the system choose an unused port, which is released before returning
     * so the broker or the HTTP server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Any failure to connect counts as not listening yet.
     */
    private static boolean listens(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
