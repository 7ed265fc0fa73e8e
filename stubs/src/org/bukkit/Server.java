// Stand-in for the Bukkit API's Server (stubs/, never packed into Backup.jar).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  int getPort();

  PluginManager getPluginManager();

  BukkitScheduler getScheduler();

  List<World> getWorlds();

  void savePlayers();

  Collection<? extends Player> getOnlinePlayers();

  boolean dispatchCommand(CommandSender sender, String line);

  ConsoleCommandSender getConsoleSender();

  void shutdown();

  Inventory createInventory(InventoryHolder owner, int size, String title);
}
