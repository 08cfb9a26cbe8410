package org.belrito.iris.managers;

/** Second name of {@link CallSettingsManager}. */
public class SettingsRegistry extends CallSettingsManager {}
