package fr.valrirex.backup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bridges Engine to the Bukkit or Folia server. All world and player access is handed to a server
 * scheduler.
 */
public final class BukkitBackup extends JavaPlugin implements Listener, Engine.Game {
  private Engine engine;
  private boolean folia;
  private final Set<World> paused = new HashSet<>();
  private final Map<UUID, Inventory> menus = new ConcurrentHashMap<>();

  @Override
  public void onEnable() {
    try {
      try {
        // Folia is detected only by the presence of this class.
        Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
        folia = true;
      } catch (ClassNotFoundException ignored) {
      }
      engine =
          new Engine(
              new Settings(Paths.get("."), getDataFolder().toPath()),
              this,
              getServer().getPort(),
              getLogger());
      getServer().getPluginManager().registerEvents(this, this);
    } catch (Exception e) {
      getLogger().severe("Backup could not start: " + Engine.message(e));
      getServer().getPluginManager().disablePlugin(this);
    }
  }

  @Override
  public void onDisable() {
    if (engine != null) engine.close();
    restoreAutoSave();
    menus.clear();
  }

  /**
   * Does nothing once the plugin is disabled. A global() call made then waits its full 45 seconds
   * and times out.
   */
  private void schedule(Player player, Runnable action) {
    if (!isEnabled()) return;
    if (!folia) {
      getServer().getScheduler().runTask(this, action);
      return;
    }
    try {
      if (player == null) {
        // Folia schedulers are reached by reflection so this compiles against the plain Bukkit
        // API.
        Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
        Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler")
            .getMethod("execute", Plugin.class, Runnable.class)
            .invoke(scheduler, this, action);
      } else {
        Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
        // A null retired callback means nothing runs if the player is gone before the 1-tick delay
        // passes.
        Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler")
            .getMethod(
                "execute", Plugin.class, Runnable.class, Runnable.class, long.class)
            .invoke(scheduler, this, action, null, 1L);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Folia scheduling failed.", e);
    }
  }

  /**
   * Blocks the caller for up to 45 seconds. On non-Folia, calling this from the main thread waits
   * on itself until it times out.
   */
  private <T> T global(Callable<T> task) throws Exception {
    FutureTask<T> f = new FutureTask<>(task);
    schedule(null, f);
    return f.get(45, TimeUnit.SECONDS);
  }

  @Override
  public Collection<Path> worlds() throws Exception {
    return global(
        () -> {
          List<Path> roots = new ArrayList<>();
          for (World w : Bukkit.getWorlds()) roots.add(w.getWorldFolder().toPath());
          return roots;
        });
  }

  @Override
  public void flush() throws Exception {
    // On Folia nothing is saved here and autosave is left untouched.
    if (!folia)
      global(
          () -> {
            Bukkit.savePlayers();
            for (World w : Bukkit.getWorlds()) {
              w.save();
              // Only worlds that had autosave on are recorded. This keeps restoreAutoSave from
              // enabling autosave a world never had.
              if (w.isAutoSave()) {
                w.setAutoSave(false);
                paused.add(w);
              }
            }
            return null;
          });
  }

  private void restoreAutoSave() {
    for (World w : paused) w.setAutoSave(true);
    paused.clear();
  }

  @Override
  public void resumeSaves() throws Exception {
    // When disabled, the task would never run; onDisable restores autosave directly instead.
    if (!folia && isEnabled())
      global(
          () -> {
            restoreAutoSave();
            return null;
          });
  }

  /**
   * Kept in its own class so the BungeeCord chat classes load only on first use. If they are
   * absent, action catches the LinkageError.
   */
  private static final class SpigotChat {
    static void send(Player p, String label, String value, boolean url) {
      TextComponent t = new TextComponent(label);
      t.setColor(ChatColor.AQUA);
      t.setClickEvent(
          new ClickEvent(
              url ? ClickEvent.Action.OPEN_URL : ClickEvent.Action.RUN_COMMAND, value));
      p.spigot().sendMessage(t);
    }
  }

  private void action(Player p, String label, String value, boolean url) {
    try {
      SpigotChat.send(p, label, value, url);
    } catch (LinkageError | UnsupportedOperationException e) {
      // The fallback emits both click-event key spellings, so whichever one tellraw accepts is
      // present.
      String type = url ? "open_url" : "run_command";
      String json =
          Api.object(
                  "text", label,
                  "color", "aqua",
                  "clickEvent", Api.object("action", type, "value", value),
                  "click_event", Api.object("action", type, url ? "url" : "command", value))
              .toString();
      schedule(
          null,
          () ->
              Bukkit.dispatchCommand(
                  Bukkit.getConsoleSender(), "minecraft:tellraw " + p.getUniqueId() + " " + json));
    }
  }

  @Override
  public void stopForRestore() {
    schedule(null, Bukkit::shutdown);
  }

  @Override
  public void warnAdmins() {
    schedule(
        null,
        () -> {
          // Each player's message is scheduled on that player's own scheduler, and the link state
          // is read at delivery.
          for (Player p : Bukkit.getOnlinePlayers())
            schedule(
                p,
                () -> {
                  if (p.hasPermission("backup.admin") && engine != null && !engine.isLinked())
                    action(
                        p,
                        "[Backup] This server is not backed up. Run /bk panel to link an account. [Link server]",
                        "/bk panel",
                        false);
                });
        });
  }

  private void reply(CommandSender sender, String text) {
    Player p = sender instanceof Player ? (Player) sender : null;
    schedule(
        p,
        () -> {
          // Permission is checked again when the message is delivered, not only when it was
          // queued.
          if (!sender.hasPermission("backup.admin")) return;
          if (p != null && (text.startsWith("https://") || text.startsWith("http://")))
            action(p, "[Backup] Open server panel", text, true);
          else sender.sendMessage("[Backup] " + text);
        });
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Senders without permission are ignored silently. Returning true suppresses Bukkit's usage
    // message.
    if (!sender.hasPermission("backup.admin")) return true;
    if (args.length == 0 && sender instanceof Player) {
      open((Player) sender);
      return true;
    }
    // Console with no arguments falls back to status.
    String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
    Consumer<String> result = t -> reply(sender, t);
    if (sub.equals("panel") && args.length == 1) engine.panel(result);
    else if (sub.equals("confirm") && args.length == 2) engine.confirm(args[1], result);
    else if (sub.equals("now") && args.length == 1) engine.now(result);
    else if (sub.equals("status") && args.length <= 1)
      sender.sendMessage("[Backup] " + engine.status() + " | /bk panel · /bk now");
    else sender.sendMessage("Usage: /bk [panel|confirm <code>|now|status]");
    return true;
  }

  @Override
  public List<String> onTabComplete(CommandSender s, Command c, String label, String[] args) {
    List<String> out = new ArrayList<>();
    if (s.hasPermission("backup.admin") && args.length == 1)
      for (String v : Arrays.asList("panel", "confirm", "now", "status"))
        if (v.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(v);
    return out;
  }

  private ItemStack item(Material m, String text, String... lore) {
    ItemStack i = new ItemStack(m);
    ItemMeta meta = i.getItemMeta();
    meta.setDisplayName(text);
    meta.setLore(Arrays.asList(lore));
    i.setItemMeta(meta);
    return i;
  }

  private void open(Player p) {
    // 27 slots make three rows, so slots 11, 13 and 15 sit in the middle row.
    Inventory inv =
        Bukkit.createInventory(null, 27, "§0\u0299\u1d00\u1d04\u1d0b\u1d1c\u1d18");
    Material pane = Material.matchMaterial("BLACK_STAINED_GLASS_PANE");
    ItemStack fill = item(pane != null ? pane : Material.matchMaterial("STAINED_GLASS_PANE"), " ");
    // Without the newer material name, the legacy pane's durability selects its colour variant.
    if (pane == null) fill.setDurability((short) 15);
    for (int i = 0; i < 27; i++) inv.setItem(i, fill);
    inv.setItem(
        11,
        item(
            Material.ENDER_CHEST,
            "§b\u1d18\u1d00\u0274\u1d07\u029f",
            "§7Link a server or browse archives."));
    // Older servers name the clock WATCH, so it is looked up by name like the pane.
    Material clock = Material.matchMaterial("CLOCK");
    inv.setItem(
        13,
        item(
            clock != null ? clock : Material.matchMaterial("WATCH"),
            "§f\ua731\u1d1b\u1d00\u1d1b\u1d1c\ua731",
            "§7" + engine.status()));
    inv.setItem(
        15, item(Material.CHEST, "§a\u0299\u1d00\u1d04\u1d0b \u1d1c\u1d18 \u0274\u1d0f\u1d21", "§7Create a manual backup."));
    p.openInventory(inv);
    // The exact Inventory instance is stored, and clicks are matched against it by identity.
    menus.put(p.getUniqueId(), inv);
  }

  @EventHandler
  public void clicked(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player)) return;
    Player p = (Player) e.getWhoClicked();
    if (menus.get(p.getUniqueId()) != e.getInventory()) return;
    e.setCancelled(true);
    if (!p.hasPermission("backup.admin")) return;
    // Raw slots 27 and up belong to the player's own inventory, so they never match 11 or 15.
    int slot = e.getRawSlot();
    if (slot == 11 || slot == 15)
      schedule(
          p,
          () -> {
            p.closeInventory();
            // Runs through the command so onCommand's permission check and dispatch apply.
            p.performCommand(slot == 11 ? "bk panel" : "bk now");
          });
  }

  @EventHandler
  public void dragged(InventoryDragEvent e) {
    if (menus.get(e.getWhoClicked().getUniqueId()) == e.getInventory()) e.setCancelled(true);
  }

  @EventHandler
  public void closed(InventoryCloseEvent e) {
    // Removes only if the mapping still points to this inventory. Closing an older menu then keeps
    // a newer one registered.
    menus.remove(e.getPlayer().getUniqueId(), e.getInventory());
  }
}
