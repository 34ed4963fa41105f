// Stand-in for the Bukkit API: a player; what the plug-in tells or shows it is printed by the server.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player extends Entity implements CommandSender {
	private final String name;
	private final Inventory inventory = new Inventory(36, "inventory");
	private ItemStack hand;
	public boolean op;

	public Player(String name, World world) {
		super(EntityType.PLAYER, world);
		this.name = name;
	}

	public Player getPlayer() {
		return this;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		Bukkit.getServer().out.println("[" + name + "] " + message);
	}

	public boolean isOp() {
		return op;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void updateInventory() {
	}

	/** An empty hand holds air. */
	public ItemStack getItemInHand() {
		return hand == null ? new ItemStack(Material.AIR, 0) : hand;
	}

	public void setItemInHand(ItemStack item) {
		hand = item;
	}

	public void openInventory(Inventory inventory) {
		sendMessage("opened " + inventory);
	}
}
