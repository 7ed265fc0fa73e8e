// Stand-in for the Bukkit API's PluginManager (stubs/, never packed into Backup.jar).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
  void registerEvents(Listener listener, Plugin plugin);

  void disablePlugin(Plugin plugin);
}
