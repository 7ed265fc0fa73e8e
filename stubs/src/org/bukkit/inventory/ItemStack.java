// Stand-in for the Bukkit API's ItemStack (stubs/, never packed into Backup.jar).
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
  private final Meta meta = new Meta();

  /** The menu only shows display names, so the material is not kept. */
  public ItemStack(Material type) {}

  public ItemMeta getItemMeta() {
    return meta.copy();
  }

  public boolean setItemMeta(ItemMeta value) {
    // Only the display name is kept; Bukkit stores the whole meta, lore included.
    meta.name = value.getDisplayName();
    return true;
  }

  public void setDurability(short value) {}

  private static final class Meta implements ItemMeta {
    String name;

    public String getDisplayName() {
      return name;
    }

    public void setDisplayName(String value) {
      name = value;
    }

    public void setLore(List<String> lore) {}

    Meta copy() {
      Meta m = new Meta();
      m.name = name;
      return m;
    }
  }
}
