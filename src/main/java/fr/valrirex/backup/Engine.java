/*
 * Runs a backup agent for a game server against a remote panel. A single timer thread starts a
 * backup every 30 minutes and polls the panel every 15 seconds. A control thread makes the panel
 * calls, and a disk thread builds and uploads zip snapshots or downloads and stages restores. The
 * busy flag lets at most one backup or restore claim the disk thread at a time. Link state is kept
 * both in the linked field and in a "linked" marker file, so it survives restarts. A lock on
 * instance.lock keeps one engine per data folder until close releases it.
 */
package fr.valrirex.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * close must be called to stop the threads and release the instance lock.
 */
final class Engine implements AutoCloseable {
    /**
     * Logged and sent to administrators every two minutes while unlinked, and returned by now when
     * a backup is asked for without a link.
     */
    static final String WARNING = "This server is not backed up. Run /bk panel to link an account.";

    final Settings cfg;
    final Api api;
    final Game game;
    final int port;
    final Logger log;
    /**
     * The warning task and tick share this one thread, which stays free because tick hands network
     * and disk work to the other executors.
     */
    private final ScheduledExecutorService clock = Executors
            .newSingleThreadScheduledExecutor(r -> daemon(r, "Backup timer"));
    /**
     * Being single-threaded, this executor runs backups and restores one after another.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r -> daemon(r, "Backup archive"));
    private final ExecutorService control = Executors.newSingleThreadExecutor(r -> daemon(r, "Backup panel"));
    /**
     * busy is claimed by submit or by a polled restore and held until that disk task ends. polling
     * is true while a poll is queued or running.
     */
    private final AtomicBoolean busy = new AtomicBoolean(), polling = new AtomicBoolean();
    private final FileChannel channel;
    private final FileLock lock;
    /**
     * These fields are volatile because control and disk threads write them while the timer and
     * command threads read them.
     */
    private volatile boolean linked, closed;
    private volatile String phase = "Idle";
    /**
     * Both hold epoch-millisecond deadlines: next for the next backup, hourly for when the next
     * backup is labelled hourly.
     */
    private volatile long next, hourly;

    /**
     * The threads are daemons, so the executors never keep the JVM alive.
     */
    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    Engine(Settings cfg, Game game, int port, Logger log) throws IOException {
        this.cfg = cfg;
        this.api = new Api(cfg);
        this.game = game;
        this.port = port;
        this.log = log;
        // Single-instance guard: a second engine on the same data folder fails here.
        channel = FileChannel.open(cfg.data.resolve("instance.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE);
        // tryLock returns null when another program holds the lock, and throws when this JVM still
        // holds it, as after a reload. The channel is then closed so the file is not left open.
        FileLock held;
        try {
            held = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            held = null;
        }
        lock = held;
        if (lock == null) {
            channel.close();
            throw new IOException("Backup is already running.");
        }
        // The link survives restarts only through the marker file that linked() writes.
        linked = Files.exists(cfg.data.resolve("linked"));
        log.info("\n \u2588\u2580\u2584  \u2584\u2580\u2584  \u2584\u2580\u2580  \u2588\u2584\u2580  \u2588 \u2588  \u2588\u2580\u2584\n"
                + " \u2588\u2580\u2584  \u2588\u2580\u2588  \u2588    \u2588\u2580\u2584  \u2588 \u2588  \u2588\u2580 \n"
                + " \u2580\u2580   \u2580 \u2580   \u2580\u2580  \u2580 \u2580   \u2580   \u2580  \n"
                + " Backup | Sam Altman wants your RAM, but not my SSD.");
        resetSchedule();
        // Exceptions from warnAdmins are caught, because a periodic task that throws is never run
        // again by the scheduler.
        clock.scheduleAtFixedRate(() -> {
            if (!linked && !closed) {
                log.warning(WARNING);
                try {
                    game.warnAdmins();
                } catch (Exception e) {
                    log.warning("Could not notify administrators.");
                }
            }
        }, 2, 2, TimeUnit.MINUTES);
        // The first tick runs after 5 s, and each later tick runs 15 s after the previous one
        // ends, so ticks never overlap.
        clock.scheduleWithFixedDelay(this::tick, 5, 15, TimeUnit.SECONDS);
    }

    void resetSchedule() {
        long now = System.currentTimeMillis();
        next = now + 30 * 60_000L;
        hourly = now + 3_600_000L;
    }

    boolean isLinked() {
        return linked;
    }

    String status() {
        if (!linked)
            return "Unlinked · No backups · /bk panel";
        // Adding 59,999 rounds the minutes up: 61 s left gives (61,000 + 59,999) / 60,000 = 2 min.
        // An overdue deadline gives zero or less and is clamped to 0.
        return phase + " · Next backup in " + Math.max(0, (next - System.currentTimeMillis() + 59_999) / 60_000)
                + " min";
    }

    /**
     * Acts only on the unlinked-to-linked transition. The marker is written before the flag, and
     * the schedule restarts so the first backup comes 30 minutes after linking.
     */
    private void linked() throws IOException {
        if (!linked) {
            Files.write(cfg.data.resolve("linked"), new byte[0]);
            resetSchedule();
            linked = true;
        }
    }

    /**
     * The flag is cleared first, so tick stops starting backups even if deleting the marker fails.
     */
    private void unlinked() throws IOException {
        linked = false;
        Files.deleteIfExists(cfg.data.resolve("linked"));
    }

    /**
     * Runs on the control thread so the caller is not blocked. A "linked" key in the response
     * means the link already exists. Otherwise the response's ticket becomes a URL fragment. Any
     * failure, including a missing ticket, is reported through reply.
     */
    void panel(Consumer<String> reply) {
        control.execute(() -> {
            try {
                JsonObject r = api.json("link", Api.object("address",
                        cfg.options.getProperty("advertised-address", "").trim(), "port", port));
                if (r.has("linked")) {
                    linked();
                    reply.accept(cfg.endpoint + "/");
                } else {
                    unlinked();
                    reply.accept(cfg.endpoint + "/#link=" + r.get("ticket").getAsString());
                }
            } catch (Exception e) {
                reply.accept("Panel unavailable: " + message(e));
            }
        });
    }

    void confirm(String code, Consumer<String> reply) {
        // Only exactly eight digits pass, and nothing reaches the network otherwise.
        if (!code.matches("[0-9]{8}")) {
            reply.accept("Usage: /bk confirm <8-digit code>");
            return;
        }
        control.execute(() -> {
            try {
                JsonObject r = api.json("confirm", Api.object("code", code));
                // A confirm call that returns without throwing is treated as success.
                linked();
                reply.accept("Server linked: " + r.get("name").getAsString() + ". Backups are enabled.");
            } catch (Exception e) {
                reply.accept(message(e));
            }
        });
    }

    void now(Consumer<String> reply) {
        if (!linked)
            reply.accept(WARNING);
        else if (submit("manual"))
            reply.accept("Backup requested.");
        else
            reply.accept("A backup or restore is already running.");
    }

    /**
     * This is a plain string comparison of the data path with the environment variable, so it is
     * false when the variable is unset.
     */
    private boolean managed() {
        return cfg.data.toString().equals(System.getenv("BACKUP_LAUNCHER_DIR"));
    }

    private void tick() {
        if (closed || !linked)
            return;
        long now = System.currentTimeMillis();
        // If submit loses the race for busy, next is left unchanged, so the next tick tries again.
        if (now >= next && !busy.get()) {
            // Trace from a start at 12:00: next is 12:30 and hourly is 13:00. At 12:30 the kind is
            // "scheduled" and next becomes 13:00. At 13:00 now >= hourly, so the kind is "hourly",
            // next becomes 13:30 and hourly becomes 14:00.
            String kind = now >= hourly ? "hourly" : "scheduled";
            if (submit(kind)) {
                next = now + 30 * 60_000L;
                if (kind.equals("hourly"))
                    hourly = now + 3_600_000L;
            }
        }
        // A slow panel therefore never piles polls up in the control queue.
        if (!polling.compareAndSet(false, true))
            return;
        control.execute(() -> {
            try {
                JsonObject r = api.json("poll?managed=" + (managed() ? "1" : "0"), null);
                Path applied = cfg.data.resolve("applied.properties");
                // The file is deleted only after the "applied" report succeeds, so a failed report
                // is tried again on the next poll.
                if (Files.exists(applied)) {
                    String id = Settings.read(applied).getProperty("job");
                    api.json("jobs/" + id, Api.object("status", "applied"));
                    Files.deleteIfExists(applied);
                }
                // If a backup holds busy, the offered job is ignored for this poll.
                if (r.has("job") && !r.get("job").isJsonNull() && busy.compareAndSet(false, true)) {
                    JsonObject j = r.getAsJsonObject("job");
                    // restore handles its own errors, and the finally block always frees busy.
                    disk.execute(() -> {
                        try {
                            restore(j);
                        } finally {
                            busy.set(false);
                        }
                    });
                }
            } catch (Exception e) {
                connectionError(e);
            } finally {
                polling.set(false);
            }
        });
    }

    private void connectionError(Exception e) {
        // A 401 or 403 clears the link, which stops backups until the server is linked again.
        if (e instanceof Api.Failure && (((Api.Failure) e).status == 401 || ((Api.Failure) e).status == 403))
            try {
                unlinked();
            } catch (IOException ignored) {
            }
        // The warning is logged once per outage, not on every 15-second poll. phase is left alone
        // while a task is running, so its progress text stays visible.
        if (!closed && !phase.startsWith("Panel unavailable"))
            log.warning("Panel unavailable: " + message(e));
        if (!busy.get())
            phase = "Panel unavailable";
    }

    /**
     * Returns false without queuing anything when busy is already claimed.
     */
    private boolean submit(String kind) {
        if (!busy.compareAndSet(false, true))
            return false;
        disk.execute(() -> {
            try {
                backup(kind);
            } catch (Exception e) {
                phase = "Backup failed";
                if (!closed)
                    log.warning("Backup failed: " + message(e));
            } finally {
                busy.set(false);
            }
        });
        return true;
    }

    /**
     * Computes the roots from the game's worlds and rewrites roots.properties with each root
     * marked allowed on every call.
     */
    private List<String> roots() throws Exception {
        List<String> roots = cfg.roots(game.worlds());
        Properties p = new Properties();
        for (String n : roots)
            p.setProperty(n, "allowed");
        Settings.save(cfg.data.resolve("roots.properties"), p);
        return roots;
    }

    // Retries server-side failures (5xx) with a growing delay, up to 12 attempts.
    private static void retry(Callable<?> action) throws Exception {
        // Delays grow 1 s, 2 s, and so on up to 10 s, about 65 s in total over eleven waits.
        // Exceptions other than Api.Failure propagate at once.
        for (int attempt = 0;; attempt++)
            try {
                action.call();
                return;
            } catch (Api.Failure e) {
                if (attempt >= 11 || e.status < 500)
                    throw e;
                Thread.sleep(Math.min(10_000, 1_000L * (attempt + 1)));
            }
    }

    private void backup(String kind) throws Exception {
        try {
            retry(() -> api.json("availability", null));
        } catch (Exception e) {
            connectionError(e);
            throw e;
        }
        // connectionError may have cleared the link, and close may have run, so both are checked
        // again before any work.
        if (!linked || closed)
            return;
        List<String> roots = roots();
        phase = "Compressing";
        log.info("Compressing on the Minecraft server...");
        // The file is created in the data folder and deleted in the outer finally, whether the
        // backup succeeds or fails.
        Path zip = Files.createTempFile(cfg.data, "snapshot-", ".zip");
        try {
            Map<String, Archive.Stamp> files;
            try {
                // resumeSaves runs in finally, so saving resumes even when archiving fails.
                game.flush();
                for (int pass = 0;; pass++)
                    try {
                        files = Archive.write(cfg.root, roots, zip);
                        break;
                    } catch (IOException e) {
                        // Up to five passes with waits of 1, 2, 3 and 4 s, stopping early once
                        // close has interrupted the thread.
                        if (pass >= 4 || Thread.currentThread().isInterrupted())
                            throw e;
                        Thread.sleep(1_000L * (pass + 1));
                    }
            } finally {
                game.resumeSaves();
            }
            String id = UUID.randomUUID().toString(), base = "snapshots/" + id;
            long length = Files.size(zip);
            // The archive is uploaded in parts of 10,000,000 bytes.
            int count = (int) ((length + Api.CHUNK - 1) / Api.CHUNK);
            int fileCount = files.size();
            String sha = Archive.digest(zip);
            // The snapshot is registered with its size, part count and digest before any entries
            // or parts are sent.
            retry(() -> api.json("snapshots", Api.object("id", id, "kind", kind, "bytes", length, "files", fileCount,
                    "parts", count, "digest", sha)));
            JsonArray batch = new JsonArray();
            for (Map.Entry<String, Archive.Stamp> f : files.entrySet()) {
                batch.add(Api.object("path", f.getKey(), "bytes", f.getValue().size));
                // Entries go out in batches of 16, so 40 files take batches of 16, 16 and 8. These
                // calls are not retried.
                if (batch.size() == 16) {
                    api.json(base + "/entries", Api.object("entries", batch));
                    batch = new JsonArray();
                }
            }
            if (batch.size() > 0)
                api.json(base + "/entries", Api.object("entries", batch));
            // A one-element array lets the lambda update the last tens step logged, so progress is
            // logged at most once per 10%.
            int[] last = { -1 };
            for (int i = 0; i < count;) {
                long offset = (long) i * Api.CHUNK;
                int attempt = 0;
                while (true) {
                    try {
                        // i advances only after a part succeeds. Plain IOExceptions are retried
                        // here too, unlike in retry, while a Failure below 500 is rethrown.
                        api.upload(base + "/parts/" + i, zip, i, Math.min(Api.CHUNK, length - offset),
                                sent -> {
                                    // Capped at 99, so 100% is logged only after finish. Sending
                                    // 5M of the part at offset 10M in a 30M archive gives 50%,
                                    // which is step 5.
                                    int pct = (int) Math.min(99, 100 * (offset + sent) / length);
                                    int step = pct / 10;
                                    if (step > last[0]) {
                                        last[0] = step;
                                        phase = "Uploading " + pct + "%";
                                        log.info(phase);
                                    }
                                });
                        i++;
                        break;
                    } catch (IOException e) {
                        if (attempt >= 11 || (e instanceof Api.Failure && ((Api.Failure) e).status < 500))
                            throw e;
                        Thread.sleep(Math.min(10_000, 1_000L * (attempt + 1)));
                        attempt++;
                    }
                }
            }
            retry(() -> api.json(base + "/finish", Api.object()));
            phase = "Done";
            log.info("Uploading 100% · Done · " + count + " part(s).");
        } finally {
            Files.deleteIfExists(zip);
        }
    }

    private void restore(JsonObject job) {
        // Both ids go through UUID parsing, so only UUID text reaches the restores path and the
        // job URLs.
        String id = UUID.fromString(job.get("id").getAsString()).toString();
        String sid = UUID.fromString(job.get("snapshot").getAsString()).toString();
        String state = "failed", detail = "";
        Path dir = cfg.data.resolve("restores").resolve(id), pending = cfg.data.resolve("pending.properties");
        try {
            // A plan already staged for this same job skips the download and is reported as staged
            // again. A plan for any other job makes this job fail.
            if (Files.exists(pending)) {
                if (!id.equals(Settings.read(pending).getProperty("job")))
                    throw new IOException("A restore is already staged.");
            } else {
                List<String> allowed = roots();
                // Any leftover from an earlier attempt is removed first, since CREATE_NEW below
                // fails on an existing file.
                Archive.remove(dir);
                Files.createDirectories(dir);
                Path zip = dir.resolve("archive.zip");
                String base = "snapshots/" + sid;
                JsonObject manifest = api.json(base, null);
                try (OutputStream out = new BufferedOutputStream(
                        Files.newOutputStream(zip, StandardOpenOption.CREATE_NEW))) {
                    for (int i = 0; i < manifest.get("parts").getAsInt(); i++) {
                        JsonObject p = api.json(base + "/parts/" + i, null);
                        Api.download(p.get("url").getAsString(), p.get("bytes").getAsLong(), out);
                    }
                }
                // The size and digest must both match the manifest before anything is unpacked.
                if (Files.size(zip) != manifest.get("bytes").getAsLong()
                        || !Archive.digest(zip).equals(manifest.get("digest").getAsString()))
                    throw new IOException("Archive integrity check failed.");
                Path files = dir.resolve("files");
                // Extraction is restricted to the allowed roots.
                Archive.unpack(zip, files, allowed);
                Files.delete(zip);
                Properties plan = new Properties();
                plan.setProperty("job", id);
                for (String r : allowed)
                    if (Files.isDirectory(files.resolve(r)))
                        plan.setProperty("folder." + r, "restore");
                // A size of 1 means the plan holds only the job key and no folder to restore.
                if (plan.size() <= 1)
                    throw new IOException("No approved folders in archive.");
                Settings.save(pending, plan);
            }
            state = "staged";
            detail = managed() ? "Verified. Restarting to restore." : "Verified. Waiting for offline startup.";
            phase = "Restore staged";
            log.info(detail);
        } catch (Exception e) {
            detail = message(e);
            phase = "Restore failed";
            log.warning(phase + ": " + detail);
            try {
                // Cleanup is skipped whenever a plan is staged, so staged files stay in place.
                if (!Files.exists(pending))
                    Archive.remove(dir);
            } catch (IOException ignored) {
            }
        }
        try {
            // Both staged and failed outcomes are reported. If the report fails, it is only
            // logged.
            api.json("jobs/" + id, Api.object("status", state, "detail", detail));
        } catch (Exception e) {
            log.warning("Restore status pending.");
        }
        // Only managed servers are stopped automatically. Others apply the plan at their next
        // startup.
        if (state.equals("staged") && managed())
            try {
                game.stopForRestore();
            } catch (Exception e) {
                log.warning("Restore is staged. Restart the server to apply it.");
            }
    }

    static String message(Exception e) {
        // Falls back to the class's simple name when the exception has no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    @Override
    public void close() {
        // closed is set first so running tasks skip their logs and tick returns at once.
        // shutdownNow interrupts work in progress.
        closed = true;
        clock.shutdownNow();
        control.shutdownNow();
        disk.shutdownNow();
        // Waiting runs on a separate daemon thread so close returns at once. The lock is released
        // only after the disk and control threads end, so a new engine cannot take the folder
        // while they still write.
        Runnable release = () -> {
            try {
                while (!disk.awaitTermination(1, TimeUnit.SECONDS))
                    ;
                while (!control.awaitTermination(1, TimeUnit.SECONDS))
                    ;
                lock.release();
                channel.close();
            } catch (Exception ignored) {
            }
        };
        daemon(release, "Backup shutdown").start();
    }

    /**
     * The hooks the engine calls into the server. resumeSaves and stopForRestore do nothing by
     * default.
     */
    interface Game {
        Collection<Path> worlds() throws Exception;

        /**
         * Called just before archiving, always paired with resumeSaves afterward.
         */
        void flush() throws Exception;

        default void resumeSaves() throws Exception {
        }

        void warnAdmins();

        default void stopForRestore() throws Exception {
        }
    }
}
