/*
 * Immutable, serializable value for one room address of a member; type, address and room id are
 * all set in the constructor and never change.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * One room address of a member. Type 3 marks the conference bridge.
 */
public class RoomEntry implements Serializable {

    private final int type;
    private final String address;
    private final String roomId;

    public RoomEntry(int type, String address, String roomId) {
        this.type = type;
        this.address = address;
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getRoomId() {
        return roomId;
    }
}
