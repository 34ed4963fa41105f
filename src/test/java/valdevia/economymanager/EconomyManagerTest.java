/*
 * Runs the built plug-in from target/classes inside the test org.bukkit.Server. Tests feed it
 * typed actions through Server.act and read everything the server and plug-in print from one
 * captured stream. Each test boots a server under a JUnit temporary folder, optionally rewriting
 * the default config.yml first. Tests then check printed lines, balances read through the
 * registered Vault Economy service, and results of the plug-in's static methods called by
 * reflection. Restart tests stop the server and start another on the same folder, so stored files
 * or tables carry over. MySQL tests reach the database directly to clear or seed tables.
 */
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
	/**
	 * Holds the compiled plug-in and its resources. The default config.yml is read from here, and
	 * Server.start loads plugin.yml and the main class from it, so the build must have run first.
	 */
	static final File CLASSES = new File("target/classes");
	/**
	 * Text pairs for boot(): the first is replaced by the second in config.yml, so passing the
	 * whole array switches storage to MySQL.
	 */
	static final String[] MYSQL = {"mysql: false", "mysql: true"};
	/**
	 * Replaces the WorldGroups line of the default config with one that also defines a Creative
	 * group holding only the world named creative.
	 */
	static final String[] CREATIVE_GROUP = {"WorldGroups:\n", "WorldGroups:\n  Creative:\n  - creative\n"};

	/**
	 * A new folder per test, so config, YML data and logs never pass between tests; restarts
	 * within one test reuse it.
	 */
	@TempDir
	File root;
	/**
	 * Shared by every server a test creates; boot() and act() reset it, so it holds only output
	 * since the last reset.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	JavaPlugin plugin;

	/** A new server; config.yml is the default one with each pair of texts given replaced, when any are. */
	void boot(String... changes) throws Exception {
		// With no changes nothing is written, so the plug-in makes its own config on enable, or
		// keeps the one an earlier start left.
		if (changes.length > 0) {
			String config = text(new File(CLASSES, "config.yml"));
			// Changes come in pairs, old then new, and an odd count fails on the missing partner.
			// String.replace changes every occurrence of the old text.
			for (int i = 0; i < changes.length; i += 2)
				config = config.replace(changes[i], changes[i + 1]);
			new File(root, "plugins/EconomyManager").mkdirs();
			Files.write(configFile().toPath(), config.getBytes(StandardCharsets.UTF_8));
		}
		// Reset before the server is built so enable messages such as "Using YML" stay in out for
		// the test to read.
		out.reset();
		server = new Server(root, new PrintStream(out, true));
	}

	void start(String... changes) throws Exception {
		boot(changes);
		plugin = server.start(CLASSES);
	}

	static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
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
		// Matching uses only name and argument count, not types. The class comes from the server's
		// own class loader, so this reaches the static state of the running plug-in.
		for (Method method : plugin.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				return method.invoke(null, args);
		throw new NoSuchMethodException(name);
	}

	Economy economy() {
		return server.getServicesManager().load(Economy.class);
	}

	static void mysql(String sql, Object... params) throws Exception {
		// Opens a connection per call and closes it and the statement afterwards; params fill the
		// ? placeholders in order from index 1.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/economymanager", "economymanager", "economymanager");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			statement.execute();
		}
	}

	static void dropTables() throws Exception {
		// Dropping these lets a MySQL test start from empty storage; the plug-in creates them
		// again on enable.
		mysql("drop table if exists em_accounts, em_npcshops, em_mapshops, em_chestshops");
	}

	static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence. For
		// example, "a-b-" split on "-" gives a, b and "", so the count is 2. quote() keeps "|" or
		// "$" literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void enablesOnANewDataFolderAndServesItsCommands() throws Exception {
		start();
		// With no changes given, the config came from the plug-in itself on enable.
		assertTrue(configFile().isFile());
		assertTrue(economy() != null);
		String said = act("join alice", "alice /balance", "console /balance", "alice /sremove", "alice /sremove");
		// The console's /balance returns false, so the server prints the command's usage,
		// "/balance", right after alice's starting 100.
		assertTrue(said.contains("[alice] Balance: 100.0\n/balance\n"), said);
		assertTrue(said.indexOf("[alice] activated") < said.indexOf("[alice] deactivated"), said);
	}

	@Test
	void accountsKeepToTheirWorldGroups() throws Exception {
		start(CREATIVE_GROUP);
		act("join alice");
		Economy economy = economy();
		economy.withdrawPlayer("alice", 30);
		act("join alice", "world alice world_nether", "world alice creative");
		// economyPerGroup is false in the default config, so every group reads one balance. 100 -
		// 30 = 70 in creative, then +10 = 80 and -30 = 50, which world also reads.
		assertEquals(70, economy.getBalance("alice", "creative"));
		assertEquals(80, economy.depositPlayer("alice", "creative", 10).balance);
		assertEquals(50, economy.withdrawPlayer("alice", "creative", 30).balance);
		assertEquals(50, economy.getBalance("alice", "world"));
		server.stop();
		// The same folder keeps stored data; economyPerGroup is switched on along with the group.
		start(CREATIVE_GROUP[0], CREATIVE_GROUP[1], "economyPerGroup: false", "economyPerGroup: true");
		act("join alice", "world alice creative");
		economy().depositPlayer("alice", "creative", 10);
		// With per-group accounts, the deposit in creative shows as 110 to alice there, while
		// world still reads 100.
		assertTrue(act("alice /balance").contains("Balance: 110.0"));
		assertEquals(100, economy().getBalance("alice", "world"));
		server.stop();
		dropTables();
		start(MYSQL[0], MYSQL[1], CREATIVE_GROUP[0], CREATIVE_GROUP[1], "economyPerGroup: false", "economyPerGroup: true");
		// em_accounts holds one row a name and an int amount, so neither of these can be stored.
		act("join alice", "world alice creative");
		assertFalse(economy().hasAccount("alice", "creative"));
		assertFalse(economy().depositPlayer("alice", 3e9).transactionSuccess());
		// The refused write leaves 100 stored, and the Vault layer reports the deposit as failed.
		assertEquals(100, economy().getBalance("alice"));
	}

	@Test
	void vaultChangesAccountsWithinTheRulesAndFormatsMoney() throws Exception {
		start();
		act("join alice");
		Economy economy = economy();
		// 100 + 50 = 150, then 150 - 30 = 120; the refused calls below must leave it at 120.
		assertEquals(150, economy.depositPlayer("alice", 50).balance);
		assertEquals(120, economy.withdrawPlayer("alice", 30).balance);
		assertFalse(economy.withdrawPlayer("alice", 500).transactionSuccess());
		assertFalse(economy.withdrawPlayer("alice", -5).transactionSuccess());
		assertFalse(economy.depositPlayer("alice", -5).transactionSuccess());
		assertFalse(economy.depositPlayer("nobody", 5).transactionSuccess());
		assertEquals(120, economy.getBalance("alice"));
		assertEquals("$3.50", economy.format(3.5));
		server.stop();
		// The pattern comes from config.yml, so its order decides whether the emblem goes before
		// or after the number.
		start("'%s%.2f'", "'%.2f %s'");
		assertEquals("3.50 $", economy().format(3.5));
	}

	@Test
	void signShopsAreWrittenFromItemNamesIdsAndAliases() throws Exception {
		start();
		// Accepted are a name, a numeric id, an id with data value and the alias cobble. Refused
		// are a non-numeric amount and a sell sign, whose blocks end up as AIR.
		String said = act("join alice", "sign alice 0 64 0 buy 16|stone|$5", "sign alice 1 64 0 buy 1|4|$5", "sign alice 2 64 0 buy 1|35:14|$5",
				"sign alice 3 64 0 buy 1|cobble|$5", "sign alice 4 64 0 buy x|stone|$5", "sign alice 5 64 0 sell 1|stone|$5",
				"look 0 64 0", "look 4 64 0", "look 5 64 0");
		assertEquals(4, count(said, "[alice] Buy shop created."), said);
		assertEquals(2, count(said, "[alice] Incorrect sign syntax"), said);
		// A created sign is rewritten: the amount gains "-0" as its stock, and the owner's name
		// fills the last line.
		assertTrue(said.endsWith("WALL_SIGN Buy 16-0|stone|$5|alice\nAIR\nAIR\n"), said);
	}

	@Test
	void buyingAndRestockingASignShop() throws Exception {
		start();
		act("join alice", "join bob", "join carol", "sign alice 0 64 0 buy 16|stone|$5");
		// alice's dirt doesn't match and bob isn't the owner, so neither stocks the sign. alice's
		// 40 stone all go in, leaving her hand empty.
		act("hold alice dirt 5", "left alice 0 64 0", "hold bob stone 5", "left bob 0 64 0", "hold alice stone 40", "left alice 0 64 0");
		assertTrue(act("look 0 64 0", "inventory alice").startsWith("WALL_SIGN Buy 16-40|stone|$5|alice\ninventory: hand AIRx0"));
		assertTrue(act("right bob 0 64 0").contains("[bob] You bought STONEx16 for $5.00"));
		// A purchase moves $5 from buyer to owner: bob 100 → 95, alice 100 → 105.
		assertEquals(95, economy().getBalance("bob"));
		assertEquals(105, economy().getBalance("alice"));
		// carol is left with 2, short of the price of 5.
		economy().withdrawPlayer("carol", 98);
		assertTrue(act("right carol 0 64 0").contains("[carol] You don't have enough funds"));
		((Player) server.entity("bob")).getInventory().addItem(new ItemStack(Material.STONE, 48), new ItemStack(Material.DIRT, 64 * 35));
		// With 48 more stone and 35 full stacks of dirt, bob has no room, so the purchase goes
		// through and the items are dropped.
		assertTrue(act("right bob 0 64 0").contains("dropped STONEx16"));
		// Stock went 40 → 24 → 8, under the 16 a sale needs. bob paid only twice: 100 - 10 = 90.
		assertTrue(act("right bob 0 64 0").contains("[bob] Out of stock"));
		assertTrue(act("right alice 0 64 0").contains("[alice] You can't buy from yourself"));
		assertTrue(act("look 0 64 0").startsWith("WALL_SIGN Buy 16-8|"));
		assertEquals(90, economy().getBalance("bob"));
		// Wool of data 0 doesn't match 35:14, so only the stack with damage 14 stocks it. 5 go in
		// and one is sold, leaving 4, and bob pays 2.5: 90 - 2.5 = 87.5.
		act("sign alice 2 64 0 buy 1|35:14|$2.5", "hold alice wool 5", "left alice 2 64 0");
		((Player) server.entity("alice")).setItemInHand(new ItemStack(Material.WOOL, 5, (short) 14));
		String wool = act("left alice 2 64 0", "right bob 2 64 0", "look 2 64 0");
		assertTrue(wool.contains("dropped WOOLx1:14") && wool.contains("WALL_SIGN Buy 1-4|"), wool);
		assertEquals(87.5, economy().getBalance("bob"));
	}

	@Test
	void removingSignShops() throws Exception {
		start();
		act("join alice", "join bob", "sign alice 0 64 0 buy 16|stone|$5", "sign alice 2 64 0 buy 1|dirt|$5", "hold alice stone 20", "left alice 0 64 0");
		// bob isn't the owner, so his click in removal mode leaves the sign.
		act("bob /sremove", "left bob 0 64 0");
		assertTrue(act("look 0 64 0").startsWith("WALL_SIGN"));
		// The removal returns the 20 stocked stone as a drop. The final "activated" shows the mode
		// was off after the sign went.
		String removed = act("alice /sremove", "left alice 0 64 0", "look 0 64 0", "alice /sremove");
		assertTrue(removed.contains("dropped STONEx20") && removed.endsWith("AIR\n[EconomyManager] alice\n[alice] activated\n"), removed);
		// bob's mode is still on from before; as an operator he can now remove alice's sign.
		act("op bob", "left bob 2 64 0");
		assertTrue(act("look 2 64 0").startsWith("AIR"));
	}

	@Test
	void shopSignsAndTheirBlocksAreProtected() throws Exception {
		start();
		// 1 64 0 is beside the shop sign and 0 63 0 under it; the sign at 5 64 5 is not a shop.
		act("join alice", "sign alice 0 64 0 buy 16|stone|$5", "place 1 64 0 stone", "place 0 63 0 stone", "sign alice 5 64 5 hello there");
		String broken = act("break alice 0 64 0", "break alice 1 64 0", "break alice 5 64 5");
		assertTrue(broken.contains("BlockBreakEvent cancelled\nBlockBreakEvent cancelled\nBlockBreakEvent not cancelled\ndropped WALL_SIGN"), broken);
		String left = act("explode 0 64 0", "look 0 64 0", "look 1 64 0", "look 0 63 0");
		// The explosion keeps the sign and the block beside it but destroys the one underneath.
		assertTrue(left.contains("WALL_SIGN Buy 16-0|stone|$5|alice\nSTONE\nAIR\n"), left);
	}

	@Test
	void villagerClicksMakeAShopThenOpenIt() throws Exception {
		start();
		act("join alice", "villager v");
		// The first click only sets the villager up as a shop; nothing opens until the second.
		assertFalse(act("click alice v").contains("opened"));
		assertTrue(act("click alice v").contains("[alice] opened Example Shop:"));
	}

	@Test
	void npcShopItems() throws Exception {
		start();
		act("join alice", "villager v", "click alice v");
		UUID villager = server.entity("v").getUniqueId();
		// 70 is more than a stack: after slot 0 is removed, slot 1 holds STONEx6, so the stone
		// went in as 64 and 6, and the wool followed at 2.
		call("shopNPCAddItem", villager, new ItemStack(Material.STONE, 70));
		call("shopNPCAddItem", villager, new ItemStack(Material.WOOL, 2, (short) 14));
		call("shopNPCRemoveItem", villager, 0);
		assertEquals("Example Shop: 1=STONEx6 2=WOOLx2:14", String.valueOf(call("shopNPCGet", villager)));
		call("shopNPCDelete", villager);
		assertNull(call("shopNPCGet", villager));
		// Deleting also takes the villager's entry out of config.yml, where YML mode stores shops.
		assertFalse(text(configFile()).contains(villager.toString()));
	}

	@Test
	void onlyTheOwnerMayHurtAShopVillager() throws Exception {
		dropTables();
		// This first start only makes the tables. The row is inserted while no plug-in runs, and
		// boot() without changes keeps the MySQL config, so the shop loads on the next enable.
		start(MYSQL);
		server.stop();
		boot();
		server.act("villager v");
		mysql("insert into em_npcshops (uuid, name, owner, inventory) values (?,?,?,?)", server.entity("v").getUniqueId().toString(), "Shop", "alice", "");
		plugin = server.start(CLASSES);
		String hits = act("join alice", "join bob", "hit bob v", "hit alice v", "hit fire v");
		// bob's hit is cancelled, while the owner alice's goes through, and fire with no damager
		// is not cancelled.
		assertTrue(hits.endsWith("EntityDamageByEntityEvent cancelled\nEntityDamageByEntityEvent not cancelled\nEntityDamageEvent not cancelled\n"), hits);
	}

	@Test
	void frameShopsSellTheirItemAndDrawTheirMap() throws Exception {
		start();
		act("join alice", "join bob", "frame f 5", "frame d 5 stone");
		// Only frame f shows map 5; d holds stone, so alice's click on it costs nothing. One
		// purchase gives alice 100 - 30 = 70 and bob 130.
		call("shopMapCreate", "bob", (short) 5, new ItemStack(Material.STONE, 16), 30, 10);
		act("click alice f", "click alice d");
		assertEquals(70, economy().getBalance("alice"));
		assertEquals(130, economy().getBalance("bob"));
		assertTrue(act("inventory alice").startsWith("inventory: 0=STONEx16 hand"));
		assertTrue(act("view alice 5").contains("map 5 image 128x128 at 0,0"));
		economy().withdrawPlayer("alice", 50);
		// With 20 left, short of the 30 price, the purchase is refused.
		act("click alice f");
		assertEquals(20, economy().getBalance("alice"));
	}

	@Test
	void shopsAndAccountsSurviveARestartInYml() throws Exception {
		start();
		survivesRestart("Using YML");
	}

	@Test
	void shopsAndAccountsSurviveARestartInMySql() throws Exception {
		dropTables();
		start(MYSQL);
		// The select throws if enable did not create both tables, failing the test early.
		mysql("select * from em_npcshops, em_mapshops");
		survivesRestart("Using MySQL");
	}

	void survivesRestart(String mode) throws Exception {
		act("join alice", "villager v", "click alice v");
		UUID villager = server.entity("v").getUniqueId();
		call("shopNPCAddItem", villager, new ItemStack(Material.WOOL, 3, (short) 14));
		call("shopMapCreate", "bob", (short) 5, new ItemStack(Material.STONE, 16), 30, 10);
		economy().depositPlayer("alice", 50);
		server.stop();
		// start() without changes keeps the config, so the same storage is read back.
		start();
		// out still holds the enable messages, since boot() resets it before the server is built.
		assertTrue(out.toString().contains(mode));
		assertEquals("Example Shop: 0=WOOLx3:14", String.valueOf(call("shopNPCGet", villager)));
		act("join alice", "frame f 5", "click alice f");
		// 150 after the deposit, less 30 for the frame purchase, gives 120, so both the account
		// and the map shop survived.
		assertEquals(120, economy().getBalance("alice"));
	}

	@Test
	void fallsBackToYmlWhenMySqlFails() throws Exception {
		// Nothing answers on port 1, so storage falls back to YML and the account lands in
		// config.yml.
		start(MYSQL[0], MYSQL[1], "port: 3306", "port: 1");
		act("join alice");
		assertTrue(text(configFile()).contains("alice:"));
	}

	@Test
	void errorLogsNameThePluginsFrames() throws Exception {
		// A lone '%' is no valid pattern, so enable fails and the plug-in writes a log file under
		// its folder.
		start("'%s%.2f'", "'%'");
		File log = new File(root, "plugins/EconomyManager/log").listFiles()[0];
		assertTrue(text(log).contains("Class valdevia.economymanager.EconomyManager Method onEnable"));
	}
}
