package fr.valrirex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The plugin's jobs, run from Backup.jar's classes on the stand-in Bukkit server and panel. */
class BukkitTest extends HostTest {
  /**
   * This is the status line while the server is unlinked and has no backups. Tests pass it through
   * Pattern.quote because it contains the regex character |.
   */
  static final String STATUS = "[Backup] Unlinked · No backups · /bk panel | /bk panel · /bk now";
  /**
   * Set by restoreQueued from the panel's log, so that a test can queue a second restore of the
   * same snapshot.
   */
  String snapshot;

  /** The panel, and a server whose backup.properties points at it. */
  @Override
  Stand start() throws Exception {
    // The panel has to start first, because url() reads panel.port and the server's settings are
    // written with that URL.
    panel = Stand.panel(dir);
    Stand.server(dir, "plugins/Backup", url());
    return started(Stand.start(dir, "host.BukkitHost"));
  }

  /**
   * Records s as the server that the after-each hook closes. It then blocks until the host prints
   * Done., so that later lines reach a running server.
   */
  private Stand started(Stand s) {
    server = s;
    server.await("Done\\.");
    return server;
  }

  /** Links, backs up, changes the world and queues a restore of the snapshot; returns the job. */
  private String restoreQueued() throws Exception {
    link();
    server.send("bk now");
    // The capture group makes await return only the snapshot id.
    snapshot = panel.await("Stored snapshot (\\S+) of server-1");
    // These edits come after the backup, so a restore is visible: level.dat should return to the
    // text "level" that Stand.server wrote, and new.txt should disappear.
    Files.writeString(dir.resolve("world/level.dat"), "changed");
    Files.writeString(dir.resolve("world/new.txt"), "new");
    panel.send("restore " + snapshot);
    return panel.await("Queued restore job (\\S+) for server-1");
  }

  /** A world of 12 MB that does not compress: two parts, and a second or so to compress. */
  private void bigWorld() throws Exception {
    // The bytes come from a seeded generator, so they are the same on every run, and random data
    // stays close to 12,000,000 bytes once compressed.
    byte[] region = new byte[12_000_000];
    new Random(1).nextBytes(region);
    // Replaces the 70,000-byte zero region that Stand.server wrote.
    Files.write(dir.resolve("world/region/r.0.0.mca"), region);
  }

  @Test
  void enableWritesSettingsAndLogsTheBanner() throws Exception {
    // A null URL writes no backup.properties, so the plugin has to create its own default
    // settings.
    Stand.server(dir, "plugins/Backup", null);
    server = Stand.start(dir, "host.BukkitHost");
    server.await("Backup \\| ");
    server.await("Done\\.");
    // The \: is how Properties files escape the colon in the stored default URL.
    assertTrue(Files.readString(dir.resolve("plugins/Backup/backup.properties")).contains("panel-url=https\\://backup.example"));
    // matches covers the whole file, so the key is exactly 64 lowercase hex characters with no
    // newline.
    assertTrue(Files.readString(dir.resolve("plugins/Backup/server.key")).matches("[0-9a-f]{64}"));
  }

  @Test
  void invalidPanelUrlDisablesThePlugin() throws Exception {
    // A plain-http origin that is not loopback is refused, as RulesTest also checks.
    Stand.server(dir, "plugins/Backup", "http://panel.example");
    server = Stand.start(dir, "host.BukkitHost");
    server.await("Backup could not start: Invalid panel origin\\.");
    server.await("Disabling Backup");
    server.send("bk");
    server.await("Cannot execute command 'bk': Backup is disabled\\.");
  }

  @Test
  void statusAndTheConsolesBareCommand() throws Exception {
    // Three lines are sent at once. "bk status" and "backup" both print STATUS, hence the two
    // awaits. The unknown "bk what" prints the usage.
    start().send("bk status", "backup", "bk what");
    server.await(Pattern.quote(STATUS));
    server.await(Pattern.quote(STATUS));
    server.await(Pattern.quote("Usage: /bk [panel|confirm <code>|now|status]"));
  }

  @Test
  void panelGivesTheLinkUrlThenThePanelUrl() throws Exception {
    start().send("bk panel");
    // Before linking, bk panel gives a link URL; the captured ticket must match the one the panel
    // logs next to its 8-digit code.
    String ticket = server.await(Pattern.quote("[Backup] " + url() + "/#link=") + "(\\S+)");
    panel.await("Link code \\d{8} for ticket " + ticket);
    link();
    server.send("bk panel");
    // \R requires a line break right after the slash, so no #link= ticket follows once the server
    // is linked.
    server.await(Pattern.quote("[Backup] " + url() + "/") + "\\R");
    // With the panel process gone, the next request fails and the host reports the panel as
    // unavailable.
    panel.close();
    server.send("bk panel");
    server.await(Pattern.quote("[Backup] Panel unavailable: "));
  }

  @Test
  void nowUploadsEveryWorldAndIncludedFolder() throws Exception {
    start().send("bk now");
    server.await(Pattern.quote("[Backup] " + Engine.WARNING));
    bigWorld();
    Files.createDirectories(dir.resolve("world_nether"));
    Files.writeString(dir.resolve("world_nether/level.dat"), "nether");
    Files.createDirectories(dir.resolve("config"));
    Files.writeString(dir.resolve("config/server.cfg"), "x=1");
    // Replaces the settings so that config is included; the restart below makes the host read
    // them.
    Files.writeString(dir.resolve("plugins/Backup/backup.properties"), "panel-url=" + url() + "\ninclude-folders=config\n");
    server.send("stop");
    started(Stand.start(dir, "host.BukkitHost"));
    link();
    server.send("bk now");
    server.await(Pattern.quote("[Backup] Backup requested."));
    // Four files are expected: world/level.dat, world/region/r.0.0.mca, world_nether/level.dat and
    // config/server.cfg. The incompressible 12 MB region gives two parts.
    panel.await("Stored snapshot \\S+ of server-1: kind manual, \\d+ bytes, 4 files \\(4 entries\\), 2 part\\(s\\)");
    server.await(Pattern.quote("Uploading 100% · Done · 2 part(s)."));
  }

  @Test
  void playersMenuRunsPanelAndNowAndCancelsTheRest() throws Exception {
    start().send("op /bk");
    // The menu's slots are 11 for panel, 13 for status and 15 for back up now.
    server.await(Pattern.quote("op> opened ʙᴀᴄᴋᴜᴘ | 11 ᴘᴀɴᴇʟ | 13 ꜱᴛᴀᴛᴜꜱ | 15 ʙᴀᴄᴋ ᴜᴘ ɴᴏᴡ"));
    // Every click and drag is cancelled. Status and drag leave the menu open, while panel closes
    // it and sends the link URL as an open_url button.
    server.send("op click 13", "op drag", "op click 11");
    server.await("op> click 13 cancelled");
    server.await("op> drag cancelled");
    server.await("op> click 11 cancelled");
    server.await("op> closed ʙᴀᴄᴋᴜᴘ");
    server.await(Pattern.quote("op> [Backup] Open server panel {open_url: " + url() + "/#link="));
    server.send("op /bk", "op click 15");
    server.await("op> closed ʙᴀᴄᴋᴜᴘ");
    server.await(Pattern.quote("op> [Backup] " + Engine.WARNING));
    // Once the menu is closed, a click finds no inventory and starts no backup.
    server.send("op /bk", "op close", "op click 15");
    server.await("op> closed ʙᴀᴄᴋᴜᴘ");
    server.await("op> no inventory open");
  }

  @Test
  void tabCompletesSubcommands() throws Exception {
    // "op tab backup N" completes to now, so completion ignores case here. "bk confirm 1" has no
    // completions.
    start().send("tab bk p", "op tab backup N", "tab bk confirm 1");
    server.await(Pattern.quote("Tab: [panel]"));
    server.await(Pattern.quote("op> Tab: [now]"));
    server.await(Pattern.quote("Tab: []"));
  }

  @Test
  void adminsAreRemindedWhileUnlinked() throws Exception {
    // Waits up to 150 seconds instead of the default 60 for the periodic reminder.
    start().await(Pattern.quote("op> [Backup] This server is not backed up. Run /bk panel to link an account. "
        + "[Link server] {run_command: /bk panel}"), 150);
  }

  @Test
  void stopDisablesThePluginAndTurnsAutosaveBackOn() throws Exception {
    start();
    // A large world keeps the backup running long enough for stop to arrive while autosave is
    // still off.
    bigWorld();
    link();
    server.send("bk now");
    server.await("World world: autosave off");
    server.send("stop");
    assertEquals(0, server.exit());
    // rest() covers everything printed after the autosave-off line, including the shutdown.
    assertTrue(server.rest().contains("Disabling Backup"));
    assertTrue(server.rest().contains("World world: autosave on"));
  }

  @Test
  void restoreIsStagedThenAppliedOfflineAndReported() throws Exception {
    start();
    String job = restoreQueued();
    server.await(Pattern.quote("Verified. Waiting for offline startup."));
    panel.await("Job " + job + ": staged");
    server.send("stop");
    assertEquals(0, server.exit());
    // The restore is applied by a separate JVM after the server has exited, in the same server
    // directory.
    Stand apply = Stand.start(dir, "fr.valrirex.backup.Offline", "apply", "plugins/Backup");
    apply.await("Backup: restore applied");
    assertEquals("level", Files.readString(dir.resolve("world/level.dat")));
    assertFalse(Files.exists(dir.resolve("world/new.txt")));
    // The replaced live folder is kept under restores/<job>/previous.
    assertTrue(Files.exists(dir.resolve("plugins/Backup/restores/" + job + "/previous/world/new.txt")));
    // The job is reported as applied only when the host starts again.
    started(Stand.start(dir, "host.BukkitHost"));
    panel.await("Job " + job + ": applied");
  }

  @Test
  void launchStopsTheServerAppliesTheRestoreAndStartsItAgain() throws Exception {
    panel = Stand.panel(dir);
    Stand.server(dir, "plugins/Backup", url());
    // The launcher's arguments are followed by -- and the host's full java command, so the Stand
    // is built from the finished list.
    java.util.List<String> launch = Stand.java("fr.valrirex.backup.Offline", "launch", "plugins/Backup", "--");
    launch.addAll(Stand.java("host.BukkitHost"));
    started(new Stand(dir, launch.toArray(new String[0])));
    String job = restoreQueued();
    server.await(Pattern.quote("Verified. Restarting to restore."));
    // Under the launcher, a verified restore stops the server, applies the restore and starts the
    // server again without any test input.
    server.await("Stopping the server");
    server.await("Backup: restore applied");
    server.await("Done\\.");
    panel.await("Job " + job + ": applied");
    assertEquals("level", Files.readString(dir.resolve("world/level.dat")));
    server.send("stop");
    assertEquals(0, server.exit());
  }

  @Test
  void secondRestoreFailsWhileOneIsStaged() throws Exception {
    start();
    String job = restoreQueued();
    panel.await("Job " + job + ": staged");
    panel.send("restore " + snapshot);
    String second = panel.await("Queued restore job (\\S+)");
    // The second job fails within 30 seconds, and pending.properties still names the first job.
    panel.await("Job " + second + ": failed A restore is already staged\\.", 30);
    assertTrue(Files.readString(dir.resolve("plugins/Backup/pending.properties")).contains("job=" + job));
  }

  @Test
  void serverUnlinkedOnThePanelTurnsUnlinked() throws Exception {
    start();
    link();
    panel.send("unlink server-1");
    panel.await("Unlinked server-1");
    // The server finds out about the unlink when it next contacts the panel, and falls back to the
    // unlinked status.
    server.await("Panel unavailable: This server is not linked\\.", 30);
    server.send("bk status");
    server.await(Pattern.quote(STATUS));
  }
}
