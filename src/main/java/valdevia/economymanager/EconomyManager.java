/*
 * Runs the plugin. At enable it reads settings, restores NPC shops and map shops from MySQL or
 * config.yml into static maps, builds an upper-cased item alias dictionary, registers the event
 * listeners and, when Vault is enabled, publishes an Economy service. The static methods are the
 * shared store the listeners call: NPC shop inventories keyed by entity UUID, map shops keyed by
 * map id, and sign shops whose data lives in the sign text itself. Each write updates memory first
 * and then persists by branching on usingMySQL. The static helpers rely on instance, set in
 * onEnable, for config, logging and saveLog, and most failures are caught, written to a
 * timestamped file under log/ and reported with errorMessage.
 */
package valdevia.economymanager;

import valdevia.economymanager.mysql.MySQL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class EconomyManager extends JavaPlugin {
	//NPC Shops
	private static HashMap<UUID, Inventory> NPCshops = new HashMap<UUID, Inventory>();
	/**
	 * Owner names per NPC shop UUID, filled only by shopNPCLoad: from the owner column in MySQL
	 * mode and as null in YML mode, so shops made by shopNPCCreate get no entry.
	 */
	private static HashMap<UUID, String> NPCowner = new HashMap<UUID, String>();
	//Map Shops
	private static HashMap<Short, HashMap<String, Object>> Mapshops = new HashMap<Short, HashMap<String, Object>>();
	
	/**
	 * Stays null unless Settings.mysql is true, so the SQL paths may only run in MySQL mode.
	 */
	private static MySQL sql = null;
	
	/**
	 * Chooses the persistence branch in every write; set from config at enable and forced to false
	 * when MySQL table setup fails.
	 */
	private static boolean usingMySQL;
	
	private static String emblem;
	/**
	 * A String.format pattern taking the emblem and the amount; emblemFirst records which of the
	 * two comes first.
	 */
	private static String format;
	private static boolean emblemFirst = false;
	
	/**
	 * Alias table from the ItemDictionary config section, keyed by upper-cased alias and consulted
	 * last by getItemStack.
	 */
	private static HashMap<String, ItemStack> itemDictionary = new HashMap<String, ItemStack>();
	
	/**
	 * Set in onEnable; every static helper that logs, reads config or writes files goes through
	 * it, so the plugin must be enabled first.
	 */
	private static EconomyManager instance;
	
	private static boolean economyPerGroup;
	
	private static String errorMessage = ChatColor.RED + "Something went wrong, saving log.";
	
	public void onEnable() {
		try {
			// mkdir returns true only when the folder did not exist yet, so the bundled default
			// config is written on the first run only.
			if (getDataFolder().mkdir())
				saveDefaultConfig();
			// Assigned before anything that can fail, so saveLog already has a data folder to
			// write into.
			instance = this;
			// The folder saveLog writes its error files into.
			new File(getDataFolder().getPath() + "/log/").mkdir();
		
			boolean error = false;
			
			usingMySQL = getConfig().getBoolean("Settings.mysql");
			emblem = getConfig().getString("Settings.economyEmblem");
			format = getConfig().getString("Settings.economyEmblemFormat");
			economyPerGroup = getConfig().getBoolean("Settings.economyPerGroup");
			
			// Sets the argument order for format(); e.g. "%s %.2f" sets emblemFirst. A format
			// shorter than two characters throws here, and the outer catch then skips all
			// remaining setup, including listener registration.
			if (format.substring(0, 2).equals("%s")) emblemFirst = true;
			
			if (usingMySQL) {
				sql = new MySQL(
						getConfig().getString("MySQL.host"),
						getConfig().getString("MySQL.port"),
						getConfig().getString("MySQL.database"),
						getConfig().getString("MySQL.username"),
						getConfig().getString("MySQL.password")); 
				
				try {
					Statement statement = sql.open().createStatement();
			        // Tables are created only when absent, so existing rows survive restarts; uuid
			        // is unique, so a second insert for the same NPC fails.
			        statement.executeUpdate("create table if not exists "
					        + "em_npcshops"
					        + " (uuid varchar(255) unique, name varchar(32), owner varchar(32), inventory text);");
			        
			        statement.executeUpdate("create table if not exists "
					        + "em_mapshops"
					        + " (id int, item text, owner varchar(32), buy double, sell double)");
			        
			        statement.executeUpdate("create table if not exists "
					        + "em_chestshops"
					        + " (id int, item text, owner varchar(32), buy double, sell double)");
			        
			        // Every stored NPC shop is rebuilt in memory with its owner column.
			        ResultSet rs = statement.executeQuery("Select * from em_npcshops");
			        
			        while (rs.next())
			        	shopNPCLoad(rs.getString("uuid"), rs.getString("name"), rs.getString("owner"), rs.getString("inventory"));
			        
			        // Map shop ids are read as short, and shopMapLoad also attaches each shop's
			        // map renderer.
			        rs = statement.executeQuery("Select * from em_mapshops");
			        
			        while (rs.next())
			        	shopMapLoad(rs.getShort("id"), rs.getString("owner"), Serialize.stringToItemstack(rs.getString("item")), rs.getDouble("buy"), rs.getDouble("sell"));
			        statement.close();
			        
			        getLogger().info("[EconomyManager] Using MySQL");
				} catch (SQLException e) {
					saveLog(e);
					getLogger().info("[EconomyManager] Failed to start MySQL, log stored on EconomyManager folder");
					// YML takes over for this run.
					usingMySQL = false;
					// Lets the YML branch below run this time even though Settings.mysql is true.
					error = true;
				}
			}
			
			// getConfigurationSection returns null when a section is missing, and the resulting
			// exception ends enable through the outer catch, so the NPCShop, MapShop and
			// ItemDictionary sections must all exist.
			if (error || !getConfig().getBoolean("Settings.mysql")) {
				getLogger().info("[EconomyManager] Using YML");
				// NPC shops come back with a null owner here, since the YML layout keeps only name
				// and inventory.
				for (String uuid : getConfig().getConfigurationSection("NPCShop").getKeys(false))
					shopNPCLoad(uuid, getConfig().getString("NPCShop." + uuid + ".name"), null, getConfig().getString("NPCShop." + uuid + ".inventory"));
				// Section keys are map ids; a key that is not a valid short makes Short.valueOf
				// throw and ends enable.
				for (String id : getConfig().getConfigurationSection("MapShop").getKeys(false))
					shopMapLoad(Short.valueOf(id), getConfig().getString("MapShop." + id + ".owner"), Serialize.stringToItemstack(getConfig().getString("MapShop." + id + ".item")),
							getConfig().getDouble("MapShop." + id + ".buy"), getConfig().getDouble("MapShop." + id + ".sell"));
			}
			
			// Each alias value is resolved through getItemStack, so it may be a name, an id or
			// id:damage. Lookups upper-case the text first, so the keys are stored upper-cased.
			for (String key : getConfig().getConfigurationSection("ItemDictionary").getKeys(false))
				itemDictionary.put(key.toUpperCase(), getItemStack(getConfig().getString("ItemDictionary."+key).toUpperCase()));
			
			// Listeners are registered only after every shop is loaded; SignShop and
			// AccountManager receive the plugin instance.
			getServer().getPluginManager().registerEvents(new SignShop(this), this);
			getServer().getPluginManager().registerEvents(new AccountManager(this), this);
			getServer().getPluginManager().registerEvents(new NPCShop(), this);
			getServer().getPluginManager().registerEvents(new FrameShop(), this);
			
			// The Economy service is offered only if Vault is present and already enabled at this
			// point.
			if (getServer().getPluginManager().getPlugin("Vault") != null &&
					getServer().getPluginManager().getPlugin("Vault").isEnabled()) {
				try {
					// Built through its Plugin constructor and registered at normal priority, so
					// plugins asking Vault for an Economy can receive this one; a failure is
					// logged without stopping enable.
					Economy economy = EconomyManagerVault.class.getConstructor(Plugin.class).newInstance(this);
				    getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
				} catch (Exception ex) {
					saveLog(ex);
					getLogger().info("Error while loading Vault");
				}
			}
		} catch (Exception e) {
			saveLog(e);
			getLogger().info(errorMessage);
		}
	}
	
	/**
	 * Handles two commands for players only; returning false for console senders or other commands
	 * lets Bukkit print the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		try {
			if (!(sender instanceof Player))
				return false;
			
			// The balance is looked up by the player's name together with the name of the world
			// they are in.
			if (cmd.getName().equalsIgnoreCase("balance")) {
				((Player) sender).getPlayer().sendMessage("Balance: " + (AccountManager.accountGetAmount(sender.getName(), ((Player) sender).getWorld().getName())));
				return true;
			} else if (cmd.getName().equalsIgnoreCase("sremove")) {
				// The boolean from SignShop.addToList picks the reply, so that method holds the
				// toggle state.
				if (SignShop.addToList(sender.getName()))
					sender.sendMessage("activated");
				else
					sender.sendMessage("deactivated");
				return true;
			}
			return false;
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return false;
		}
	}
	
	//*******************
	//* NPC Shop System *
	//*******************
	
	public static void shopNPCCreate(UUID uuid, String name) {
		try {
			// Creates only when no shop exists for the UUID, leaving an existing one as it is; the
			// empty 27-slot inventory is serialized first, so the stored row or section starts
			// empty.
			if (!shopNPCExists(uuid)) {
				Inventory inv = Bukkit.createInventory(null, 27, name);
				String serial = Serialize.inventoryToString(inv.getContents());
				NPCshops.put(uuid, inv);
			
				if (usingMySQL()) {
					try {
						// No owner column is written, so after a restart this shop loads with a
						// null owner.
						PreparedStatement statement = sql.open().prepareStatement("Insert into em_npcshops (uuid, name, inventory) values (?,?,?)");
						statement.setString(1, String.valueOf(uuid));
						statement.setString(2, name);
						statement.setString(3, serial);
				        statement.executeUpdate();
				        statement.close();
					} catch (SQLException e) {
						// SQL failures go to the console only, not to saveLog, and the in-memory
						// shop is kept.
						e.printStackTrace();
					}
				} else {
					// The YML section name is the UUID text, the same key onEnable later passes to
					// UUID.fromString.
					instance.getConfig().set("NPCShop." + uuid + ".name", name);
					instance.getConfig().set("NPCShop." + uuid + ".inventory", serial);
					instance.saveConfig();
				}
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	public static void shopNPCAddItem(UUID uuid, ItemStack item) {
		try {
			if (shopNPCExists(uuid)) {
				Inventory inv = NPCshops.get(uuid);
				// addItem merges with matching stacks before using empty slots of the 27.
				inv.addItem(item);
				// The whole inventory is re-serialized and rewritten on every change, not just the
				// added item.
				String serial = Serialize.inventoryToString(inv.getContents());
				NPCshops.put(uuid, inv);
			
				if (usingMySQL) {
					try {
						PreparedStatement statement = sql.open().prepareStatement("update em_npcshops set inventory=? where uuid=?");
						statement.setString(1, serial);
						statement.setString(2, String.valueOf(uuid));
				        statement.executeUpdate();
				        statement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					instance.getConfig().set("NPCShop." + uuid + ".inventory", serial);
					instance.saveConfig();
				}
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	public static void shopNPCRemoveItem(UUID uuid, int slot) {
		try {
			if (shopNPCExists(uuid)) {
				Inventory inv = NPCshops.get(uuid);
				// Empties one slot index, 0 to 26 for these shops; an index outside that throws
				// and is logged by the catch below.
				inv.clear(slot);
				String serial = Serialize.inventoryToString(inv.getContents());
				NPCshops.put(uuid, inv);
				
				if (usingMySQL) {
					try {
						PreparedStatement statement = sql.open().prepareStatement("update em_npcshops set inventory=? where uuid=?");
						statement.setString(1, serial);
						statement.setString(2, String.valueOf(uuid));
				        statement.executeUpdate();
				        statement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					instance.getConfig().set("NPCShop." + uuid + ".inventory", serial);
					instance.saveConfig();
				}
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	/**
	 * Puts a stored shop back. Shop inventories are 27 slots and titled with the stored name, the
	 * same size shopNPCCreate uses; the stored text maps slot index to item, so items return to
	 * their original slots.
	 */
	private static void shopNPCLoad(String uuid, String name, String owner, String inventory) {
		Inventory inv = Bukkit.createInventory(null, 27, name);
		for (Map.Entry<Integer, ItemStack> entry : Serialize.stringToInventory(inventory).entrySet())
			inv.setItem(entry.getKey(), entry.getValue());
		
		// A malformed uuid string throws here; during enable that ends loading through onEnable's
		// outer catch.
		NPCshops.put(UUID.fromString(uuid), inv);
		NPCowner.put(UUID.fromString(uuid), owner);
	}
	
	public static boolean shopNPCExists(UUID uuid) {
		try {
			// Membership in NPCshops alone is what makes an entity a shop; an owner entry does not
			// count.
			return NPCshops.containsKey(uuid);
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return false;
		}
	}
	
	public static String shopNPCGetOwner(UUID uuid) {
		try {
			// Null for shops with no owner recorded; after shopNPCDelete the old owner is still
			// returned.
			return NPCowner.get(uuid);
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return null;
		}
	}
	
	public static Inventory shopNPCGet(UUID uuid) {
		try {
			if (!shopNPCExists(uuid))
				return null;
		
			return NPCshops.get(uuid);
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return null;
		}
	}
	
	/**
	 * Only the inventory entry is removed; the NPCowner entry stays. In YML mode the section is
	 * cleared and config.yml saved.
	 */
	public static void shopNPCDelete(UUID uuid) {
		try {
			if (shopNPCExists(uuid)) {
				// Removed from memory first, then from storage; the same UUID can later be
				// recreated by shopNPCCreate.
				NPCshops.remove(uuid);
				if (usingMySQL()) {
					try {
						PreparedStatement statement = sql.open().prepareStatement("delete from em_npcshops where uuid=?");
						statement.setString(1, String.valueOf(uuid));
				        statement.executeUpdate();
				        statement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					// Setting the path to null removes the whole section.
					instance.getConfig().set("NPCShop." + uuid, null);
					instance.saveConfig();
				}
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	//********************
	//* MAP Shop System *
	//********************
	
	public static void shopMapCreate(String owner, short id, ItemStack item, int buy, int sell) {
		try {
			// An id already in use returns silently, leaving the existing shop, its prices and
			// owner unchanged.
			if (shopMapExists(id)) {
				return;
			}
			// The shop is registered and its renderer attached before persisting, so it works this
			// run even if the insert fails.
			shopMapLoad(id, owner, item, buy, sell);
			
			if (usingMySQL) {
				try {
					// The int buy and sell values are written as doubles, matching the double
					// columns read at enable.
					PreparedStatement statement = sql.open().prepareStatement("Insert into em_mapshops (id, item, owner, buy, sell) values (?,?,?,?,?)");
					statement.setShort(1, id);
					statement.setString(2, Serialize.itemstackToString(item));
					statement.setString(3, owner);
					statement.setDouble(4, buy);
					statement.setDouble(5, sell);
			        statement.executeUpdate();
			        statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				instance.getConfig().set("MapShop." + id + ".owner", owner);
				instance.getConfig().set("MapShop." + id + ".item", Serialize.itemstackToString(item));
				instance.getConfig().set("MapShop." + id + ".buy", buy);
				instance.getConfig().set("MapShop." + id + ".sell", sell);
				instance.saveConfig();
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	/**
	 * Keeps a map shop under its id, and its map, where that map exists, draws the shop.
	 */
	private static void shopMapLoad(short id, String owner, ItemStack item, double buy, double sell) {
		HashMap<String, Object> shop = new HashMap<String, Object>();
		shop.put("owner", owner);
		shop.put("item", item);
		shop.put("buy", buy);
		shop.put("sell", sell);
		Mapshops.put(id, shop);
		
		// A map id with no existing map gets no renderer, though the shop is still stored.
		if (Bukkit.getMap(id) != null)
			Bukkit.getMap(id).addRenderer(new ShopRenderer(owner, item, buy, sell));
	}
	
	public static boolean shopMapExists(short id) {
		try {
			return Mapshops.containsKey(id);
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return false;
		}
	}
	
	public static HashMap<String, Object> shopMapGet(short id) {
		try {
			if (!shopMapExists(id)) return null;
			// The stored map itself is returned, so callers changing it change the live shop; its
			// keys are owner, item, buy and sell.
			return Mapshops.get(id);
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return null;
		}
	}
	
	//********************
	//* Sign Shop System *
	//********************
	
	public static SignType signShopGetType(Sign sign) {
		try {
			String[] lines = sign.getLines();
			String world = sign.getWorld().getName();
			
			if (lines[0].toUpperCase().startsWith("BUY") &&
					isDouble(lines[0].substring(4, lines[0].indexOf("-"))) &&
					EconomyManager.getItemStack(lines[1].toUpperCase()) != null &&
					isDouble(lines[2].replace(EconomyManager.getEmblem(), "")) && lines[2].replaceAll("[0-9.]","").equals(EconomyManager.getEmblem()) &&
					AccountManager.accountExists(lines[3], world)) {
				return SignType.BUY;
			}
			
			return SignType.NONE;
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return SignType.NONE;
		}
	}
	
	public static Object[] signShopGetInfo(Sign sign) {
		try {
			String[] lines = sign.getLines();
			Object[] res = new Object[4];
			SignType type = signShopGetType(sign);
			
			switch (type) {
				// For "BUY 16-64", "DIAMOND", "12.5$" and an owner name: res[0] is 16 diamonds
				// with the resolved item's durability, res[1] the stock 64, res[2] 12.5 and res[3]
				// the owner account name.
				case BUY:
					// lines[0] : buy <amount>-<stock>
					// lines[1] : Item Name | ID | ID:Damage | Alias
					// lines[2] : price with emblem
					// lines[3] : owner account
					res[0] = new ItemStack(getItemStack(lines[1]).getType(), Integer.valueOf(lines[0].substring(4, lines[0].indexOf("-"))), getItemStack(lines[1]).getDurability());
					res[1] = Integer.valueOf(lines[0].substring(lines[0].indexOf("-")+1));
					res[2] = getPrice(lines[2]);
					res[3] = lines[3];
					break; 
				case XP_BUY:
					res[0] = lines[1];
					res[1] = Integer.valueOf(lines[1].substring(lines[1].indexOf("-")+1));
					res[2] = getPrice(lines[2]);
					res[3] = lines[3];
					break; 
				case SELL:
					res[0] = new ItemStack(getItemStack(lines[1]).getType(), Integer.valueOf(lines[0].substring(4, lines[0].indexOf("-"))), getItemStack(lines[1]).getDurability());
					res[1] = Integer.valueOf(lines[0].substring(lines[0].indexOf("-")+1));
					res[2] = getPrice(lines[2]);
					res[3] = lines[3];
					break;
				case XP_SELL:
					res[0] = lines[1];
					res[1] = Integer.valueOf(lines[1].substring(lines[1].indexOf("-")+1));
					res[2] = getPrice(lines[2]);
					res[3] = lines[3];
					break; 
				case REPAIR:
					res[0] = lines[1].equalsIgnoreCase("all");
					res[1] = getPrice(lines[2]);
					break;
				case TRADE:
					res[0] = new ItemStack(getItemStack(lines[1]).getType(), Integer.valueOf(lines[1].substring(lines[1].indexOf(":"))));
					res[1] = new ItemStack(getItemStack(lines[2]).getType(), Integer.valueOf(lines[2].substring(lines[2].indexOf(":"))));
					res[2] = lines[3];
					break;
				case ENCHANT:
					res[0] = getEnchantment(lines[1]);
					res[1] = Integer.valueOf(lines[2]);
					res[2] = getPrice(lines[3]);
					break;
				default:
					break;
			}
			// For NONE all four slots stay null, while an exception makes the whole result null,
			// so callers must check both.
			return res;
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return null;
		}
	}
	
	public static void signShopRemoveStock(Sign sign, int amount) {
		try {
			// An amount of zero or less leaves the sign untouched.
			if (amount > 0) {
				String res = sign.getLine(0);
				int newAmount = Integer.valueOf(res.substring(res.indexOf("-")+1));
				// Stock never goes below zero: "BUY 16-64" minus 16 becomes "BUY 16-48", but minus
				// 100 leaves the line as it was while the sign is still updated.
				if (newAmount - amount >= 0) {
					newAmount -= amount;
					res = res.substring(0, res.indexOf("-")+1) + newAmount;
				}
			
				sign.setLine(0, res);
				sign.update();
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	public static void signShopAddStock(Sign sign, int amount) {
		try {
			if (amount > 0) {
				String res = sign.getLine(0);
				int newAmount = Integer.valueOf(res.substring(res.indexOf("-")+1));
				// "BUY 16-48" plus 16 gives "BUY 16-64"; only the part after the first '-' is
				// rewritten, with no upper limit.
				newAmount += amount;
				res = res.substring(0, res.indexOf("-")+1) + newAmount;

				sign.setLine(0, res);
				sign.update();
			}
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
		}
	}
	
	//**********************************************************************************************************************************************************//
	
	protected static Statement getStatement() throws SQLException {
		// sql is null in YML mode, so this works only when MySQL is on.
		return sql.open().createStatement();
	}
	
	public static boolean usingMySQL() {
		return usingMySQL;
	}
	
	protected static void saveLog(Exception e) {
		try {
			// The timestamp goes into the file name error-<timestamp>.txt under log/, to the
			// second.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
			Date date = new Date();
			
			PrintWriter writer = new PrintWriter(instance.getDataFolder().getPath() +"/log/error-" + dateFormat.format(date) + ".txt", "UTF-8");
			
			String pluginNames = "";
			// Lists every loaded plugin, enabled or not, separated by spaces.
			for (Plugin loadedPlugin : instance.getServer().getPluginManager().getPlugins())
				pluginNames += loadedPlugin.getDescription().getName() + " ";
			
			writer.println("Running Plugins: " + pluginNames);
			writer.println("Error " + e.getMessage());
			// Only frames from classes whose name starts with "valdevia" are written.
			for (StackTraceElement element : e.getStackTrace()) {
				if (element.getClassName().startsWith("valdevia"))
					writer.println("File " + element.getFileName() + " Class " + element.getClassName() + " Method " + element.getMethodName() + " Line " + element.getLineNumber());
			}
			writer.close();
		} catch (FileNotFoundException | UnsupportedEncodingException e1) {
			// A failure to open the log file is reported on the console only.
			e1.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	protected static ItemStack getItemStack(String s) {
		try {
			//Item Name | ID | ID:Damage | Alias
			s = s.toUpperCase();
			ItemStack res = null;
			
			// Checked in order: "35:14" gives material id 35, amount 1, durability 14; "1" a
			// numeric id; "stone" the material STONE; anything else the alias dictionary, or null.
			// The id:damage form is tried first, so an alias containing ':' never reaches the
			// dictionary.
			if (s.contains(":")) {
				res = new ItemStack(Material.getMaterial(Integer.valueOf(s.substring(0, s.indexOf(":")))), 1, Short.valueOf(s.substring(s.indexOf(":")+1)));
			} else if (isInt(s)) {
				res = new ItemStack(Material.getMaterial(Integer.valueOf(s)));
			} else if (Material.getMaterial(s) != null) {
				res = new ItemStack(Material.getMaterial(s), 1);
			} else {
				ItemStack dictItem = itemDictionary.get(s);
				// The dictionary's own ItemStack is returned, not a copy, so callers must not
				// change it.
				if (dictItem != null)
					res = dictItem;
			}
			
			return res;
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	protected static Enchantment getEnchantment(String enchantment) {
		try {
			Enchantment res;
		
			// Numeric text selects by enchantment id, other text by name; either lookup gives null
			// when nothing matches.
			if (!isInt(enchantment))
				res = Enchantment.getByName(enchantment);
			else
				res = Enchantment.getById(Integer.valueOf(enchantment));
			return res;
		} catch (Exception e) {
			saveLog(e);
			instance.getLogger().info(errorMessage);
			return null;
		}
	}
	
	protected static boolean isInt(String s) {
		try {
			// Integer.parseInt also reports null as a NumberFormatException, so isInt(null) is
			// false.
			Integer.parseInt(s);
		} catch (final NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	protected static boolean isDouble(String s) {
		try {
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "NaN",
			// "1e3" or "2d", so those pass the sign checks; null throws NullPointerException here
			// instead of returning false.
			Double.parseDouble(s);
		} catch (final NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	protected static Sign getSignAttached(Block block) {
		Sign s = null;
		// Location.add and subtract change loc itself, so each probe is relative to the previous
		// one: x+1, then x-1, then z+1, then z-1 from the start block. The first wall sign found
		// wins without its facing being checked, and null means none of the four.
		Location loc = block.getLocation();
		
		// Checks the four horizontal neighbours by moving the same location around
		if (loc.add(1, 0, 0).getBlock().getType() == Material.WALL_SIGN)
			s = (Sign) loc.getBlock().getState();
		else if (loc.subtract(2, 0, 0).getBlock().getType() == Material.WALL_SIGN)
			s = (Sign) loc.getBlock().getState();
		else if (loc.add(1, 0, 1).getBlock().getType() == Material.WALL_SIGN)
			s = (Sign) loc.getBlock().getState();
		else if (loc.subtract(0, 0, 2).getBlock().getType() == Material.WALL_SIGN) 
			s = (Sign) loc.getBlock().getState();
		
		return s;
	}
	
	protected static String getErrorMessage() {
		return errorMessage;
	}
	
	public static String getEmblem() {
		return emblem;
	}
	
	public static Double getPrice(String text) {
		// Strips every occurrence of the emblem and parses the rest, e.g. "12.5$" with emblem "$"
		// gives 12.5; any other leftover text throws NumberFormatException to the caller.
		return Double.valueOf(text.replace(getEmblem(), ""));
	}
	
	public static String format(double val) {
		// Every call also writes its inputs to the server log at info level.
		instance.getLogger().info(emblemFirst + " " + format + " " + emblem + " " + val);
		
		// With "%s%.2f" and emblem "$", 3.5 becomes "$3.50"; with "%.2f %s" it becomes "3.50 $".
		if (emblemFirst)
			return String.format(format, emblem, val);
		else
			return String.format(format, val, emblem);
	}
	
	public static boolean economyPerGroup() {
		// Read once at enable from Settings.economyPerGroup.
		return economyPerGroup;
	}
}
