package org.belrito.iris.analytics;

/** Second name of {@link Analytics}. */
public class AnalyticsManager extends Analytics {}
