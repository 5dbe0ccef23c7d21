// Stand-in for PermissionsEx's PermissionUser: a player's groups as permissions.yml lists them.
package ru.tehkode.permissions;

import java.util.ArrayList;
import java.util.List;

public class PermissionUser {

	private final PermissionManager manager;
	private final String name;

	PermissionUser(PermissionManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	/** The user's groups in order; a user who is in none is in the default group. */
	public PermissionGroup[] getGroups() {
		List<PermissionGroup> groups = new ArrayList<PermissionGroup>();
		for (String groupName : manager.groupNames(name)) {
			if (manager.getGroup(groupName) != null) {
				groups.add(manager.getGroup(groupName));
			}
		}
		if (groups.isEmpty()) {
			groups.add(manager.getDefaultGroup());
		}
		return groups.toArray(new PermissionGroup[0]);
	}

	/** Whether one of the user's groups lists the permission. */
	public boolean has(String permission) {
		for (PermissionGroup group : getGroups()) {
			if (group.getPermissions().contains(permission)) {
				return true;
			}
		}
		return false;
	}

	public void addGroup(PermissionGroup group) {
		addGroup(group.getName());
	}

	public void addGroup(String groupName) {
		List<String> names = manager.groupNames(name);
		if (!names.contains(groupName)) {
			names.add(groupName);
			manager.setGroupNames(name, names);
		}
	}

	public void removeGroup(PermissionGroup group) {
		List<String> names = manager.groupNames(name);
		if (names.remove(group.getName())) {
			manager.setGroupNames(name, names);
		}
	}
}
