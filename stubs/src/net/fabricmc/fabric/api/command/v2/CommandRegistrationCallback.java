// Stand-in for the Fabric API's CommandRegistrationCallback (stubs/, never packed into Backup.jar).
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationCallback {
  Event<CommandRegistrationCallback> EVENT =
      new Event<>(all -> (dispatcher, access, environment) -> {
        for (CommandRegistrationCallback c : all) c.register(dispatcher, access, environment);
      });

  void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess, Object environment);
}
