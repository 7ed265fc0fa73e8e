// Stand-in for the Bukkit API's InventoryEvent (stubs/, never packed into Backup.jar).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public class InventoryEvent {
  private final Inventory inventory;

  public InventoryEvent(Inventory inventory) {
    this.inventory = inventory;
  }

  public Inventory getInventory() {
    return inventory;
  }
}
