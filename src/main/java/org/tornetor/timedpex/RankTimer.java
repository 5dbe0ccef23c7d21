package org.tornetor.timedpex;

import java.util.Date;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import ru.tehkode.permissions.PermissionGroup;

/**
 * Same two passes as RankRunnable, but driven by the sessions map, and a promotion adds the next
 * group without removing the current one.
 */
public class RankTimer extends BukkitRunnable {

	private TimedPexCore plugin;
	
	public RankTimer(TimedPexCore plugin){
		this.plugin = plugin;
	}
	
	public void run(){
		
		//update all sessions
		for(Player p : plugin.sessions.keySet()){
			Session s = (Session) plugin.sessions.get(p);
			
			if(!s.isActive()) continue; //skip session if player is not currently in the server

			// After this call the session covers only the span since the previous run, so each run
			// adds one timer period of play.
			s.update(new Date());//update the session
			
			
			//get the current amount of time stored for a player
			long newTimePlayed = 0;
		
			if(plugin.timePlayed.containsKey(p)){
				newTimePlayed = plugin.timePlayed.get(p);
				plugin.timePlayed.remove(p);//remove it now it was stored in newTimePlayed
			}
			
			//Add the time since the last update to the player.
			newTimePlayed += ((Session) plugin.sessions.get(p)).getTimeSinceLastUpdate();
			
			plugin.timePlayed.put(p, newTimePlayed);//update played time.
			
		}

		
		//promote players who have played long enough
		for(Player p : plugin.sessions.keySet()){
			PermissionGroup[] groups = TimedPexCore.MANAGER.getUser(p).getGroups();
			PermissionGroup g = null;
		
			if (groups != null && groups.length != 0){
				// The last group the user holds counts as the current rank, falling back to the
				// default group when there are none.
				g = groups[groups.length - 1];
				} else {
					g = TimedPexCore.MANAGER.getDefaultGroup();
				}
				
			String nextRank = plugin.nextRank.get(g.getName());

			// Promotes only when the current rank allows advancing, the next rank is not blocked,
			// and played ms reach the group's threshold.
			if(!plugin.disallowFurther.get(g.getName()) && !plugin.disallowLevel.get(nextRank) && (plugin.timeToNextRank.get(g.getName()) <=
				plugin.timePlayed.get(p))){
				plugin.resetPlaytime(p);
				TimedPexCore.MANAGER.getUser(p).addGroup(plugin.nextRank.get(g.getName()));//advance rank
				TimedPexCore.MANAGER.reset();
				
				String message = TimedPexCore.CONFIG.getString("config-settings.message.text");
				// First letter upper-cased for display, e.g. "vip" becomes "Vip".
				String name = nextRank.substring(0,1).toUpperCase() + nextRank.substring(1);
				message = message.replace("%r%", name);
				
				ChatColor c = ChatColor.getByChar(TimedPexCore.CONFIG.getString("config-settings.message.color"));
				p.sendMessage(c + message);
				
				plugin.getLogger().info("User '" + p.getName() + "' achieved " + nextRank + " status. ");
			}
		}
			
	}
	
}
