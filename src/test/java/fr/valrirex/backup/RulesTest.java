/*
 * Unit tests that call Settings, Archive and Api directly in the test JVM on a temporary server
 * directory. They cover creating and checking settings, picking world roots, an archive round trip
 * with a root check, turning a panel error into an exception, and the download address check.
 */
package fr.valrirex.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on: settings, world roots, archives and panel answers. */
class RulesTest {
  @TempDir Path dir;

  /**
   * Writes backup.properties with the given panel URL and include list under plugins/Backup, then
   * reads it through Settings with the server and data directories.
   */
  private Settings settings(String panelUrl, String include) throws Exception {
    Path data = Files.createDirectories(dir.resolve("plugins/Backup"));
    Files.write(data.resolve("backup.properties"),
        ("panel-url=" + panelUrl + "\ninclude-folders=" + include + "\n").getBytes(StandardCharsets.UTF_8));
    return new Settings(dir, data);
  }

  private Path folder(String name, boolean world) throws IOException {
    Path p = Files.createDirectories(dir.resolve(name));
    // A level.dat marks a folder as a world, and the roots test depends on it.
    if (world) Files.write(p.resolve("level.dat"), new byte[] {1, 2, 3});
    return p;
  }

  @Test
  void settingsAreCreatedOnFirstStart() throws Exception {
    // No settings file exists yet, so the defaults are written and a new key is created.
    Settings s = new Settings(dir, dir.resolve("config/backup"));
    assertEquals("https://backup.example", s.endpoint);
    assertTrue(Files.exists(dir.resolve("config/backup/backup.properties")));
    // The key file holds exactly the key in ASCII, with no newline.
    assertEquals(s.key, new String(Files.readAllBytes(dir.resolve("config/backup/server.key")), StandardCharsets.US_ASCII));
    assertTrue(s.key.matches("[0-9a-f]{64}"));
  }

  @Test
  void panelUrlMustBeAnHttpsOrLoopbackOrigin() throws Exception {
    // A trailing slash is dropped and plain http is accepted on loopback. A non-loopback http
    // origin, and an https URL with a path, are both refused.
    assertEquals("http://127.0.0.1:8080", settings("http://127.0.0.1:8080/", "").endpoint);
    assertEquals("Invalid panel origin.", assertThrows(IOException.class, () -> settings("http://panel.example", "")).getMessage());
    assertEquals("Invalid panel origin.", assertThrows(IOException.class, () -> settings("https://panel.example/api", "")).getMessage());
  }

  @Test
  void rootsClimbToTheOutermostWorldAndAddIncludedFolders() throws Exception {
    folder("world", true);
    Path nether = folder("world/DIM-1", true);
    folder("config", false);
    folder("world/region", false);
    Settings s = settings("https://panel.example", "config, world/region");
    // DIM-1 and its parent world both hold level.dat, so the root climbs to world. The include
    // list "config, world/region" adds config, and world/region does not appear on its own because
    // it lies inside world.
    assertEquals(Arrays.asList("config", "world"), s.roots(Collections.singletonList(nether)));
    // A world outside the server directory makes roots fail.
    Path outside = Files.createTempDirectory("elsewhere");
    assertEquals("World outside the server directory.",
        assertThrows(IOException.class, () -> s.roots(Collections.singletonList(outside))).getMessage());
  }

  @Test
  void archiveRoundTripAndForeignEntriesRefused() throws Exception {
    Files.write(folder("world/region", false).resolve("r.0.0.mca"), new byte[] {7, 8, 9});
    folder("world", true);
    Path zip = dir.resolve("snapshot.zip");
    // write returns two entries for world/level.dat and world/region/r.0.0.mca.
    assertEquals(2, Archive.write(dir, Collections.singletonList("world"), zip).size());
    Archive.unpack(zip, dir.resolve("out"), Collections.singletonList("world"));
    assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(dir.resolve("out/world/region/r.0.0.mca")));
    // The same archive, unpacked with only mods allowed, fails because its entries lie under
    // world.
    assertEquals("Unexpected archive path.", assertThrows(IOException.class,
        () -> Archive.unpack(zip, dir.resolve("other"), Collections.singletonList("mods"))).getMessage());
  }

  @Test
  void panelErrorBodyBecomesTheMessage() throws Exception {
    // A connection that never touches the network: it returns a fixed 409 status and a JSON error
    // body, and connect and disconnect do nothing.
    HttpURLConnection c = new HttpURLConnection(new URL("http://127.0.0.1/")) {
      @Override public int getResponseCode() { return 409; }
      @Override public InputStream getErrorStream() {
        return new ByteArrayInputStream("{\"error\":\"A backup is in progress.\"}".getBytes(StandardCharsets.UTF_8));
      }
      @Override public void connect() {}
      @Override public void disconnect() {}
      @Override public boolean usingProxy() { return false; }
    };
    Api.Failure f = assertThrows(Api.Failure.class, () -> Api.response(c));
    assertEquals(409, f.status);
    // The error field of the body becomes the Failure's message, and the status is kept.
    assertEquals("A backup is in progress.", f.getMessage());
  }

  @Test
  void downloadsComeOnlyFromTheCdnAttachments() {
    // Both a different host and the CDN host on a non-default port give the same error.
    for (String url : new String[] {"https://example.com/attachments/1/0", "https://cdn.discordapp.com:8443/attachments/1/0"})
      assertEquals("Invalid Discord attachment address.",
          assertThrows(IOException.class, () -> Api.download(url, 1, new ByteArrayOutputStream())).getMessage());
  }
}
