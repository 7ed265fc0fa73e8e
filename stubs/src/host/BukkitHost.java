// Stand-in for a Bukkit server (stubs/, never packed into Backup.jar): enables the plugin that
// plugin.yml on the class path names and does for it what a server does, on one server thread,
// driven from console lines. A line "op <line>" is typed by the online operator player, who can
// also "op click <slot>", "op drag" and "op close" in the inventory they have open; "tab <line>"
// asks for completions; "stop" ends the server. The worlds are the folders holding a level.dat.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class BukkitHost implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
  private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
  private final List<Listener> listeners = new ArrayList<>();
  private final List<World> worlds = new ArrayList<>();
  private final Map<String, Command> commands = new TreeMap<>();
  private final Op op = new Op();
  private final String name;
  private final JavaPlugin plugin;

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
    new BukkitHost().run();
  }

  @SuppressWarnings("unchecked")
  private BukkitHost() throws Exception {
    Map<String, Object> description;
    try (InputStream in = ClassLoader.getSystemResourceAsStream("plugin.yml")) {
      description = new Yaml().load(in);
    }
    name = (String) description.get("name");
    for (Map.Entry<String, Map<String, Object>> c :
        ((Map<String, Map<String, Object>>) description.get("commands")).entrySet()) {
      Command command = new Command(c.getKey()) {};
      commands.put(c.getKey(), command);
      for (Object alias : (List<Object>) c.getValue().getOrDefault("aliases", Collections.emptyList()))
        commands.put(alias.toString(), command);
    }
    try (DirectoryStream<Path> folders = Files.newDirectoryStream(Paths.get("."))) {
      for (Path folder : folders)
        if (Files.isRegularFile(folder.resolve("level.dat"))) worlds.add(new Level(folder.getFileName().toString()));
    }
    Bukkit.setServer(this);
    plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.init(this, new File("plugins", name), Logger.getLogger(name));
  }

  private void run() throws InterruptedException {
    Thread reader = new Thread(() -> {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
          String typed = line.trim();
          tasks.add(() -> console(typed));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, "Console");
    reader.setDaemon(true);
    reader.start();
    System.out.println("Enabling " + name);
    plugin.setEnabled(true);
    System.out.println("Done. Type stop to stop.");
    while (true) {
      try {
        tasks.take().run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  private void console(String line) {
    CommandSender sender = line.startsWith("op ") ? op : this;
    String typed = sender == op ? line.substring(3).trim() : line;
    if (typed.startsWith("/")) typed = typed.substring(1);
    String[] words = typed.split(" ", -1);
    if (words[0].equals("click") && words.length == 2) op.interact(new InventoryClickEvent(op, op.open, Integer.parseInt(words[1])));
    else if (typed.equals("drag")) op.interact(new InventoryDragEvent(op, op.open));
    else if (typed.equals("close")) op.closeInventory();
    else if (words[0].equals("tab") && words.length > 1 && commands.containsKey(words[1]))
      sender.sendMessage("Tab: " + plugin.onTabComplete(sender, commands.get(words[1]), words[1],
          Arrays.copyOfRange(words, 2, words.length)));
    else dispatchCommand(sender, typed);
  }

  private void call(Object event) {
    for (Listener listener : listeners)
      for (Method m : listener.getClass().getMethods())
        if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event))
          try {
            m.invoke(listener, event);
          } catch (ReflectiveOperationException e) {
            e.printStackTrace();
          }
  }

  @Override
  public boolean dispatchCommand(CommandSender sender, String line) {
    String[] words = line.trim().split(" +");
    Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
    if (words[0].equals("stop")) shutdown();
    else if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
    else if (!plugin.isEnabled()) sender.sendMessage("Cannot execute command '" + words[0] + "': " + name + " is disabled.");
    else return plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    return false;
  }

  @Override
  public int getPort() {
    return 25565;
  }

  @Override
  public PluginManager getPluginManager() {
    return this;
  }

  @Override
  public BukkitScheduler getScheduler() {
    return this;
  }

  @Override
  public List<World> getWorlds() {
    return worlds;
  }

  @Override
  public void savePlayers() {}

  @Override
  public Collection<? extends Player> getOnlinePlayers() {
    return Collections.singletonList(op);
  }

  @Override
  public ConsoleCommandSender getConsoleSender() {
    return this;
  }

  @Override
  public void shutdown() {
    System.out.println("Stopping the server");
    disablePlugin(plugin);
    System.exit(0);
  }

  @Override
  public Inventory createInventory(InventoryHolder owner, int size, String title) {
    return new Menu(title, size);
  }

  @Override
  public void registerEvents(Listener listener, Plugin owner) {
    listeners.add(listener);
  }

  @Override
  public void disablePlugin(Plugin target) {
    if (!target.isEnabled()) return;
    System.out.println("Disabling " + name);
    ((JavaPlugin) target).setEnabled(false);
  }

  @Override
  public BukkitTask runTask(Plugin owner, Runnable task) {
    tasks.add(task);
    return null;
  }

  @Override
  public boolean hasPermission(String permission) {
    return true;
  }

  @Override
  public void sendMessage(String message) {
    System.out.println(message);
  }

  private static final class Level implements World {
    private final String folder;
    private boolean autoSave = true;

    Level(String folder) {
      this.folder = folder;
    }

    @Override
    public File getWorldFolder() {
      return new File(folder);
    }

    @Override
    public void save() {
      System.out.println("Saved world " + folder);
    }

    @Override
    public boolean isAutoSave() {
      return autoSave;
    }

    @Override
    public void setAutoSave(boolean value) {
      autoSave = value;
      System.out.println("World " + folder + ": autosave " + (value ? "on" : "off"));
    }
  }

  private static final class Menu implements Inventory {
    private final String title;
    private final ItemStack[] items;

    Menu(String title, int size) {
      this.title = title;
      items = new ItemStack[size];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
      items[slot] = item;
    }

    @Override
    public String toString() {
      StringBuilder text = new StringBuilder(title.replaceAll("§.", ""));
      for (int i = 0; i < items.length; i++) {
        String label = items[i] == null ? "" : items[i].getItemMeta().getDisplayName().replaceAll("§.", "");
        if (!label.trim().isEmpty()) text.append(" | ").append(i).append(' ').append(label);
      }
      return text.toString();
    }
  }

  /** The online operator player. */
  private final class Op implements Player {
    private final UUID id = UUID.nameUUIDFromBytes("op".getBytes(StandardCharsets.UTF_8));
    private Menu open;

    @Override
    public UUID getUniqueId() {
      return id;
    }

    @Override
    public boolean hasPermission(String permission) {
      return true;
    }

    @Override
    public void sendMessage(String message) {
      System.out.println("op> " + message);
    }

    @Override
    public boolean performCommand(String command) {
      return dispatchCommand(this, command);
    }

    @Override
    public Spigot spigot() {
      return new Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
          ClickEvent click = component.getClickEvent();
          Op.this.sendMessage(component.toPlainText() + (click == null ? ""
              : " {" + click.getAction().name().toLowerCase(Locale.ROOT) + ": " + click.getValue() + "}"));
        }
      };
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
      closeInventory();
      open = (Menu) inventory;
      sendMessage("opened " + open);
      return null;
    }

    @Override
    public void closeInventory() {
      if (open == null) return;
      Menu menu = open;
      open = null;
      call(new InventoryCloseEvent(this, menu));
      sendMessage("closed " + menu.title.replaceAll("§.", ""));
    }

    void interact(InventoryInteractEvent event) {
      if (open == null) {
        sendMessage("no inventory open");
        return;
      }
      call(event);
      sendMessage((event instanceof InventoryClickEvent ? "click " + ((InventoryClickEvent) event).getRawSlot() : "drag")
          + (event.isCancelled() ? " cancelled" : " allowed"));
    }
  }
}
