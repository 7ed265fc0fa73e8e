// Stand-in for the Bukkit API's InventoryClickEvent (stubs/, never packed into Backup.jar).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {
  private final int slot;

  public InventoryClickEvent(HumanEntity who, Inventory inventory, int slot) {
    super(who, inventory);
    this.slot = slot;
  }

  public int getRawSlot() {
    return slot;
  }
}
