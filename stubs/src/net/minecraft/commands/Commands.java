// Stand-in for Minecraft's Commands (stubs/, never packed into Backup.jar).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
  private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

  public CommandDispatcher<CommandSourceStack> getDispatcher() {
    return dispatcher;
  }

  public void performPrefixedCommand(CommandSourceStack source, String command) {
    try {
      dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
    } catch (CommandSyntaxException e) {
      // Only syntax errors are caught here; Minecraft also reports other exceptions as a failed
      // command.
      source.sendFailure(Component.literal(e.getMessage()));
    }
  }
}
