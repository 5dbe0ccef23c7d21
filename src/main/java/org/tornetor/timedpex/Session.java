package org.tornetor.timedpex;

import java.util.Date;

import org.bukkit.entity.Player;

/**
 * Contains session information about a player.
 *
 */
public class Session {
	
	private Player player;
	
	private Date startDate;
	private Date lastUpdate;
	
	private boolean active;
	
	/**
	 * Constructor of the Session class.
	 * @param player	the player whom this session is for.
	 * Using this default constructor the Session is set active by default.
	 */
	public Session(Player player) {
		this.player = player;
		this.startDate = new Date();
		this.lastUpdate = new Date();
		this.active = true; //Always true by default. 
	}
	
	public Player getPlayer() {
		return player;
	}
	
	public Date getStart() {
		return startDate;
	}
	
	protected void update(Date date) {
		// After rotation startDate holds the previous update time, so the elapsed time covers only
		// the latest interval. For example, updates at 1000 and 2000 ms give 1000.
		this.startDate = this.lastUpdate; //Rotate the dates
		this.lastUpdate = date;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	/**
	 * Returns the time elapsed between the previous update and the last update.
	 * @return the time in milliseconds
	 */
	public long getTimeSinceLastUpdate() {
		// Before the first update both dates come from construction, so the result is about zero.
		return lastUpdate.getTime() - startDate.getTime();
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void endSession() {
		// startDate is left unchanged, so the next interval runs from the previous update to now.
		lastUpdate = new Date();
		active = false;
	}

}
