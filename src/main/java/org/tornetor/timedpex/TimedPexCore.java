package org.tornetor.timedpex;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.mcstats.Metrics;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * <h3>TimedPEx Core</h3>
 * 
 * TimedPex, the plugin that ranks up players based on how long they have played.
 * Core, the main plugin class to handle registration of events and plugin access.
 * 
 */
public class TimedPexCore extends JavaPlugin{
	
	/**
	 * Stores the sessions of the player
	 */
	private File sessionsFile = null;
	private BukkitTask sessionTask = null, saveTask = null;
	protected FileConfiguration sessionsConfig = null;
	protected static FileConfiguration CONFIG;
	protected static PermissionManager MANAGER;
	
	/**
	 * Played time in ms, loaded at login from sessions.yml and written back under
	 * "<name>.played-time-ms".
	 */
	protected HashMap<Player, Long> timePlayed = new HashMap<Player, Long>();		//how long the player has played, in MS
	protected HashMap<String, Boolean> disallowFurther = new HashMap<String, Boolean>();//disallow advancing past this rank
	/**
	 * Threshold in ms, converted from the minutes in config.yml by reloadConfiguration.
	 */
	protected HashMap<String, Long> timeToNextRank = new HashMap<String, Long>();		//how long to stay in this rank In MS!
	protected HashMap<String, String> nextRank = new HashMap<String, String>();		//What rank is after this one
	protected HashMap<String, Boolean> disallowLevel = new HashMap<String, Boolean>();//Disallow this level to be reached or surpassed
	
	@Override
	public void onEnable(){
		
		PExTest();
		if(!isEnabled()) return; // PExTest disabled the plugin
		
		//Setup File
		sessionsFile = new File(this.getDataFolder(), "sessions.yml");
		
		//Assign configs
		sessionsConfig = YamlConfiguration.loadConfiguration(sessionsFile);
		try{
		CONFIG = getConfig();
		} catch (Exception ex){
			getLogger().severe(ChatColor.RED + "Invalid plugin configuration. ");
			getLogger().severe(ChatColor.BOLD + "Check your your config.yml and restart the plugin/server. ");
			getLogger().severe(ChatColor.RED + "Shutting down TimedPEx...");
			getLogger().log(Level.SEVERE, ChatColor.ITALIC + ex.toString(), ex);
			getPluginLoader().disablePlugin(this);
		}
		
		//assign permissions manager
		MANAGER = PermissionsEx.getPermissionManager();
		
		// init uses CONFIG and MANAGER, so it must run after both are assigned.
		init();
	}
	
	@Override
	public void onDisable(){
		if(sessionTask != null) sessionTask.cancel();
		if(saveTask != null) saveTask.cancel();
	}
	
	/**
	 * Method called for ensuring that PEx is present
	 */
	private void PExTest(){
		if (!getServer().getPluginManager().isPluginEnabled("PermissionsEx")) { // checks for PermissionsEx
		 getLogger().severe(ChatColor.RED + "PermissionsEx is not enabled! Is it installed? ");
		 getServer().getPluginManager().disablePlugin(this); // disable the plugin
		 return; // get out of this method
		}
	}
	
	/**
	 * <h3>init()</h3>
	 * <p>
	 * Initialisation method that will be called to load the components of the plugin
	 * when the plugin is enabled.
	 * </p>
	 */
	private void init(){
	
		// Defaults are written first so every PermissionsEx group has settings when
		// reloadConfiguration reads them.
		addDefaults();
		reloadConfiguration();
		
		//register events
		getServer().getPluginManager().registerEvents(new PlayerListener(this), this); 
		
		// Delay and period of 20 ticks, about one second; each run adds roughly this much to an
		// active player's time.
		sessionTask = (new RankRunnable(this)).runTaskTimer(this, 20, 20); //store information every 20 ticks; 20 ticks in 1 seccond. 
		
		// save-frequency is in minutes, default 15; zero or negative values become 1.
		long save = CONFIG.getLong("config-settings.save-frequency") ;
		if(save <= 0) save = 1;
		// For the default 15 this gives 18000 ticks.
		save = save*1200; //convert min to ticks
		saveTask = (new SaveTimer(this)).runTaskTimer(this, save, save);
		
		try {
        Metrics m = new Metrics(this);
        m.start();
		} catch (IOException e) {
			getLogger().warning("Unable to submit usage statistics to Plugin Metrics. This will not affect the running of the plugin. ");
			// Failed to submit the stats :-(
		}
	
	}
	
	private void reloadConfiguration(){
		// Played time is written out before the group settings are reread.
		for (Player p : this.getServer().getOnlinePlayers()) {
			savePlayer(p);
		}

		for(PermissionGroup g : MANAGER.getGroups()){
			// Only groups PermissionsEx knows at this moment get entries; a group added later has
			// no entries until the next reload, and lookups for it return null.
			if(disallowFurther.containsKey(g.getName())){disallowFurther.remove(g.getName());}//clear any previous value for the group
			disallowFurther.put(g.getName(), CONFIG.getBoolean("group-settings." + g.getName() + ".disallow-further")); //populate disallowFurther
			
			if(timeToNextRank.containsKey(g.getName())){timeToNextRank.remove(g.getName());}
			// Minutes times 60000, e.g. the default 10 gives 600000 ms.
			timeToNextRank.put(g.getName(), (CONFIG.getLong("group-settings." + g.getName() + ".time-to-next-rank") * 60000)); //convert mins to ms
			
			if(nextRank.containsKey(g.getName())){nextRank.remove(g.getName());}
			nextRank.put(g.getName(), CONFIG.getString("group-settings." + g.getName() + ".next-rank"));
			
			if(disallowLevel.containsKey(g.getName())){disallowLevel.remove(g.getName());}
			disallowLevel.put(g.getName(), CONFIG.getBoolean("group-settings." + g.getName() + ".disallow-this-level"));
		}
	}
	
	private void addDefaults(){
		for(PermissionGroup g : MANAGER.getGroups()){
			// These global keys are added inside the loop, so they are set only when at least one
			// group exists.
			CONFIG.addDefault("config-settings.message.text", "[TimedPEx] Congratulations! You recieved %r% status!");
			CONFIG.addDefault("config-settings.message.color", "6");
			CONFIG.addDefault("config-settings.save-frequency", 15);
			
			CONFIG.addDefault("group-settings." + g.getName() + ".time-to-next-rank", 10);//in minutes!
			// By default the next rank is the same group, so a promotion does not change the
			// player's rank.
			CONFIG.addDefault("group-settings." + g.getName() + ".next-rank", g.getName());//keep the same rank by default
			CONFIG.addDefault("group-settings." + g.getName() + ".disallow-further", false);
			CONFIG.addDefault("group-settings." + g.getName() + ".disallow-this-level", false);
		}
		
		// copyDefaults puts the defaults into the config itself, so saveConfig writes them to
		// config.yml.
		CONFIG.options().copyDefaults(true);
		saveConfig();
	}
	
	/**
	 * Returns true when the sender has the node; otherwise tells the sender and returns false.
	 */
	public static boolean hasPermissionReturnMessage(CommandSender sender, String node) {
		if(sender.hasPermission(node)) return true;
		sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe this is in error. ");
		return false;
	}
	
	protected synchronized void saveAllPlayers() {
		for (Player player : this.getServer().getOnlinePlayers()) {
			savePlayer(player);
		}
	}
	
	protected void savePlayer(Player player) {
		sessionsConfig.set(player.getName() + ".played-time-ms", timePlayed.get(player));
		if ((sessionsConfig == null) || (sessionsFile == null)) {
			return;
		}
		try {
			sessionsConfig.save(sessionsFile);
		} catch (IOException ex) {
			getLogger().severe(ChatColor.RED + "Could not save the sessions file! Is it in use elsewhere? ");
		}
	}
	
	protected void resetPlaytime(Player player) {
		// The order matters: the entry is removed and saved before it is read back, which is what
		// brings the time to zero.
		removeSessionFromMetadata(player); //remove old session
		//clear old hours played memory
		if(timePlayed.containsKey(player)){timePlayed.remove(player);}
		// timePlayed has no entry here, so this writes null, which clears the key, and the getLong
		// below returns 0.
		savePlayer(player);
		timePlayed.put(player, sessionsConfig.getLong(player.getName() + ".played-time-ms")); //initialize playedHours
		//Add the session to metadata of the player.
		setSessionAsMetadata(player, new TPexSession(player));
	}
	
	/*
	 * Command initialization
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(label.equalsIgnoreCase("tpex") || label.equalsIgnoreCase("timedpex")){
			// With exactly one argument only "reload" does anything; any other argument count
			// shows the info text.
			if(args.length == 1){//only check /tpex & /timedpex reload
				if(args[0].equalsIgnoreCase("reload")){
					// timedpex.* grants every subcommand; otherwise the specific node is checked
					// and a denied sender is told why.
					if(!sender.hasPermission("timedpex.*") && !hasPermissionReturnMessage(sender, "timedpex.reload")) return true;
					reloadConfig();
					CONFIG = getConfig();
					reloadConfiguration();
					sender.sendMessage(ChatColor.GOLD + "[TimedPEx]" + ChatColor.GREEN + "Configuration reloaded. ");
				}
			} else {
				if(!sender.hasPermission("timedpex.*") && !hasPermissionReturnMessage(sender, "timedpex.info")) return true;
				sender.sendMessage(ChatColor.GOLD + "[TimedPEx] by Alex Sample");
				sender.sendMessage(ChatColor.UNDERLINE + "http://plugin-home.example/");
				sender.sendMessage(ChatColor.GOLD + "====================");
				sender.sendMessage(ChatColor.GOLD + "Version 1.2.2 for Bukkit 1679");
				sender.sendMessage(ChatColor.GOLD + "Implementing into CraftBukkit 1.4.7-R1.0 Recommended");
				sender.sendMessage(ChatColor.GOLD + "For PermissionsEx Version 1.19.5");
			}
		}
		// Always true, so Bukkit never prints the command's usage text.
		return true;
	}
	
	protected void setSessionAsMetadata(Player player, TPexSession session){
		// Stored under the key "session" with this plugin as owner; setting it again replaces this
		// plugin's earlier value.
		player.setMetadata("session", new FixedMetadataValue(this, session));
	}
	
	protected void removeSessionFromMetadata(Player player){
		if(player.hasMetadata("session")){
			player.removeMetadata("session", this);
		}
	}
	
	protected TPexSession getSessionFromMetadata(Player player){
		// Other plugins may store values under the same "session" key, so only a TPexSession owned
		// by TimedPexCore is accepted; null is returned when there is none.
		for(MetadataValue v : player.getMetadata("session")){
			//Check JavaPlugin reference. Check to see that "value()" returns an "instance of" Session
			if(!(v.getOwningPlugin() instanceof TimedPexCore && v.value() instanceof TPexSession)) continue;
			
			return (TPexSession) v.value();
		}
		return null;
	}
	
	protected synchronized Player[] getOnlinePlayers(){
		return getServer().getOnlinePlayers();
	}
	
}
