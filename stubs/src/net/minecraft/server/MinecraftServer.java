// Stand-in for Minecraft's dedicated server (stubs/, never packed into Backup.jar): runs its tasks
// on one thread until halted; the world is the server directory's "world" folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
  private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
  private final Commands commands = new Commands();
  private final PlayerList players = new PlayerList();
  private volatile boolean running = true;

  public int getPort() {
    // Fixed in this stub; Minecraft returns the port set in the server's configuration.
    return 25565;
  }

  public Path getWorldPath(LevelResource resource) {
    return Paths.get("world").resolve(resource.getId());
  }

  /**
   * Nothing is written in this stub; Minecraft saves the players and every level here.
   */
  public boolean saveEverything(boolean quiet, boolean flush, boolean force) {
    System.out.println("Saving the game");
    return true;
  }

  public void halt(boolean wait) {
    running = false;
    execute(() -> {});
  }

  public Commands getCommands() {
    return commands;
  }

  public PlayerList getPlayerList() {
    return players;
  }

  @Override
  public void execute(Runnable task) {
    tasks.add(task);
  }

  /** The server thread: runs tasks until halted. A failing task is reported and the loop goes on. */
  public void runServer() throws InterruptedException {
    while (running) {
      try {
        tasks.take().run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }
}
