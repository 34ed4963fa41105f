/*
 * Keeps player balances in memory, grouped by world group, and writes each change to either a
 * MySQL table or the plugin config before updating the in-memory copy. The constructor must run
 * first: it sets the shared static plugin, starting amount and world-to-group map, and loads
 * stored balances. Every account method resolves the world to a group through getWorldGroup. When
 * economyPerGroup is off, a non-default group re-enters the same method with defaultGroup passed
 * as the world name, so all worlds share one account.
 */
package valdevia.economymanager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class AccountManager implements Listener {

	/**
	 * Cache of group name to player name to balance, read by every query and updated only after
	 * storage succeeds.
	 */
	private static HashMap<String, HashMap<String, Double>> balance = new HashMap<String, HashMap<String, Double>>();
	private static double starting_amount;
	private static EconomyManager plugin;
	
	private static HashMap<String, List<String>> groups = new HashMap<>();
	/**
	 * Reverse index from world name to its group. If a world is listed under two groups, the group
	 * read last wins because put overwrites.
	 */
	private static HashMap<String, String> worldGroup = new HashMap<>();
	protected static String defaultGroup = "Default";
	
	public AccountManager(EconomyManager economyManager) {
		try {
			plugin = economyManager;
			starting_amount = plugin.getConfig().getDouble("Settings.startingAmount");
			
			// A missing WorldGroups section makes getConfigurationSection return null and throws
			// here. The catch logs it and leaves the maps partly filled.
			for(String group : plugin.getConfig().getConfigurationSection("WorldGroups").getKeys(false)) {
				List<String> worldList = new ArrayList<>();
				for(String world : plugin.getConfig().getStringList("WorldGroups." + group)) {
					worldList.add(world);
					worldGroup.put(world, group);
				}
				groups.put(group, worldList);
				// Creating an empty map per configured group lets later balance.get(group) calls
				// find a map even before any account exists.
				balance.put(group, new HashMap<>());
			}
			
			if(EconomyManager.usingMySQL()) {
				Statement statement = EconomyManager.getStatement();
				statement.executeUpdate("create table if not exists em_accounts (name varchar(16) unique, amount int, world varchar(32), `group` varchar(32));");
				// Only groups named in WorldGroups are loaded from MySQL. Rows for other groups
				// stay in the table but are not cached.
				for(String group : groups.keySet()) {
					PreparedStatement select = statement.getConnection().prepareStatement("Select * from em_accounts where `group` = ?");
					select.setString(1, group);
					ResultSet set = select.executeQuery();
					HashMap<String, Double> groupBalance = new HashMap<>();
					while(set.next()) {
						groupBalance.put(set.getString("name"), set.getDouble("amount"));
					}
					select.close();
					balance.put(group, groupBalance);
				}
				statement.close();
			} else {
				// In config mode, groups come from the Accounts section, so a stored group missing
				// from WorldGroups still gets a map.
				for(String group : plugin.getConfig().getConfigurationSection("Accounts").getKeys(false)) {
					HashMap<String, Double> groupBalance = new HashMap<>();
					for(String name : plugin.getConfig().getConfigurationSection("Accounts." + group).getKeys(false)) {
						groupBalance.put(name, plugin.getConfig().getDouble("Accounts." + group + "." + name + ".balance"));
					}
					balance.put(group, groupBalance);
				}
			}
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
		}
	}
	
	/**
	 * Join, login and world-change events all try to create an account with the starting amount. A
	 * later call for an existing account returns false and changes nothing, so repeated events are
	 * harmless.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent evt) {
		accountCreate(evt.getPlayer().getName(), evt.getPlayer().getWorld().getName());
	}
	
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent evt) {
		accountCreate(evt.getPlayer().getName(), evt.getPlayer().getWorld().getName());
	}
	
	@EventHandler
	public void onPlayerChangeWorld(PlayerChangedWorldEvent evt) {
		accountCreate(evt.getPlayer().getName(), evt.getPlayer().getWorld().getName());
	}
	
	public static boolean accountCreate(String playerName, String worldName) {
		return accountCreate(playerName, worldName, starting_amount);
	}
	
	public static boolean accountCreate(String playerName, String worldName, double amount) {
		try {
			String group = getWorldGroup(worldName);
			if(!EconomyManager.economyPerGroup() && !group.equals(defaultGroup)) return accountCreate(playerName, defaultGroup, amount);
			// Written as !(amount >= 0) so NaN is rejected along with negatives. For example, NaN
			// >= 0 is false, so the negation is true and the method returns false.
			if(accountExists(playerName, worldName) || !(amount >= 0)) return false;
			// The cached balance is set once storage is written; a failed insert makes no account.
			if(EconomyManager.usingMySQL()) {
				try {
					Statement statement = EconomyManager.getStatement();
					PreparedStatement insert = statement.getConnection().prepareStatement("Insert into em_accounts values (?,?,?,?)");
					insert.setString(1, playerName);
					insert.setString(2, String.valueOf(amount));
					insert.setString(3, worldName);
					insert.setString(4, group);
					insert.executeUpdate();
					insert.close();
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				// The config path is Accounts.<group>.<player>, the same layout the constructor
				// reads back.
				plugin.getConfig().set("Accounts." + group + "." + playerName + ".balance", amount);
				plugin.getConfig().set("Accounts." + group + "." + playerName + ".world", worldName);
				plugin.saveConfig();
			}
			balance.get(group).put(playerName, amount);
			return true;
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return false;
		}
	}
	
	public static boolean accountExists(String playerName, String worldName) {
		try {
			String group = getWorldGroup(worldName);
			if(!EconomyManager.economyPerGroup() && !group.equals(defaultGroup)) return accountExists(playerName, defaultGroup);
			// If the group has no map, get returns null. The resulting exception is caught and
			// reported as false.
			return balance.get(group).containsKey(playerName);
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return false;
		}
	}
	
	public static boolean accountHasAmount(String playerName, String worldName, double amount) {
		try {
			String group = getWorldGroup(worldName);
			if(!EconomyManager.economyPerGroup() && !group.equals(defaultGroup)) return accountHasAmount(playerName, defaultGroup, amount);
			// The existence check runs first, so get(playerName) is never unboxed for a missing
			// player.
			return accountExists(playerName, worldName) && amount >= 0
					&& balance.get(group).get(playerName) >= amount;
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return false;
		}
	}
	
	public static double accountGetAmount(String playerName, String worldName) {
		try {
			String group = getWorldGroup(worldName);
			if(!EconomyManager.economyPerGroup() && !group.equals(defaultGroup)) return accountGetAmount(playerName, defaultGroup);
			// Returns 0 for a missing account, the same value as a real empty balance.
			return accountExists(playerName, worldName) ? balance.get(group).get(playerName) : 0;
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return 0;
		}
	}
	
	public static double accountDepositAmount(String playerName, String worldName, double amount) {
		try {
			String group = getWorldGroup(worldName);
			if(!EconomyManager.economyPerGroup() && !group.equals(defaultGroup)) {
				return accountDepositAmount(playerName, defaultGroup, amount);
			}
			
			double newAmount;
			// Adds to the cached balance. For example, 50 plus a deposit of 20 gives 70, which is
			// stored, cached and returned. A missing account or a negative amount returns 0
			// without writing anything.
			if(accountExists(playerName, worldName) && amount >= 0) {
				newAmount = accountGetAmount(playerName, worldName) + amount;
				if(EconomyManager.usingMySQL()) {
					try {
						Statement s = EconomyManager.getStatement();
						PreparedStatement update = s.getConnection().prepareStatement("Update em_accounts set amount=? where name=? and `group` =?");
						// The new total is bound as a string. The database converts it for the
						// amount column.
						update.setString(1, String.valueOf(newAmount));
						update.setString(2, playerName);
						update.setString(3, group);
						update.executeUpdate();
						update.close();
						s.close();
					} catch (SQLException e) {
						// A failed update leaves the balance as stored.
						e.printStackTrace();
						return 0;
					}
				} else {
					plugin.getConfig().set("Accounts." + group + "." + playerName + ".balance", newAmount);
					plugin.saveConfig();
				}
				balance.get(group).put(playerName, newAmount);
				return newAmount;
			} else return 0;
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return 0;
		}
	}
	
	public static double accountWithdrawAmount(String playerName, String worldName, double amount) {
		try {
			String group = getWorldGroup(worldName);
			if(!EconomyManager.economyPerGroup() && !group.equals(defaultGroup)) {
				return accountWithdrawAmount(playerName, defaultGroup, amount);
			}
			
			double newAmount;
			// A withdrawal above the balance fails here. For example, withdrawing 80 from 50 makes
			// accountHasAmount false, so 0 is returned and nothing is written. Withdrawing 30 from
			// 50 stores and returns 20.
			if(accountExists(playerName, worldName) && amount >= 0 && accountHasAmount(playerName, worldName, amount)) {
				newAmount = accountGetAmount(playerName, worldName) - amount;
				if(EconomyManager.usingMySQL()) {
					
					try {
						Statement s = EconomyManager.getStatement();
						PreparedStatement update = s.getConnection().prepareStatement("Update em_accounts set amount=? where name=? and `group`=?");
						update.setString(1, String.valueOf(newAmount));
						update.setString(2, playerName);
						update.setString(3, group);
						update.executeUpdate();
						update.close();
						s.close();
					} catch (SQLException e) {
						// A failed update leaves the balance as stored.
						e.printStackTrace();
						return 0;
					}
					
				} else {
					plugin.getConfig().set("Accounts." + group + "." + playerName + ".balance", newAmount);
					plugin.saveConfig();
				}
				// The cache is updated only after the storage write, so a thrown write leaves the
				// cached and stored values in agreement.
				balance.get(group).put(playerName, newAmount);
				return newAmount;
			} else return 0;
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return 0;
		}
	}

	public static String getWorldGroup(String world) {
		try {
			String res = worldGroup.get(world);
			// Any world not listed in WorldGroups, including the group names passed by the
			// recursive calls above, falls back to defaultGroup.
			if(res == null) res = defaultGroup;
			return res;
		} catch(Exception e) {
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
			return defaultGroup;
		}
	}
	
}
