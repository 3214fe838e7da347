/* The command line, run as its own process as a user starts it. */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliTest {

  @TempDir
  File tmp;

  String out, err;

  /**
   * Starts a new JVM from the running java.home with the test class path and FahrenheitFR as main
   * class, so the program runs as it would from a shell; the exit code is returned and the two
   * output files are read into out and err.
   */
  int run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "FahrenheitFR"));
    cmd.addAll(List.of(args));
    File o = new File(tmp, "stdout"), e = new File(tmp, "stderr");
    int rc = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start().waitFor();
    out = Files.readString(o.toPath());
    err = Files.readString(e.toPath());
    return rc;
  }

  @Test
  void createsBothRegions() throws Exception {
    File src = new File(tmp, "img/disc");
    String cue = TestImage.make(src).getPath();
    // Without -o the copy goes into a folder named after the base beside the cue's own folder, so
    // a cue in img/disc yields img/Fahrenheit 32X FR (Europe).
    assertEquals(0, run("-r", "E", cue));
    String eu = "Fahrenheit 32X FR (Europe)";
    TestImage.assertCopy(src, new File(tmp, "img/" + eu), eu, 'E');
    assertTrue(out.contains("Terminé"), out);

    File dir = new File(tmp, "chosen");
    // With -o the given folder holds the copy itself, with no base-named subfolder.
    assertEquals(0, run("-r", "U", "-o", dir.getPath(), cue));
    TestImage.assertCopy(src, dir, "Fahrenheit 32X FR (USA)", 'U');
  }

  @Test
  void usageAndErrors() throws Exception {
    // With no cue argument, the usage text goes to stdout and the exit code is still 0.
    assertEquals(0, run("-r", "U"));
    assertTrue(out.startsWith("Usage : java -jar FahrenheitFR.jar"), out);

    File src = new File(tmp, "img");
    String cue = TestImage.make(src).getPath();
    Files.delete(new File(src, TestImage.T1).toPath());
    // The missing track fails the check, so the run exits with 1 and writes the check's text to
    // stderr after the prefix ERREUR.
    assertEquals(1, run("-r", "E", cue));
    assertEquals("ERREUR : Fichier manquant : " + TestImage.T1, err.trim());
  }
}
