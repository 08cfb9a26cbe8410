package org.belrito.iris.fragments;

/**
 * A screen whose options menu is switched off while the network is down.
 */
public interface MenuAwareFragment {

    void setMenuEnabled(boolean enabled);
}
