package valdevia.economymanager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Plain text forms of items, stored in config.yml and the shop tables. One item is
 * "material,amount,durability", as "STONE,16,0"; an inventory is "slot,material,amount,durability"
 * for each item that is not empty, each ended by ';'.
 */
public class Serialize {
	
	public static String itemstackToString(ItemStack item) {
		return item.getType() + "," + item.getAmount() + "," + item.getDurability();
	}
	
	public static ItemStack stringToItemstack(String s) {
		String[] fields = s.split(",");
		return new ItemStack(Material.getMaterial(fields[0]), Integer.valueOf(fields[1]), Short.valueOf(fields[2]));
	}
	
	public static String inventoryToString(ItemStack[] items) {
		String res = "";
		for (int slot = 0; slot < items.length; slot++)
			if (items[slot] != null)
				res += slot + "," + itemstackToString(items[slot]) + ";";
		return res;
	}
	
	/**
	 * Keys are the slots the items were stored from.
	 */
	public static Map<Integer, ItemStack> stringToInventory(String s) {
		Map<Integer, ItemStack> res = new HashMap<Integer, ItemStack>();
		for (String item : s.split(";"))
			if (!item.isEmpty())
				res.put(Integer.valueOf(item.substring(0, item.indexOf(","))), stringToItemstack(item.substring(item.indexOf(",") + 1)));
		return res;
	}
}
