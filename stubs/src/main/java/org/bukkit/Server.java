// Stand-in for a Bukkit server: the host that loads one plug-in beside a "Vault" that is always enabled,
// enables it and hands it events and commands. main() starts it with a console of typed player actions.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final String USAGE = "Actions: join <player> [world] | world <player> <world> | op <player>"
			+ " | hold <player> <material> <amount> | inventory <player> | place <x> <y> <z> <material>"
			+ " | sign <player> <x> <y> <z> <line0>|<line1>|<line2>|<line3> | look <x> <y> <z>"
			+ " | right, left or break <player> <x> <y> <z> | explode <x> <y> <z> | villager <name> | frame <name> <mapId> [material]"
			+ " | click <player> <entity> | hit <damager> <entity> | hit fire <entity> | view <player> <mapId>"
			+ " | <player> /<command> [args] | console /<command> [args] | stop";
	public final PrintStream out;
	private final File root;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, World> worlds = new HashMap<>();
	private final Map<String, Entity> entities = new HashMap<>();
	final Map<Short, MapView> maps = new HashMap<>();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			out.println("[CONSOLE] " + message);
		}
	};
	private URLClassLoader loader;
	private JavaPlugin plugin;
	private Map<String, Map<String, Object>> commands;

	/** A server whose plugins/ folder lies in root; what players are told and the plug-in logs goes to out. */
	public Server(File root, PrintStream out) {
		this.root = root;
		this.out = out;
		// Each new server replaces the static one, whereas Bukkit's setServer refuses to redefine
		// a server once set.
		Bukkit.server = this;
		JavaPlugin vault = new JavaPlugin() {
		};
		vault.init(this, "Vault", new File(root, "plugins/Vault"), null);
		pluginManager.addPlugin(vault);
		vault.setEnabled(true);
	}

	/** Loads the plug-in from its jar or classes folder with a class loader of its own, and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin start(File jar) throws Exception {
		loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()) {
			// The plug-in's own classes come from its jar first, so that each start begins anew.
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> loaded = findLoadedClass(name);
				try {
					return loaded != null ? loaded : findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		};
		Map<String, Object> yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		String name = (String) yml.get("name");
		commands = (Map<String, Map<String, Object>>) yml.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		new File(root, "plugins").mkdirs();
		plugin.init(this, name, new File(root, "plugins/" + name), loader);
		pluginManager.addPlugin(plugin);
		plugin.setEnabled(true);
		return plugin;
	}

	public void stop() throws IOException {
		// Bukkit's shutdown disables every plug-in; this disables only the started one, leaving
		// Vault enabled, then closes its loader.
		plugin.setEnabled(false);
		loader.close();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public World world(String name) {
		return worlds.computeIfAbsent(name, World::new);
	}

	public Entity entity(String name) {
		return Objects.requireNonNull(entities.get(name), name);
	}

	private Player player(String name) {
		return (Player) entity(name);
	}

	private static Block block(World world, String[] words, int at) {
		return world.getBlockAt(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
	}

	private static Material material(String name) {
		return Objects.requireNonNull(name.matches("\\d+") ? Material.getMaterial(Integer.parseInt(name)) : Material.getMaterial(name.toUpperCase()), name);
	}

	/** Hands the event to the plug-in and tells whether it was cancelled. */
	public <T extends Event> T call(T event) {
		pluginManager.callEvent(event);
		out.println(event.getClass().getSimpleName() + (event.isCancelled() ? " cancelled" : " not cancelled"));
		return event;
	}

	/** Runs a command line such as "balance" through the plug-in; a false return shows the command's usage. */
	public void command(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		Map<String, Object> command = commands.get(words[0]);
		// Bukkit sends the usage to the sender, line by line and only when plugin.yml sets one,
		// and answers unknown commands with its own help message. Here both go to out, and a
		// command without usage prints "null".
		if (command == null)
			out.println("Unknown command: " + words[0]);
		else if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length)))
			out.println(String.valueOf(command.get("usage")).replace("<command>", words[0]));
	}

	/** Carries out one typed action, as the server would for what a player does; see USAGE. */
	public void act(String line) {
		String[] a = line.trim().split(" +", 6);
		if (a.length > 1 && a[1].startsWith("/")) {
			command(a[0].equals("console") ? console : player(a[0]), line.substring(line.indexOf('/') + 1));
			return;
		}
		Player p;
		Block b;
		World overworld = world("world");
		switch (a[0]) {
		case "join":
			p = (Player) entities.computeIfAbsent(a[1], name -> new Player(name, null));
			p.world = world(a.length > 2 ? a[2] : "world");
			call(new PlayerLoginEvent(p));
			call(new PlayerJoinEvent(p));
			break;
		case "world":
			p = player(a[1]);
			p.world = world(a[2]);
			call(new PlayerChangedWorldEvent(p));
			break;
		case "op":
			player(a[1]).op = true;
			break;
		case "hold":
			player(a[1]).setItemInHand(new ItemStack(material(a[2]), Integer.parseInt(a[3])));
			break;
		case "inventory":
			p = player(a[1]);
			out.println(p.getInventory() + " hand " + p.getItemInHand());
			break;
		case "place":
			block(overworld, a, 1).setType(material(a[4]));
			break;
		case "sign":
			p = player(a[1]);
			b = block(p.getWorld(), a, 2);
			b.setType(Material.WALL_SIGN);
			SignChangeEvent change = call(new SignChangeEvent(b, p, Arrays.copyOf((a[5] + "|||").split("\\|", -1), 4)));
			if (!change.isCancelled() && b.getType() == Material.WALL_SIGN)
				b.lines = change.getLines();
			break;
		case "look":
			b = block(overworld, a, 1);
			out.println(b.getType() + (b.getType() == Material.WALL_SIGN ? " " + String.join("|", b.lines) : ""));
			break;
		case "right":
		case "left":
			p = player(a[1]);
			call(new PlayerInteractEvent(p, a[0].equals("right") ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, block(p.getWorld(), a, 2)));
			break;
		case "break":
			p = player(a[1]);
			b = block(p.getWorld(), a, 2);
			if (!call(new BlockBreakEvent(b, p)).isCancelled())
				b.breakNaturally();
			break;
		case "explode":
			List<Block> blocks = new ArrayList<>();
			for (int i = 0; i < 27; i++) {
				b = overworld.getBlockAt(Integer.parseInt(a[1]) + i % 3 - 1, Integer.parseInt(a[2]) + i / 3 % 3 - 1, Integer.parseInt(a[3]) + i / 9 - 1);
				if (b.getType() != Material.AIR)
					blocks.add(b);
			}
			for (Block left : call(new EntityExplodeEvent(blocks)).blockList())
				left.breakNaturally();
			break;
		case "villager":
			Entity villager = new Entity(EntityType.VILLAGER, overworld);
			entities.put(a[1], villager);
			out.println(a[1] + " " + villager.getUniqueId());
			break;
		case "frame":
			short id = Short.parseShort(a[2]);
			maps.computeIfAbsent(id, key -> new MapView());
			entities.put(a[1], new ItemFrame(overworld, new ItemStack(a.length > 3 ? material(a[3]) : Material.MAP, 1, id)));
			break;
		case "click":
			call(new PlayerInteractEntityEvent(player(a[1]), entity(a[2])));
			break;
		case "hit":
			call(a[1].equals("fire") ? new EntityDamageEvent(entity(a[2])) : new EntityDamageByEntityEvent(entity(a[1]), entity(a[2])));
			break;
		case "view":
			MapView map = Objects.requireNonNull(maps.get(Short.parseShort(a[2])));
			MapCanvas canvas = new MapCanvas();
			for (MapRenderer renderer : map.getRenderers())
				renderer.render(map, canvas, player(a[1]));
			out.println("map " + a[2] + canvas);
			break;
		default:
			throw new IllegalArgumentException(line);
		}
	}

	/** java -jar server.jar <plug-in jar>: starts it in plugins/ under this folder, then reads actions until stop. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		server.start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
			try {
				if (!line.trim().isEmpty())
					server.act(line);
			} catch (RuntimeException e) {
				System.out.println(USAGE);
			}
		server.stop();
	}
}
