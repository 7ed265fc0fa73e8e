// Stand-in for the Bukkit API's BukkitTask (stubs/, never packed into Backup.jar).
package org.bukkit.scheduler;

public interface BukkitTask {}
