/*
 * Runs the Offline entry point as a separate JVM over a restore that was staged by hand: a
 * pending.properties plan, files under restores/<job>/files and approvals in roots.properties. The
 * tests cover the folder swap, an apply with nothing pending, refusal of an unapproved folder
 * before anything moves, the launcher's re-apply loop and its exit code, and the usage exit code.
 */
package fr.valrirex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineTest {
  static final String JOB = "6f1b3a52-9c1e-4d1a-8d0e-1a2b3c4d5e6f";
  @TempDir Path dir;

  /** Stages folder with a.txt holding text, as a restore job leaves it, and approves the roots. */
  static void stage(Path data, String job, String text, String... folders) throws IOException {
    // The plan is a job= line followed by one folder.<name>=restore line per staged folder.
    StringBuilder plan = new StringBuilder("job=" + job + "\n");
    for (String folder : folders) {
      Path files = Files.createDirectories(data.resolve("restores/" + job + "/files/" + folder));
      Files.write(files.resolve("a.txt"), text.getBytes(StandardCharsets.UTF_8));
      plan.append("folder.").append(folder).append("=restore\n");
    }
    Files.write(data.resolve("pending.properties"), plan.toString().getBytes(StandardCharsets.UTF_8));
    // Only world is approved, so any other staged folder makes the plan refused.
    Files.write(data.resolve("roots.properties"), "world=allowed\n".getBytes(StandardCharsets.UTF_8));
  }

  static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  private Path world(String text) throws IOException {
    Files.createDirectories(dir.resolve("world"));
    Files.write(dir.resolve("world/a.txt"), text.getBytes(StandardCharsets.UTF_8));
    // Returns the data directory, while world/a.txt holds the live text.
    return Files.createDirectories(dir.resolve("plugins/Backup"));
  }

  @Test
  void applySwapsStagedFoldersIn() throws Exception {
    Path data = world("live");
    stage(data, JOB, "staged", "world");
    Stand apply = Stand.start(dir, "fr.valrirex.backup.Offline", "apply", "plugins/Backup");
    apply.await("Backup: restore applied");
    assertEquals(0, apply.exit());
    assertEquals("staged", read(dir.resolve("world/a.txt")));
    assertEquals("live", read(data.resolve("restores/" + JOB + "/previous/world/a.txt")));
    assertTrue(read(data.resolve("applied.properties")).contains("job=" + JOB));
    // Once applied, the plan is removed, so the same restore is not applied twice.
    assertFalse(Files.exists(data.resolve("pending.properties")));
  }

  @Test
  void applyWithoutPlanSaysNothingIsPending() throws Exception {
    world("live");
    Stand apply = Stand.start(dir, "fr.valrirex.backup.Offline", "apply", "plugins/Backup");
    apply.await("Backup: no pending restore.");
    assertEquals(0, apply.exit());
  }

  @Test
  void folderMissingFromRootsIsRefusedBeforeAnyMove() throws Exception {
    Path data = world("live");
    Files.createDirectories(dir.resolve("mods"));
    // mods is listed first and is not approved. The apply exits with 1 and world keeps "live", so
    // every folder is checked before any move.
    stage(data, JOB, "staged", "mods", "world");
    Stand apply = Stand.start(dir, "fr.valrirex.backup.Offline", "apply", "plugins/Backup");
    apply.await("Restore folder is not locally approved.");
    assertEquals(1, apply.exit());
    assertEquals("live", read(dir.resolve("world/a.txt")));
    assertTrue(Files.exists(data.resolve("pending.properties")));
  }

  @Test
  void launchAppliesRestartsOnNewPlanAndPassesTheExitCode() throws Exception {
    Path data = world("live");
    stage(data, JOB, "one", "world");
    String job2 = "0a0b0c0d-0000-4000-8000-000000000002";
    // On its first run the script prints "one", creates the marker file again, stages a second job
    // holding "two", writes its plan and exits 0. The launcher then applies that job and starts
    // the script again, which prints "two" and exits 3 because the marker exists.
    String server = "echo \"run $BACKUP_LAUNCHER_DIR $(cat world/a.txt)\"; [ -e again ] && exit 3; touch again;"
        + " mkdir -p plugins/Backup/restores/" + job2 + "/files/world;"
        + " echo two > plugins/Backup/restores/" + job2 + "/files/world/a.txt;"
        + " printf 'job=" + job2 + "\\nfolder.world=restore\\n' > plugins/Backup/pending.properties";
    Stand launch = Stand.start(dir, "fr.valrirex.backup.Offline", "launch", "plugins/Backup", "--", "sh", "-c", server);
    // The expected directory is its real path, with links resolved.
    launch.await("run " + data.toRealPath() + " one");
    // The apply before the first run logged this line too, but await only searches after the "one"
    // match, so this finds the second apply.
    launch.await("Backup: restore applied");
    launch.await("run " + data.toRealPath() + " two");
    // The launcher exits with the server's last exit code.
    assertEquals(3, launch.exit());
  }

  @Test
  void wrongArgumentsPrintTheUsage() throws Exception {
    // launch without -- and a server command prints the usage and exits with 2.
    Stand wrong = Stand.start(dir, "fr.valrirex.backup.Offline", "launch", "plugins/Backup");
    wrong.await("Usage: java -jar Backup.jar apply <data directory> or launch <data directory> -- <server command>");
    assertEquals(2, wrong.exit());
  }
}
