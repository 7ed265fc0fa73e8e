// Stand-in for the Bukkit API's InventoryDragEvent (stubs/, never packed into Backup.jar).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {
  public InventoryDragEvent(HumanEntity who, Inventory inventory) {
    super(who, inventory);
  }
}
