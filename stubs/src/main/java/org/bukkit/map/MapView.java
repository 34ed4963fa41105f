// Stand-in for the Bukkit API: a map and the renderers that draw it.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapView {
	private final List<MapRenderer> renderers = new ArrayList<>();

	public void addRenderer(MapRenderer renderer) {
		renderers.add(renderer);
	}

	public List<MapRenderer> getRenderers() {
		return renderers;
	}
}
