package com.taldavik.exporter.mosquitto;

import io.prometheus.client.Gauge;

/**
 * One Prometheus metric of the exporter: its names and the gauge registered under them.
 */
public final class PrometheusMetric {

    private final String name;
    private final String description;
    private final Gauge gauge;

    public PrometheusMetric(String name, String description, Gauge gauge) {
        this.name = name;
        this.description = description;
        this.gauge = gauge;
    }

    /**
     * The exporter sets this gauge from each matching $SYS message; it is the only accessor.
     */
    public Gauge getGauge() {
        return gauge;
    }
}
