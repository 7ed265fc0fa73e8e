// Stand-in for the Bukkit API (stubs/, never packed into Backup.jar): static access to the server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
  private static Server server;

  public static void setServer(Server value) {
    // A second call replaces the server in this stub; Bukkit throws UnsupportedOperationException
    // instead.
    server = value;
  }

  public static List<World> getWorlds() {
    return server.getWorlds();
  }

  public static void savePlayers() {
    server.savePlayers();
  }

  public static Collection<? extends Player> getOnlinePlayers() {
    return server.getOnlinePlayers();
  }

  public static boolean dispatchCommand(CommandSender sender, String line) {
    return server.dispatchCommand(sender, line);
  }

  public static ConsoleCommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static void shutdown() {
    server.shutdown();
  }

  public static Inventory createInventory(InventoryHolder owner, int size, String title) {
    return server.createInventory(owner, size, title);
  }
}
