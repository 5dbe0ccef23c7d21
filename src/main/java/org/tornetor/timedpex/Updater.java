package org.tornetor.timedpex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * A class which checks for TimedPEx updates.
 * 
 */
public class Updater {
	
	private static TimedCore plugin;
	
	public Updater(TimedCore plugin) {
		// check() reads this static field, so an Updater must be constructed first, as onEnable
		// does.
		Updater.plugin = plugin;
	}
	
	/**
	 * Logs a notice to the console if an update for this plugin has been found.
	 * @return true if an update was found or the check failed, false otherwise.
	 */
	public static boolean check() {
		plugin.getLogger().info("Checking for updates... ");
		String currentVersion = TimedCore.getCurrentVersion();
		String newVersion = "";
		
		try {
			URL versionCheck = new URL("http://updates.example/timedpex.txt");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(versionCheck.openStream()))) {
				newVersion = in.readLine();
			}
		} catch (Exception ex) {
			// A failed fetch returns true, so SaveRunnable stops checking just as it does after a
			// found update.
			return true;
		}
		// A missing or empty first line counts as no update.
		if (newVersion == null || newVersion == "") {
			return false;
		} else {
			// Containment either way counts as current, so "1.2" and "1.2.1" produce no notice.
			if (newVersion.contains(currentVersion)) { 
				return false; // No new update
			}
			if (currentVersion.contains(newVersion)) {
				return false; // Already up-to-date
			}
			plugin.getLogger().info("====================================");
			plugin.getLogger().info("A new update for TimedPEx was found!");
			plugin.getLogger().info("Current: " + currentVersion + ", New: " + newVersion);
			plugin.getLogger().info("Download from BukkitDev:");
			plugin.getLogger().info("http://dev.bukkit.org/server-mods/timedpex/");
			plugin.getLogger().info("====================================");			
			return true;
		}
	}
}
