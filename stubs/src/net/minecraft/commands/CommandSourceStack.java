// Stand-in for Minecraft's CommandSourceStack (stubs/, never packed into Backup.jar): the console
// or a player, with an operator level; what it is sent is printed.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
  private final ServerPlayer player;
  private final String name;
  private final int level;

  public CommandSourceStack(ServerPlayer player, String name, int level) {
    this.player = player;
    this.name = name;
    this.level = level;
  }

  public boolean hasPermission(int required) {
    return level >= required;
  }

  public ServerPlayer getPlayer() {
    return player;
  }

  /**
   * The broadcast flag is ignored in this stub; in Minecraft, true also relays the message to
   * other operators.
   */
  public void sendSuccess(Supplier<Component> message, boolean broadcast) {
    sendSystemMessage(message.get());
  }

  public void sendFailure(Component message) {
    sendSystemMessage(message);
  }

  public void sendSystemMessage(Component message) {
    System.out.println((player == null ? "" : name + "> ") + message.getString());
  }
}
