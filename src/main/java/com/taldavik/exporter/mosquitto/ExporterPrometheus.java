/*
 * Maps Mosquitto broker $SYS topics to Prometheus gauges. A fixed table pairs each topic under
 * $SYS/broker/ with a metric name under mosquitto_. A second static map turns each pair into a
 * PrometheusMetric that takes that name twice plus a Gauge registered with the default registry.
 * Both maps are built during static initialisation, so every gauge is registered once, when the
 * class is first loaded. Callers then look up the metric for an incoming topic by its full topic
 * string, and topics absent from the table have no entry.
 */
package com.taldavik.exporter.mosquitto;

import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Gauge;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * All members are static, so one set of lookup tables and registered gauges is shared across the
 * process.
 */
public final class ExporterPrometheus {

    /**
     * Every key starts with this prefix, so an incoming topic must match the full string,
     * including the leading $SYS segment, to find a gauge.
     */
    private static final String SYS_TOPIC_PREFIX = "$SYS/broker/";
    /**
     * Each exported name is this prefix plus the topic suffix with slashes turned into
     * underscores.
     */
    private static final String PROMETHEUS_NAME_PREFIX = "mosquitto_";

    /**
     * Static fields initialise in textual order, so this table must stay above the gauge map that
     * streams over it, or that map would read null during class loading. Metric names must also
     * stay distinct across entries, since registering two gauges under one name in the default
     * registry fails and would abort class initialisation.
     */
    private static final Map<String, String> MAP_SYS_TOPIC_PROM_NAME = ImmutableMap
            .copyOf(new HashMap<String, String>() {{
                // Example: "$SYS/broker/uptime" maps to "mosquitto_uptime".
                put(SYS_TOPIC_PREFIX + "uptime", PROMETHEUS_NAME_PREFIX + "uptime");
                put(SYS_TOPIC_PREFIX + "subscriptions/count", PROMETHEUS_NAME_PREFIX + "subscriptions_count");
                put(SYS_TOPIC_PREFIX + "clients/disconnected", PROMETHEUS_NAME_PREFIX + "clients_disconnected");
                put(SYS_TOPIC_PREFIX + "clients/expired", PROMETHEUS_NAME_PREFIX + "clients_expired");
                put(SYS_TOPIC_PREFIX + "clients/maximum", PROMETHEUS_NAME_PREFIX + "clients_maximum");
                put(SYS_TOPIC_PREFIX + "clients/inactive", PROMETHEUS_NAME_PREFIX + "clients_inactive");
                put(SYS_TOPIC_PREFIX + "clients/connected", PROMETHEUS_NAME_PREFIX + "clients_connected");
                put(SYS_TOPIC_PREFIX + "clients/stored", PROMETHEUS_NAME_PREFIX + "clients_stored");
                // Putting an existing key again replaces its value; the value here is identical,
                // so the table still holds one entry per topic.
                put(SYS_TOPIC_PREFIX + "clients/maximum", PROMETHEUS_NAME_PREFIX + "clients_maximum");
                put(SYS_TOPIC_PREFIX + "clients/total", PROMETHEUS_NAME_PREFIX + "clients_total");
                put(SYS_TOPIC_PREFIX + "clients/expired", PROMETHEUS_NAME_PREFIX + "clients_expired");
                put(SYS_TOPIC_PREFIX + "messages/received", PROMETHEUS_NAME_PREFIX + "messages_received");
                put(SYS_TOPIC_PREFIX + "messages/sent", PROMETHEUS_NAME_PREFIX + "messages_sent");
                put(SYS_TOPIC_PREFIX + "bytes/received", PROMETHEUS_NAME_PREFIX + "bytes_received");
                put(SYS_TOPIC_PREFIX + "bytes/sent", PROMETHEUS_NAME_PREFIX + "bytes_sent");
                put(SYS_TOPIC_PREFIX + "publish/bytes/sent", PROMETHEUS_NAME_PREFIX + "publish_bytes_sent");
                put(SYS_TOPIC_PREFIX + "publish/bytes/received", PROMETHEUS_NAME_PREFIX + "publish_bytes_received");
                put(SYS_TOPIC_PREFIX + "publish/messages/dropped", PROMETHEUS_NAME_PREFIX + "publish_messages_dropped");
                put(SYS_TOPIC_PREFIX + "publish/messages/received", PROMETHEUS_NAME_PREFIX + "publish_messages_received");
                put(SYS_TOPIC_PREFIX + "publish/messages/sent", PROMETHEUS_NAME_PREFIX + "publish_messages_sent");
                // Each load window gets its own gauge, with the window kept as a name suffix, e.g.
                // "$SYS/broker/load/messages/received/1min" becomes
                // "mosquitto_load_messages_received_1min".
                put(SYS_TOPIC_PREFIX + "load/messages/received/1min", PROMETHEUS_NAME_PREFIX + "load_messages_received_1min");
                put(SYS_TOPIC_PREFIX + "load/messages/received/5min", PROMETHEUS_NAME_PREFIX + "load_messages_received_5min");
                put(SYS_TOPIC_PREFIX + "load/messages/received/15min", PROMETHEUS_NAME_PREFIX + "load_messages_received_15min");
                put(SYS_TOPIC_PREFIX + "load/messages/sent/1min", PROMETHEUS_NAME_PREFIX + "load_messages_sent_1min");
                put(SYS_TOPIC_PREFIX + "load/messages/sent/5min", PROMETHEUS_NAME_PREFIX + "load_messages_sent_5min");
                put(SYS_TOPIC_PREFIX + "load/messages/sent/15min", PROMETHEUS_NAME_PREFIX + "load_messages_sent_15min");
                put(SYS_TOPIC_PREFIX + "load/bytes/received/1min", PROMETHEUS_NAME_PREFIX + "load_bytes_received_1min");
                put(SYS_TOPIC_PREFIX + "load/bytes/received/5min", PROMETHEUS_NAME_PREFIX + "load_bytes_received_5min");
                put(SYS_TOPIC_PREFIX + "load/bytes/received/15min", PROMETHEUS_NAME_PREFIX + "load_bytes_received_15min");
                put(SYS_TOPIC_PREFIX + "load/sockets/1min", PROMETHEUS_NAME_PREFIX + "load_sockets_1min");
                put(SYS_TOPIC_PREFIX + "load/sockets/5min", PROMETHEUS_NAME_PREFIX + "load_sockets_5min");
                put(SYS_TOPIC_PREFIX + "load/sockets/15min", PROMETHEUS_NAME_PREFIX + "load_sockets_15min");
                put(SYS_TOPIC_PREFIX + "load/bytes/sent/1min", PROMETHEUS_NAME_PREFIX + "load_bytes_sent_1min");
                put(SYS_TOPIC_PREFIX + "load/bytes/sent/5min", PROMETHEUS_NAME_PREFIX + "load_bytes_sent_5min");
                put(SYS_TOPIC_PREFIX + "load/bytes/sent/15min", PROMETHEUS_NAME_PREFIX + "load_bytes_sent_15min");
                put(SYS_TOPIC_PREFIX + "load/connections/1min", PROMETHEUS_NAME_PREFIX + "load_connections_1min");
                put(SYS_TOPIC_PREFIX + "load/connections/5min", PROMETHEUS_NAME_PREFIX + "load_connections_5min");
                // Any entry added to this table automatically gets a registered gauge in the map
                // below, with no other change needed.
                put(SYS_TOPIC_PREFIX + "load/connections/15min", PROMETHEUS_NAME_PREFIX + "load_connections_15min");
            }});

    // One registered gauge per broker $SYS topic, keyed by topic
    public static final Map<String, PrometheusMetric> MAP_TOPIC_PROMETHEUS = MAP_SYS_TOPIC_PROM_NAME
            .entrySet().stream().collect(Collectors.toMap(e -> e.getKey(),
                    e -> new PrometheusMetric(e.getValue(), e.getValue(), Gauge.build()
                            .name(e.getValue())
                            .help("Broker info topic" + e.getValue())
                            .register())));
}
