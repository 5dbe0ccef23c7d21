// Stand-in for Bukkit's PluginManager, which also serves as the plug-in loader: enables and disables
// plug-ins, finds them by name, and keeps their event handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
	}

	private final Server server;
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final List<Handler> handlers = new ArrayList<Handler>();

	public PluginManager(Server server) {
		this.server = server;
	}

	public List<JavaPlugin> getPlugins() {
		return plugins;
	}

	public JavaPlugin getPlugin(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	public boolean isPluginEnabled(String name) {
		JavaPlugin plugin = getPlugin(name);
		return plugin != null && plugin.isEnabled();
	}

	/** Calls onEnable; when it throws, the error is logged and the plug-in is left disabled. */
	public void enablePlugin(JavaPlugin plugin) {
		if (plugin.isEnabled()) {
			return;
		}
		plugin.setEnabled(true);
		try {
			plugin.onEnable();
		} catch (Throwable t) {
			server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getName(), t);
			plugin.setEnabled(false);
			release(plugin);
		}
	}

	/** Calls onDisable once, then drops the plug-in's listeners and cancels its tasks. */
	public void disablePlugin(JavaPlugin plugin) {
		if (!plugin.isEnabled()) {
			return;
		}
		plugin.setEnabled(false);
		try {
			plugin.onDisable();
		} catch (Throwable t) {
			server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), t);
		}
		release(plugin);
	}

	private void release(JavaPlugin plugin) {
		handlers.removeIf(handler -> handler.plugin() == plugin);
		server.cancelTasks(plugin);
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterCount() == 1) {
				handlers.add(new Handler(plugin, listener, method, annotation.priority()));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	/** Calls every handler of the event's type, in priority order. */
	public void callEvent(Object event) {
		for (Handler handler : new ArrayList<Handler>(handlers)) {
			if (!handler.method().getParameterTypes()[0].isInstance(event)) {
				continue;
			}
			try {
				handler.method().invoke(handler.listener(), event);
			} catch (InvocationTargetException | IllegalAccessException e) {
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName(), cause);
			}
		}
	}
}
