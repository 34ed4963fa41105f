// Stand-in for the Bukkit API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class Entity {
	private final UUID uuid = UUID.randomUUID();
	private final EntityType type;
	public World world;

	public Entity(EntityType type, World world) {
		this.type = type;
		this.world = world;
	}

	public EntityType getType() {
		return type;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public World getWorld() {
		return world;
	}
}
