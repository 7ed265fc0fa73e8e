/*
 * Applies a staged restore while Minecraft is not running. The apply form runs once. The launch
 * form wraps the server command: it applies any pending plan before each start, and restarts when
 * the server exits cleanly with a new plan waiting. Applying takes a lock on instance.lock and
 * validates every planned folder before touching anything. It then moves each live folder into
 * restores/<job>/previous, moves the staged copy into its place, and finally renames
 * pending.properties to applied.properties.
 */
package fr.valrirex.backup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class Offline {
    public static void main(String[] args) throws Exception {
        // The launch form needs the separator at index 2 and at least one command word after it.
        if (args.length >= 4 && args[0].equals("launch") && args[2].equals("--")) {
            launch(args[1], Arrays.copyOfRange(args, 3, args.length));
            return;
        }
        // Any other argument shape prints usage and exits with status 2.
        if (args.length != 2 || !args[0].equals("apply")) {
            System.err.println("Usage: java -jar Backup.jar apply <data directory> or launch <data directory> -- <server command>");
            System.exit(2);
        }
        // Paths are resolved against the real working directory; applyLocked rejects data
        // directories outside it.
        Path root = Paths.get("").toRealPath();
        applyLocked(root, root.resolve(args[1]).normalize());
    }

    private static void launch(String folder, String[] command) throws Exception {
        Path root = Paths.get("").toRealPath();
        Path data = root.resolve(folder).normalize();
        // The data directory must lie strictly below the server root, never be the root itself.
        if (!data.startsWith(root) || data.equals(root)) {
            throw new IOException("Choose a Backup data directory within the Minecraft server.");
        }
        int code;
        do {
            if (Files.exists(data.resolve("pending.properties"))) applyLocked(root, data);
            ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
            // The child process learns the data directory through the BACKUP_LAUNCHER_DIR
            // environment variable.
            builder.environment().put("BACKUP_LAUNCHER_DIR", data.toString());
            Process child = builder.start();
            // If this JVM is shut down while waiting, the hook destroys the server process. It is
            // removed after each exit so hooks don't pile up across restarts.
            Thread hook = new Thread(child::destroy, "Stop Minecraft");
            Runtime.getRuntime().addShutdownHook(hook);
            try {
                code = child.waitFor();
            } finally {
                Runtime.getRuntime().removeShutdownHook(hook);
            }
        } while (code == 0 && Files.exists(data.resolve("pending.properties")));
        // A non-zero exit status is passed on; a clean exit simply returns.
        if (code != 0) System.exit(code);
    }

    private static void applyLocked(Path root, Path data) throws IOException {
        // The directory must exist, already be in canonical form with no symlink or dot segments,
        // and sit inside root.
        if (!Files.isDirectory(data) || !data.toRealPath().equals(data) || !data.startsWith(root)) {
            throw new IOException("Invalid Backup data directory.");
        }
        try (FileChannel channel = FileChannel.open(data.resolve("instance.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
            // tryLock returns null when another process holds the lock, which blocks applying
            // while the server runs.
            if (lock == null) throw new IOException("Stop the Minecraft server before applying a restore.");
            apply(root, data);
        }
    }

    static void apply(Path root, Path data) throws IOException {
        Path pending = data.resolve("pending.properties");
        if (!Files.exists(pending)) {
            System.out.println("Backup: no pending restore.");
            return;
        }
        Properties plan = Settings.read(pending);
        // Round-tripping through UUID rejects a missing or malformed job id, so the id can never
        // add path segments to the restore directories.
        String job = UUID.fromString(plan.getProperty("job")).toString();
        Path staged = data.resolve("restores").resolve(job).resolve("files");
        Path previous = data.resolve("restores").resolve(job).resolve("previous");
        Files.createDirectories(previous);
        // Only the keys of roots.properties are used as the allow-list; their values are ignored.
        Set<String> allowed = Settings.read(data.resolve("roots.properties")).stringPropertyNames();
        List<String> names = new ArrayList<>();
        // Each folder.<name> key names a folder to restore, with its value unused. Sorting gives a
        // fixed order, with parents before their children.
        for (String k : plan.stringPropertyNames()) if (k.startsWith("folder.")) names.add(k.substring(7));
        Collections.sort(names);
        if (names.isEmpty()) throw new IOException("Empty restore plan.");
        // This pass validates every folder before anything moves, so one rejected folder leaves
        // the whole tree untouched.
        for (String name : names) {
            if (!Settings.safePath(name) || !allowed.contains(name)) {
                throw new IOException("Restore folder is not locally approved.");
            }
            Path live = root.resolve(name);
            Path parent = live.getParent();
            // The parent must be canonical, the destination must not overlap the data directory,
            // and it must not be a symlink.
            if (!parent.toRealPath().equals(parent) || live.startsWith(data) || data.startsWith(live)
                    || Files.isSymbolicLink(live)) throw new IOException("Unsafe restore destination.");
            Path lockfile = live.resolve("session.lock");
            if (Files.exists(lockfile)) try (FileChannel ch = FileChannel.open(lockfile,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock held = ch.tryLock()) {
                if (held == null) throw new IOException("A world is open. Stop Minecraft first.");
            }
            // A folder passes with a staged copy, or when it was already swapped by an earlier run
            // (live and previous both present), so an interrupted apply can be re-run.
            if (!Files.exists(staged.resolve(name)) && !(Files.exists(live)
                    && Files.exists(previous.resolve(name)))) throw new IOException("Missing staged folder: " + name);
        }
        for (String name : names) {
            Path live = root.resolve(name);
            Path old = previous.resolve(name);
            Path next = staged.resolve(name);
            // Folders whose staged copy is gone were already moved into place by an earlier run.
            if (!Files.exists(next)) continue;
            Files.createDirectories(old.getParent());
            if (Files.exists(live)) {
                // Both a live folder and a saved previous one exist, so it is unclear which is
                // current; stop rather than overwrite.
                if (Files.exists(old)) throw new IOException("Conflicting restore state. Previous worlds are in " + previous);
                Files.move(live, old, StandardCopyOption.ATOMIC_MOVE);
            } else if (!Files.exists(old)) Files.createDirectory(old);
            Files.move(next, live, StandardCopyOption.ATOMIC_MOVE);
        }
        // Renaming the plan marks it done, which also stops the launch loop from restarting again.
        Files.move(pending, data.resolve("applied.properties"), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Backup: restore applied. Previous files: " + previous);
    }
}
