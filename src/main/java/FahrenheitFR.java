/*
 * Swing window and command-line entry point that take one .cue disc image, have Engine check it,
 * and then have Engine.create write a patched copy in USA or Europe form into a new folder. In the
 * window, picking or dropping a .cue runs Engine.check on a background thread. Its result, the
 * region radio buttons and the chosen output parent folder are kept in fields, and refresh() turns
 * them into button states and labels. Pressing the create button copies those fields, runs
 * Engine.create on a worker thread, and sends its log lines and progress back to the event thread
 * through an Engine.Log. With arguments, main skips the window and runs the same creation from the
 * command line.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FahrenheitFR extends JFrame {

  // ======================================================================
  //  Theme colors (fixed dark theme).
  // ======================================================================
  static final Color BG = new Color(0x0C0C11), PANEL = new Color(0x0E0E15);
  static final Color RED = new Color(0xD93636), AMBER = new Color(0xE8A317);
  static final Color GREEN = new Color(0x22B04B), TXT = new Color(0xE8E8EE);
  /**
   * OKC and KO colour the status label after a check: green for a passing result, red otherwise.
   */
  static final Color DIM = new Color(0x9A9AA6), OKC = new Color(0x3DDC6A), KO = new Color(0xFF6B6B);

  /**
   * The .cue picked last; startCreate copies it into the worker, and refresh needs it before it
   * shows an output folder.
   */
  File usCue;
  /**
   * Folder in which the output folder is made. A passing check sets it to defaultParent of the
   * cue, and chooseOut can also set it. It is null until then, which keeps the folder button
   * disabled.
   */
  File outParent;
  /**
   * Result of the last Engine.check. pickUs clears it and the verify callback fills it, and the
   * create button is enabled only while it reports ok.
   */
  Engine.Check usChk;
  /**
   * europe mirrors the Europe radio button. busy is true from startCreate until the worker's final
   * callback, and it disables both buttons meanwhile.
   */
  boolean europe = false, busy = false;

  JLabel usFile, usSize, usStat, space;
  JEditorPane verDesc, outLabel;   // HTML, wraps to the panel width
  JButton bCre, bChg;
  JProgressBar bar;
  JTextArea log;
  JRadioButton rUs, rEu;
  BufferedImage banner;

  /**
   * Builds the widget tree from top to bottom. refresh() is called only after every build method
   * has run, because it touches widgets created in buildVersion and buildCreate.
   */
  FahrenheitFR() {
    super("Fahrenheit FR - Patcher");
    // A missing resource yields null and a read error is caught. In both cases banner stays null
    // and buildBanner leaves out the image.
    try (InputStream s = FahrenheitFR.class.getResourceAsStream("/banner.png")) {
      if (s != null) banner = ImageIO.read(s);
    } catch (IOException ignored) {
      banner = null;
    }
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    // Scrollable root stacking the panels vertically.
    JPanel root = new JPanel();
    root.setBackground(BG);
    root.setBorder(new EmptyBorder(16, 16, 16, 16));
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

    root.add(buildBanner());
    root.add(Box.createVerticalStrut(12));
    root.add(buildSelect());
    root.add(Box.createVerticalStrut(12));

    // Three equal columns. The fixed preferred and maximum heights stop the vertical BoxLayout
    // from stretching this row when the window is taller than needed.
    JPanel row = new JPanel(new GridLayout(1, 3, 12, 0));
    row.setOpaque(false);
    row.add(buildDone());
    row.add(buildVersion());
    row.add(buildCreate());
    row.setPreferredSize(new Dimension(980, 450));
    row.setMaximumSize(new Dimension(2000, 450));
    root.add(row);
    root.add(Box.createVerticalStrut(12));

    JPanel row2 = new JPanel(new GridLayout(1, 2, 12, 0));
    row2.setOpaque(false);
    row2.add(buildJournal());
    row2.add(buildCredits());
    row2.setPreferredSize(new Dimension(980, 190));
    row2.setMaximumSize(new Dimension(2000, 190));
    root.add(row2);

    // Wrapping the root in a scroll pane keeps every panel reachable when the window is shrunk
    // towards its 600 by 500 minimum.
    JScrollPane scroll = new JScrollPane(root);
    scroll.setBorder(null);
    scroll.getViewport().setBackground(BG);
    setContentPane(scroll);
    pack();
    setMinimumSize(new Dimension(600, 500));
    setLocationRelativeTo(null);
    refresh();

    // Drag & drop .cue files onto the window.
    new DropTarget(this, new DropTargetAdapter() {
      public void drop(DropTargetDropEvent e) {
        try {
          // The drop is accepted before the data is read. Any failure, such as a drop that carries
          // no file list, is swallowed and the drop does nothing more.
          e.acceptDrop(DnDConstants.ACTION_COPY);
          List<?> fs = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          for (Object o : fs) {
            File f = (File) o;
            // Only names ending in .cue, in any letter case, are taken. Each one found goes to
            // pickUs in turn, so with several files the last one ends up in usCue.
            if (f.getName().toLowerCase().endsWith(".cue")) pickUs(f);
          }
        } catch (Exception ignored) {}
      }
    });
  }

  // ---------- widget helpers ----------
  static JPanel box(Color border, String title) {
    JPanel p = new JPanel();
    p.setBackground(PANEL);
    p.setBorder(new CompoundBorder(new LineBorder(border, 2), new EmptyBorder(10, 14, 10, 14)));
    p.setLayout(new BorderLayout(0, 8));
    if (title != null) {
      JLabel h = new JLabel(title);
      h.setForeground(border);
      h.setFont(new Font("SansSerif", Font.BOLD, 13));
      p.add(h, BorderLayout.NORTH);
    }
    return p;
  }

  /** Read-only rich-text block of a fixed height that wraps to the panel width. */
  static JEditorPane html(String body, int height) {
    JEditorPane e = new JEditorPane("text/html", "");
    e.setEditable(false);
    e.setOpaque(false);
    e.setBorder(null);
    e.setFocusable(false);
    setHtml(e, body);
    // The tiny preferred width lets the enclosing layout set the width, so the HTML wraps to it,
    // while the height stays fixed at the given value.
    e.setPreferredSize(new Dimension(10, height));
    e.setMaximumSize(new Dimension(2000, height));
    e.setAlignmentX(LEFT_ALIGNMENT);
    return e;
  }

  /**
   * Wraps a body fragment in the shared font and text colour. Callers pass only the inner markup,
   * so any file name placed in it goes through esc first.
   */
  static void setHtml(JEditorPane e, String body) {
    e.setText("<html><body style='font-family:sans-serif;font-size:11px;color:#e8e8ee'>"
        + body + "</body></html>");
  }

  static JLabel lab(String t, Color c, int style, int size) {
    JLabel l = new JLabel(t);
    l.setForeground(c);
    l.setFont(new Font("SansSerif", style, size));
    return l;
  }

  /**
   * Flat coloured button with white bold text and a hand cursor. The empty border replaces the
   * look-and-feel border and gives 10 by 16 pixels of padding.
   */
  static JButton btn(String t, Color bg) {
    JButton b = new JButton(t);
    b.setBackground(bg);
    b.setForeground(Color.WHITE);
    b.setFont(new Font("SansSerif", Font.BOLD, 13));
    b.setFocusPainted(false);
    b.setOpaque(true);
    b.setBorder(new EmptyBorder(10, 16, 10, 16));
    b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    return b;
  }

  // ---------- banner ----------
  JPanel buildBanner() {
    // Uses box for the frame only, then swaps in a layout with an 18-pixel horizontal gap between
    // image and text.
    JPanel p = box(AMBER, null);
    p.setLayout(new BorderLayout(18, 0));
    p.setBackground(new Color(0x181108));
    p.setMaximumSize(new Dimension(2000, 180));
    p.setPreferredSize(new Dimension(980, 180));
    if (banner != null) {
      // The image is scaled to 140 pixels high and keeps its aspect ratio: for a 400 by 200 image,
      // w = 400 * 140 / 200 = 280. Multiplying before dividing keeps the integer rounding to a
      // single step.
      int h = 140, w = banner.getWidth() * h / banner.getHeight();
      Image scaled = banner.getScaledInstance(w, h, Image.SCALE_SMOOTH);
      p.add(new JLabel(new ImageIcon(scaled)), BorderLayout.WEST);
    }
    JPanel t = new JPanel();
    t.setOpaque(false);
    t.setLayout(new BoxLayout(t, BoxLayout.Y_AXIS));
    // Glue above and below centres the stacked labels vertically in the 180-pixel banner.
    t.add(Box.createVerticalGlue());
    t.add(center(lab("32X CD  ●  MEGA-CD", Color.WHITE, Font.BOLD, 14)));
    t.add(center(lab("TRADUCTION", Color.WHITE, Font.ITALIC + Font.BOLD, 38)));
    t.add(center(lab("FRANÇAISE", Color.WHITE, Font.ITALIC + Font.BOLD, 38)));
    JPanel sub = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
    sub.setOpaque(false);
    sub.add(lab("PATCHER", AMBER, Font.BOLD, 16));
    sub.add(lab("LG30 / TEAM DELTA ISLAND", Color.WHITE, Font.BOLD, 16));
    t.add(sub);
    t.add(Box.createVerticalGlue());
    p.add(t, BorderLayout.CENTER);
    return p;
  }

  /**
   * Wraps a label in a centred FlowLayout panel so that it sits centred inside a vertical
   * BoxLayout column.
   */
  static JComponent center(JLabel l) {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    p.setOpaque(false);
    p.add(l);
    return p;
  }

  // ---------- 1. file selection (single image) ----------
  JPanel buildSelect() {
    JPanel p = box(RED, "1. SÉLECTION DES IMAGES OFFICIELLES");

    JPanel grid = new JPanel(new GridBagLayout());
    grid.setOpaque(false);
    GridBagConstraints g = new GridBagConstraints();
    // The 14-pixel right inset separates the columns. One constraints object is reused for every
    // cell, which works because GridBagLayout keeps its own copy on each add.
    g.insets = new Insets(3, 0, 3, 14);
    g.anchor = GridBagConstraints.WEST;

    JButton b = btn("Choisir le .cue de Fahrenheit (USA) 32X CD", RED);
    b.addActionListener(e -> chooseCue(true));

    usFile = lab("—", DIM, Font.PLAIN, 12);
    usSize = lab("—", DIM, Font.PLAIN, 12);
    usStat = lab("aucune image", DIM, Font.PLAIN, 12);

    g.gridx = 0;
    g.gridy = 0;
    // The button sits in column 0, spans the three info rows and fills horizontally. Height and
    // fill are reset before addRow so the labels are not stretched.
    g.gridheight = 3;
    g.fill = GridBagConstraints.HORIZONTAL;
    grid.add(b, g);
    g.gridheight = 1;
    g.fill = GridBagConstraints.NONE;

    addRow(grid, g, 0, "Fichier :", usFile);
    addRow(grid, g, 1, "Taille :", usSize);
    addRow(grid, g, 2, "Statut :", usStat);

    JLabel note = lab("<html>Une seule image suffit : les voix françaises sont intégrées au "
        + "patcher. Rien n'est modifié sur votre original.</html>", DIM, Font.PLAIN, 11);
    p.add(grid, BorderLayout.WEST);
    p.add(note, BorderLayout.SOUTH);
    p.setMaximumSize(new Dimension(2000, 140));
    p.setPreferredSize(new Dimension(980, 140));
    return p;
  }

  /**
   * Puts a bold caption in column 1 and its value label in column 2 of the given row, overwriting
   * gridx and gridy on the shared constraints.
   */
  void addRow(JPanel grid, GridBagConstraints g, int row, String label, JLabel v) {
    g.gridx = 1;
    g.gridy = row;
    grid.add(lab(label, TXT, Font.BOLD, 12), g);
    g.gridx = 2;
    grid.add(v, g);
  }

  // ---------- 2. what they get ----------
  JPanel buildDone() {
    JPanel p = box(AMBER, "2. CE QUI A ÉTÉ FAIT");
    p.add(html("<b style='color:#ffd24a'>Traduction française :</b><br>"
        + "• Voix françaises (version Mega-CD France) sur toutes les cinématiques<br>"
        + "• Textes du jeu : pièces, directions, indices, écran de fin, menus de réponse<br>"
        + "• Menus à l'écran : titre, options, pause, fin du jeu, sauvegarde<br>"
        + "• Écran de crédit LG30 / Team Delta Island après le logo SEGA<br><br>"
        + "<b style='color:#ffd24a'>Jouable sans disque 1 :</b><br>"
        + "• Hack « no CD key » de bgvanbur<br><br>"
        + "<b style='color:#ffd24a'>Versions :</b><br>"
        + "• USA : NTSC 60 Hz, BIOS USA<br>"
        + "• Europe : PAL 50 Hz, BIOS européen<br><br>"
        + "<b style='color:#ffd24a'>Image de sortie :</b><br>"
        + "• Nouveau .cue + toutes les pistes réécrites dans un nouveau dossier", 300), BorderLayout.CENTER);
    return p;
  }

  // ---------- 3. version ----------
  JPanel buildVersion() {
    JPanel p = box(AMBER, "3. VERSION À CRÉER");
    JPanel col = new JPanel();
    col.setOpaque(false);
    col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
    col.add(lab("Version de jeu", AMBER, Font.BOLD, 12));
    col.add(Box.createVerticalStrut(10));
    rUs = new JRadioButton("États-Unis – NTSC 60 Hz (BIOS USA)", true);
    rEu = new JRadioButton("Europe – PAL 50 Hz (BIOS européen)");
    // Both buttons share one listener body. It copies the Europe selection into europe and then
    // refreshes the description and the output folder name, which both depend on it.
    for (JRadioButton r : new JRadioButton[] { rUs, rEu }) {
      r.setOpaque(false);
      r.setForeground(TXT);
      r.setFont(new Font("SansSerif", Font.PLAIN, 12));
      r.setFocusPainted(false);
      r.setAlignmentX(LEFT_ALIGNMENT);
      r.addActionListener(e -> {
        europe = rEu.isSelected();
        refresh();
      });
    }
    // The group lets only one of the two choices be selected at a time.
    ButtonGroup bg = new ButtonGroup();
    bg.add(rUs);
    bg.add(rEu);
    col.add(rUs);
    col.add(Box.createVerticalStrut(6));
    col.add(rEu);
    col.add(Box.createVerticalStrut(14));
    verDesc = html("", 70);
    col.add(verDesc);
    p.add(col, BorderLayout.CENTER);
    return p;
  }

  // ---------- 4. creation ----------
  JPanel buildCreate() {
    JPanel p = box(GREEN, "4. CRÉATION");
    JPanel col = new JPanel();
    col.setOpaque(false);
    col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

    bCre = btn("▶  CRÉER MON JEU", GREEN);
    bCre.setAlignmentX(LEFT_ALIGNMENT);
    bCre.setMaximumSize(new Dimension(2000, 40));
    bCre.addActionListener(e -> startCreate());
    col.add(bCre);
    col.add(Box.createVerticalStrut(8));

    // The 0 to 1000 range gives the progress callback steps of a tenth of a percent; see
    // startCreate.
    bar = new JProgressBar(0, 1000);
    bar.setForeground(GREEN);
    bar.setBackground(new Color(0x1C1C26));
    bar.setBorder(new LineBorder(new Color(0x2A2A36)));
    bar.setAlignmentX(LEFT_ALIGNMENT);
    bar.setMaximumSize(new Dimension(2000, 16));
    col.add(bar);
    col.add(Box.createVerticalStrut(8));

    outLabel = html("", 48);
    col.add(outLabel);
    col.add(Box.createVerticalStrut(8));

    bChg = btn("Changer le dossier...", new Color(0x2A2A34));
    bChg.setFont(new Font("SansSerif", Font.BOLD, 12));
    bChg.setBorder(new EmptyBorder(7, 14, 7, 14));
    bChg.setAlignmentX(LEFT_ALIGNMENT);
    bChg.addActionListener(e -> chooseOut());
    col.add(bChg);
    col.add(Box.createVerticalStrut(8));

    // refresh fills this with the space estimate once a check passes and empties it otherwise.
    space = lab("", TXT, Font.PLAIN, 11);
    space.setAlignmentX(LEFT_ALIGNMENT);
    col.add(space);
    col.add(Box.createVerticalStrut(8));
    col.add(html("<span style='color:#8a8a96'>Une nouvelle image .cue + .bin est créée dans un "
        + "nouveau dossier. Vos images officielles ne sont jamais modifiées.</span>", 60));
    p.add(col, BorderLayout.CENTER);
    return p;
  }

  // ---------- 5. journal ----------
  JPanel buildJournal() {
    JPanel p = box(RED, "JOURNAL");
    log = new JTextArea();
    log.setEditable(false);
    log.setBackground(PANEL);
    log.setForeground(TXT);
    log.setFont(new Font("Monospaced", Font.PLAIN, 11));
    JScrollPane sp = new JScrollPane(log);
    sp.setBorder(null);
    sp.getViewport().setBackground(PANEL);
    p.add(sp, BorderLayout.CENTER);
    return p;
  }

  // ---------- credits ----------
  JPanel buildCredits() {
    JPanel p = box(RED, "CRÉDITS");
    p.add(html("Traduction française, textes, sons et patcher :<br>"
        + "<b style='color:#ffd24a'>LG30 / Team Delta Island</b><br><br>"
        + "Hack « no CD key » : bgvanbur.<br>"
        + "Le patcher ne contient aucun jeu commercial : il faut votre propre dump de "
        + "Fahrenheit (USA) 32X CD. Les voix françaises sont intégrées sous forme de "
        + "données de patch.", 120), BorderLayout.CENTER);
    return p;
  }

  // ---------- journal helpers ----------
  void log(String s) {
    // Callable from any thread, because the append and the scroll are queued on the event thread
    // in call order. Moving the caret to the end keeps the newest line in view.
    SwingUtilities.invokeLater(() -> {
      log.append(s + "\n");
      log.setCaretPosition(log.getDocument().getLength());
    });
  }

  // ---------- selection ----------
  void chooseCue(boolean us) {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Fahrenheit (USA) (Disc 2) (32X CD).cue");
    fc.setFileFilter(new FileNameExtensionFilter("Fichier CUE", "cue"));
    // A cancelled dialog changes nothing. An approved file goes through pickUs, the same path a
    // dropped file takes.
    if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      pickUs(fc.getSelectedFile());
    }
  }

  void pickUs(File f) {
    // Records the file and clears the previous check result before verify starts a fresh one.
    usCue = f;
    usChk = null;
    verify(true, f);
  }

  void verify(boolean us, File f) {
    usFile.setText(f.getName());
    usSize.setText("—");
    usStat.setForeground(DIM);
    usStat.setText("vérification en cours...");
    // Engine.check runs on a new thread so the dialog or drop returns at once. The label updates
    // and the usChk assignment are sent back to the event thread, and dropped once another cue
    // has been picked.
    new Thread(() -> {
      Engine.Check c = Engine.check(f, "USA Track 1", null);
      SwingUtilities.invokeLater(() -> {
        if (f != usCue) return;
        usChk = c;
        // Shows size >> 20, that is size divided by 1,048,576 with the fraction dropped: a size of
        // 600,000,000 shows as 572 Mo.
        usSize.setText(new DecimalFormat("#,##0").format(c.size >> 20) + " Mo");
        usStat.setForeground(c.ok ? OKC : KO);
        usStat.setText(c.text);
        // Only a passing check sets the default output parent, and it replaces any folder chosen
        // earlier with chooseOut.
        if (us && c.ok) outParent = defaultParent(f);
        refresh();
      });
    }).start();
  }

  static File defaultParent(File cue) {
    // The folder above the one holding the .cue, or that folder itself at the root.
    File d = cue.getAbsoluteFile().getParentFile();
    // Example: /games/disc/x.cue gives d = /games/disc and returns /games. /x.cue gives d = /,
    // whose parent is null, so / is returned.
    File parent = (d == null) ? null : d.getParentFile();
    return parent != null ? parent : d;
  }

  String baseName() {
    // The output name depends only on the region. cli repeats the same two names as literals
    // because it is static and has no instance.
    return europe ? "Fahrenheit 32X FR (Europe)" : "Fahrenheit 32X FR (USA)";
  }

  void chooseOut() {
    // Opens at the current output parent, or at the chooser's default folder while outParent is
    // null. Only an approved choice replaces it.
    JFileChooser fc = new JFileChooser(outParent);
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc.setDialogTitle("Dossier dans lequel créer le jeu");
    if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      outParent = fc.getSelectedFile();
      refresh();
    }
  }

  void refresh() {
    // Returns early while verDesc is still null, that is before buildVersion has run.
    if (verDesc == null) return;
    setHtml(verDesc, (europe
        ? "Version européenne, PAL 50 Hz. Le jeu démarre sur un Mega-CD européen (BIOS européen)."
        : "Version américaine, NTSC 60 Hz. Le jeu démarre sur un Sega CD américain (BIOS USA).")
        + "</div></html>");
    // The create button needs a passing check and no running job. The folder button needs no
    // running job and a known output parent.
    boolean ok = usChk != null && usChk.ok && !busy;
    bCre.setEnabled(ok);
    bCre.setBackground(ok ? GREEN : new Color(0x2C4A36));
    bChg.setEnabled(!busy && outParent != null);
    if (outParent != null && usCue != null) {
      // The shown name comes from the same Engine.freeDir call with the same arguments that
      // startCreate makes, so the label matches what a create would use at that moment.
      File out = Engine.freeDir(outParent, baseName());
      setHtml(outLabel, "Dossier de sortie : " + esc(out.getName())
          + "<br><span style='color:#8a8a96'>(dans " + esc(outParent.getPath()) + ")</span>");
    } else {
      setHtml(outLabel, "<span style='color:#8a8a96'>Dossier de sortie : —</span>");
    }
    if (usChk != null && usChk.ok) {
      // The estimate is the size shifted down by 20 bits plus 5: the 572 from the example in
      // verify gives 577 Mo.
      space.setText("Espace nécessaire : environ " + ((usChk.size >> 20) + 5L) + " Mo");
    } else space.setText("");
  }

  static String esc(String s) {
    // Ampersands are replaced first so the ampersand inside &lt; is not escaped again: A&B<C
    // becomes A&amp;B&lt;C.
    return s.replace("&", "&amp;").replace("<", "&lt;");
  }

  // ---------- create ----------
  void startCreate() {
    // busy is set and refresh is called first, so both buttons are disabled before the worker
    // starts and a second click is blocked.
    busy = true;
    refresh();
    bar.setValue(0);
    // Region, cue and output folder are copied into locals here on the event thread, so later
    // clicks on the radio buttons or the folder button do not change the running job.
    String base = baseName();
    File out = Engine.freeDir(outParent, base);
    boolean eu = europe;
    File cue = usCue;
    // Clearing the journal directly is allowed here because this runs on the event thread; the
    // worker uses log(), which queues its appends.
    log.setText("");
    new Thread(() -> {
      Engine.Log lg = new Engine.Log() {
        public void line(String s) {
          log(s);
        }

        public void progress(double f) {
          // Progress arrives as a fraction. Multiplying by 1000 fits the bar's range, so 0.25
          // becomes 250, and the cast drops any remainder. The update is queued on the event
          // thread.
          SwingUtilities.invokeLater(() -> bar.setValue((int) (f * 1000)));
        }
      };
      String err = null;
      try {
        Engine.create(cue, eu, out, base, lg);
      } catch (Engine.Fail e) {
        err = e.getMessage();
      } catch (OutOfMemoryError e) {
        err = "Mémoire insuffisante : lancez avec  java -Xmx2g -jar FahrenheitFR.jar";
      } catch (Exception e) {
        err = e.toString();
      }
      final String fe = err;
      // The outcome is reported on the event thread, which clears busy and re-runs refresh so the
      // buttons are re-enabled whether or not creation succeeded.
      SwingUtilities.invokeLater(() -> {
        busy = false;
        if (fe != null) {
          log("ERREUR : " + fe);
          JOptionPane.showMessageDialog(this, fe, "Erreur", JOptionPane.ERROR_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(this,
              "Terminé !\nChargez le .cue du dossier\n« " + out.getName() + " » dans votre émulateur.",
              "Fahrenheit FR", JOptionPane.INFORMATION_MESSAGE);
        }
        refresh();
      });
    }).start();
  }

  // ---------- main ----------
  public static void main(String[] args) throws Exception {
    // Any argument at all selects the command-line path, and no window is created.
    if (args.length > 0) { cli(args); return; }
    try {
      // A failure to set the cross-platform look and feel is ignored and the default look stays.
      // The frame is then built on the event thread.
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    } catch (Exception ignored) {}
    SwingUtilities.invokeLater(() -> new FahrenheitFR().setVisible(true));
  }

  static void cli(String[] args) throws Exception {
    boolean eu = false;
    File cue = null, out = null;
    for (int i = 0; i < args.length; i++) {
      // -r consumes the next argument and picks Europe when it starts with E in any case, USA
      // otherwise. -o consumes the next argument as the output folder. Any other argument is taken
      // as the cue, and the last one wins.
      if (args[i].equals("-r")) eu = args[++i].toUpperCase().startsWith("E");
      else if (args[i].equals("-o")) out = new File(args[++i]);
      else cue = new File(args[i]);
    }
    if (cue == null) {
      System.out.println("Usage : java -jar FahrenheitFR.jar -r U|E [-o dossier] \"Fahrenheit (USA) (Disc 2) (32X CD).cue\"");
      return;
    }
    String base = eu ? "Fahrenheit 32X FR (Europe)" : "Fahrenheit 32X FR (USA)";
    // An -o folder is used as given. Without it, the folder comes from Engine.freeDir under the
    // cue's default parent, as in the window.
    if (out == null) out = Engine.freeDir(defaultParent(cue), base);
    // Log lines go to standard output, and progress reports are ignored.
    Engine.Log lg = new Engine.Log() {
      public void line(String s) {
        System.out.println(s);
      }

      public void progress(double f) {
      }
    };
    try {
      Engine.create(cue, eu, out, base, lg);
    } catch (Engine.Fail e) {
      System.err.println("ERREUR : " + e.getMessage());
      System.exit(1);
    }
  }
}
