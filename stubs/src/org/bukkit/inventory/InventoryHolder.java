// Stand-in for the Bukkit API's InventoryHolder (stubs/, never packed into Backup.jar).
package org.bukkit.inventory;

public interface InventoryHolder {}
