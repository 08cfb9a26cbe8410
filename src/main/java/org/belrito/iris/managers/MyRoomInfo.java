package org.belrito.iris.managers;

/** Second name of {@link RoomManager}. */
public class MyRoomInfo extends RoomManager {}
