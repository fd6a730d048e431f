package com.taldavik.exporter.mosquitto;

import io.prometheus.client.exporter.HTTPServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Subscribes to a broker's $SYS topics, sets the gauges of ExporterPrometheus from them and serves
 * the default registry on /metrics.
 * Arguments: [broker URL, default tcp://localhost:1883] [HTTP port, default 9234].
 */
public final class MosquittoExporter {

    public static void main(String[] args) throws MqttException, IOException {
        String brokerUrl = args.length > 0 ? args[0] : "tcp://localhost:1883";
        // A non-numeric port argument throws NumberFormatException before any broker connection.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9234;

        MqttClient client = new MqttClient(brokerUrl, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.subscribe("$SYS/#", (topic, message) -> {
            // Only topics listed in MAP_TOPIC_PROMETHEUS update a gauge; every other $SYS topic is
            // dropped.
            PrometheusMetric metric = ExporterPrometheus.MAP_TOPIC_PROMETHEUS.get(topic);
            if (metric != null) {
                // Payloads are plain numbers, but for the uptime: "N seconds"
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                // Keeps the text before the first space, so "123 seconds" sets 123; a non-numeric
                // payload throws NumberFormatException inside the callback.
                metric.getGauge().set(Double.parseDouble(payload.split(" ")[0]));
            }
        });

        // Serves the default registry; main returns right after this line.
        new HTTPServer(port);
        System.out.println("Exporting broker " + brokerUrl + " on http port " + port + " /metrics");
    }
}
