// Stand-in for a Bukkit 1.4.7 server: no game, only what the plug-in calls. It loads plug-ins by their
// plugin.yml, runs their tasks at 20 ticks a second, fires joins and quits, dispatches commands and
// prints what players are told and every log line. Console lines: join NAME, quit NAME,
// NAME /command args, /command args, wait SECONDS, stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiPredicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Server {

	private final File folder;
	private final PrintStream out;
	private final Logger logger;
	private final PluginManager pluginManager = new PluginManager(this);
	private final List<Player> players = new ArrayList<Player>();
	private final List<Task> tasks = new ArrayList<Task>();
	private long currentTick;

	/** Whether a player has a permission; PermissionsEx sets it while it is enabled. */
	public BiPredicate<Player, String> permissions = (player, node) -> false;

	/** The console: it has every permission. */
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			print(message);
		}

		public boolean hasPermission(String node) {
			return true;
		}
	};

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		this.logger = createLogger("");
	}

	/** Starts a server in the working folder with the plug-ins named: jar files, or PermissionsEx and Essentials. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		for (String arg : args) {
			server.load(arg);
		}
		server.enablePlugins();
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	/** Loads a plug-in from a jar or classes folder by its plugin.yml, or a stand-in plug-in by its name. */
	public JavaPlugin load(String name) throws Exception {
		File file = new File(name);
		URLClassLoader loader = new URLClassLoader(file.exists() ? new URL[] { file.toURI().toURL() } : new URL[0], Server.class.getClassLoader());
		URL yml = file.exists() ? loader.findResource("plugin.yml") : Server.class.getResource("/" + name + ".yml");
		if (yml == null) {
			throw new IllegalArgumentException("No plug-in found: " + name);
		}
		PluginDescriptionFile description;
		try (InputStream in = yml.openStream()) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.initialize(this, description, loader, new File(folder, "plugins/" + description.getName()));
		pluginManager.getPlugins().add(plugin);
		return plugin;
	}

	/** Enables the loaded plug-ins in the order they were loaded. */
	public void enablePlugins() {
		for (JavaPlugin plugin : new ArrayList<JavaPlugin>(pluginManager.getPlugins())) {
			pluginManager.enablePlugin(plugin);
		}
	}

	/** Disables every plug-in, the last loaded first. */
	public void stop() {
		List<JavaPlugin> plugins = pluginManager.getPlugins();
		for (int i = plugins.size() - 1; i >= 0; i--) {
			pluginManager.disablePlugin(plugins.get(i));
		}
	}

	/** Ticks 20 times a second and carries out console lines from in until stop or the end of input. */
	public void run(BufferedReader in) throws InterruptedException {
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Could not read the console", e);
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		long resume = 0;
		for (long next = System.currentTimeMillis();; next += 50) {
			String line;
			while (System.currentTimeMillis() >= resume && (line = lines.poll()) != null) {
				if (line.trim().equals("stop")) {
					stop();
					return;
				}
				if (line.startsWith("wait ")) {
					resume = System.currentTimeMillis() + (long) (Double.parseDouble(line.substring(5).trim()) * 1000);
				} else {
					console(line);
				}
			}
			tick();
			Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
		}
	}

	/** Carries out one console line: join NAME, quit NAME, NAME /command args or /command args. */
	public void console(String line) {
		String[] words = line.trim().split(" +", 2);
		if (words.length == 2 && words[0].equals("join")) {
			Player player = new Player(this, words[1]);
			pluginManager.callEvent(new PlayerLoginEvent(player));
			players.add(player);
			logger.info(words[1] + " joined the game");
		} else if (words.length == 2 && words[0].equals("quit") && getPlayer(words[1]) != null) {
			Player player = getPlayer(words[1]);
			pluginManager.callEvent(new PlayerQuitEvent(player));
			players.remove(player);
			logger.info(words[1] + " left the game");
		} else if (words[0].startsWith("/")) {
			dispatch(console, line.trim().substring(1));
		} else if (words.length == 2 && getPlayer(words[0]) != null && words[1].startsWith("/")) {
			dispatch(getPlayer(words[0]), words[1].substring(1));
		} else {
			logger.warning("Unknown console line: " + line);
		}
	}

	/** Runs a command through the enabled plug-in whose plugin.yml names it; false shows its usage. */
	public void dispatch(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		String label = words[0];
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			Map<String, Object> command = plugin.getDescription().getCommand(label);
			if (command == null || !plugin.isEnabled()) {
				continue;
			}
			try {
				if (!plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length)) && command.get("usage") != null) {
					for (String usage : command.get("usage").toString().replace("<command>", label).split("\n")) {
						sender.sendMessage(usage);
					}
				}
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + plugin.getDescription().getName(), t);
				sender.sendMessage("An internal error occurred while attempting to perform this command");
			}
			return;
		}
		sender.sendMessage("Unknown command. Type \"help\" for help.");
	}

	/** Runs one tick: every task that is due, on this thread. */
	public void tick() {
		currentTick++;
		for (Task task : new ArrayList<Task>(tasks)) {
			if (task.cancelled || task.next > currentTick) {
				continue;
			}
			task.next += task.period;
			try {
				task.runnable.run();
			} catch (Throwable t) {
				logger.log(Level.WARNING, "Task of " + task.owner.getDescription().getName() + " generated an exception", t);
			}
		}
		tasks.removeIf(task -> task.cancelled);
	}

	public BukkitTask runTaskTimer(JavaPlugin owner, Runnable runnable, long delay, long period) {
		Task task = new Task(owner, runnable, currentTick + Math.max(1, delay), Math.max(1, period));
		tasks.add(task);
		return task;
	}

	public void cancelTasks(JavaPlugin owner) {
		for (Task task : tasks) {
			if (task.owner == owner) {
				task.cancelled = true;
			}
		}
	}

	public Player[] getOnlinePlayers() {
		return players.toArray(new Player[0]);
	}

	public Player getPlayer(String name) {
		for (Player player : players) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Logger getLogger() {
		return logger;
	}

	public void print(String line) {
		out.println(line);
	}

	/** A logger that prints each record with its level and the prefix, and its stack trace. */
	public Logger createLogger(String prefix) {
		Logger created = Logger.getAnonymousLogger();
		created.setUseParentHandlers(false);
		created.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + prefix + record.getMessage());
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(out);
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return created;
	}

	private static class Task implements BukkitTask {
		private final JavaPlugin owner;
		private final Runnable runnable;
		private final long period;
		private long next;
		private boolean cancelled;

		Task(JavaPlugin owner, Runnable runnable, long next, long period) {
			this.owner = owner;
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}

		public void cancel() {
			cancelled = true;
		}
	}
}
