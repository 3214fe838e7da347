/*
 * Makes the small images the tests work on (track 1 data, track 2 audio, one file each) and checks
 * a copy written by Engine.create.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

class TestImage {

  static final String T1 = "game (Track 1).bin", T2 = "game (Track 2).bin";

  /** Writes dir/game.cue and its two tracks; returns the cue. */
  static File make(File dir) throws IOException {
    dir.mkdirs();
    byte[] t1 = new byte[2352 * 2], t2 = new byte[2352];
    for (int i = 0; i < t1.length; i++) t1[i] = (byte) (i * 7);
    for (int i = 0; i < t2.length; i++) t2[i] = (byte) (i * 3);
    byte[] id = "SEGADISCSYSTEM".getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(id, 0, t1, 16, id.length);
    Files.write(new File(dir, T1).toPath(), t1);
    Files.write(new File(dir, T2).toPath(), t2);
    File cue = new File(dir, "game.cue");
    Files.write(cue.toPath(), List.of("FILE \"" + T1 + "\" BINARY", "  TRACK 01 MODE1/2352",
        "    INDEX 01 00:00:00", "FILE \"" + T2 + "\" BINARY", "  TRACK 02 AUDIO",
        "    INDEX 01 00:00:00"));
    return cue;
  }

  /** out must hold base.cue naming both copies, with only byte 0x200 of track 1 set to region. */
  static void assertCopy(File src, File out, String base, char region) throws IOException {
    String n1 = base + " (Track 01).bin", n2 = base + " (Track 02).bin";
    List<String> cue = Files.readAllLines(new File(out, base + ".cue").toPath());
    assertEquals("FILE \"" + n1 + "\" BINARY", cue.get(0));
    assertEquals("FILE \"" + n2 + "\" BINARY", cue.get(3));
    assertEquals("  TRACK 02 AUDIO", cue.get(4));
    byte[] a = Files.readAllBytes(new File(src, T1).toPath());
    byte[] b = Files.readAllBytes(new File(out, n1).toPath());
    assertEquals(region, (char) b[0x200]);
    a[0x200] = (byte) region;
    assertArrayEquals(a, b);
    assertArrayEquals(Files.readAllBytes(new File(src, T2).toPath()),
        Files.readAllBytes(new File(out, n2).toPath()));
  }
}
