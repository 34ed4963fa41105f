package valdevia.economymanager;

/**
 * Kinds of sign shops, with NONE for signs that aren't shops.
 */
public enum SignType {
	BUY, SELL, XP_BUY, XP_SELL, REPAIR, TRADE, ENCHANT, NONE;
}
