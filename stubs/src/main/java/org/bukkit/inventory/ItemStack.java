// Stand-in for the Bukkit API: a stack of items of one material and durability.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;

/**
 * Unlike Bukkit's ItemStack, equals is not overridden here, so only the same object is equal.
 */
public class ItemStack implements Cloneable {
	private final Material type;
	private int amount;
	private final short durability;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this(type, amount, (short) 0);
	}

	public ItemStack(Material type, int amount, short durability) {
		this.type = Objects.requireNonNull(type, "material");
		this.amount = amount;
		this.durability = durability;
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public short getDurability() {
		return durability;
	}

	public ItemStack clone() {
		return new ItemStack(type, amount, durability);
	}

	public String toString() {
		return type + "x" + amount + (durability == 0 ? "" : ":" + durability);
	}
}
