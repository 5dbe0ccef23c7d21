/*
 * Tracks one player's online time as a sliding interval: each update shifts the old end mark into
 * the start, so getTimeSinceLastUpdate measures only the span between the last two updates, and
 * endSession stamps a final end time and marks the session inactive.
 */
package org.tornetor.timedpex;

import java.util.Date;

import org.bukkit.entity.Player;

/**
 * Session object.
 *
 */
public class TPexSession{
	
	private Player player;
	private Date startDate, lastUpdate;
	private boolean active;

	public TPexSession(Player player){
		this.player = player;
		this.active = true;
		Date d = new Date();
		this.startDate = d;
		this.lastUpdate = d;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	public Date getStart() {
		return startDate;
	}
	
	/**
	 * For example, a session created at t=0 and updated with t=5000 reports 5000 ms; a second
	 * update at t=6000 reports 1000 ms, not 6000.
	 */
	protected void update(Date date) {
		startDate = lastUpdate;
		lastUpdate = date;
	}
	
	public Date getLastUpdate(){
		return lastUpdate;
	}
	
	public long getTimeSinceLastUpdate(){
		return lastUpdate.getTime() - startDate.getTime(); 
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void endSession(){
		lastUpdate = new Date();
		active = false;
	}
}
