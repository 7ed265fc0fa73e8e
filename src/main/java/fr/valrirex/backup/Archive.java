package fr.valrirex.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class Archive {
  /**
   * Equality over size, modification time and file key. A change to any of them counts as a change
   * to the file. The key may be null, which Objects.equals allows.
   */
  static class Stamp {
    final long size;
    final FileTime time;
    final Object key;

    Stamp(BasicFileAttributes a) {
      size = a.size();
      time = a.lastModifiedTime();
      key = a.fileKey();
    }

    public boolean equals(Object o) {
      if (!(o instanceof Stamp)) return false;
      Stamp s = (Stamp) o;
      return size == s.size && time.equals(s.time) && Objects.equals(key, s.key);
    }

    public int hashCode() {
      return Objects.hash(size, time, key);
    }
  }

  /**
   * Paths are relative to base with '/' separators. The TreeMap sorts them, so archive entry order
   * is stable. Non-regular files, symlinks included since walkFileTree does not follow them, are
   * skipped along with session.lock.
   */
  static Map<String, Stamp> scan(Path base, List<String> roots) throws IOException {
    Map<String, Stamp> files = new TreeMap<>();
    for (String r : roots)
      Files.walkFileTree(
          base.resolve(r),
          new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
              if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
              if (!a.isRegularFile() || file.getFileName().toString().equals("session.lock"))
                return FileVisitResult.CONTINUE;
              String path = base.relativize(file).toString().replace(File.separatorChar, '/');
              if (!Settings.safePath(path)) throw new IOException("Unsupported path in backup folder.");
              files.put(path, new Stamp(a));
              return FileVisitResult.CONTINUE;
            }
          });
    return files;
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[65536];
    int n;
    while ((n = in.read(buf)) != -1) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      out.write(buf, 0, n);
    }
  }

  static Map<String, Stamp> write(Path base, List<String> roots, Path zip) throws IOException {
    Map<String, Stamp> files = scan(base, roots);
    if (files.isEmpty()) throw new IOException("No files to back up.");
    try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip)))) {
      out.setLevel(6);
      for (String r : roots) {
        // Each root gets its own directory entry. This lets unpack recreate roots that hold no
        // files.
        out.putNextEntry(new ZipEntry(r + "/"));
        out.closeEntry();
      }
      for (Map.Entry<String, Stamp> item : files.entrySet()) {
        Path file = base.resolve(item.getKey());
        // The real path differs from the resolved one if any component is now a link. The file is
        // then refused rather than read through it.
        if (!file.toRealPath().equals(file))
          throw new IOException("File path changed during backup.");
        ZipEntry e = new ZipEntry(item.getKey());
        e.setTime(item.getValue().time.toMillis());
        out.putNextEntry(e);
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
          copy(in, out);
        }
        out.closeEntry();
      }
    }
    // A second scan must match the first exactly. Any added, removed, resized or retouched file
    // makes the written zip unusable, and this method leaves that zip on disk.
    if (!files.equals(scan(base, roots)))
      throw new IOException("The world changed during compression. Snapshot discarded.");
    return files;
  }

  static String digest(Path path) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(path)) {
      byte[] b = new byte[65536];
      int n;
      while ((n = in.read(b)) != -1) md.update(b, 0, n);
    }
    return Settings.hex(md.digest());
  }

  /**
   * dest must not exist yet, because createDirectory throws otherwise. Every entry must sit under
   * an allowed root and pass safePath. CREATE_NEW makes a repeated entry name fail instead of
   * overwriting.
   */
  static void unpack(Path zip, Path dest, List<String> allowed) throws IOException {
    Files.createDirectory(dest);
    try (ZipFile archive = new ZipFile(zip.toFile())) {
      for (Enumeration<? extends ZipEntry> all = archive.entries(); all.hasMoreElements(); ) {
        ZipEntry e = all.nextElement();
        String name = e.getName();
        // The trailing slash is stripped so a root's own directory entry matches name.equals(r).
        if (e.isDirectory() && name.endsWith("/")) name = name.substring(0, name.length() - 1);
        boolean permitted = false;
        for (String r : allowed)
          if (name.equals(r) || name.startsWith(r + "/")) permitted = true;
        if (!permitted || !Settings.safePath(name))
          throw new IOException("Unexpected archive path.");
        Path out = dest.resolve(name);
        if (e.isDirectory()) {
          Files.createDirectories(out);
          continue;
        }
        // An unknown size (-1) is refused. The space check is per entry, not a running total
        // across the archive.
        if (e.getSize() < 0 || e.getSize() > Files.getFileStore(dest).getUsableSpace())
          throw new IOException("Insufficient space to restore.");
        Files.createDirectories(out.getParent());
        CRC32 crc = new CRC32();
        try (InputStream in = new CheckedInputStream(archive.getInputStream(e), crc);
            OutputStream target = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW)) {
          copy(in, target);
        }
        // A mismatch throws, but the written file stays in dest.
        if (Files.size(out) != e.getSize() || crc.getValue() != e.getCrc())
          throw new IOException("Invalid ZIP checksum.");
        if (e.getTime() > 0) Files.setLastModifiedTime(out, FileTime.fromMillis(e.getTime()));
      }
    }
  }

  /**
   * Missing paths are a no-op. Links are deleted, not followed. Directories go only after their
   * contents, and a listing error aborts the walk.
   */
  static void remove(Path path) throws IOException {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
    Files.walkFileTree(
        path,
        new SimpleFileVisitor<Path>() {
          public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
            Files.delete(f);
            return FileVisitResult.CONTINUE;
          }

          public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
            if (e != null) throw e;
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
          }
        });
  }
}
