/* The window, driven through its own buttons and dialogs; needs a display (xvfb-run). */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowTest {

  @TempDir
  File tmp;

  /**
   * Runs c on the Swing event thread and waits; get rethrows what c threw, so an assertion failing
   * inside c fails the test.
   */
  static <T> T onEdt(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<>(c);
    SwingUtilities.invokeAndWait(t);
    return t.get();
  }

  static void waitFor(Callable<Boolean> c) throws Exception {
    // Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout fails
    // the test.
    for (int i = 0; i < 200 && !onEdt(c); i++) Thread.sleep(50);
    assertTrue(onEdt(c));
  }

  /**
   * Depth-first search of the component tree; returns the first component of the type, or null.
   */
  static <T> T inside(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? inside((Container) k, type) : null;
      if (t != null) return t;
    }
    return null;
  }

  /** Waits for a shown dialog holding a component of that type. */
  static <T> T dialog(Class<T> type) throws Exception {
    // The array lets the lambda keep what it found across polls; a later showing dialog in the
    // same pass overwrites an earlier match.
    Object[] found = new Object[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) found[0] = inside(w, type);
      }
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  void pick(Runnable open, File f) throws Exception {
    // invokeLater rather than onEdt, because the runnable opens a modal chooser and does not
    // return until it closes; dialog then polls for the chooser.
    SwingUtilities.invokeLater(open);
    JFileChooser fc = dialog(JFileChooser.class);
    onEdt(() -> {
      fc.setSelectedFile(f);
      fc.approveSelection();
      return null;
    });
  }

  @Test
  void picksChoosesAndCreates() throws Exception {
    FahrenheitFR w = onEdt(() -> {
      FahrenheitFR f = new FahrenheitFR();
      f.setVisible(true);
      return f;
    });
    File bad = TestImage.make(new File(tmp, "bad"));
    Files.delete(new File(tmp, "bad/" + TestImage.T2).toPath());
    pick(() -> w.chooseCue(true), bad);
    // The test takes usChk becoming non-null as the end of the check of the picked cue.
    waitFor(() -> w.usChk != null);
    onEdt(() -> {
      assertEquals(FahrenheitFR.KO, w.usStat.getForeground());
      assertFalse(w.bCre.isEnabled());
      return null;
    });

    // The check of this cue waits until the pipe is written, so it ends after the next pick's.
    File slow = new File(tmp, "slow.cue");
    // Needs the mkfifo command, so a Unix-like system; reading a named pipe blocks until a writer
    // opens it.
    new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
    onEdt(() -> {
      w.pickUs(slow);
      return null;
    });
    File src = new File(tmp, "img/disc");
    pick(() -> w.chooseCue(true), TestImage.make(src));
    waitFor(() -> w.usChk != null);
    // Writing releases the blocked check, whose cue names a missing none.bin; after the sleep the
    // window must still show game.cue, so that late result is not displayed.
    Files.write(slow.toPath(), "FILE \"none.bin\" BINARY\n".getBytes());
    Thread.sleep(500);
    onEdt(() -> {
      assertEquals("game.cue", w.usFile.getText());
      // The two tracks total 3 × 2352 = 7056 bytes, which is shown as 0 Mo.
      assertEquals("0 Mo", w.usSize.getText());
      assertEquals("Image valide : 2 piste(s)", w.usStat.getText());
      assertEquals(FahrenheitFR.OKC, w.usStat.getForeground());
      assertTrue(w.bCre.isEnabled());
      assertTrue(w.outLabel.getText().contains("Fahrenheit 32X FR (USA)"));
      // Choosing Europe must change both the description and the output folder name.
      w.rEu.doClick();
      assertTrue(w.verDesc.getText().contains("Version europ"));
      assertTrue(w.outLabel.getText().contains("Fahrenheit 32X FR (Europe)"));
      return null;
    });

    File dir = new File(tmp, "chosen");
    dir.mkdir();
    pick(w.bChg::doClick, dir);
    waitFor(() -> dir.equals(w.outParent) && w.outLabel.getText().contains("chosen"));

    // invokeLater because the click ends in a modal message, found here by dialog.
    SwingUtilities.invokeLater(w.bCre::doClick);
    JOptionPane done = dialog(JOptionPane.class);
    String eu = "Fahrenheit 32X FR (Europe)";
    // The copy is the base-named folder under the chosen parent.
    TestImage.assertCopy(src, new File(dir, eu), eu, 'E');
    onEdt(() -> {
      assertTrue(done.getMessage().toString().startsWith("Terminé !"));
      assertTrue(w.log.getText().contains("Écrit : " + eu + " (Track 02).bin"));
      assertEquals(1000, w.bar.getValue());
      // Setting the value closes the message dialog as if OK were clicked, letting the code that
      // showed it return.
      done.setValue(JOptionPane.OK_OPTION);
      w.dispose();
      return null;
    });
  }
}
