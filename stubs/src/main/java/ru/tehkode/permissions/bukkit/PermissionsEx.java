// Stand-in for the PermissionsEx plug-in: groups and users from plugins/PermissionsEx/permissions.yml,
// and the players' permissions from their groups while it is enabled.
package ru.tehkode.permissions.bukkit;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

public class PermissionsEx extends JavaPlugin {

	private static PermissionManager manager;

	@Override
	public void onEnable() {
		PermissionManager enabled = new PermissionManager(new File(getDataFolder(), "permissions.yml"));
		manager = enabled;
		getServer().permissions = (player, node) -> enabled.getUser(player).has(node);
	}

	@Override
	public void onDisable() {
		manager = null;
		getServer().permissions = (player, node) -> false;
	}

	/** The manager of the enabled PermissionsEx, or null. */
	public static PermissionManager getPermissionManager() {
		return manager;
	}
}
