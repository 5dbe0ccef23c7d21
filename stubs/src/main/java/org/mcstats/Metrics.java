// Stand-in for the Metrics statistics class: it sends nothing anywhere.
package org.mcstats;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {

	public Metrics(JavaPlugin plugin) throws IOException {
	}

	public boolean start() {
		return true;
	}
}
