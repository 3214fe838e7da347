/* Error paths of Engine.check and Engine.create. */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

  @TempDir
  File tmp;

  /**
   * Overwrites the cue with these lines, so each call tries one cue layout against the real track
   * files, asserts that check fails and returns its text.
   */
  String checkText(File cue, String... cueLines) throws Exception {
    Files.write(cue.toPath(), List.of(cueLines));
    Engine.Check c = Engine.check(cue, "USA Track 1", null);
    assertFalse(c.ok);
    return c.text;
  }

  @Test
  void checkRejectsBadImages() throws Exception {
    File cue = TestImage.make(tmp);
    assertTrue(Engine.check(cue, "USA Track 1", null).ok);
    // A missing cue fails in readAllLines, before parsing, so the text names only the cue.
    assertEquals("Fichier .cue illisible : none.cue",
        Engine.check(new File(tmp, "none.cue"), "USA Track 1", null).text);
    String f1 = "FILE \"" + TestImage.T1 + "\" BINARY";
    // A FILE line with no TRACK under it gives a file with no tracks, which counts as no track at
    // all.
    assertEquals("Aucune piste dans le .cue", checkText(cue, f1));
    assertEquals("Fichier manquant : x.bin",
        checkText(cue, f1, "TRACK 01 MODE1/2352", "FILE x.bin BINARY", "TRACK 02 AUDIO"));
    assertEquals("USA Track 1 : MODE1/2352 attendu", checkText(cue, f1, "TRACK 01 MODE2/2352"));
    // Track 2's bytes lack the system id at offset 16, so its right mode still fails the Mega-CD
    // test.
    assertEquals("USA Track 1 : ce n'est pas un disque Mega-CD",
        checkText(cue, "FILE \"" + TestImage.T2 + "\" BINARY", "TRACK 01 MODE1/2352"));
  }

  @Test
  void createFailsWithoutWritingOnBadInput() throws Exception {
    File cue = TestImage.make(tmp);
    // Without track 2 the check fails before any folder is made: the only journal line is the
    // status text, and out is never created.
    Files.delete(new File(tmp, TestImage.T2).toPath());
    List<String> lines = new ArrayList<>();
    Engine.Log lg = new Engine.Log() {
      public void line(String s) {
        lines.add(s);
      }

      public void progress(double f) {
      }
    };
    File out = new File(tmp, "out");
    Engine.Fail e = assertThrows(Engine.Fail.class, () -> Engine.create(cue, true, out, "b", lg));
    assertEquals("Fichier manquant : " + TestImage.T2, e.getMessage());
    assertEquals(List.of(e.getMessage()), lines);
    assertFalse(out.exists());

    // A folder that cannot be made, and a track 1 too short for the patch record at 0x200.
    TestImage.make(tmp);
    // make restores track 2; out is now a one-byte file, so mkdirs of out/x cannot succeed.
    Files.write(out.toPath(), new byte[1]);
    assertThrows(Engine.Fail.class, () -> Engine.create(cue, true, new File(out, "x"), "b", lg));
    byte[] t1 = Files.readAllBytes(new File(tmp, TestImage.T1).toPath());
    // At exactly 0x200 bytes, any record at offset 0x200 ends past the data, since 0x200 plus its
    // length exceeds 0x200.
    Files.write(new File(tmp, TestImage.T1).toPath(), java.util.Arrays.copyOf(t1, 0x200));
    e = assertThrows(Engine.Fail.class, () -> Engine.create(cue, false, new File(tmp, "o"), "b", lg));
    assertEquals("Piste 1 trop courte pour le patch", e.getMessage());
  }
}
