// Stand-in for the Bukkit API: an item frame holding an item.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
	private final ItemStack item;

	public ItemFrame(World world, ItemStack item) {
		super(EntityType.ITEM_FRAME, world);
		this.item = item;
	}

	public ItemStack getItem() {
		return item;
	}
}
