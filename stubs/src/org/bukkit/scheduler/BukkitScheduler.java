// Stand-in for the Bukkit API's BukkitScheduler (stubs/, never packed into Backup.jar).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
  BukkitTask runTask(Plugin plugin, Runnable task);
}
