package org.tornetor.timedpex;

import com.earth2me.essentials.Essentials;

import java.io.IOException;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.mcstats.Metrics;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * Stand-alone plugin which uses PermissionsEx as a base.
 * It tracks the time each player spends online and promotes them
 * to the next configured group once the required time has passed.
 *
 */
public class TimedCore extends JavaPlugin {
	
	private BukkitTask saveTask;
	
	private static String version;
	
	/**
	 * Ranking happens only for players whose names are in this map. Entries are added only by /accept.
	 */
	private HashMap<String, Boolean> accepted = new HashMap<String, Boolean>();
	
	/**
	 * The Config object of the plugin.
	 */
	protected static FileConfiguration CONFIG;
	
	/**
	 * The PermissionManager object.
	 * Used to access PermissionsEx directly.
	 */
	protected static PermissionManager MANAGER;
	
	/**
	 * The SessionManager object.
	 * Used to keep track of sessions. This includes timePlayed.
	 */
	protected static SessionManager SESSION;
	
	/**
	 * onEnable fills this with one entry for every group from MANAGER.getGroups(). The lookups in
	 * canRank and runRankTest rely on that.
	 */
	protected HashMap<PermissionGroup, GroupConfiguration> groupConfig = new HashMap<PermissionGroup, GroupConfiguration>();
	
	@Override
	public void onEnable() {
		version = this.getDescription().getVersion();
		new Updater(this);

		PluginManager pm = this.getServer().getPluginManager();
		CONFIG = this.getConfig();
		
		// Check for Permissions EX
		if(pm.getPlugin("PermissionsEx") == null) {
			disableWithErrorMessage("PermissionsEx is either disabled or not installed. Please install PermissionsEx in order to use this plugin. ");
			return;
		}
		if(!this.getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
			disableWithErrorMessage("PermissionsEx is not enabled! Please enable it in order to use this plugin. ");
			return;
		}
		
		MANAGER = PermissionsEx.getPermissionManager();
		// Defaults must exist before the loop below reads them. An unset group waits 10 minutes
		// and names itself as next rank.
		addGroupDefaults();
		
		for(PermissionGroup group : MANAGER.getGroups()) {
			if(this.groupConfig.containsKey(group)) {
				groupConfig.remove(group);
			}
			// Minutes times 60000 gives milliseconds, so 10 becomes 600000. A next-rank equal to
			// the group itself makes canRank false, so that group never promotes.
			groupConfig.put(group, new GroupConfiguration(MANAGER.getGroup(CONFIG.getString("group-settings." + group.getName() + ".next-rank")), CONFIG.getLong("group-settings." + group.getName() + ".time-to-next-rank") * 60000));
		}
		
		// Created after groupConfig is filled, because its timer calls canRank. Players who are
		// already online get their sessions loaded here.
		SESSION = new SessionManager(this);
		for(Player player : this.getServer().getOnlinePlayers()) {
			SESSION.loadSession(player);
		}
		this.getServer().getPluginManager().registerEvents(new TimedPlayerListener(SESSION), this);
		
		long save = CONFIG.getLong("config-settings.save-frequency");
		if(save <= 0) {
			save = 1;
		}
		// save-frequency is in minutes. Ticks = save * 1200, so 5 gives 6000. Zero or negative
		// values become 1, which gives 1200 ticks, a minute.
		save *= 1200;
		saveTask = new SaveRunnable(SESSION).runTaskTimer(this, save, save);
		
		try {
			Metrics m = new Metrics(this);
			m.start();
		} catch (IOException ex) {
			getLogger().warning("Unable to submit usage statistics to Plugin Metrics. This will not affect the running of the plugin. ");
		}
		// SaveRunnable checks again on each save until a check returns true.
		if(CONFIG.getBoolean("config-settings.check-for-updates")) {
			Updater.check();
		}
		
		essentialsHook(pm);
	}
	
	/**
	 * Logs whether Essentials will be used to determine if a user is AFK.
	 * @param pm
	 */
	private void essentialsHook(PluginManager pm) {
		// This only logs. The AFK check itself is done in runRankTest.
		if(pm.isPluginEnabled("Essentials") && CONFIG.getBoolean("config-settings.enable-essentials-afk")) {
			getLogger().info("Using Essentials to block AFK players! ");
			return;
		}
	}
	
	@Override
	public void onDisable() {
		// Nothing was started when onEnable stopped before the timers.
		if(saveTask == null) {
			return;
		}
		// Both timers stop before the final save, so no update runs between saving and unloading.
		saveTask.cancel();
		SESSION.cancel(); //Cancel the update task
		SESSION.saveOnlinePlayerSessions();
		for(Player player : this.getServer().getOnlinePlayers()) {
			// Each unload saves that player again and removes the metadata.
			SESSION.unloadSession(player); //Unload sessions
		}
		groupConfig.clear();
	}
	
	private void addGroupDefaults() {
		CONFIG.addDefault("config-settings.enable-essentials-afk", false);
		for(PermissionGroup g : MANAGER.getGroups()) {
			// addDefault keeps existing values. copyDefaults together with saveConfig writes only
			// the missing keys to config.yml.
			CONFIG.addDefault("group-settings." + g.getName() + ".time-to-next-rank", 10);
			CONFIG.addDefault("group-settings." + g.getName() + ".next-rank", g.getName());
		}
		CONFIG.options().copyDefaults(true);
		saveConfig();
	}
	
	protected void disableWithErrorMessage(String message) {
		getLogger().severe("TimedPEx " + version + " has suffered an unrecoverable exception! ");
		getLogger().severe("Please could you report this crash log on the plugin's page: ");
		getLogger().severe("http://dev.bukkit.org/server-mods/timedpex/");
		getLogger().severe("");
		getLogger().severe("Include your config.yml, permissions.yml and the message you see below in order to replicate the error: ");
		getLogger().severe(message);
		
		getPluginLoader().disablePlugin(this);
	}
	
	public SessionManager getSessionManager() {
		return SESSION;
	}
	
	/**
	 * The method which checks a player's time online versus the time required to be promoted.
	 * @param player	the player this method is to run for.
	 */
	public synchronized void runRankTest(Player player) {
		// Checks run in this order: accepted, then AFK, then canRank.
		if(accepted(player) == false) {
			return;
		}
		PluginManager pm = getServer().getPluginManager();
		Essentials e;
		if(pm.isPluginEnabled("Essentials") && CONFIG.getBoolean("config-settings.enable-essentials-afk")) {
			e = (Essentials) pm.getPlugin("Essentials");
			if(e.getUser(player).isAfk()) {
				return;
			}
		}
		
		PermissionUser user = MANAGER.getUser(player);
		if(canRank(player) == false) {
			return;
		}
		
		PermissionGroup[] groups = user.getGroups();
        PermissionGroup group;
		if(groups == null || groups.length == 0) {
			group = MANAGER.getDefaultGroup();
		}
		else {
			// The last group in the user's list is taken as the current rank. getPlayerGroup uses
			// the same rule.
			group = groups[groups.length - 1]; //Fetch the last in the list
		}
		
		GroupConfiguration config = groupConfig.get(group);
		// Time is reset before promotion and any surplus is dropped. With a threshold of 600000
		// and 600900 played, 900 ms is lost.
		if(config.getTimeToNextGroup() <= SESSION.getTimePlayed(player)) {
			SESSION.reset(player);
			
			PermissionGroup next = config.getNextGroup(); //Tell the program which group is next in line for promotion
			
			user.addGroup(next); //Promote the user to the next group
			// Adding before removing keeps the user in at least one group between the two calls.
			user.removeGroup(group); //Remove them from the old one
			MANAGER.reset(); //Reset PermissionsEx
			
			messageRankAchievement(player, next.getName()); //player achieved the group next.
		}
	}
	
	private boolean accepted(Player player) {
		return accepted.containsKey(player.getName());
	}
	
	public void messageRankAchievement(Player player, String achievedGroup) {
		if(CONFIG.getBoolean("config-settings.message.log-achievement")) {
			getLogger().info("User '" + player.getName() + "' achieved " + achievedGroup + " status. ");
		}
	
		if(CONFIG.getBoolean("config-settings.message.tell-player") == false) {
			return;
		}
		String message = CONFIG.getString("config-settings.message.text");
		// Capitalises the first letter for display, so "member" becomes "Member".
		String name = achievedGroup.substring(0, 1).toUpperCase() + achievedGroup.substring(1);
		message = message.replace("%r%", name);
		// The colour setting is a single colour code character.
		ChatColor c = ChatColor.getByChar(CONFIG.getString("config-settings.message.color"));
		
		player.sendMessage(c + message);
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(label.equalsIgnoreCase("accept")) {
			if(!(sender instanceof Player)) {
				return true;
			}
			Player p = (Player) sender;
			
			p.sendMessage(ChatColor.GOLD + "You accepted the rules! ");
			// These messages are sent on every /accept. Only the first call adds the player to the
			// map.
			p.sendMessage(ChatColor.GOLD + "After spending 5 minutes on the server you will then be promoted. ");
			if(accepted.containsKey(p.getName())) {
				return true;
			}
			
			accepted.put(p.getName(), true);
			return true;
		}
		if(label.equalsIgnoreCase("timedpex") || label.equalsIgnoreCase("tpex")) {
			if(sender.hasPermission("timedpex.info")) {
				sender.sendMessage(ChatColor.GOLD + "[TimedPEx] by Alex Sample");
				sender.sendMessage(ChatColor.UNDERLINE + "http://dev.bukkit.org/server-mods/timedpex/");
				sender.sendMessage(ChatColor.GOLD + "====================");
				sender.sendMessage(ChatColor.GOLD + "Version " + version + " for Bukkit 1679");
				sender.sendMessage(ChatColor.GOLD + "Implementing into CraftBukkit 1.4.7-R1.0 Recommended");
				sender.sendMessage(ChatColor.GOLD + "For PermissionsEx Version 1.19.5");
				return true;
			}
		}
		
		if(label.equalsIgnoreCase("timeleft")) {
			if(sender.hasPermission("timedpex.timeleft")) {
				if(!(sender instanceof Player)) {
					sender.sendMessage("[TimedPEx] You are the console. The console does not play the game :P");
					return true;
				}
				Player player = (Player) sender;
				ChatColor c = ChatColor.getByChar(CONFIG.getString("config-settings.message.color"));
				if(canRank(player)) {
					long timePlayed = SESSION.getTimePlayed(player);
					GroupConfiguration gc = groupConfig.get(getPlayerGroup(player));
					long timeToNextGroup = gc.getTimeToNextGroup();
					// Remaining milliseconds are the threshold minus the time played.
					timeToNextGroup -= timePlayed;
					// 86400000 ms is a day, 3600000 an hour and 60000 a minute. Integer division
					// truncates, so 5400000 shows as 1 hour. Under 1000 ms, including negative
					// values, nothing is sent.
					if(timeToNextGroup >= 86400000) {
						//Display as days
						sender.sendMessage(c + "You have " + (timeToNextGroup / 86400000) + " day(s) left till you reach " + gc.getNextGroup().getName() + ". ");
					}
					else if(timeToNextGroup > 3600000) {
						//Display as hours
						sender.sendMessage(c + "You have " + (timeToNextGroup / 3600000) + " hour(s) left till you reach " + gc.getNextGroup().getName() + ". ");
					}
					else if(timeToNextGroup > 60000) {
						//Display as minutes
						sender.sendMessage(c + "You have " + (timeToNextGroup / 60000) + " minute(s) left till you reach " + gc.getNextGroup().getName() + ". ");
					}
					else if(timeToNextGroup >= 1000) {
						//Display as seconds
						sender.sendMessage(c + "You have " + (timeToNextGroup / 1000) + " second(s) left till you reach " + gc.getNextGroup().getName() + ". ");
					}
				}
				else {
					sender.sendMessage(c + "You cannot rank any higher. ");
				}
				return true;
			}
		}
		// Returning false makes Bukkit show the command's usage text.
		return false;
	}
	
	public PermissionGroup getPlayerGroup(Player player) {
		PermissionUser user = MANAGER.getUser(player);
		PermissionGroup[] groups = user.getGroups();	
		PermissionGroup group;
		if(groups == null || groups.length == 0) {
			group = MANAGER.getDefaultGroup();
		}
		else {
			group = groups[groups.length - 1]; //Fetch the last in the list
		}
		
		return group;
	}
	
	/**
	 * Checks if the player is permitted to rank up any higher.
	 * @param player
	 * @return true if the player can rank, false if they cannot.
	 */
	public boolean canRank(Player player) {
		PermissionGroup currentGroup = getPlayerGroup(player);
		
		// The player's group must have an entry in groupConfig.
		PermissionGroup nextGroup = groupConfig.get(currentGroup).getNextGroup();
		
		// The norank permission blocks promotion and, through updateOnlinePlayers, also stops time
		// from accruing.
		if(player.hasPermission("timedpex.norank")) {
			return false;
		}
		if(nextGroup == null) {
			disableWithErrorMessage("The next group set is equal to NULL! Plugin is probably having issues...");
			return false;
		}
		// A group counts as unchanged if it matches by identity, by equals, or by case-insensitive
		// name.
		if(currentGroup == nextGroup || currentGroup.equals(nextGroup)) {
			return false;
		}
		if(currentGroup.getName().equalsIgnoreCase(nextGroup.getName())) {
			return false;
		}
		return true;
	}
	
	public static String getCurrentVersion() {
		return version;
	}
}
