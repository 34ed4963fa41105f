// Stand-in for the Bukkit API: a block of a world; a wall sign's lines are kept here.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
	final World world;
	private final int x, y, z;
	private Material type = Material.AIR;
	public String[] lines = {"", "", "", ""};

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
		lines = new String[] {"", "", "", ""};
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	/** A copy of the block's state: a wall sign gives a Sign. */
	public BlockState getState() {
		return type == Material.WALL_SIGN ? new Sign(this) : new BlockState(this);
	}

	public boolean breakNaturally() {
		if (type == Material.AIR)
			return false;
		world.dropItemNaturally(getLocation(), new ItemStack(type));
		setType(Material.AIR);
		return true;
	}
}
