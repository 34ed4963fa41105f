// Stand-in for the Bukkit API: a copy of a block's state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public class BlockState {
	final Block block;

	BlockState(Block block) {
		this.block = block;
	}

	public World getWorld() {
		return block.world;
	}

	public Location getLocation() {
		return block.getLocation();
	}
}
