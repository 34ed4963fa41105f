/*
 * Adapts the plug-in's static AccountManager to Vault's Economy interface, so other plug-ins can
 * read and change balances by player name. Each method without a world forwards to its world form,
 * which hands the call to one AccountManager method. Withdrawals and deposits first go through
 * refused(), which answers with a FAILURE carrying the current balance when the change can't go
 * ahead. Otherwise the change is made, and done() compares its result with a fresh read to tell
 * whether storage kept it. Bank support is reported as absent.
 */
package valdevia.economymanager;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.plugin.Plugin;

/**
 * Serves the accounts to other plugins through Vault. Calls without a world use the default group.
 */
public class EconomyManagerVault implements Economy {
	/**
	 * The owning plug-in; enabled state and name are read from it on each call, not copied.
	 */
	private Plugin plugin;
	
	public EconomyManagerVault(Plugin plugin) {
		this.plugin = plugin;
	}
	
	public boolean isEnabled() {
		return plugin.isEnabled();
	}
	
	public String getName() {
		return plugin.getDescription().getName();
	}
	
	public boolean hasBankSupport() {
		return false;
	}
	
	/**
	 * Balances are kept as they are, with no rounding.
	 */
	public int fractionalDigits() {
		return -1;
	}
	
	public String format(double amount) {
		return EconomyManager.format(amount);
	}
	
	public String currencyNamePlural() {
		return EconomyManager.getEmblem();
	}
	
	public String currencyNameSingular() {
		// Singular and plural are the same text, the emblem, so callers get no plural form.
		return EconomyManager.getEmblem();
	}
	
	public boolean hasAccount(String playerName) {
		// Name-only calls reach the same accounts as the two-argument forms given
		// AccountManager.defaultGroup.
		return hasAccount(playerName, AccountManager.defaultGroup);
	}
	
	public boolean hasAccount(String playerName, String worldName) {
		return AccountManager.accountExists(playerName, worldName);
	}
	
	public double getBalance(String playerName) {
		return getBalance(playerName, AccountManager.defaultGroup);
	}
	
	public double getBalance(String playerName, String world) {
		return AccountManager.accountGetAmount(playerName, world);
	}
	
	public boolean has(String playerName, double amount) {
		return has(playerName, AccountManager.defaultGroup, amount);
	}
	
	public boolean has(String playerName, String worldName, double amount) {
		return AccountManager.accountHasAmount(playerName, worldName, amount);
	}
	
	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		return withdrawPlayer(playerName, AccountManager.defaultGroup, amount);
	}
	
	public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
		// A refused withdrawal never reaches AccountManager, so storage is left untouched.
		EconomyResponse refused = refused(playerName, worldName, amount, true);
		return refused != null ? refused : done(playerName, worldName, amount, AccountManager.accountWithdrawAmount(playerName, worldName, amount));
	}
	
	public EconomyResponse depositPlayer(String playerName, double amount) {
		return depositPlayer(playerName, AccountManager.defaultGroup, amount);
	}
	
	public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
		EconomyResponse refused = refused(playerName, worldName, amount, false);
		return refused != null ? refused : done(playerName, worldName, amount, AccountManager.accountDepositAmount(playerName, worldName, amount));
	}
	
	public boolean createPlayerAccount(String playerName) {
		return createPlayerAccount(playerName, AccountManager.defaultGroup);
	}
	
	public boolean createPlayerAccount(String playerName, String worldName) {
		return AccountManager.accountCreate(playerName, worldName);
	}
	
	/**
	 * The failure for a change the account manager would refuse, or null when it goes through.
	 */
	private EconomyResponse refused(String playerName, String worldName, double amount, boolean withdraw) {
		// The checks go in this order, so a missing account is reported ahead of a bad amount.
		// !(amount >= 0) also refuses NaN, which fails every comparison. Funds are checked only
		// for withdrawals: with 120, a withdrawal of 500 gives "Insufficient funds".
		String reason = !hasAccount(playerName, worldName) ? "Account does not exist"
				: !(amount >= 0) ? "Negative amount"
				: withdraw && !has(playerName, worldName, amount) ? "Insufficient funds" : null;
		return reason == null ? null : new EconomyResponse(amount, getBalance(playerName, worldName), ResponseType.FAILURE, reason);
	}
	
	/**
	 * A change that storage failed to take returns 0 and leaves the balance as it was.
	 */
	private EconomyResponse done(String playerName, String worldName, double amount, double balance) {
		// The stored balance is read again after the change. For example, a deposit of 50 on 100
		// returns 150 and reads 150, giving SUCCESS. A deposit the table can't hold returns 0 but
		// reads 100, giving FAILURE.
		double stored = getBalance(playerName, worldName);
		return balance == stored ? new EconomyResponse(amount, stored, ResponseType.SUCCESS, null)
				: new EconomyResponse(amount, stored, ResponseType.FAILURE, "Not stored");
	}
}
