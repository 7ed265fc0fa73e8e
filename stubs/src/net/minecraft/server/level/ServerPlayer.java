// Stand-in for Minecraft's ServerPlayer (stubs/, never packed into Backup.jar).
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;

public class ServerPlayer {
  private final CommandSourceStack source;

  public ServerPlayer(String name, int level) {
    source = new CommandSourceStack(this, name, level);
  }

  /**
   * Gives the same instance on every call; Minecraft builds a new one each time.
   */
  public CommandSourceStack createCommandSourceStack() {
    return source;
  }
}
