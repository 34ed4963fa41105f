package valdevia.economymanager;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

public class FrameShop implements Listener {
	
	/**
	 * Frame Shop: clicking an item frame that holds a map buys the item of the
	 * map shop whose id is the map's durability, for the buy price paid to its owner.
	 */
	
	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent evt) {
		if (evt.getRightClicked().getType().equals(EntityType.ITEM_FRAME)) {
			ItemStack frameItem = ((ItemFrame)evt.getRightClicked()).getItem();
			Player player = evt.getPlayer();
			// The durability doubles as the map shop id.
			short id = frameItem.getDurability();

			HashMap<String, Object> shop = EconomyManager.shopMapGet(id);
			if (shop == null || frameItem.getType() != Material.MAP)
				return;
			// "buy" is stored as a Double; the cast unboxes it.
			double price = (double) shop.get("buy");
		
			// Money is taken only when the balance covers the price; otherwise the click does
			// nothing.
			if (AccountManager.accountHasAmount(player.getName(), evt.getPlayer().getWorld().getName(), price)) {
				AccountManager.accountWithdrawAmount(player.getName(), evt.getPlayer().getWorld().getName(), price);
				AccountManager.accountDepositAmount((String) shop.get("owner"), evt.getPlayer().getWorld().getName(), price);
				player.getInventory().addItem(((ItemStack) shop.get("item")).clone());
			}
		}		
	}
}
