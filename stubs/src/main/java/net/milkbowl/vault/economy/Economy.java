// Stand-in for Vault's API: the economy service that plug-ins provide and use, by player name.
package net.milkbowl.vault.economy;

/**
 * Vault's interface also declares bank methods and OfflinePlayer overloads, which this stub omits.
 */
public interface Economy {
	boolean isEnabled();

	String getName();

	boolean hasBankSupport();

	int fractionalDigits();

	String format(double amount);

	String currencyNamePlural();

	String currencyNameSingular();

	boolean hasAccount(String playerName);

	boolean hasAccount(String playerName, String worldName);

	double getBalance(String playerName);

	double getBalance(String playerName, String world);

	boolean has(String playerName, double amount);

	boolean has(String playerName, String worldName, double amount);

	EconomyResponse withdrawPlayer(String playerName, double amount);

	EconomyResponse withdrawPlayer(String playerName, String worldName, double amount);

	EconomyResponse depositPlayer(String playerName, double amount);

	EconomyResponse depositPlayer(String playerName, String worldName, double amount);

	boolean createPlayerAccount(String playerName);

	boolean createPlayerAccount(String playerName, String worldName);
}
