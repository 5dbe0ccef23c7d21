/*
 * Timer body scheduled by SessionManager: runs one update pass over online players and, if any
 * exception escapes it, disables the whole plugin with a logged message.
 */
package org.tornetor.timedpex;

import org.bukkit.scheduler.BukkitRunnable;

public class SessionUpdateRunnable extends BukkitRunnable {
	
	private TimedCore plugin;
	private SessionManager manager;
	
	public SessionUpdateRunnable(TimedCore plugin, SessionManager manager) {
		this.plugin = plugin;
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			manager.updateOnlinePlayers();
		}
		catch(Exception ex) {
			plugin.disableWithErrorMessage("Unknown exception within SessionUpdateRunnable. ");
		}
	}
}
