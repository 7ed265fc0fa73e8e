// Stand-in for the Bukkit API's Command (stubs/, never packed into Backup.jar).
package org.bukkit.command;

public abstract class Command {
  /** The name is what plugin.yml declares; nothing here reads it back. */
  protected Command(String name) {}
}
