// Stand-in for PermissionsEx's PermissionManager over permissions.yml:
//   groups: {NAME: {default: true, permissions: [node, ...]}, ...}
//   users: {NAME: {group: [GROUP, ...]}, ...}
// A file without groups gets one default group, named default.
package ru.tehkode.permissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PermissionManager {

	private final File file;
	private YamlConfiguration data;
	private final Map<String, PermissionGroup> groups = new LinkedHashMap<String, PermissionGroup>();
	private PermissionGroup defaultGroup;

	public PermissionManager(File file) {
		this.file = file;
		reset();
	}

	/** Reads permissions.yml again. Groups are equal by name, so ones looked up before still match. */
	@SuppressWarnings("unchecked")
	public void reset() {
		data = YamlConfiguration.loadConfiguration(file);
		if (!(data.get("groups") instanceof Map<?, ?> section) || section.isEmpty()) {
			data.set("groups.default.default", true);
		}
		groups.clear();
		defaultGroup = null;
		for (String name : ((Map<String, Object>) data.get("groups")).keySet()) {
			Object permissions = data.get("groups." + name + ".permissions");
			PermissionGroup group = new PermissionGroup(name, permissions instanceof List ? (List<String>) permissions : List.of());
			groups.put(name, group);
			if (data.getBoolean("groups." + name + ".default")) {
				defaultGroup = group;
			}
		}
		if (defaultGroup == null) {
			defaultGroup = groups.values().iterator().next();
		}
	}

	public PermissionGroup[] getGroups() {
		return groups.values().toArray(new PermissionGroup[0]);
	}

	/** The group of that name, or null. */
	public PermissionGroup getGroup(String name) {
		return groups.get(name);
	}

	public PermissionGroup getDefaultGroup() {
		return defaultGroup;
	}

	public PermissionUser getUser(Player player) {
		return new PermissionUser(this, player.getName());
	}

	/** The names of the groups that permissions.yml lists for the user, in order. */
	@SuppressWarnings("unchecked")
	List<String> groupNames(String user) {
		Object names = data.get("users." + user + ".group");
		return names instanceof List ? new ArrayList<String>((List<String>) names) : new ArrayList<String>();
	}

	/** Lists these groups for the user and writes permissions.yml. */
	void setGroupNames(String user, List<String> names) {
		data.set("users." + user + ".group", names);
		try {
			data.save(file);
		} catch (IOException e) {
			throw new IllegalStateException("Could not write " + file, e);
		}
	}
}
