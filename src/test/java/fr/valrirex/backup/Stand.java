/*
 * Runs a Java program as a child process in the test's directory. A writer feeds it input lines,
 * and a daemon thread copies its merged output into a buffer. await searches that buffer from a
 * cursor that moves past each match, so successive awaits must match in print order. The static
 * helpers build the java command from the test JVM's own binary, class path, hosts file and trust
 * store, start the panel on a free port and lay out a one-world server directory; close kills the
 * whole process tree.
 */
package fr.valrirex.backup;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A program started as its README command starts it, in its own server directory: lines are typed
 * on its standard input, and its output is read in order.
 */
final class Stand implements AutoCloseable {
  final Process process;
  /**
   * A synchronized buffer, since the reader thread appends to it while the test thread reads it.
   */
  private final StringBuffer out = new StringBuffer();
  private final Writer in;
  /**
   * Index just past the last await match; both await and rest() start there.
   */
  private int seen;
  /**
   * Set only by panel(); it stays 0 for any other program.
   */
  int port;

  Stand(Path dir, String... command) throws IOException {
    // stderr is merged into stdout, so messages on either stream can be awaited.
    process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    Thread reader = new Thread(() -> {
      try (InputStream s = process.getInputStream()) {
        byte[] b = new byte[8192];
        // Reads until the child closes its output. An IOException simply ends the copying.
        for (int n; (n = s.read(b)) != -1; ) out.append(new String(b, 0, n, StandardCharsets.UTF_8));
      } catch (IOException ignored) {
      }
    });
    // A daemon thread, so a reader still blocked on output cannot keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  /** The JVM that the README's start commands run: the stand-in CDN's host name and certificate. */
  static List<String> java(String... args) {
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
        "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    return command;
  }

  static Stand start(Path dir, String... args) throws IOException {
    return new Stand(dir, java(args).toArray(new String[0]));
  }

  /** The panel stand-in on a free loopback port, serving the CDN on 127.0.0.1:443. */
  static Stand panel(Path dir) throws IOException {
    int port;
    // Binding port 0 asks the system for a free port, and closing the socket releases it for the
    // panel to bind.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Stand panel = start(dir, "host.Panel", "" + port, System.getProperty("javax.net.ssl.trustStore"));
    // Waits until the panel serves the CDN before any server is pointed at it.
    panel.await("CDN on");
    panel.port = port;
    return panel;
  }

  /** A server directory with one world, whose Backup settings in data point at the panel. */
  static Path server(Path dir, String data, String panelUrl) throws IOException {
    Files.createDirectories(dir.resolve("world/region"));
    Files.write(dir.resolve("world/level.dat"), "level".getBytes(StandardCharsets.UTF_8));
    // 70,000 zero bytes, a region that compresses to almost nothing.
    Files.write(dir.resolve("world/region/r.0.0.mca"), new byte[70000]);
    Files.createDirectories(dir.resolve(data));
    // With null, no settings file is written and the host has to create its defaults.
    if (panelUrl != null) Files.writeString(dir.resolve(data).resolve("backup.properties"), "panel-url=" + panelUrl + "\n");
    return dir;
  }

  Stand send(String... lines) throws IOException {
    for (String line : lines) in.write(line + "\n");
    // Without the flush, buffered lines might not reach the child.
    in.flush();
    return this;
  }

  /** Waits for the pattern after what was already awaited; returns its first group, or the match. */
  String await(String regex) {
    return await(regex, 60);
  }

  String await(String regex, int seconds) {
    Pattern p = Pattern.compile(regex);
    // The seconds are multiplied as a long, so large timeouts do not overflow int.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      Matcher m = p.matcher(out.toString());
      // The whole output is re-scanned from seen every 100 ms until the deadline. With a group,
      // such as Link code (\d{8}), only the group is returned.
      if (m.find(seen)) {
        seen = m.end();
        return m.groupCount() > 0 ? m.group(1) : m.group();
      }
      sleep(100);
    }
    // fail throws, so this return only gives the method its String type.
    return fail("No \"" + regex + "\" in:\n" + out.substring(seen));
  }

  /** What was printed since the last await. */
  String rest() {
    return out.substring(seen);
  }

  int exit() throws InterruptedException {
    // After 60 seconds the test fails and shows the full output.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running:\n" + out);
    return process.exitValue();
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Wraps the interruption unchecked, so callers need not declare it.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() throws InterruptedException {
    // Descendants, such as a server started by the launcher or by sh -c, are killed first, and
    // then the child itself, whose exit is awaited.
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly().waitFor();
  }
}
