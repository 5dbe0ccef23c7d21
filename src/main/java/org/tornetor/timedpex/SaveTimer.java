package org.tornetor.timedpex;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Writes the played time of every player in the timePlayed map to file on each run.
 */
public class SaveTimer extends BukkitRunnable {

	private TimedPexCore plugin;
	
	public SaveTimer(TimedPexCore plugin){
		this.plugin = plugin;
	}
	
	public void run(){
		for(Player p : plugin.timePlayed.keySet()){
			plugin.savePlayer(p);
		}
	}
	
}
