// Stand-in for PermissionsEx's PermissionManager over permissions.yml:
//   groups: {NAME: {default: true, permissions: [node, ...]}, ...}
//   users: {NAME: {group: [GROUP, ...]}, ...}
// A file without groups gets one default group, named default.
package ru.tehkode.permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class PermissionManager {

	private final File file;
	private Map<String, Object> data;
	private final Map<String, PermissionGroup> groups = new LinkedHashMap<String, PermissionGroup>();
	private PermissionGroup defaultGroup;

	public PermissionManager(File file) {
		this.file = file;
		reset();
	}

	/** Reads permissions.yml again. Groups are equal by name, so ones looked up before still match. */
	@SuppressWarnings("unchecked")
	public void reset() {
		data = new LinkedHashMap<String, Object>();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				Map<String, Object> loaded = new Yaml().load(in);
				if (loaded != null) {
					data = loaded;
				}
			} catch (IOException e) {
				throw new IllegalStateException("Could not read " + file, e);
			}
		}
		groups.clear();
		defaultGroup = null;
		Map<String, Object> groupSection = section(data, "groups");
		if (groupSection.isEmpty()) {
			section(groupSection, "default").put("default", true);
		}
		for (String name : groupSection.keySet()) {
			Map<String, Object> settings = section(groupSection, name);
			PermissionGroup group = new PermissionGroup(name, (List<String>) settings.getOrDefault("permissions", List.of()));
			groups.put(name, group);
			if (Boolean.TRUE.equals(settings.get("default"))) {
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
		Object users = data.get("users");
		Object settings = users instanceof Map ? ((Map<String, Object>) users).get(user) : null;
		Object names = settings instanceof Map ? ((Map<String, Object>) settings).get("group") : null;
		return names instanceof List ? new ArrayList<String>((List<String>) names) : new ArrayList<String>();
	}

	/** Lists these groups for the user and writes permissions.yml. */
	void setGroupNames(String user, List<String> names) {
		section(section(data, "users"), user).put("group", names);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), new Yaml(options).dump(data));
		} catch (IOException e) {
			throw new IllegalStateException("Could not write " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> section(Map<String, Object> parent, String key) {
		if (!(parent.get(key) instanceof Map)) {
			parent.put(key, new LinkedHashMap<String, Object>());
		}
		return (Map<String, Object>) parent.get(key);
	}
}
