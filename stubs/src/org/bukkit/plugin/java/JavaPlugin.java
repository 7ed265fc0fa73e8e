// Stand-in for the Bukkit API's JavaPlugin (stubs/, never packed into Backup.jar): what a plugin is
// given by the server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private File dataFolder;
  private Logger logger;
  private boolean enabled;

  /** Called once by the server that loads the plugin. */
  public final void init(Server server, File dataFolder, Logger logger) {
    this.server = server;
    this.dataFolder = dataFolder;
    this.logger = logger;
  }

  public final Server getServer() {
    return server;
  }

  public final File getDataFolder() {
    return dataFolder;
  }

  public Logger getLogger() {
    return logger;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean value) {
    if (enabled == value) return;
    enabled = value;
    if (value) onEnable();
    else onDisable();
  }

  public void onEnable() {}

  public void onDisable() {}

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    // Bukkit returns null here, so the server suggests online player names; this stub gives an
    // empty list.
    return Collections.emptyList();
  }
}
