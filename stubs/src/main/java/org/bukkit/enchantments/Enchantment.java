// Stand-in for the Bukkit API: enchantments by name and legacy id.
package org.bukkit.enchantments;

public enum Enchantment {
	PROTECTION_ENVIRONMENTAL(0), DAMAGE_ALL(16), DIG_SPEED(32), DURABILITY(34);

	private final int id;

	Enchantment(int id) {
		this.id = id;
	}

	public static Enchantment getByName(String name) {
		for (Enchantment e : values())
			if (e.name().equals(name))
				return e;
		return null;
	}

	@Deprecated
	public static Enchantment getById(int id) {
		for (Enchantment e : values())
			if (e.id == id)
				return e;
		return null;
	}
}
