// Stand-in for the Bukkit API's InventoryView (stubs/, never packed into Backup.jar).
package org.bukkit.inventory;

public interface InventoryView {}
