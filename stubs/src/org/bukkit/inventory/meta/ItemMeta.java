// Stand-in for the Bukkit API's ItemMeta (stubs/, never packed into Backup.jar).
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
  String getDisplayName();

  void setDisplayName(String name);

  void setLore(List<String> lore);
}
