// Stand-in for the Bukkit API: the priority of a registered service provider.
package org.bukkit.plugin;

public enum ServicePriority {
	Normal
}
