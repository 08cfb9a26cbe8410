package org.belrito.iris.managers;

/** Second name of {@link RoomInfoManager}. */
public class RoomHelper extends RoomInfoManager {}
