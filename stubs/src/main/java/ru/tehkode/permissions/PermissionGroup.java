// Stand-in for PermissionsEx's PermissionGroup: a name and its permissions; equal by name.
package ru.tehkode.permissions;

import java.util.List;

public class PermissionGroup {

	private final String name;
	private final List<String> permissions;

	PermissionGroup(String name, List<String> permissions) {
		this.name = name;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	List<String> getPermissions() {
		return permissions;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PermissionGroup group && group.name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
