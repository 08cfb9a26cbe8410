package org.belrito.iris.analytics;

/** Second name of {@link Analytics}. */
public class AnalyticsTracker extends Analytics {}
