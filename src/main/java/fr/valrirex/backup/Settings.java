/*
 * Loads and checks the Backup settings under a data directory. It creates backup.properties with
 * defaults on first run, accepts panel-url only as a bare https origin (or http on loopback), and
 * creates or reads a 64-character hex server key. Static helpers read and atomically save
 * properties files and validate relative folder names. roots turns world directories plus
 * include-folders into a sorted, non-overlapping list of folder names under the server root.
 */
package fr.valrirex.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

final class Settings {
    final Path root;
    final Path data;
    final Properties options;
    final String endpoint;
    final String key;

    Settings(Path root, Path data) throws Exception {
        this.root = root.toRealPath();
        // Both paths are made real so the startsWith checks in roots compare canonical forms.
        this.data = Files.createDirectories(data).toRealPath();
        Path file = this.data.resolve("backup.properties");
        // Defaults are written only when the file is missing; an existing file is never rewritten
        // here.
        if (!Files.exists(file)) {
            Properties p = new Properties();
            p.setProperty("panel-url", "https://backup.example");
            p.setProperty("advertised-address", "");
            p.setProperty("include-folders", "");
            save(file, p);
        }
        this.options = read(file);
        URI u = URI.create(options.getProperty("panel-url").trim());
        // Plain http is allowed only for these loopback hosts; URI.getHost keeps the brackets on
        // an IPv6 literal, hence "[::1]".
        boolean local = "http".equals(u.getScheme()) && Arrays.asList("127.0.0.1", "localhost", "[::1]")
                .contains(u.getHost());
        if ((!local && !"https".equals(u.getScheme())) || u.getHost() == null || u.getUserInfo() != null
                || u.getQuery() != null || u.getFragment() != null
                || !Arrays.asList("", "/").contains(u.getPath())) {
            throw new IOException("Invalid panel origin.");
        }
        // A single trailing slash is removed, so endpoint plus a path starting with "/" never
        // doubles the slash.
        this.endpoint = u.toString().replaceAll("/$", "");

        Path tokenFile = this.data.resolve("server.key");
        if (!Files.exists(tokenFile)) {
            // On first run, 32 random bytes become a 64-character hex key.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            Path tmp = Files.createTempFile(this.data, "credential-", ".tmp");
            try {
                try {
                    // The temp file is restricted to its owner before the key is written;
                    // filesystems without POSIX permissions skip this.
                    Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException ignored) {}
                Files.write(tmp, hex(bytes).getBytes("US-ASCII"));
                // The move does not replace an existing file, so a key created meanwhile makes it
                // fail; finally then removes the temp file.
                Files.move(tmp, tokenFile);
            } finally {
                Files.deleteIfExists(tmp);
            }
        }
        this.key = new String(Files.readAllBytes(tokenFile), "US-ASCII").trim();
        // Trimming tolerates a trailing newline; anything other than 64 lowercase hex digits is
        // refused.
        if (!key.matches("[0-9a-f]{64}")) throw new IOException("Invalid local server credential.");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Emits the high nibble then the low nibble; masking with 15 undoes sign extension, so
            // byte -1 gives "ff" and 10 gives "0a".
            sb.append("0123456789abcdef".charAt((value >>> 4) & 15))
                    .append("0123456789abcdef".charAt(value & 15));
        }
        return sb.toString();
    }


    static Properties read(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    static void save(Path file, Properties p) throws IOException {
        // The temp file sits in the same directory, so the atomic move stays on one filesystem;
        // finally is a no-op after a successful move.
        Path tmp = Files.createTempFile(file.getParent(), "write-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "Backup");
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static boolean safePath(String value) {
        // Backslashes, colons and control characters are refused outright, and so is anything over
        // 1024 characters.
        if (value == null || value.isEmpty() || value.length() > 1024 || value.contains("\\")
                || value.contains(":") || value.matches("(?s).*[\\p{Cntrl}].*")) return false;
        // The -1 limit keeps empty segments, so "/world", "world/" and "a//b" fail like "../x",
        // while "world/DIM1" passes.
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    List<String> roots(Collection<Path> worlds) throws IOException {
        Set<String> names = new TreeSet<>();
        for (Path path : worlds) {
            Path p = path.toAbsolutePath().normalize();
            // Each world must lie strictly inside the server root.
            if (!p.startsWith(root) || p.equals(root)) throw new IOException("World outside the server directory.");
            // Climb to the outermost enclosing folder that is itself a world.
            Path parent = p.getParent();
            // For root/saves/world/DIM1 with level.dat in root/saves/world, p becomes
            // root/saves/world, giving the name "saves/world".
            while (parent != null && !parent.equals(root) && parent.startsWith(root)) {
                if (Files.isRegularFile(parent.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) p = parent;
                parent = parent.getParent();
            }
            names.add(root.relativize(p).toString().replace(File.separatorChar, '/'));
        }
        // Extra folders are comma-separated and trimmed, with empty entries skipped; the TreeSet
        // removes duplicates and sorts.
        for (String part : options.getProperty("include-folders", "").split(",")) if (!part.trim().isEmpty()) {
            names.add(part.trim());
        }
        List<String> result = new ArrayList<>();
        for (String name : names) {
            if (!safePath(name)) throw new IOException("Invalid included folder.");
            Path p = root.resolve(name);
            // Each folder must be a real directory (not a symlink), already canonical, and must
            // not overlap the data directory.
            if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) || !p.toRealPath().equals(p)
                    || p.startsWith(data) || data.startsWith(p)) {
                throw new IOException("Unsafe or missing backup folder: " + name);
            }
            boolean nested = false;
            // Sorting puts "world" before "world/DIM1", so a nested name is dropped once its
            // parent is already listed.
            for (String n : result) if (name.startsWith(n + "/")) nested = true;
            if (!nested) result.add(name);
        }
        // Reached when there are no worlds and no extra folders.
        if (result.isEmpty()) throw new IOException("No world folders found.");
        return result;
    }
}
