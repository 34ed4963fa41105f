/*
 * Draws an image loaded from the classpath onto a map canvas each time the map renders. The
 * constructor stores the shop's owner, item and prices.
 */
package valdevia.economymanager;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class ShopRenderer extends MapRenderer{
	
	String owner;
	ItemStack item;
	double buy;
	double sell;
	
	/**
	 * A negative buy or sell value is not stored, so that field keeps its default of 0.0.
	 */
	public ShopRenderer(String owner, ItemStack item, double buy, double sell){
		this.owner = owner;
		this.item = item;
		if (buy >= 0.0){
			this.buy = buy;
		}
		if (sell >= 0.0){
			this.sell = sell;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void render(MapView map, MapCanvas canvas, Player player) {
		BufferedImage img;
		try {
			// The image is read again on every render call; if reading fails, the stack trace is
			// printed and nothing is drawn.
			img = ImageIO.read(ShopRenderer.class.getResourceAsStream("/items/.png"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		canvas.drawImage(0, 0, img);
	}
}
