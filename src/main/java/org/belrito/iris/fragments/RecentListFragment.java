package org.belrito.iris.fragments;

/**
 * A recent-items list that is switched off while the network is down.
 */
public interface RecentListFragment {

    void setEnabled(boolean enabled);
}
