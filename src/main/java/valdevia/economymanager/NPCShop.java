/*
 * Handles villager clicks and damage, keying shops by the villager's UUID in EconomyManager's
 * static NPC shop store.
 */
package valdevia.economymanager;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class NPCShop implements Listener {
	
	/**
		Right clicking a villager opens its shop inventory, creating the shop first if it does not exist yet.
		Only the shop owner may damage a shop villager.
	 */

	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent evt) {
		if (evt.getRightClicked().getType().equals(EntityType.VILLAGER)) {
			Entity ent = evt.getRightClicked();
			
			// The first click only creates a shop named "Example Shop" without opening it; later
			// clicks open its stored inventory.
			if (!EconomyManager.shopNPCExists(ent.getUniqueId())) {
				EconomyManager.shopNPCCreate(ent.getUniqueId(), "Example Shop");
			} else {
				evt.getPlayer().openInventory(EconomyManager.shopNPCGet(ent.getUniqueId()));
			}
			
			// The normal villager interaction is cancelled whether or not a shop opened.
			evt.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onEntityDamage(EntityDamageEvent evt) {
		UUID uuid = evt.getEntity().getUniqueId();
		
		if (EconomyManager.shopNPCExists(uuid)) {
			// Damage not caused by an entity, or caused by a non-player, is left alone.
			Entity damager = evt instanceof EntityDamageByEntityEvent ? ((EntityDamageByEntityEvent) evt).getDamager() : null;
			
			if (damager instanceof Player) {
				// Shops with no recorded owner give null here, so every player's hit is cancelled.
				if (!((Player) damager).getName().equals(EconomyManager.shopNPCGetOwner(uuid)))
					evt.setCancelled(true);
			}
		}
	}
}
