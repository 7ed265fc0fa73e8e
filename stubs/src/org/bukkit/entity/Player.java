// Stand-in for the Bukkit API's Player and its Spigot part (stubs/, never packed into Backup.jar).
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity {
  boolean performCommand(String command);

  Spigot spigot();

  class Spigot {
    public void sendMessage(BaseComponent component) {
      throw new UnsupportedOperationException();
    }
  }
}
