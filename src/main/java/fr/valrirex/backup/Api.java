package fr.valrirex.backup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.LongConsumer;

final class Api {
  /**
   * Upload offsets are index * CHUNK bytes, so index 3 starts at byte 30,000,000. The long cast in
   * upload matters from index 215 on, where the product passes the int maximum.
   */
  static final int CHUNK = 10000000;
  final Settings settings;

  Api(Settings settings) {
    this.settings = settings;
  }

  static final class Failure extends IOException {
    final int status;

    Failure(int status, String text) {
      super(text);
      this.status = status;
    }
  }

  /**
   * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException. Numbers
   * stay numeric, JsonElements nest as is, and anything else, null included, becomes
   * String.valueOf.
   */
  static JsonObject object(Object... pairs) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) {
      String k = (String) pairs[i];
      Object v = pairs[i + 1];
      if (v instanceof Number) o.addProperty(k, (Number) v);
      else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
      else o.addProperty(k, String.valueOf(v));
    }
    return o;
  }

  private HttpURLConnection connection(String path) throws IOException {
    HttpURLConnection c =
        (HttpURLConnection) new URL(settings.endpoint + "/api/device/" + path).openConnection();
    // Redirects are not followed, so a 3xx reply surfaces as a Failure with that status.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(10000);
    c.setReadTimeout(90000);
    c.setRequestProperty("Authorization", "Bearer " + settings.key);
    c.setRequestProperty("User-Agent", "Backup/1.0");
    return c;
  }

  /**
   * A null body sends the default GET. Otherwise the body is posted as UTF-8 JSON with an exact
   * Content-Length.
   */
  JsonObject json(String path, JsonObject body) throws IOException {
    HttpURLConnection c = connection(path);
    try {
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = c.getOutputStream()) {
          out.write(bytes);
        }
      }
      return response(c);
    } finally {
      c.disconnect();
    }
  }

  /**
   * Any non-2xx status throws Failure. The message comes from the body's "error" field when the
   * error body parses; otherwise it stays "Panel response <code>".
   */
  static JsonObject response(HttpURLConnection c) throws IOException {
    int code = c.getResponseCode();
    if (code >= 200 && code < 300)
      try (InputStream in = c.getInputStream()) {
        return parse(in);
      }
    String msg = "Panel response " + code;
    try (InputStream err = c.getErrorStream()) {
      if (err != null) {
        JsonObject o = parse(err);
        if (o.has("error")) msg = o.get("error").getAsString();
      }
    } catch (Exception ignored) {
    }
    throw new Failure(code, msg);
  }

  /**
   * Malformed JSON, or JSON that is not an object, becomes a plain IOException so callers handle a
   * single exception type.
   */
  private static JsonObject parse(InputStream in) throws IOException {
    try {
      return new JsonParser()
          .parse(new InputStreamReader(in, StandardCharsets.UTF_8))
          .getAsJsonObject();
    } catch (RuntimeException e) {
      throw new IOException("Invalid panel response.");
    }
  }

  /**
   * Posts exactly count bytes of file, starting at index * CHUNK. progress receives the running
   * total after each buffer. A file that ends early throws EOFException, and a thread interrupt is
   * checked before every read.
   */
  void upload(
      String path, Path file, int index, long count, LongConsumer progress)
      throws IOException {
    HttpURLConnection c = connection(path);
    try {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/octet-stream");
      c.setFixedLengthStreamingMode(count);
      try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
          OutputStream out = c.getOutputStream()) {
        in.seek((long) index * CHUNK);
        byte[] buffer = new byte[65536];
        long sent = 0;
        while (sent < count) {
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          int n = in.read(buffer, 0, (int) Math.min(buffer.length, count - sent));
          if (n < 0) throw new EOFException();
          out.write(buffer, 0, n);
          sent += n;
          progress.accept(sent);
        }
      }
      response(c);
    } finally {
      c.disconnect();
    }
  }

  /**
   * Writes exactly size bytes to out. Extra bytes fail before they are written, and a short body
   * fails at the end. Either way, out may already hold partial data when it throws.
   */
  static void download(String raw, long size, OutputStream out) throws IOException {
    URL url = new URL(raw);
    if (!url.getProtocol().equals("https")
        || !url.getHost().equals("cdn.discordapp.com")
        || url.getUserInfo() != null
        || url.getPort() != -1
        || !url.getPath().startsWith("/attachments/")) {
      throw new IOException("Invalid Discord attachment address.");
    }
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(10000);
    c.setReadTimeout(90000);
    try {
      if (c.getResponseCode() != 200) throw new IOException("Discord attachment unavailable.");
      try (InputStream in = c.getInputStream()) {
        byte[] buf = new byte[65536];
        long seen = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
          seen += n;
          if (seen > size) throw new IOException("Part length mismatch.");
          out.write(buf, 0, n);
        }
        if (seen != size) throw new EOFException("Incomplete part.");
      }
    } finally {
      c.disconnect();
    }
  }
}
