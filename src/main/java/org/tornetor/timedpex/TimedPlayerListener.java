/*
 * Ties sessions to player connections: login loads a fresh session and the stored total, and quit
 * saves the total and removes the metadata.
 */
package org.tornetor.timedpex;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener which loads and unloads player sessions.
 *
 */
public class TimedPlayerListener implements Listener {
	
	private SessionManager manager;
	
	public TimedPlayerListener(SessionManager manager) {
		this.manager = manager;
	}
	
	@EventHandler (priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerLoginEvent event) {
		// Handles PlayerLoginEvent; loadSession first saves and clears any metadata still attached
		// to this player.
		manager.loadSession(event.getPlayer());
	}
	
	@EventHandler (priority = EventPriority.NORMAL)
	public void onPlayerQuit(PlayerQuitEvent event) {
		manager.unloadSession(event.getPlayer());
	}
}
