// Stand-in for Bukkit's BukkitRunnable: a task that the server runs on its main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

	/** Runs this task after delay ticks, then every period ticks, until it or its plug-in is cancelled. */
	public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
		return plugin.getServer().runTaskTimer(plugin, this, delay, period);
	}
}
