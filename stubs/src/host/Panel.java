// Stand-in for the backup panel and its CDN (stubs/, never packed into Backup.jar). Answers the
// calls under /api/device/ on http://127.0.0.1:<port>, keyed by the bearer server key, keeps what
// it receives in memory and answers from it. Given a PKCS12 key store (password "changeit") for
// cdn.discordapp.com, it also serves the stored parts over HTTPS on 127.0.0.1:443 under
// /attachments/. Console: "restore <snapshot id>" queues a restore for the server that made the
// snapshot; "unlink <server name>" unlinks a server.
package host;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Panel {
  private final Map<String, Device> devices = new HashMap<>();
  private final Map<String, Snapshot> snapshots = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  private static final class Device {
    final Queue<JsonObject> jobs = new ArrayDeque<>();
    String name, code;
    boolean linked;
  }

  private static final class Snapshot {
    final Map<Integer, byte[]> parts = new HashMap<>();
    final JsonObject meta;
    final String owner;
    int entries;
    boolean stored;

    Snapshot(JsonObject meta, String owner) {
      this.meta = meta;
      this.owner = owner;
    }
  }

  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: host.Panel <port> [cdn key store]");
      System.exit(2);
    }
    Panel panel = new Panel();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/api/device/", panel::device);
    http.start();
    System.out.println("Panel on http://127.0.0.1:" + args[0]);
    if (args.length > 1) {
      char[] password = "changeit".toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(args[1])) {
        store.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      HttpsServer cdn = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      cdn.setHttpsConfigurator(new HttpsConfigurator(tls));
      cdn.createContext("/attachments/", panel::attachment);
      cdn.start();
      System.out.println("CDN on https://cdn.discordapp.com/attachments/");
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) System.out.println(panel.console(line.trim().split(" +")));
  }

  private synchronized String console(String[] words) {
    if (words.length == 2 && words[0].equals("restore")) {
      Snapshot s = snapshots.get(words[1]);
      if (s == null || !s.stored) return "No stored snapshot " + words[1];
      JsonObject job = new JsonObject();
      job.addProperty("id", UUID.randomUUID().toString());
      job.addProperty("snapshot", words[1]);
      devices.get(s.owner).jobs.add(job);
      return "Queued restore job " + job.get("id").getAsString() + " for " + devices.get(s.owner).name;
    }
    if (words.length == 2 && words[0].equals("unlink"))
      for (Device d : devices.values())
        if (words[1].equals(d.name) && d.linked) {
          d.linked = false;
          return "Unlinked " + d.name;
        }
    return "Commands: restore <snapshot id> | unlink <server name>";
  }

  private void device(HttpExchange x) throws IOException {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    String key = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
    String[] path = x.getRequestURI().getPath().substring("/api/device/".length()).split("/");
    byte[] body = read(x.getRequestBody());
    JsonObject answer;
    int status = 200;
    try {
      synchronized (this) {
        JsonObject in = "application/json".equals(x.getRequestHeaders().getFirst("Content-Type"))
            ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        answer = answer(key, path, x.getRequestMethod().equals("POST"), in, body);
      }
    } catch (Refusal e) {
      status = e.status;
      answer = new JsonObject();
      answer.addProperty("error", e.getMessage());
    } catch (Exception e) {
      status = 400;
      answer = new JsonObject();
      answer.addProperty("error", "Bad request.");
    }
    send(x, status, answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JsonObject answer(String key, String[] path, boolean post, JsonObject in, byte[] body) throws Exception {
    JsonObject out = new JsonObject();
    Device d = devices.computeIfAbsent(key, k -> new Device());
    if (path[0].equals("link")) {
      if (d.linked) out.addProperty("linked", true);
      else {
        d.code = String.format("%08d", random.nextInt(100_000_000));
        out.addProperty("ticket", UUID.randomUUID().toString());
        System.out.println("Link code " + d.code + " for ticket " + out.get("ticket").getAsString() + " ("
            + in.get("address").getAsString() + ":" + in.get("port").getAsInt() + ")");
      }
      return out;
    }
    if (path[0].equals("confirm")) {
      if (!d.linked && (d.code == null || !d.code.equals(in.get("code").getAsString())))
        throw new Refusal(400, "Invalid or expired code.");
      if (d.name == null) d.name = "server-" + (devices.values().stream().filter(v -> v.name != null).count() + 1);
      d.linked = true;
      d.code = null;
      System.out.println("Linked " + d.name);
      out.addProperty("name", d.name);
      return out;
    }
    if (!d.linked) throw new Refusal(401, "This server is not linked.");
    if (path[0].equals("poll")) {
      JsonObject job = d.jobs.poll();
      out.add("job", job == null ? JsonNull.INSTANCE : job);
    } else if (path[0].equals("availability")) {
      out.addProperty("available", true);
    } else if (path[0].equals("jobs") && path.length == 2) {
      System.out.println("Job " + path[1] + ": " + in.get("status").getAsString()
          + (in.has("detail") ? " " + in.get("detail").getAsString() : ""));
    } else if (path[0].equals("snapshots") && path.length == 1) {
      snapshots.put(UUID.fromString(in.get("id").getAsString()).toString(), new Snapshot(in, key));
    } else if (path[0].equals("snapshots")) {
      Snapshot s = snapshots.get(path[1]);
      if (s == null || !s.owner.equals(key)) throw new Refusal(404, "Unknown snapshot.");
      if (path.length == 2) {
        for (String field : new String[] {"parts", "bytes", "digest"}) out.add(field, s.meta.get(field));
      } else if (path[2].equals("entries")) {
        s.entries += in.getAsJsonArray("entries").size();
      } else if (path[2].equals("parts") && path.length == 4 && post) {
        s.parts.put(Integer.parseInt(path[3]), body);
      } else if (path[2].equals("parts") && path.length == 4) {
        byte[] part = s.parts.get(Integer.parseInt(path[3]));
        if (!s.stored || part == null) throw new Refusal(404, "Unknown part.");
        out.addProperty("url", "https://cdn.discordapp.com/attachments/" + s.meta.get("id").getAsString() + "/" + path[3]);
        out.addProperty("bytes", part.length);
      } else if (path[2].equals("finish")) {
        finish(s);
      } else throw new Refusal(404, "Not found.");
    } else throw new Refusal(404, "Not found.");
    return out;
  }

  private void finish(Snapshot s) throws Exception {
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (int i = 0; i < s.meta.get("parts").getAsInt(); i++) {
      if (!s.parts.containsKey(i)) throw new Refusal(400, "Missing part " + i + ".");
      joined.write(s.parts.get(i));
    }
    StringBuilder digest = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(joined.toByteArray())) digest.append(String.format("%02x", b));
    if (joined.size() != s.meta.get("bytes").getAsLong() || !digest.toString().equals(s.meta.get("digest").getAsString()))
      throw new Refusal(400, "The parts do not match the snapshot's size and digest.");
    s.stored = true;
    System.out.println("Stored snapshot " + s.meta.get("id").getAsString() + " of " + devices.get(s.owner).name
        + ": kind " + s.meta.get("kind").getAsString() + ", " + joined.size() + " bytes, "
        + s.meta.get("files").getAsInt() + " files (" + s.entries + " entries), " + s.parts.size() + " part(s)");
  }

  private synchronized void attachment(HttpExchange x) throws IOException {
    String[] path = x.getRequestURI().getPath().split("/");
    Snapshot s = path.length == 4 ? snapshots.get(path[2]) : null;
    byte[] part = s == null || !s.stored || !path[3].matches("[0-9]+") ? null : s.parts.get(Integer.parseInt(path[3]));
    read(x.getRequestBody());
    if (part == null) send(x, 404, new byte[0]);
    else send(x, 200, part);
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[65536];
    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  private static void send(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(body);
    }
  }
}
