/*
 * Tracks each player's accumulated play time in milliseconds, held as two pieces of player
 * metadata owned by this plugin: a Session and a Long total. The constructor loads sessions.yml
 * and starts a repeating task that calls updateOnlinePlayers. Each pass rotates the session's
 * dates, adds the elapsed interval to the total and runs the rank test. Totals go back to the file
 * under "<name>.played-time-ms" through savePlayer and saveOnlinePlayerSessions. The getters only
 * return real values after loadSession, which update() calls itself when either piece is missing.
 */
package org.tornetor.timedpex;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * The class which keeps track of sessions relating to players.
 *
 */
public class SessionManager {
	
	private TimedCore plugin;
	protected BukkitTask task;
	protected File file;
	protected FileConfiguration sessions = null;
	
	public SessionManager(TimedCore plugin) {
		this.plugin = plugin;
		
		file = new File(plugin.getDataFolder(), "sessions.yml");
		sessions = YamlConfiguration.loadConfiguration(file);
		
		// First run after 20 ticks, then every 20 ticks; the task is kept so cancel() can stop it.
		task = new SessionUpdateRunnable(plugin, this).runTaskTimer(plugin, 20, 20);
	}
	
	public void saveOnlinePlayerSessions() {
		for(Player player : plugin.getServer().getOnlinePlayers()) {
			sessions.set(player.getName() + ".played-time-ms", getTimePlayed(player));
		}
		
		try {
			sessions.save(file);
		} catch (IOException e) {
			plugin.getLogger().severe("Could not save the sessions file! Is it in use elsewhere? ");
		}
	}
	
	public void savePlayer(Player player) {
		sessions.set(player.getName() + ".played-time-ms", getTimePlayed(player));
		
		try {
			sessions.save(file);
		} catch (IOException e) {
			plugin.getLogger().severe("Could not save the sessions file! Is it in use elsewhere? ");
		}
	}
	
	protected void loadSession(Player player) {
		// Saving and dropping old metadata first keeps a second load from leaving stale values;
		// the save writes the in-memory total, which is then read back below.
		if(isSessionLoaded(player) || isTimePlayedLoaded(player)) {
			unloadSession(player);
		}
		setSession(player, new Session(player));
		// A name with no entry in the file gets getLong's default of 0.
		setTimePlayed(player, sessions.getLong(player.getName() + ".played-time-ms"));
	}
	
	protected void unloadSession(Player player) {
		savePlayer(player);
		
		if(isSessionLoaded(player) || isTimePlayedLoaded(player)) {
			player.removeMetadata("timedpex.session", plugin);
			player.removeMetadata("timedpex.timeplayed", plugin);
		}
	}
	
	public boolean isSessionLoaded(Player player) {
		for(MetadataValue v : player.getMetadata("timedpex.session")) {
			// Only values owned by this plugin count, since other plugins can attach metadata
			// under the same key.
			if(v.getOwningPlugin() instanceof TimedCore) {
				if(v.value() instanceof Session) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected void setSession(Player player, Session session) {
		player.setMetadata("timedpex.session", new FixedMetadataValue(plugin, session));
	}
	
	public Session getSession(Player player) {
		for(MetadataValue v : player.getMetadata("timedpex.session")) {
			if(v.getOwningPlugin() instanceof TimedCore) {
				if(v.value() instanceof Session) {
					return (Session) v.value();
				}
			}
		}
		// Null means no session is loaded; update() loads one before dereferencing this.
		return null;
	}
	
	public boolean isTimePlayedLoaded(Player player) {
		for(MetadataValue v : player.getMetadata("timedpex.timeplayed")) {
			if(v.getOwningPlugin() instanceof TimedCore) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the time that a player has play on the server for.
	 * @param player
	 * @param timePlayed
	 */
	public void setTimePlayed(Player player, long timePlayed) {
		player.setMetadata("timedpex.timeplayed", new FixedMetadataValue(plugin, timePlayed));
	}
	
	public long getTimePlayed(Player player) {
		for(MetadataValue v : player.getMetadata("timedpex.timeplayed")) {
			if(v.getOwningPlugin() instanceof TimedCore) {
				return (Long) v.value();
			}
		}
		// 0 when no total is loaded, so saving an unloaded player writes 0.
		return 0;
	}
	
	/**
	 * Updates the provided player by updating the timePlayed.
	 * @param player
	 */
	public void update(Player player) {
		if(!isTimePlayedLoaded(player) || !isSessionLoaded(player)) {
			loadSession(player);
		}
		
		long newTimePlayed = getTimePlayed(player);
		// Example: stored total 5000 and session dates 1000 ms apart give 6000. A session just
		// created by loadSession has nearly equal dates, so it adds about 0.
		newTimePlayed += getSession(player).getTimeSinceLastUpdate();
		
		setTimePlayed(player, newTimePlayed);
	}
	
	/**
	 * Updates the timePlayed of all players on the server.
	 */
	public synchronized void updateOnlinePlayers() {
		for(Player player : plugin.getServer().getOnlinePlayers()) {
			// Players who cannot rank gain no time and get no rank test this pass.
			if(plugin.canRank(player) == false) {
				continue;
			}
			
			// A player whose session is not loaded yet gets one in update().
			if(isSessionLoaded(player)) {
				// Rotating before update() makes getTimeSinceLastUpdate cover only the interval
				// since the previous pass, not since login.
				getSession(player).update(new Date());
			}
			update(player);
			plugin.runRankTest(player);
		}
	}
	
	public void reset(Player player) {
		// Only the in-memory total changes; the file keeps the old value until the next save.
		setTimePlayed(player, 0); //Reset the player's time
	}
	
	protected void cancel() {
		// Stops only the 20-tick update timer, not the save task.
		task.cancel();
	}
}
