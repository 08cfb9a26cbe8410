package org.belrito.iris.managers;

/** Second name of {@link MucManager}. */
public class GroupChatManager extends MucManager {}
