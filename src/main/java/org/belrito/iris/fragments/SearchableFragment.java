package org.belrito.iris.fragments;

/**
 * A searchable screen that is switched off while the network is down.
 */
public interface SearchableFragment {

    void setEnabled(boolean enabled);
}
