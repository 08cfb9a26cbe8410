/*
 * Immutable, serializable value for one contact group; id and name are fixed in the constructor
 * and have no setters.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A contact group: its id and name.
 */
public class GroupInfo implements Serializable {

    private final String id;
    private final String name;

    public GroupInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
