/*
 * Runs the TimedPEx plug-in end to end on the Server from stubs/. Each test writes permissions.yml
 * and config.yml into a fresh JUnit temp folder, loads the named dependencies and then the
 * plug-in, and enables them. It then drives the server with console lines and ticks, and checks
 * the saved YAML, player metadata, ranks and printed text. Player messages and log lines all go
 * into one buffer, so assertions search the text that output() decodes. stop() disables every
 * plug-in after each test, and that is when the plug-in writes its sessions.
 */
package org.tornetor.timedpex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the plug-in in the stand-in server of stubs/, loaded by its plugin.yml from the build's classes.
 */
class TimedCoreTest {

	/**
	 * Both groups grant timeleft and info, so players may use those commands. Only default has
	 * default: true, so a player with no user entry lands in it.
	 */
	static final String GROUPS = "groups:\n"
			+ "  default:\n    default: true\n    permissions: [timedpex.timeleft, timedpex.info]\n"
			+ "  member:\n    permissions: [timedpex.timeleft, timedpex.info]\n";
	static final String NO_UPDATES = "config-settings:\n  check-for-updates: false\n";
	/**
	 * Ends at the value so callers append the minutes and a newline. It is a top-level section, so
	 * it can follow NO_UPDATES.
	 */
	static final String DEFAULT_TO_MEMBER = "group-settings:\n  default:\n    next-rank: member\n    time-to-next-rank: ";

	@TempDir
	Path dir;
	/**
	 * Shared by player messages and log lines alike. The autoflush PrintStream in start writes
	 * each line here at once.
	 */
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	Server server;
	TimedCore plugin;

	/** Writes permissions.yml and config.yml, then loads the stand-ins named and the plug-in, and enables them. */
	void start(String permissions, String config, String... standIns) throws Exception {
		write("plugins/PermissionsEx/permissions.yml", permissions);
		write("plugins/TimedPEx/config.yml", config);
		// The temp folder is the server folder. Each plug-in's data folder is plugins/ plus the
		// name from its plugin.yml, which is why the files above go under PermissionsEx and
		// TimedPEx.
		server = new Server(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
		for (String standIn : standIns) {
			// A name that is not an existing path is loaded from NAME.yml on the stub classpath.
			server.load(standIn);
		}
		// Relative to the working directory, so this loads the build's compiled classes. The cast
		// holds only while plugin.yml's main is TimedCore.
		plugin = (TimedCore) server.load("target/classes");
		// Plug-ins are enabled in load order, so dependencies are ready before the plug-in. An
		// onEnable that throws is logged and leaves the plug-in disabled instead of failing here.
		server.enablePlugins();
	}

	@AfterEach
	void stop() {
		// Null when start threw before the server was built.
		if (server != null) {
			server.stop();
		}
	}

	void write(String path, String text) throws Exception {
		Files.createDirectories(dir.resolve(path).getParent());
		Files.writeString(dir.resolve(path), text);
	}

	YamlConfiguration read(String path) {
		return YamlConfiguration.loadConfiguration(dir.resolve(path).toFile());
	}

	File sessionsFile() {
		return dir.resolve("plugins/TimedPEx/sessions.yml").toFile();
	}

	/** Runs ticks with a millisecond between them, so that played time grows. */
	void ticks(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			server.tick();
			Thread.sleep(1);
		}
	}

	Player join(String name) {
		// The login event fires before the player is added to the online list.
		server.console("join " + name);
		return server.getPlayer(name);
	}

	long played(Player player) {
		return plugin.getSessionManager().getTimePlayed(player);
	}

	String rank(Player player) {
		return plugin.getPlayerGroup(player).getName();
	}

	String output() {
		return output.toString(StandardCharsets.UTF_8);
	}

	@Test
	void enableWritesTheSettingsAndEveryGroupsDefaults() throws Exception {
		start(GROUPS, NO_UPDATES, "PermissionsEx");
		YamlConfiguration config = read("plugins/TimedPEx/config.yml");
		// Values missing from config.yml are written with defaults. Each group's next-rank
		// defaults to its own name.
		assertEquals(15, config.getLong("config-settings.save-frequency"));
		assertEquals("6", config.getString("config-settings.message.color"));
		for (String group : new String[] { "default", "member" }) {
			assertEquals(10, config.getLong("group-settings." + group + ".time-to-next-rank"));
			assertEquals(group, config.getString("group-settings." + group + ".next-rank"));
		}
		assertTrue(plugin.isEnabled());
	}

	@Test
	void playTimeIsLoadedAtLoginGrowsAndIsSavedAtQuit() throws Exception {
		// Written before start, so the plug-in finds 5000 ms already played at login.
		write("plugins/TimedPEx/sessions.yml", "Alice:\n  played-time-ms: 5000\n");
		start(GROUPS, NO_UPDATES + DEFAULT_TO_MEMBER + "10\n", "PermissionsEx");
		Player alice = join("Alice");
		assertEquals(5000, played(alice));
		ticks(40);
		long played = played(alice);
		assertTrue(played > 5000);
		// An online player without a loaded session, as after a reload, gets one at the next update.
		alice.removeMetadata("timedpex.session", plugin);
		ticks(40);
		assertTrue(played(alice) > played);
		played = played(alice);
		server.console("quit Alice");
		// Read right after the quit with no tick between, so the saved value must equal the last
		// value read.
		assertEquals(played, read("plugins/TimedPEx/sessions.yml").getLong("Alice.played-time-ms"));
	}

	@Test
	void acceptedPlayerIsPromotedOnceTheTimeIsReached() throws Exception {
		// A time of 0 makes promotion due at the first update.
		start(GROUPS, NO_UPDATES + DEFAULT_TO_MEMBER + "0\n", "PermissionsEx");
		Player alice = join("Alice");
		join("Bob");
		server.console("Alice /accept");
		server.console("Bob /accept");
		server.console("quit Bob");
		// Rejoining makes a new Player object, so Bob's promotion shows that his acceptance
		// outlives the quit.
		Player bob = join("Bob");
		ticks(20);
		assertEquals("member", rank(bob));
		assertEquals(List.of("member"), read("plugins/PermissionsEx/permissions.yml").get("users.Alice.group"));
		assertEquals("member", rank(alice));
		// Played time starts again from 0 after a promotion.
		assertEquals(0, played(alice));
		assertTrue(output().contains("[to Alice] " + ChatColor.GOLD + "You accepted the rules! "));
		// This line would appear only if onCommand returned false and the server echoed the usage.
		assertFalse(output().contains("[to Alice] /accept"));
		assertTrue(output().contains("[to Alice] " + ChatColor.GOLD + "[TimedPEx] Congratulations! You recieved Member status!"));
		assertTrue(output().contains("[TimedPEx] User 'Alice' achieved member status. "));
	}

	@Test
	void timeLeftShowsTheUnitOrThatTheTopIsReached() throws Exception {
		// Carol is already in member, whose written default next-rank is member itself.
		start(GROUPS + "users:\n  Carol:\n    group: [member]\n", NO_UPDATES + DEFAULT_TO_MEMBER + "2\n", "PermissionsEx");
		join("Bob");
		join("Carol");
		server.console("Bob /timeleft");
		server.console("Carol /timeleft");
		assertTrue(output().contains("[to Bob] " + ChatColor.GOLD + "You have 2 minute(s) left till you reach member. "));
		assertTrue(output().contains("[to Carol] " + ChatColor.GOLD + "You cannot rank any higher. "));
		assertFalse(output().contains("/timeleft"));
	}

	@Test
	void infoCommandAndAliasShowTheVersionFromPluginYml() throws Exception {
		start(GROUPS, NO_UPDATES, "PermissionsEx");
		join("Bob");
		server.console("Bob /timedpex");
		server.console("Bob /tpex");
		String version = plugin.getDescription().getVersion();
		assertTrue(version.matches("[0-9.]+"));
		String line = "[to Bob] " + ChatColor.GOLD + "Version " + version + " for Bukkit 1679";
		// indexOf below lastIndexOf means the line was printed at least twice, once for the
		// command and once for its alias.
		assertTrue(output().indexOf(line) < output().lastIndexOf(line));
	}

	/** Runs the ticks before the save task is due, then the one that saves the online players. */
	void assertSavedAfter(long ticks) throws Exception {
		Player alice = join("Alice");
		// Runs ticks - 1 ticks. The save task is first due ticks after scheduling, so nothing has
		// been written yet.
		for (int i = 1; i < ticks; i++) {
			server.tick();
		}
		assertFalse(sessionsFile().exists());
		server.tick();
		// get with a cast, rather than getLong, makes a missing key fail instead of matching a
		// played time of 0, which is likely here with no sleeps between ticks.
		assertEquals(played(alice), ((Number) read("plugins/TimedPEx/sessions.yml").get("Alice.played-time-ms")).longValue());
	}

	@Test
	void saveTaskWritesTheOnlinePlayersEverySaveFrequencyMinutes() throws Exception {
		// The appended line is indented, so it nests under config-settings: 2 minutes × 60 × 20 =
		// 2400 ticks.
		start(GROUPS, NO_UPDATES + "  save-frequency: 2\n", "PermissionsEx");
		assertSavedAfter(2400);
	}

	@Test
	void saveFrequencyOfZeroSavesEvery1200Ticks() throws Exception {
		// A frequency of 0 is expected to fall back to one minute, 1200 ticks.
		start(GROUPS, NO_UPDATES + "  save-frequency: 0\n", "PermissionsEx");
		assertSavedAfter(1200);
	}

	@Test
	void updateCheckLogsANewerVersionAndReturnsTrueWhenUnreachable() throws Exception {
		start(GROUPS, NO_UPDATES, "PermissionsEx");
		// An array, so the handler reads whichever version the test sets later.
		String[] served = { "9.9.9" };
		// Port 0 lets the system pick a free port.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			byte[] body = (served[0] + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		// The JDK's HTTP URL connections send plain-HTTP requests through this proxy, whatever the
		// host. The test relies on Updater using them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			// A newer version gives true. The same version gives false, and an unreachable server
			// gives true.
			assertTrue(Updater.check());
			assertTrue(output().contains("Current: " + TimedCore.getCurrentVersion() + ", New: 9.9.9"));
			served[0] = TimedCore.getCurrentVersion();
			assertFalse(Updater.check());
			proxy.stop(0);
			assertTrue(Updater.check());
		} finally {
			proxy.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	void disableSavesAndUnloadsEveryOnlinePlayer() throws Exception {
		start(GROUPS, NO_UPDATES, "PermissionsEx");
		Player alice = join("Alice");
		// Set just before stop, so the saved value can only come from onDisable.
		plugin.getSessionManager().setTimePlayed(alice, 4242);
		server.stop();
		assertEquals(4242, read("plugins/TimedPEx/sessions.yml").getLong("Alice.played-time-ms"));
		assertTrue(alice.getMetadata("timedpex.timeplayed").isEmpty());
		assertTrue(alice.getMetadata("timedpex.session").isEmpty());
	}

	@Test
	void promotionIsHeldBackWithoutAcceptWhileAfkAndWithNorank() throws Exception {
		// Carol's group guest grants timedpex.norank and also has a next rank with 0 minutes.
		String permissions = GROUPS + "  guest:\n    permissions: [timedpex.norank]\nusers:\n  Carol:\n    group: [guest]\n";
		String config = "config-settings:\n  check-for-updates: false\n  enable-essentials-afk: true\n"
				+ DEFAULT_TO_MEMBER + "0\n  guest:\n    next-rank: member\n    time-to-next-rank: 0\n";
		// Essentials is loaded so that Bob's /afk takes effect.
		start(permissions, config, "PermissionsEx", "Essentials");
		Player alice = join("Alice");
		Player bob = join("Bob");
		Player carol = join("Carol");
		server.console("Bob /accept");
		server.console("Bob /afk");
		server.console("Carol /accept");
		ticks(20);
		// Alice never accepted the rules, Bob is AFK and Carol has norank, so all three stay where
		// they are.
		assertEquals("default", rank(alice));
		assertEquals("default", rank(bob));
		assertEquals("guest", rank(carol));
		assertEquals(0, played(carol));
	}

	@Test
	void timeLeftFromTheConsoleAndInfoWithoutPermission() throws Exception {
		// Grants timeleft only, and there is no info permission.
		start("groups:\n  default:\n    permissions: [timedpex.timeleft]\n", NO_UPDATES, "PermissionsEx");
		join("Bob");
		server.console("/timeleft");
		server.console("Bob /tpex");
		assertTrue(output().contains("[TimedPEx] You are the console. The console does not play the game :P"));
		// The usage echo shows onCommand returned false without permission.
		assertTrue(output().contains("[to Bob] /tpex"));
		assertFalse(output().contains("Version "));
	}

	@Test
	void missingPermissionsExLeavesThePluginDisabled() throws Exception {
		// No dependency is loaded.
		start(GROUPS, NO_UPDATES);
		assertFalse(plugin.isEnabled());
		assertTrue(output().contains("PermissionsEx is either disabled or not installed."));
		// No enable error was logged, so onEnable did not throw and the plug-in disabled itself.
		assertFalse(output().contains("Error occurred"));
	}

	@Test
	void nextRankNamingNoGroupDisablesThePlugin() throws Exception {
		start(GROUPS, NO_UPDATES + "group-settings:\n  default:\n    next-rank: nosuch\n", "PermissionsEx");
		// The bad group is found at the first update after a join, not at enable.
		join("Alice");
		ticks(20);
		assertFalse(plugin.isEnabled());
		assertTrue(output().contains("The next group set is equal to NULL!"));
	}
}
