/*
 * Periodic task that saves every online player's played time to the sessions file, then, while
 * update checks are enabled, calls Updater.check() until it first returns true.
 */
package org.tornetor.timedpex;

import org.bukkit.scheduler.BukkitRunnable;

public class SaveRunnable extends BukkitRunnable {
	
	private SessionManager manager;
	private boolean hasRunOnce = false;
	
	public SaveRunnable(SessionManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.saveOnlinePlayerSessions();
		if(TimedCore.CONFIG.getBoolean("config-settings.check-for-updates")) {
			if(hasRunOnce == false) {
				if(Updater.check()) {
					hasRunOnce = true;
				}
			}
		}
	}
}
