package org.tornetor.timedpex;

import ru.tehkode.permissions.PermissionGroup;

/**
 * The data structure for PermissionsEx groups.
 * 
 */
public class GroupConfiguration {
	
	private PermissionGroup nextGroup;
	/**
	 * Held in milliseconds. TimedCore builds it from minutes times 60000, so a configured 10
	 * becomes 600000.
	 */
	private long timeToNextGroup;
	
	/**
	 * Constructor of the Group Configuration class.
	 * @param nextGroup	tells the program what the player will be promoted to once this time has passed. 
	 * @param timeToNextGroup	the amount of time until the player moves to the next group.
	 */
	public GroupConfiguration(PermissionGroup nextGroup, long timeToNextGroup) {
		this.nextGroup = nextGroup;
		this.timeToNextGroup = timeToNextGroup;
	}
	
	public PermissionGroup getNextGroup() {
		return nextGroup;
	}
	
	public long getTimeToNextGroup() {
		return timeToNextGroup;
	}

}
