// Stand-in for the Bukkit API: a titled inventory of slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
	private final ItemStack[] items;
	private final String title;

	public Inventory(int size, String title) {
		items = new ItemStack[size];
		this.title = title;
	}

	/** Fills stacks of the same item up to 64, then empty slots; returns what did not fit by argument index. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
		HashMap<Integer, ItemStack> left = new HashMap<>();
		for (int i = 0; i < add.length; i++) {
			ItemStack item = add[i];
			int amount = item.getAmount();
			for (int pass = 0; pass < 2; pass++)
				for (int slot = 0; slot < items.length && amount > 0; slot++) {
					ItemStack it = items[slot];
					if (pass == 0 ? !sameKind(it, item) : it != null)
						continue;
					if (it == null)
						items[slot] = it = new ItemStack(item.getType(), 0, item.getDurability());
					int put = Math.min(amount, 64 - it.getAmount());
					it.setAmount(it.getAmount() + put);
					amount -= put;
				}
			if (amount > 0)
				left.put(i, new ItemStack(item.getType(), amount, item.getDurability()));
		}
		return left;
	}

	/** Whether stacks of the item's material and durability hold at least amount in all. */
	public boolean containsAtLeast(ItemStack item, int amount) {
		for (ItemStack it : items)
			if (sameKind(it, item))
				amount -= it.getAmount();
		return amount <= 0;
	}

	/** Takes each item's amount from stacks of its material and durability; returns what was not found by argument index. */
	public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
		HashMap<Integer, ItemStack> left = new HashMap<>();
		for (int i = 0; i < remove.length; i++) {
			ItemStack item = remove[i];
			int amount = item.getAmount();
			for (int slot = 0; slot < items.length && amount > 0; slot++) {
				ItemStack it = items[slot];
				if (!sameKind(it, item))
					continue;
				int take = Math.min(amount, it.getAmount());
				it.setAmount(it.getAmount() - take);
				amount -= take;
				if (it.getAmount() == 0)
					items[slot] = null;
			}
			if (amount > 0)
				left.put(i, new ItemStack(item.getType(), amount, item.getDurability()));
		}
		return left;
	}

	/** Whether a slot's stack is of the item's material and durability. */
	private static boolean sameKind(ItemStack it, ItemStack item) {
		return it != null && it.getType() == item.getType() && it.getDurability() == item.getDurability();
	}

	public void setItem(int slot, ItemStack item) {
		items[slot] = item;
	}

	public ItemStack[] getContents() {
		return items.clone();
	}

	public void clear(int slot) {
		items[slot] = null;
	}

	public String toString() {
		StringBuilder s = new StringBuilder(title + ":");
		for (int slot = 0; slot < items.length; slot++)
			if (items[slot] != null)
				s.append(' ').append(slot).append('=').append(items[slot]);
		return s.toString();
	}
}
