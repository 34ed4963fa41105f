package valdevia.economymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in through the stand-in server as a server would. The MySQL tests need the
 * MariaDB database that .ci/run sets up.
 */
class EconomyManagerTest {
	static final File CLASSES = new File("target/classes");
	static final String[] MYSQL = {"mysql: false", "mysql: true"};
	static final String[] CREATIVE_GROUP = {"WorldGroups:\n", "WorldGroups:\n  Creative:\n  - creative\n"};

	@TempDir
	File root;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	JavaPlugin plugin;

	/** A new server; config.yml is the default one with each pair of texts given replaced, when any are. */
	void boot(String... changes) throws Exception {
		if (changes.length > 0) {
			String config = new String(Files.readAllBytes(new File(CLASSES, "config.yml").toPath()), StandardCharsets.UTF_8);
			for (int i = 0; i < changes.length; i += 2)
				config = config.replace(changes[i], changes[i + 1]);
			new File(root, "plugins/EconomyManager").mkdirs();
			Files.write(configFile().toPath(), config.getBytes(StandardCharsets.UTF_8));
		}
		out.reset();
		server = new Server(root, new PrintStream(out, true));
	}

	void start(String... changes) throws Exception {
		boot(changes);
		plugin = server.start(CLASSES);
	}

	File configFile() {
		return new File(root, "plugins/EconomyManager/config.yml");
	}

	/** What the actions printed. */
	String act(String... lines) {
		out.reset();
		for (String line : lines)
			server.act(line);
		return out.toString();
	}

	/** A public static method of the plug-in's main class, as the server loaded it. */
	Object call(String name, Object... args) throws Exception {
		for (Method method : plugin.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				return method.invoke(null, args);
		throw new NoSuchMethodException(name);
	}

	Economy economy() {
		return server.getServicesManager().load(Economy.class);
	}

	static void mysql(String sql, Object... params) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/economymanager", "economymanager", "economymanager");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			statement.execute();
		}
	}

	static void dropTables() throws Exception {
		mysql("drop table if exists em_accounts, em_npcshops, em_mapshops, em_chestshops");
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void enablesOnANewDataFolderAndServesItsCommands() throws Exception {
		start();
		assertTrue(configFile().isFile());
		assertTrue(economy() != null);
		String said = act("join alice", "alice /balance", "console /balance", "alice /sremove", "alice /sremove");
		assertTrue(said.contains("[alice] Balance: 100.0\n/balance\n"), said);
		assertTrue(said.indexOf("[alice] activated") < said.indexOf("[alice] deactivated"), said);
	}

	@Test
	void enablesInMySqlMode() throws Exception {
		dropTables();
		start(MYSQL);
		assertTrue(out.toString().contains("Using MySQL"));
		mysql("select * from em_npcshops, em_mapshops");
	}
}
