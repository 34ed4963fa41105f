// Stand-in for the Bukkit API: a map's 128x128 canvas, which records what is drawn on it.
package org.bukkit.map;

import java.awt.Image;

public class MapCanvas {
	private final StringBuilder drawn = new StringBuilder();

	public void drawImage(int x, int y, Image image) {
		drawn.append(" image ").append(image.getWidth(null)).append('x').append(image.getHeight(null)).append(" at ").append(x).append(',').append(y);
	}

	public String toString() {
		return drawn.length() == 0 ? " nothing" : drawn.toString();
	}
}
