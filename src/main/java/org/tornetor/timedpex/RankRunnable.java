package org.tornetor.timedpex;

import java.util.Date;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import ru.tehkode.permissions.PermissionGroup;

/**
 * Runs every 20 ticks in two passes: first adds each active session's elapsed time to timePlayed,
 * then promotes players whose total reaches their group's threshold.
 */
public class RankRunnable extends BukkitRunnable {

	private TimedPexCore plugin;
	
	public RankRunnable(TimedPexCore plugin){
		this.plugin = plugin;
	}
	
	public void run(){
		// Any exception in either pass disables the whole plugin instead of repeating the same
		// failure every second.
		try{
		//update all sessions
		for(Player p : plugin.getOnlinePlayers()){
			TPexSession s = plugin.getSessionFromMetadata(p);
			
			// Sessions ended on quit are inactive, so no time is added for them.
			if(s.isActive()){
			// update moves the window forward, so getTimeSinceLastUpdate below gives only the time
			// since the previous run, about 1000 ms at a 20 tick period.
			s.update(new Date());//update the session
			
			
			//get the current amount of time stored for a player
			long newTimePlayed = 0;
		
			if(plugin.timePlayed.containsKey(p)){
				newTimePlayed = plugin.timePlayed.get(p);
				plugin.timePlayed.remove(p);//remove it now it was stored in newTimePlayed
			}
			
			//Add the time since the last update to the player.
			newTimePlayed += plugin.getSessionFromMetadata(p).getTimeSinceLastUpdate();
		
			plugin.timePlayed.put(p, newTimePlayed);//update played time.
			}
		}

		//promote players who have played long enough
		for(Player p : plugin.getOnlinePlayers()){
			PermissionGroup[] groups = TimedPexCore.MANAGER.getUser(p).getGroups();
			PermissionGroup g = null;
		
			if (groups != null && groups.length != 0){
				// The last group the user holds is taken as the current rank; a user with no
				// groups is treated as being in the default group.
				g = groups[groups.length - 1];
				} else {
					g = TimedPexCore.MANAGER.getDefaultGroup();
				}
			
			String nextRank = plugin.nextRank.get(g.getName());

			// All three maps are keyed by group name; promotion needs the current rank to allow
			// advancing, the next rank to be reachable, and timePlayed in ms to reach the
			// threshold, e.g. 600000 ms for the default 10 minutes. A next rank equal to the current
			// one is no promotion, so the player keeps the group.
			if(!plugin.disallowFurther.get(g.getName()) && !plugin.disallowLevel.get(nextRank) && (plugin.timeToNextRank.get(g.getName()) <=
				plugin.timePlayed.get(p)) && !g.getName().equalsIgnoreCase(nextRank)){
				// Clears the stored time and starts a fresh session, so the player counts up from
				// zero in the new rank.
				plugin.resetPlaytime(p);
				TimedPexCore.MANAGER.getUser(p).addGroup(plugin.nextRank.get(g.getName()));//advance rank
				TimedPexCore.MANAGER.getUser(p).removeGroup(g); //remove old rank
				TimedPexCore.MANAGER.reset();
				
				String message = TimedPexCore.CONFIG.getString("config-settings.message.text");
				// Upper-cases the first letter for the message, e.g. "member" becomes "Member"; an
				// empty next-rank throws here.
				String name = nextRank.substring(0,1).toUpperCase() + nextRank.substring(1);
				message = message.replace("%r%", name);
				
				// The color setting holds one color code character, default "6" from addDefaults.
				ChatColor c = ChatColor.getByChar(TimedPexCore.CONFIG.getString("config-settings.message.color"));
				p.sendMessage(c + message);
				
				plugin.getLogger().info("User '" + p.getName() + "' achieved " + nextRank + " status. ");
			}
		}
		} catch (Exception ex){
			plugin.getLogger().severe(ChatColor.RED + "TimedPEx has suffered an unrecoverable exception! ");
			plugin.getLogger().severe(ChatColor.BOLD + "Please could you report this crash log on the plugin's page: ");
			plugin.getLogger().severe(ChatColor.BOLD + "Include your config.yml and permissions.yml to help resolve the issue. ");
			plugin.getLogger().severe(ChatColor.BOLD + "http://dev.bukkit.org/server-mods/timedpex/");
			plugin.getLogger().severe(ChatColor.RED + "Shutting down TimedPEx to prevent Console spam... ");
			plugin.getLogger().log(Level.SEVERE, ChatColor.ITALIC + ex.toString(), ex);
			plugin.getPluginLoader().disablePlugin(plugin);
		}
	}
	
}
