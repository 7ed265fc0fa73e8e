// Stand-in for the Bukkit API's Inventory (stubs/, never packed into Backup.jar).
package org.bukkit.inventory;

public interface Inventory {
  void setItem(int slot, ItemStack item);
}
