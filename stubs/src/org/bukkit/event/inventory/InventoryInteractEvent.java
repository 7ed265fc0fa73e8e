// Stand-in for the Bukkit API's InventoryInteractEvent (stubs/, never packed into Backup.jar).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryInteractEvent extends InventoryEvent {
  private final HumanEntity who;
  private boolean cancelled;

  public InventoryInteractEvent(HumanEntity who, Inventory inventory) {
    super(inventory);
    this.who = who;
  }

  public HumanEntity getWhoClicked() {
    return who;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean value) {
    cancelled = value;
  }
}
