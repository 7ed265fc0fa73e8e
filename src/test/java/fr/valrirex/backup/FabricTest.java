/*
 * Runs the same kind of jobs on the Fabric host, whose data folder is config/backup. The tests
 * check the shape of its chat output, operator-only access, linking, a one-part backup, reminders
 * and shutdown.
 */
package fr.valrirex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The mod's jobs, run from Backup.jar's classes on the stand-in Fabric server and panel. */
class FabricTest extends HostTest {
  /**
   * Unlike the Bukkit status, this one has no [Backup] prefix and no command hints.
   */
  static final String STATUS = "Unlinked · No backups · /bk panel";

  @Override
  Stand start() throws Exception {
    panel = Stand.panel(dir);
    Stand.server(dir, "config/backup", url());
    server = Stand.start(dir, "host.FabricHost");
    server.await("Done\\.");
    return server;
  }

  @Test
  void bareCommandShowsStatusAndButtons() throws Exception {
    start().send("backup", "op /bk");
    // The console gets each button as plain text followed by its command, while the operator gets
    // run_command buttons.
    server.await(Pattern.quote("[Backup] ʙᴀᴄᴋᴜᴘ · " + STATUS + "\n[ ᴘᴀɴᴇʟ ] /bk panel\n[ ʙᴀᴄᴋ ᴜᴘ ɴᴏᴡ ] /bk now"));
    server.await(Pattern.quote("op> [Backup] ʙᴀᴄᴋᴜᴘ · " + STATUS + "\nop> [ ᴘᴀɴᴇʟ ] {run_command: /bk panel}\n"
        + "op> [ ʙᴀᴄᴋ ᴜᴘ ɴᴏᴡ ] {run_command: /bk now}"));
  }

  @Test
  void status() throws Exception {
    start().send("bk status");
    server.await(Pattern.quote("[Backup] " + STATUS));
  }

  @Test
  void panelGivesTheLinkUrlThenThePanelUrl() throws Exception {
    start().send("op /bk panel");
    String ticket = server.await(Pattern.quote("op> [Backup] Open server panel {open_url: " + url() + "/#link=") + "(\\S+)}");
    panel.await("Link code \\d{8} for ticket " + ticket);
    link();
    server.send("bk panel");
    // After linking, the line ends right after the slash, so no link ticket is appended.
    server.await(Pattern.quote("[Backup] Open server panel " + url() + "/") + "\\R");
  }

  @Test
  void nowUploadsTheWorld() throws Exception {
    start().send("bk now");
    server.await(Pattern.quote("[Backup] " + Engine.WARNING));
    link();
    server.send("bk now");
    server.await("Saving the game");
    // Two files are expected, the level.dat and the region that Stand.server wrote. Its 70,000
    // zero bytes compress into one part.
    panel.await("Stored snapshot \\S+ of server-1: kind manual, \\d+ bytes, 2 files \\(2 entries\\), 1 part\\(s\\)");
    // After a backup the world root is recorded as allowed; OfflineTest relies on this file to
    // approve folders.
    assertTrue(Files.readString(dir.resolve("config/backup/roots.properties")).contains("world=allowed"));
  }

  @Test
  void operatorsAreRemindedWhileUnlinked() throws Exception {
    start().await(Pattern.quote("op> [Backup] This server is not backed up. Run /bk panel to link an account. "
        + "[Link server] {run_command: /bk panel}"), 150);
    // Gives any reminder to the guest time to appear after the operator's reminder before rest()
    // is checked.
    Stand.sleep(500);
    assertTrue(!server.rest().contains("guest> [Backup]"));
  }

  @Test
  void stopClosesTheEngine() throws Exception {
    start().send("stop");
    assertEquals(0, server.exit());
    // Exit is awaited first, so the whole shutdown output is already there. \s+ spans the line
    // break.
    server.await("Stopping the server\\s+Server stopped");
  }

  @Test
  void playersWhoAreNotOperatorsCannotUseIt() throws Exception {
    // Guests get the host's unknown-command reply, as if bk did not exist, while the operator's
    // status works.
    start().send("guest /bk", "guest /backup status", "op /bk status");
    server.await("guest> Unknown or incomplete command: bk");
    server.await("guest> Unknown or incomplete command: backup status");
    server.await(Pattern.quote("op> [Backup] " + STATUS));
  }
}
