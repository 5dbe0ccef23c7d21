// Stand-in for Bukkit's Player: a name, what it is told (printed by the server), its metadata kept per
// key and owning plug-in, and its permissions, which the server asks of PermissionsEx.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {

	private final Server server;
	private final String name;
	private final Map<String, Map<JavaPlugin, MetadataValue>> metadata = new HashMap<String, Map<JavaPlugin, MetadataValue>>();

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}

	public boolean hasPermission(String node) {
		return server.permissions.test(this, node);
	}

	public void setMetadata(String key, MetadataValue value) {
		metadata.computeIfAbsent(key, k -> new LinkedHashMap<JavaPlugin, MetadataValue>()).put(value.getOwningPlugin(), value);
	}

	public List<MetadataValue> getMetadata(String key) {
		return new ArrayList<MetadataValue>(metadata.getOrDefault(key, Map.of()).values());
	}

	public boolean hasMetadata(String key) {
		return !getMetadata(key).isEmpty();
	}

	public void removeMetadata(String key, JavaPlugin owner) {
		if (metadata.containsKey(key)) {
			metadata.get(key).remove(owner);
		}
	}
}
