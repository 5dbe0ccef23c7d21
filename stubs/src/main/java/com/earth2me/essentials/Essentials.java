// Stand-in for the Essentials plug-in: only a player's AFK state, which /afk turns on and off.
package com.earth2me.essentials;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {

	private final Map<Player, User> users = new HashMap<Player, User>();

	public User getUser(Player player) {
		return users.computeIfAbsent(player, p -> new User());
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			return false;
		}
		User user = getUser((Player) sender);
		user.afk = !user.afk;
		sender.sendMessage(user.afk ? "You are now AFK." : "You are no longer AFK.");
		return true;
	}
}
