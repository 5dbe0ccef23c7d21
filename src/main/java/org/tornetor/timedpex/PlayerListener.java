package org.tornetor.timedpex;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * <h3>PlayerListener</h3>
 * 
 * Class to listen for events and store player sessions in metadata.
 * 
 */

public class PlayerListener implements Listener {
	
	private TimedPexCore plugin;
	
	/**
	 * <h3>Constructor</h3>
	 * 
	 * Player Listener containing required plugin references
	 *  
	 * @param plugin the main plugin class responsible for execution
	 */
	public PlayerListener(TimedPexCore plugin){
		this.plugin = plugin;
	}
	
	@EventHandler(priority = EventPriority.LOW) 
	public void onPlayerJoin(PlayerLoginEvent event){
		Player p = event.getPlayer();
		//clear any old session and load the stored played time
		plugin.removeSessionFromMetadata(p);
		
		// Any earlier entry for this player is dropped so the value read from sessions.yml below
		// becomes the starting total.
		if(plugin.timePlayed.containsKey(p)){
			plugin.timePlayed.remove(p);
		}
		
		// A player with no saved entry gets 0 from getLong, so first-time players start counting
		// from zero milliseconds.
		plugin.timePlayed.put(p, plugin.sessionsConfig.getLong(p.getName() + ".played-time-ms"));
		
		//Add the session to metadata of the player.
		plugin.setSessionAsMetadata(p, new TPexSession(p));
		
	}
	
	@EventHandler(priority = EventPriority.LOW) 
	public void onPlayerQuit(PlayerQuitEvent event){
		Player p = event.getPlayer();
		TPexSession s = plugin.getSessionFromMetadata(p);
		if(s == null) return; //no session stored for this player
		s.endSession();
		// savePlayer reads timePlayed, so the entry is removed only after saving; endSession first
		// stops the timers adding further time.
		plugin.savePlayer(p);
		plugin.removeSessionFromMetadata(p);
		plugin.timePlayed.remove(p);
	}

}
