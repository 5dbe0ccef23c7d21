// Stand-in for Bukkit's MetadataValue: a value that a plug-in keeps on a player.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public interface MetadataValue {
	Object value();

	JavaPlugin getOwningPlugin();
}
