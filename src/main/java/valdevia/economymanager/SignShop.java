/*
 * Runs wall-sign shops by reacting to player and block events, reading each sign's type and
 * contents through EconomyManager's sign helpers. Right-clicking a BUY sign gives its item to the
 * player and moves the price from the player to the owner. Right-clicking a SELL sign moves the
 * player's items into stock and pays the player from the owner's account. Left-clicks let the
 * owner restock a BUY sign from the held stack or withdraw SELL stock, and a player toggled
 * through addToList removes a sign and drops its stock. Shop signs, and blocks for which
 * getSignAttached finds a shop sign, are kept from breaking and explosions.
 */
package valdevia.economymanager;

import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SignShop implements Listener{

	/**
	 * Static and set by the constructor, so a SignShop must exist before addToList or any handler
	 * logs through it.
	 */
	private static EconomyManager plugin;

	public SignShop(EconomyManager plugin){
		SignShop.plugin = plugin;
	}

	@EventHandler
	public void onSignClick(PlayerInteractEvent evt){
		try{
			if (evt.getAction().equals(Action.RIGHT_CLICK_BLOCK)){
				if (evt.getClickedBlock().getType() == Material.WALL_SIGN){
					Sign s = (Sign) evt.getClickedBlock().getState();
					switch (EconomyManager.signShopGetType(s)){
					case BUY:{
						// The info array is read here as item at index 0, stock at 1, price at 2
						// and owner name at 3.
						Object[] val = EconomyManager.signShopGetInfo(s);
						Inventory inv = evt.getPlayer().getInventory();
						String name = evt.getPlayer().getName();
						ItemStack is = (ItemStack) val[0];
						// Each value is parsed from its string form, so a non-numeric value throws
						// and is handled by the catch at the end.
						int stock = Integer.valueOf(String.valueOf(val[1]));
						Double price = Double.valueOf(String.valueOf(val[2]));
						String owner = String.valueOf(val[3]);
						if (!(owner.equalsIgnoreCase(evt.getPlayer().getName()))){
							// Stock must cover one full item stack: with stock 10 and a stack of
							// 16, 10 - 16 = -6, so the sale is refused.
							if (stock - is.getAmount() >= 0){
								if (AccountManager.accountHasAmount(name, evt.getPlayer().getWorld().getName(), price)){
									// addItem returns whatever did not fit, and the loop below
									// drops it at the sign, so the buyer still receives the whole
									// amount.
									HashMap<Integer, ItemStack> res = inv.addItem(is);
									AccountManager.accountWithdrawAmount(name, evt.getPlayer().getWorld().getName(), price);
									AccountManager.accountDepositAmount(owner, evt.getPlayer().getWorld().getName(), price);
									EconomyManager.signShopRemoveStock(s, is.getAmount());
									for (ItemStack iss : res.values()){
										evt.getPlayer().getWorld().dropItemNaturally(evt.getClickedBlock().getLocation(), iss);
									}
									evt.getPlayer().updateInventory();
									evt.getPlayer().sendMessage("You bought " + is.getType() + "x" + is.getAmount() + " for " + EconomyManager.format(price));
								} else{
									evt.getPlayer().sendMessage("You don't have enough funds");
								}
							} else{
								evt.getPlayer().sendMessage("Out of stock");
							}
						} else{
							evt.getPlayer().sendMessage("You can't buy from yourself");
						}
						// Cancelling on every BUY outcome keeps the click from also doing its
						// normal sign interaction.
						evt.setCancelled(true);
						break;
					}
					case SELL:{
						Object[] val = EconomyManager.signShopGetInfo(s);
						Inventory inv = evt.getPlayer().getInventory();
						String name = evt.getPlayer().getName();
						ItemStack is = (ItemStack) val[0];
						Double price = Double.valueOf(String.valueOf(val[2]));
						String owner = String.valueOf(val[3]);
						// The player's items go to the shop's stock and the owner pays the price.
						if (!(owner.equalsIgnoreCase(evt.getPlayer().getName()))){
							// The player must hold at least the shop's stack size of a matching
							// item before the owner's balance is checked.
							if (inv.containsAtLeast(is, is.getAmount())){
								if (AccountManager.accountHasAmount(owner, evt.getPlayer().getWorld().getName(), price)){
									inv.removeItem(is);
									AccountManager.accountWithdrawAmount(owner, evt.getPlayer().getWorld().getName(), price);
									AccountManager.accountDepositAmount(name, evt.getPlayer().getWorld().getName(), price);
									EconomyManager.signShopAddStock(s, is.getAmount());
									evt.getPlayer().updateInventory();
									evt.getPlayer().sendMessage("You sold " + is.getType() + "x" + is.getAmount() + " for " + EconomyManager.format(price));
								} else{
									evt.getPlayer().sendMessage("The shop doesn't have enough funds");
								}
							} else{
								evt.getPlayer().sendMessage("You don't have enough items");
							}
						} else{
							evt.getPlayer().sendMessage("You can't sell to yourself");
						}
						evt.setCancelled(true);
						break;
					}
					default:{
						break;
					}
				}}
			} else if (evt.getAction().equals(Action.LEFT_CLICK_BLOCK)){
				// A player toggled by addToList removes a shop with this left-click instead of
				// restocking or withdrawing.
				if (toggledNames.containsKey(evt.getPlayer().getName())){
					Block b = evt.getClickedBlock();
					if (b.getType() == Material.WALL_SIGN){
						Sign s = (Sign) b.getState();
						SignType st = EconomyManager.signShopGetType(s);
						if (st != SignType.NONE){
							Object[] o = EconomyManager.signShopGetInfo(s);
							String owner = String.valueOf(o[3]);
							// Here the owner name must match exactly, unless the player is an
							// operator.
							if (owner.equals(evt.getPlayer().getName()) || evt.getPlayer().isOp()){
								// The name is cleared at once, so each toggle removes at most one
								// sign.
								toggledNames.remove(evt.getPlayer().getName());
								ItemStack is = (ItemStack) o[0];
								// The dropped stack is set to the sign's whole stored stock.
								is.setAmount(Integer.valueOf(String.valueOf(o[1])));
								evt.getPlayer().getWorld().dropItemNaturally(s.getLocation(), is);
								b.breakNaturally();
							}
						}
					}
				} else{
					if (evt.getClickedBlock().getType() == Material.WALL_SIGN){
						Sign s = (Sign) evt.getClickedBlock().getState();
						SignType st = EconomyManager.signShopGetType(s);
						if (st.equals(SignType.BUY)){
							Object[] o = EconomyManager.signShopGetInfo(s);
							// Restocking needs the owner to hold an item of the same type and
							// durability. The entire held stack is added to stock and the hand is
							// emptied.
							if (String.valueOf(o[3]).equalsIgnoreCase(evt.getPlayer().getName()) && evt.getPlayer().getItemInHand().getType().equals(((ItemStack) o[0]).getType())
									&& evt.getPlayer().getItemInHand().getDurability() == ((ItemStack) o[0]).getDurability()){
								EconomyManager.signShopAddStock(s, evt.getPlayer().getItemInHand().getAmount());
								evt.getPlayer().setItemInHand(null);
								evt.setCancelled(true);
							}
						} else if (st.equals(SignType.SELL)){
							Object[] o = EconomyManager.signShopGetInfo(s);
							if (String.valueOf(o[3]).equalsIgnoreCase(evt.getPlayer().getName())){
								int stock = Integer.valueOf(String.valueOf(o[1]));
								// Stock above 64 is paid out one stack at a time: with 150 in
								// stock, clicks withdraw 64, 64, then the remaining 22.
								if (stock > 64){
									EconomyManager.signShopRemoveStock(s, 64);
									ItemStack is = (ItemStack) o[0];
									is.setAmount(64);
									HashMap<Integer, ItemStack> res = evt.getPlayer().getInventory().addItem(is);
									for (ItemStack iss : res.values()){
										evt.getPlayer().getWorld().dropItemNaturally(evt.getClickedBlock().getLocation(), iss);
									}
									return;
								}
								// With stock at or below 64, everything is withdrawn at once. That
								// includes a stock of 0.
								EconomyManager.signShopRemoveStock(s, stock);
								ItemStack is = (ItemStack) o[0];
								is.setAmount(stock);
								HashMap<Integer, ItemStack> res = evt.getPlayer().getInventory().addItem(is);
								for (ItemStack iss : res.values()){
									evt.getPlayer().getWorld().dropItemNaturally(evt.getClickedBlock().getLocation(), iss);
								}
								evt.setCancelled(true);
								return;
							}
						}
					}
				}
			}
		} catch (Exception e){
			// Any failure in the handler is written by saveLog and reported as a generic log
			// message.
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
		}
	}

	@EventHandler
	public void onSignChange(SignChangeEvent evt){
		try{
			// The first line must read BUY, a separator, then a number starting at index 4. For
			// example, "BUY 5" gives substring(4) = "5".
			if (evt.getLine(0).toUpperCase().startsWith("BUY") && (EconomyManager.isDouble(evt.getLine(0).substring(4)))){
				// The item name on the second line must resolve through getItemStack. After digits
				// and dots are stripped from the third line, only the emblem may remain. If the
				// first line passes but these checks fail, the sign is left as typed.
				if (EconomyManager.getItemStack(evt.getLine(1).toUpperCase()) != null && EconomyManager.isDouble(evt.getLine(2).replace(EconomyManager.getEmblem(), "")) && evt.getLine(2).replaceAll("[0-9.]","").equals(EconomyManager.getEmblem())){
					// Rewrites the first line as "Buy <number>-0" and writes the creator's name on
					// the fourth line.
					evt.setLine(0, "Buy " + evt.getLine(0).substring(4) + "-0");
					evt.setLine(3, evt.getPlayer().getName());
					evt.getPlayer().sendMessage("Buy shop created.");
				}
			} else if(evt.getLine(0).toUpperCase().startsWith("BUY")
					|| evt.getLine(0).toUpperCase().startsWith("SELL")
					|| evt.getLine(0).toUpperCase().startsWith("XP")
					|| evt.getLine(0).toUpperCase().startsWith("REPAIR")
					|| evt.getLine(0).toUpperCase().startsWith("TRADE")
					|| evt.getLine(0).toUpperCase().startsWith("ENCHANT")){
				// Any other sign whose first line starts with a shop keyword is rejected and
				// broken.
				evt.getPlayer().sendMessage("Incorrect sign syntax");
				evt.getBlock().breakNaturally();
			}
		} catch (Exception e){
			// A first line too short for substring(4), such as "BUY", throws this exception and is
			// ignored without logging.
			if (!(e instanceof StringIndexOutOfBoundsException)){
				EconomyManager.saveLog(e);
				plugin.getLogger().info(EconomyManager.getErrorMessage());
			}
		}
	}
	
	@EventHandler
	public void onSignBreak(BlockBreakEvent evt){
		try{
			if (evt.getBlock().getType() == Material.WALL_SIGN){
				Sign s = (Sign) evt.getBlock().getState();
				// Cancelling the break keeps any shop sign standing, whoever breaks it.
				if (EconomyManager.signShopGetType(s) != SignType.NONE){
					evt.setCancelled(true);
				}
			} else if (EconomyManager.getSignAttached(evt.getBlock()) != null){
				Sign s = EconomyManager.getSignAttached(evt.getBlock());
				if (EconomyManager.signShopGetType(s) != SignType.NONE){
					evt.setCancelled(true);
				}
			}
		} catch (Exception e){
			EconomyManager.saveLog(e);
			plugin.getLogger().info(EconomyManager.getErrorMessage());
		}
	}
	
	@EventHandler
	public void onEntityExplode(EntityExplodeEvent evt){
		// Removing a block from the explosion's list spares it, so shop signs and blocks bearing
		// them survive.
		for (Iterator<Block> it = evt.blockList().iterator(); it.hasNext();){
			Block block = it.next();
			Sign s = EconomyManager.getSignAttached(block);
			if (s != null){
				SignType ss = EconomyManager.signShopGetType(s);
				if (ss != SignType.NONE){
					it.remove();
				}
			} else if (block.getType() == Material.WALL_SIGN){
				SignType ss = EconomyManager.signShopGetType((Sign) block.getState());
				if (ss != SignType.NONE){
					it.remove();
				}
			}
		}
	}
	/**
	 * Holds the names of players toggled into sign-removal mode, keyed and valued by the same
	 * name.
	 */
	private static HashMap<String, String> toggledNames = new HashMap<String, String>();
	
	/**
	 * Toggles a name and logs it. Returns true when the name was added and false when it was
	 * removed.
	 */
	protected static boolean addToList(String name){
		plugin.getLogger().info(name);
		if (toggledNames.containsKey(name)){
			toggledNames.remove(name);
			return false;
		}
		toggledNames.put(name, name);
		return true;
	}
}
