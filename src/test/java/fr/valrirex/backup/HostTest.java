/*
 * Shared base for the host tests: JUnit gives each test a fresh temporary server directory,
 * subclasses start the panel and the server in it, and both processes are killed after every test.
 * The confirm test below runs once for each subclass.
 */
package fr.valrirex.backup;

import java.nio.file.Path;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A stand-in game server and the panel stand-in, each a program of its own. */
abstract class HostTest {
  @TempDir Path dir;
  Stand panel, server;

  /** Starts the panel, then the server with its Backup settings pointing at it. */
  abstract Stand start() throws Exception;

  @AfterEach
  void stop() throws Exception {
    // The server is closed before the panel; null entries are skipped for tests that never started
    // one.
    for (Stand s : new Stand[] {server, panel}) if (s != null) s.close();
  }

  String url() {
    return "http://127.0.0.1:" + panel.port;
  }

  void link() throws Exception {
    server.send("bk panel");
    // The code is read from the panel's log and typed back on the server console.
    server.send("bk confirm " + panel.await("Link code (\\d{8})"));
    server.await(Pattern.quote("[Backup] Server linked: server-1. Backups are enabled."));
  }

  @Test
  void confirmLinksWithTheRightCodeOnly() throws Exception {
    // "1234" is not eight digits and gets the usage, the wrong code gets the invalid reply, and
    // only the panel's code links the server.
    start().send("bk confirm 1234", "bk panel");
    String code = panel.await("Link code (\\d{8})");
    server.send("bk confirm 00000000", "bk confirm " + code);
    server.await(Pattern.quote("[Backup] Usage: /bk confirm <8-digit code>"));
    server.await(Pattern.quote("[Backup] Invalid or expired code."));
    server.await(Pattern.quote("[Backup] Server linked: server-1. Backups are enabled."));
  }
}
