// Stand-in for the Bukkit API's Command (stubs/, never packed into Backup.jar).
package org.bukkit.command;

public abstract class Command {
  private final String name;

  protected Command(String name) {
    this.name = name;
  }
}
