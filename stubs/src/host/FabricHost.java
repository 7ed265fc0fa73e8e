// Stand-in for the Fabric loader and a Minecraft dedicated server (stubs/, never packed into
// Backup.jar): starts the "server" entrypoints of fabric.mod.json on the class path and runs
// console lines through the command dispatcher. A line "op <command>" is typed by an operator
// player, "guest <command>" by a player who is not one; "stop" or "halt" ends the server.
package host;

import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricHost {
  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
    MinecraftServer server = new MinecraftServer();
    ServerPlayer op = new ServerPlayer("op", 4), guest = new ServerPlayer("guest", 0);
    server.getPlayerList().getPlayers().add(op);
    server.getPlayerList().getPlayers().add(guest);
    CommandSourceStack console = new CommandSourceStack(null, "Server", 4);

    JsonObject mod = JsonParser.parseReader(new InputStreamReader(
        ClassLoader.getSystemResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("server"))
      ((DedicatedServerModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
          .onInitializeServer();

    CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
    dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
      c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
      server.halt(false);
      return 1;
    }));
    // tellraw @s <json>: prints the text and the click action the source is sent.
    dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("tellraw").requires(s -> s.hasPermission(2))
        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", word())
            .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("message", greedyString()).executes(c -> {
          JsonObject text = JsonParser.parseString(StringArgumentType.getString(c, "message")).getAsJsonObject();
          JsonObject click = text.getAsJsonObject("clickEvent");
          c.getSource().sendSystemMessage(Component.literal(text.get("text").getAsString() + (click == null ? ""
              : " {" + click.get("action").getAsString() + ": " + click.get("value").getAsString() + "}")));
          return 1;
        }))));
    CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    server.execute(() -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server));
    server.execute(() -> System.out.println("Done. Type stop to stop."));

    Thread reader = new Thread(() -> {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
          String[] words = line.trim().split(" ", 2);
          CommandSourceStack source = words[0].equals("op") ? op.createCommandSourceStack()
              : words[0].equals("guest") ? guest.createCommandSourceStack() : console;
          String command = source == console ? line.trim() : words.length > 1 ? words[1] : "";
          server.execute(() -> {
            if (source == console && command.equals("halt")) server.halt(false);
            else server.getCommands().performPrefixedCommand(source, command);
          });
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, "Console");
    reader.setDaemon(true);
    reader.start();
    server.runServer();
    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    System.out.println("Server stopped");
    System.exit(0);
  }
}
