package org.belrito.iris.listeners;

/**
 * Listener handed to a web-link screen; the callers pass none.
 */
public interface WebLinkListener {
}
