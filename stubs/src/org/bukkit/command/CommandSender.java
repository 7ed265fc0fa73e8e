// Stand-in for the Bukkit API's CommandSender (stubs/, never packed into Backup.jar).
package org.bukkit.command;

public interface CommandSender {
  boolean hasPermission(String name);

  void sendMessage(String message);
}
