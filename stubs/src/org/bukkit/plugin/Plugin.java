// Stand-in for the Bukkit API's Plugin (stubs/, never packed into Backup.jar).
package org.bukkit.plugin;

public interface Plugin {
  boolean isEnabled();
}
