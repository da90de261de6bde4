/*
 * Static Swing and AWT helpers for the application's windows: look-and-feel and icon setup, error
 * and progress dialogs, in-place table refresh, saving and restoring frame bounds, and measuring
 * and drawing wrapped text. Besides constants, the one static field is the outer border that
 * DialogHeaderLabel adds. showInDialog blocks its caller until the shown component is hidden,
 * using either an internal frame on an applet's glass pane or a modal JDialog. When it is called
 * on the event dispatch thread, PoppableEventQueue is pushed and popped around that wait. The
 * doTextWrapping overloads and WrappingLabel lay lines out with LineBreakMeasurer over
 * SpaceBreakIterator.
 */
package com.seltezo.util;

import com.seltezo.gui.BrowseButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

public class GUIUtil {

  /**
   * Preferences key under which persistFrameLocation stores bounds as "WxH@X,Y", inside the node
   * named by the caller's key.
   */
  public static final String LOCATION_KEY = "location";

  /**
   * An 8-pixel bottom gap that DialogHeaderLabel places outside any border its look and feel
   * supplies; one Border instance can serve many components.
   */
  static Border outer = BorderFactory.createEmptyBorder(0, 0, 8, 0);

  /**
   * Packs the dialog, fixes its size and centres it on parent; setLocationRelativeTo centres on
   * the screen when parent is null. With center set and a parent present, it then shifts the
   * dialog by half its own size, so its top-left corner lands on the parent's centre; e.g. a
   * 200x100 dialog first placed at (300,250) ends at (400,300).
   */
  public static void packDialog(JDialog dialog, Component parent, boolean center) {
    dialog.pack();
    dialog.setResizable(false);
    dialog.setLocationRelativeTo(parent);
    if (!center || parent == null) {
      return;
    }
    Point p = dialog.getLocation();
    p.translate(dialog.getWidth()/2, dialog.getHeight()/2);
    dialog.setLocation(p);
  }

  /**
   * For applets, displays the component in a Swing internal frame on the root
   * pane's glass pane, blocking any input until the component is closed. The
   * internal frame is positioned relative to the given owner. The given action
   * will be performed when the component is closed. Otherwise, or if the
   * component doesn't fit, it is displayed in a normal modal dialog instead.
   */
  public static void showInDialog(Component owner, String title,
      Component component, ActionListener closeAction, boolean center) {
    Component parent = owner;
    if (parent == null) {
      parent = JOptionPane.getRootFrame();
    }
    else {
      // Walks up the containment tree until it reaches a JApplet or a component with no parent.
      // The size of the component it stops at decides whether the child fits.
      while (!(parent instanceof JApplet) && parent.getParent() != null) {
        parent = parent.getParent();
      }
    }
    Dimension childDim = component.getPreferredSize();
    Dimension parentDim = parent.getSize();
    // Both dimensions must be strictly smaller, so a component exactly as wide as the root does
    // not fit and goes to the dialog.
    boolean fits = childDim.width < parentDim.width &&
        childDim.height < parentDim.height;
    // Display in an internal frame rather than a dialog if in an applet.
    if (parent instanceof JApplet && fits && CompatibilityUtil.HAS_1_4_FEATURES) {
      try {
        final RootPaneContainer trueRoot = (RootPaneContainer)parent;
        final Component oldGlassPane = trueRoot.getGlassPane();
        // A fresh queue is made only when this runs on the event dispatch thread, because that
        // thread then blocks in the wait loop below. Pushing the new queue lets events, including
        // the one that hides the component, still be dispatched while it waits. Off that thread no
        // queue is pushed and the caller just waits.
        final PoppableEventQueue newQueue = EventQueue.isDispatchThread() ?
            new PoppableEventQueue() : null;
        final EventQueue oldQueue = newQueue != null ?
            Toolkit.getDefaultToolkit().getSystemEventQueue() : null;
        // syncable and complete are the handshake between the waiting caller and the
        // componentHidden listener. pushed records whether pop is needed, so a listener that fires
        // before the push does not pop a queue that was never pushed.
        final Object syncable = new Object();
        final AtomicBoolean complete = new AtomicBoolean(false);
        final AtomicBoolean pushed = new AtomicBoolean(false);
        JInternalFrame frame = new JInternalFrame(title, false, true, false, false);
        final JInternalFrame internalFrame = frame;
        frame.getContentPane().add(component);
        // Closing the frame only runs closeAction. The teardown happens in the componentHidden
        // listener below, once the component is hidden.
        frame.addInternalFrameListener(new InternalFrameAdapter() {
          @Override
          public void internalFrameClosing(InternalFrameEvent event) {
            closeAction.actionPerformed(new ActionEvent(event.getSource(), 0, ""));
          }
        });
        // Hiding the component ends the modal state: it removes the frame, restores the original
        // glass pane, pops the pushed queue and wakes the waiting caller. complete is set inside
        // the lock, so the waiter cannot miss the notify between its check and its wait.
        component.addComponentListener(new ComponentAdapter() {
          @Override
          public void componentHidden(ComponentEvent event) {
            internalFrame.setVisible(false);
            internalFrame.dispose();
            trueRoot.setGlassPane(oldGlassPane);
            if (newQueue != null && pushed.get()) {
              newQueue.pop();
            }
            synchronized (syncable) {
              complete.set(true);
              syncable.notify();
            }
          }
        });
        frame.pack();
        Dimension frameDim = frame.getSize();
        // The packed frame, with its title bar and borders, is checked against the root again. If
        // it is too large, the method falls through to the modal dialog without installing a glass
        // pane.
        if (frameDim.width < parentDim.width &&
            frameDim.height < parentDim.height) {
          // These adapters consume every mouse, motion and key event that reaches the transparent
          // glass panel, so the applet underneath cannot be used while the frame is open.
          MouseAdapter mouseBlocker = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
              event.consume();
            }
            @Override
            public void mouseReleased(MouseEvent event) {
              event.consume();
            }
            @Override
            public void mouseClicked(MouseEvent event) {
              event.consume();
            }
          };
          MouseMotionAdapter mouseMotionBlocker = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
              event.consume();
            }
            @Override
            public void mouseMoved(MouseEvent event) {
              event.consume();
            }
          };
          KeyAdapter keyBlocker = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
              event.consume();
            }
            @Override
            public void keyReleased(KeyEvent event) {
              event.consume();
            }
            @Override
            public void keyTyped(KeyEvent event) {
              event.consume();
            }
          };
          // Remembered so focus can be handed back once the frame has closed.
          Component origFocusOwner = FocusManager.getCurrentManager().
              getFocusOwner();
          // A null layout keeps the frame at the exact location set below. The panel is not
          // opaque, so the applet stays visible behind it.
          JPanel panel = new JPanel(null);
          trueRoot.setGlassPane(panel);
          panel.setOpaque(false);
          panel.setVisible(true);
          panel.addMouseListener(mouseBlocker);
          panel.addMouseMotionListener(mouseMotionBlocker);
          panel.addKeyListener(keyBlocker);
          panel.add(frame);
          // Converts the owner's centre from screen coordinates to the panel's coordinates.
          // Without center, the frame is moved back by half its size so its centre sits on the
          // owner's centre; with center, its top-left corner sits there, as in packDialog.
          Point p = owner.getLocationOnScreen();
          Dimension d = owner.getSize();
          Point pp = panel.getLocationOnScreen();
          p.translate(-pp.x, -pp.y);
          p.translate(d.width/2, d.height/2);
          if (!center) {
            p.translate(-frame.getWidth()/2, -frame.getHeight()/2);
          }
          frame.setLocation(p);
          frame.setVisible(true);
          if (newQueue != null) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(newQueue);
            pushed.set(true);
          }
          // Loops until componentHidden sets complete; interrupts and spurious wakeups are ignored
          // and the wait resumes.
          synchronized (syncable) {
            while (!complete.get()) {
              try {
                syncable.wait();
              }
              catch (InterruptedException e) {
              }
            }
          }
          if (origFocusOwner != null) {
            origFocusOwner.requestFocus();
          }
          return;
        }
      }
      catch (RuntimeException e) {
        // Fall back on dialog.
        e.printStackTrace();
      }
    }
    // In the modal dialog path, the dialog is owned by the climbed parent if that is a Dialog.
    // Otherwise it is owned by the owner's frame, which is the shared root frame when owner is
    // null.
    JDialog dialog;
    if (parent instanceof Dialog) {
      dialog = new JDialog((Dialog)parent, title, true);
    }
    else {
      Frame frame = JOptionPane.getFrameForComponent(owner);
      dialog = new JDialog(frame, title, true);
    }
    dialog.getContentPane().add(component);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        closeAction.actionPerformed(new ActionEvent(event.getSource(), 0, ""));
      }
    });
    final JDialog finalDialog = dialog;
    // Hiding the component disposes the dialog, which releases the blocking setVisible call at the
    // end.
    component.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e) {
        finalDialog.dispose();
      }
    });
    // Uses the same packing and placement as packDialog, but relative to owner rather than the
    // climbed parent.
    dialog.pack();
    dialog.setResizable(false);
    dialog.setLocationRelativeTo(owner);
    if (center && owner != null) {
      Point p = dialog.getLocation();
      p.translate(dialog.getWidth()/2, dialog.getHeight()/2);
      dialog.setLocation(p);
    }
    // The dialog is modal, so this blocks until it is disposed.
    dialog.setVisible(true);
  }

  /**
   * Switches Swing to the platform look and feel; checked failures from UIManager are rethrown as
   * a RuntimeException wrapping the cause.
   */
  public static void useNativeLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void useCrossPlatformLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * True only when a look and feel is installed and it reports itself as native.
   */
  public static boolean hasNativeLookAndFeel() {
    LookAndFeel feel = UIManager.getLookAndFeel();
    if (feel != null && feel.isNativeLookAndFeel()) {
      return true;
    }
    return false;
  }

  /**
   * Loads each path as a resource relative to baseClass and hands the whole list to the window. A
   * path with no resource throws IllegalArgumentException, and a read error is rethrown wrapped in
   * RuntimeException, so one bad path aborts the call.
   */
  public static void setWindowIcons(Window window, Class<?> baseClass,
      String... iconPaths) {
    try {
      List<Image> images = new ArrayList<Image>(iconPaths.length);
      for (String iconPath : iconPaths) {
        try {
          URL url = baseClass.getResource(iconPath);
          if (url == null) {
            throw new IllegalArgumentException("Unknown resource: " + iconPath);
          }
          Image image = ImageIO.read(url);
          images.add(image);
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
      // With a single source image, a smaller copy is made for each ICON_SIZES entry below its
      // larger side, keeping the aspect ratio; e.g. a 64x32 image adds 48x24, 32x16, 24x12 and
      // 16x8. With several paths, the images are used as loaded.
      if (images.size() == 1) {
        BufferedImage image = (BufferedImage)images.get(0);
        int maxDim = Math.max(image.getWidth(), image.getHeight());
        for (int i = 0; i < ICON_SIZES.length; i++) {
          int size = ICON_SIZES[i];
          if (size < maxDim) {
            BufferedImage scaled = ImageUtil.scaleBufferedImage(image,
                size*image.getWidth()/maxDim, size*image.getHeight()/maxDim,
                ImageUtil.ScaleStrategy.CUSTOM_SMOOTH);
            images.add(scaled);
          }
        }
      }
      window.setIconImages(images);
    }
    catch (NoSuchMethodError e) {
      // Ignore, as Java 6 is required for this to work.
      return;
    }
  }

  /**
   * Target edge lengths in pixels for generated icon copies, largest first.
   */
  private static final int[] ICON_SIZES = {128, 48, 32, 24, 16};

  /**
   * Prints the throwable's stack trace into a string and shows it in an error message box as
   * preformatted HTML. If building or showing the box fails, the original throwable, not the
   * display failure, is rethrown wrapped in RuntimeException.
   */
  public static void showStackTraceDialog(Component parent, Throwable e) {
    try {
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      writer.close();
      StringBuffer buf = writer.getBuffer();
      StringBuffer html = new StringBuffer("<html><pre>");
      // Escapes the characters HTML treats specially and turns each newline into <br>. Carriage
      // returns are dropped, so a CRLF line end yields a single break, and tabs become four
      // spaces.
      for (int i = 0, n = buf.length(); i < n; i++) {
        char c = buf.charAt(i);
        if (c == '\r') {
          continue;
        }
        else if (c == '\n') {
          html.append("<br>");
        }
        else if (c == '\t') {
          html.append("    ");
        }
        else if (c == '<') {
          html.append("&lt;");
        }
        else if (c == '>') {
          html.append("&gt;");
        }
        else if (c == '&') {
          html.append("&amp;");
        }
        else {
          html.append(c);
        }
      }
      html.append("</pre></html>");
      JOptionPane.showMessageDialog(parent, html.toString(), "Error",
          JOptionPane.ERROR_MESSAGE);
    }
    catch (Throwable e2) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Casts g to Graphics2D, so it must be one, and sets the hints on that same object, which it
   * returns. When HAS_1_4_FEATURES is false, shape antialiasing is turned off and stroke
   * normalisation is used instead.
   */
  public static Graphics2D setHighQualityHints(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
    if (CompatibilityUtil.HAS_1_4_FEATURES) {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          RenderingHints.VALUE_STROKE_PURE);
    }
    else {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_OFF);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          RenderingHints.VALUE_STROKE_NORMALIZE);
    }
    return g2;
  }

  /**
   * Installs a JVM-wide default handler, replacing any earlier one. For any exception not handled
   * by a thread's own handler, it shows the stack trace dialog over parent.
   */
  public static void addErrorDialog(final Component parent) {
    Thread.setDefaultUncaughtExceptionHandler(
        new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        showStackTraceDialog(parent, e);
      }
    });
  }

  /**
   * Does initial global GUI setup for an app window.
   */
  public static void initGUI(JFrame window, Class<?> baseClass,
      String... iconPaths) {
    // The look and feel is set before the icons and the error handler; components created after
    // this call use it.
    GUIUtil.useNativeLookAndFeel();
    if (SystemUtil.isMacintosh()) {
      BrowseButton.setUseAWTChooser(true);
    }
    GUIUtil.setWindowIcons(window, baseClass, iconPaths);
    GUIUtil.addErrorDialog(window);
  }

  /**
   * Does initial global GUI setup for an applet.
   */
  public static void initAppletGUI(JApplet applet) {
    GUIUtil.useNativeLookAndFeel();
  }

  /**
   * Builds a button panel with gaps between the buttons.
   */
  public static JPanel createButtonBox(JButton... buttons) {
    JPanel panel = new JPanel();
    // Fills the new panel through a GridHelper: stretch is called once before the buttons, and a
    // space of 5 goes between each adjacent pair, none before the first or after the last.
    GridHelper helper = new GridHelper(panel);
    helper.stretch();
    for (int i = 0; i < buttons.length; i++) {
      if (i != 0) {
        helper.space(5);
      }
      helper.add(buttons[i]);
    }
    return panel;
  }

  public static DefaultTableModel createTableModel(String[] colNames,
      Object[][] data) {
    DefaultTableModel model = new DefaultTableModel(data, colNames);
    return model;
  }

  /**
   * Replaces the table's existing data with the given data, without
   * recreating the table.
   */
  public static void updateTableModel(JTable table, Object[][] data) {
    // Edits the model's own row vector in place rather than setting a new data vector, then fires
    // the change events by hand. Only the first three columns of each row are copied, so every row
    // of data needs at least three entries.
    Vector rows = ((DefaultTableModel)table.getModel()).getDataVector();
    int oldSize = rows.size();
    int newSize = data.length;
    rows.removeAllElements();
    for (int row = 0; row < data.length; row++) {
      Vector<Object> rnew = new Vector<Object>(3);
      for (int col = 0; col < 3; col++) {
        rnew.add(data[row][col]);
      }
      rows.add(rnew);
    }
    // The events follow the old and new sizes. Growing from 2 to 4 rows fires an insert for rows
    // 2-3 and an update for rows 0-1; shrinking from 5 to 3 fires a delete for rows 3-4 and an
    // update for rows 0-2. An empty old or new table skips the update.
    if (oldSize <= newSize) {
      if (oldSize < newSize) {
        ((DefaultTableModel)table.getModel()).fireTableRowsInserted(oldSize,
            newSize-1);
      }
      if (oldSize > 0) {
        ((DefaultTableModel)table.getModel()).fireTableRowsUpdated(0,
            oldSize-1);
      }
    }
    else {
      ((DefaultTableModel)table.getModel()).fireTableRowsDeleted(newSize,
          oldSize-1);
      if (newSize > 0) {
        ((DefaultTableModel)table.getModel()).fireTableRowsUpdated(0,
            newSize-1);
      }
    }
  }

  public static JButton makeButton(String text, ActionListener action) {
    JButton button = new JButton(text);
    button.addActionListener(action);
    return button;
  }

  public static ButtonGroup groupButtons(AbstractButton... buttons) {
    ButtonGroup group = new ButtonGroup();
    for (AbstractButton button : buttons) {
      group.add(button);
    }
    return group;
  }

  /**
   * Centres the dialog over its owner, or on the screen when it has none.
   */
  public static void centerDialog(JDialog dialog) {
    dialog.setLocationRelativeTo(dialog.getOwner());
  }

  /**
   * Shows a modal message with no buttons while op runs on a new background thread, and returns
   * once the dialog is gone. Any exception op throws is carried back and rethrown here, wrapped in
   * RuntimeException unless it already is one.
   */
  public static void operationDialog(Component parent, String title,
      String message, final Runnable op) {
    JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
        JOptionPane.DEFAULT_OPTION, null, new Object[0]);
    final JDialog dialog = pane.createDialog(parent, title);
    final RuntimeException[] failure = new RuntimeException[1];
    new Thread() {
      @Override
      public void run() {
        try {
          op.run();
        }
        catch (RuntimeException e) {
          failure[0] = e;
        }
        catch (Throwable e) {
          failure[0] = new RuntimeException(e);
        }
        // The half-second pause keeps the message on screen briefly even when op finishes at once.
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException unlikely) {
        }
        // The dialog must be showing before it is disposed. Disposing it before setVisible(true)
        // opens it would leave the calling thread blocked in that call.
        while (!dialog.isShowing()) {
          try {
            Thread.sleep(100L);
          }
          catch (InterruptedException e) {
          }
        }
        dialog.dispose();
      }
    }.start();
    // Blocks until the background thread disposes the dialog.
    dialog.setVisible(true);
    if (failure[0] != null) {
      throw failure[0];
    }
    return;
  }

  /**
   * Estimates the visual height of the font from the glyph bounds of a
   * sample text, rather than from the font metrics.
   */
  public static float getTrueFontHeight(Graphics g, Font font) {
    return getTrueFontHeight(g, font, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
  }

  /**
   * Builds glyphs for text in g's render context and reads each glyph's bounds relative to the
   * baseline, where a negative y is above it. Needs a Graphics2D and non-empty text, because the
   * averages divide by its length.
   */
  public static float getTrueFontHeight(Graphics g, Font font, String text) {
    GlyphVector vec = font.createGlyphVector(((Graphics2D)g).getFontRenderContext(),
        text);
    double maxAbove = 0;
    double maxBelow = 0;
    double sumAbove = 0;
    double sumBelow = 0;
    for (int i = 0; i < text.length(); i++) {
      Rectangle2D rect = vec.getGlyphMetrics(i).getBounds2D();
      double a = rect.getY();
      double b = a+rect.getHeight();
      // Orders each glyph's edges so that a is the top, then clamps a to at most 0 and b to at
      // least 0. a becomes the extent above the baseline, as a negative number, and b the extent
      // below it. maxAbove keeps the deepest bottom, maxBelow the highest top, sumAbove adds the
      // tops and sumBelow the bottoms.
      if (b < a) {
        double t = a;
        a = b;
        b = t;
      }
      if (b < 0) {
        b = 0;
      }
      if (a > 0) {
        a = 0;
      }
      maxAbove = Math.max(b, maxAbove);
      maxBelow = Math.min(a, maxBelow);
      sumAbove += a;
      sumBelow += b;
    }
    double h;
    // When total bottoms outweigh total tops, the height is the deepest bottom plus 1.5 times the
    // mean top extent; otherwise it is the highest top plus 1.5 times the mean bottom. E.g. tops
    // -10 and -8 with bottoms 0 and 2 give sumAbove -18 and sumBelow 2, so the else branch yields
    // -(-10 - 2*1.5/2) = 11.5.
    if (sumBelow > -sumAbove) {
      h = maxAbove-(sumAbove*1.5/text.length());
    }
    else {
      h = -(maxBelow-(sumBelow*1.5/text.length()));
    }
    return (float)h;
  }

  /**
   * Makes the given frame's location be persisted such that it can be restored
   * the next time the application is run (see {@link #LOCATION_KEY}).
   *
   * @param key preferences key to identify which preferences node to write to
   */
  public static void persistFrameLocation(final JFrame frame, String key) {
    // Stored bounds are read back in the "WxH@X,Y" form written below; non-numeric parts make
    // Integer.parseInt throw.
    final Preferences prefs = Preferences.userRoot().node(key);
    String loc = prefs.get(LOCATION_KEY, null);
    if (loc != null) {
      String[] vals = StringUtil.split(loc, '@');
      String[] dim = StringUtil.split(vals[0], 'x');
      String[] pos = StringUtil.split(vals[1], ',');
      Rectangle maxRect = GraphicsEnvironment.getLocalGraphicsEnvironment().
          getMaximumWindowBounds();
      int w = Integer.parseInt(dim[0]);
      int h = Integer.parseInt(dim[1]);
      // Keeps the window inside the maximum window bounds. x and y are capped so the far edge
      // fits, and if that drives a coordinate below 0, it becomes 0 and the size takes the full
      // bound. E.g. "800x600@1500,100" on 1920x1080 bounds becomes x 1120, y 100; a stored width
      // of 2000 gives x -80, so x becomes 0 and the width 1920.
      int x = Math.min(Integer.parseInt(pos[0]), maxRect.width-w);
      int y = Math.min(Integer.parseInt(pos[1]), maxRect.height-h);
      if (x < 0) {
        x = 0;
        w = maxRect.width;
      }
      if (y < 0) {
        y = 0;
        h = maxRect.height;
      }
      frame.setBounds(x, y, w, h);
    }
    // Rewrites the stored value on every move and resize, so the last bounds seen are what the
    // next run restores.
    frame.addComponentListener(new ComponentAdapter() {
      private void writeNewBounds() {
        Rectangle bounds = frame.getBounds();
        String str = String.format("%dx%d@%d,%d", bounds.width, bounds.height,
            bounds.x, bounds.y);
        prefs.put(LOCATION_KEY, str);
      }
      @Override
      public void componentMoved(ComponentEvent event) {
        writeNewBounds();
      }
      @Override
      public void componentResized(ComponentEvent event) {
        writeNewBounds();
      }
    });
  }

  ////////////////////////////////////////////////////////////////////////////
  //// Fancier text drawing capabilities.
  ///

  /**
   * Measures the text as wrapped at the given width, without drawing it. The
   * returned value is the total vertical distance the wrapped text takes up.
   *
   * @param g2 graphics context used for measuring
   * @param text text to measure
   * @param wrapWidth maximum width of a line before wrapping
   * @param fc font render context to use for text sizing, or null if this
   *   method should get it from {@link Graphics2D#getFontRenderContext()}
   * @param fm font metrics to use for text sizing, or null if this
   *   method should get it from {@link Graphics#getFontMetrics(Font)}
   * @param offset height of each line, or -1 to derive it from the metrics
   */
  public static int doTextWrapping(Graphics2D g2, Font font,
      String text, int wrapWidth, FontRenderContext fc, FontMetrics fm,
      int offset) {
    // Measure-only path: the line breaking is the same as when drawing, but nothing is painted.
    return doTextWrapping(false, 0, 0, g2, font, text, wrapWidth, fc, fm, offset);
  }

  /**
   * Draws the text to the given graphics context at the given base x and y
   * coordinates, wrapping the text at the given distance from the x
   * coordinate. The returned value is the total vertical distance taken up
   * by the drawing.
   *
   * @param g2 graphics context to draw to
   * @param text text to draw
   * @param wrapWidth maximum distance from the x coordinate that text should
   *   draw before wrapping
   * @param fc font render context to use for text sizing, or null if this
   *   method should get it from {@link Graphics2D#getFontRenderContext()}
   * @param fm font metrics to use for text sizing, or null if this
   *   method should get it from {@link Graphics#getFontMetrics(Font)}
   * @param offset height of each line, or -1 to derive it from the metrics
   */
  public static int doTextWrapping(int x, int y, Graphics2D g2, Font font,
      String text, int wrapWidth, FontRenderContext fc, FontMetrics fm, int offset) {
    return doTextWrapping(true, x, y, g2, font, text, wrapWidth, fc, fm, offset);
  }

  /**
   * The default line height of the wrapping routines: ascent plus half of descent and leading
   * together, e.g. ascent 12, descent 3 and leading 1 give 14. When fm is null, the metrics come
   * from g for font.
   */
  public static int textWrapFontHeight(Font font, Graphics g, FontMetrics fm) {
    if (fm == null) {
      fm = g.getFontMetrics(font);
    }
    return fm.getAscent()+(fm.getDescent()+fm.getLeading())/2;
  }

  /**
   * Shared worker for both public overloads. Each line is laid out by LineBreakMeasurer at up to
   * wrapWidth, drawn with its baseline at y plus the lines so far plus the ascent, and counted as
   * offset pixels. The result is offset times the number of lines.
   */
  private static int doTextWrapping(boolean draw,
      int x, int y, Graphics2D g2, Font font, String text, int wrapWidth,
      FontRenderContext fc, FontMetrics fm, int offset) {
    if (fc == null) {
      fc = g2.getFontRenderContext();
    }
    if (fm == null) {
      fm = g2.getFontMetrics(font);
    }
    int leading = fm.getAscent();
    if (offset == -1) {
      offset = leading+(fm.getDescent()+fm.getLeading())/2;
    }
    // Empty text is reported as one line tall without drawing, and no LineBreakMeasurer is built
    // for it.
    if (text.length() == 0) {
      return offset;
    }
    int height = 0;
    AttributedString attStr = new AttributedString(text);
    attStr.addAttribute(TextAttribute.FONT, font);
    LineBreakMeasurer measurer = new LineBreakMeasurer(attStr.getIterator(),
        new SpaceBreakIterator(), fc);
    while (measurer.getPosition() < text.length()) {
      TextLayout layout = measurer.nextLayout(wrapWidth);
      if (draw) {
        layout.draw(g2, x, y+height+leading);
      }
      height += offset;
    }
    return height;
  }

  /**
   * Label component capable of wrapping its text onto multiple lines when
   * there is more space for the label to fill.
   */
  public static class WrappingLabel extends JComponent {
    /**
     * May be null, in which case nothing is painted.
     */
    String text;
    /**
     * Only RIGHT and CENTER change placement; any other value draws left-aligned.
     */
    int alignment = SwingConstants.LEFT;

    /**
     * Creates a wrapping label displaying the given text with the given
     * horizontal alignment.
     *
     * @param text text to display on the component
     * @param alignment one of SwingConstants.LEFT, RIGHT, CENTER
     */
    public WrappingLabel(String text, int alignment) {
      // Colours and font come from the current look and feel's Label defaults. The label starts
      // non-opaque, so paintComponent skips the background fill unless setOpaque(true) is called
      // later.
      this.text = text;
      this.alignment = alignment;
      LookAndFeel.installColorsAndFont(this, "Label.background",
          "Label.foreground", "Label.font");
      setOpaque(false);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
      // The preferred height depends on the width, so a width change schedules revalidation of
      // this label and a validate of its parent, letting the layout pick up the new line count.
      // The work is deferred with invokeLater rather than done inside this setBounds call.
      int oldWidth = getWidth();
      super.setBounds(x, y, width, height);
      if (width == oldWidth) {
        return;
      }
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          WrappingLabel.this.invalidate();
          WrappingLabel.this.revalidate();
          Container parent = WrappingLabel.this.getParent();
          if (parent != null) {
            parent.validate();
          }
          WrappingLabel.this.repaint();
        }
      });
    }

    /**
     * Sets the text to display on the component.
     */
    public void setText(String text) {
      // revalidate is needed because new text can change the preferred size.
      this.text = text;
      invalidate();
      revalidate();
      repaint();
    }

    /**
     * Returns the text the component is currently displaying.
     */
    public String getText() {
      return text;
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = setHighQualityHints(g);
      Insets insets = getInsets();
      if (this.isOpaque()) {
        g2.setColor(getBackground());
        g2.fillRect(insets.left, insets.top,
            getWidth()-insets.left-insets.right,
            getHeight()-insets.top-insets.bottom);
      }
      g2.setColor(this.getForeground());
      int width = getWidth();
      // Lines wrap at the inner width, never narrower than 20 pixels.
      int wrapWidth = Math.max(width-insets.left-insets.right, 20);
      String text = this.text;
      if (text == null || text.length() == 0) {
        return;
      }
      Font font = this.getFont();
      FontMetrics fm = g2.getFontMetrics(font);
      FontRenderContext fc = g2.getFontRenderContext();
      AttributedString attStr = new AttributedString(text);
      attStr.addAttribute(TextAttribute.FONT, font);
      double rightMostEdge = 0;
      // For right alignment, a first pass finds the widest line's right edge. Every line is then
      // shifted by the same amount, so the block sits flush right as a whole.
      if (alignment == SwingConstants.RIGHT) {
        LineBreakMeasurer measurer = new LineBreakMeasurer(attStr.getIterator(),
            new SpaceBreakIterator(), fc);
        while (measurer.getPosition() < text.length()) {
          TextLayout layout = measurer.nextLayout(wrapWidth);
          Rectangle2D bounds = layout.getBounds();
          rightMostEdge = Math.max(rightMostEdge, bounds.getWidth()+bounds.getX());
        }
      }
      LineBreakMeasurer measurer = new LineBreakMeasurer(attStr.getIterator(),
          new SpaceBreakIterator(), fc);
      // Paint spacing is ascent plus half of descent and leading, the same formula as
      // textWrapFontHeight; the first baseline is one ascent down.
      int lineGap = fm.getAscent()+(fm.getDescent()+fm.getLeading())/2;
      int drawY = fm.getAscent();
      int nchars = text.length();
      while (measurer.getPosition() < nchars) {
        TextLayout layout = measurer.nextLayout(wrapWidth);
        double drawX = 0;
        if (alignment == SwingConstants.RIGHT) {
          drawX = width-rightMostEdge;
        }
        else if (alignment == SwingConstants.CENTER) {
          Rectangle2D bounds = layout.getBounds();
          drawX = (width-(bounds.getWidth()+bounds.getX()))/2;
        }
        layout.draw(g2, (float)drawX+insets.left, drawY);
        drawY += lineGap;
      }
    }

    @Override
    public Dimension getMinimumSize() {
      // Reports width 20 at the preferred height, so the label can be squeezed down to the
      // 20-pixel floor used for wrapping.
      Dimension size = this.getPreferredSize();
      size.width = 20;
      return size;
    }

    @Override
    public Dimension getMaximumSize() {
      return this.getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
      Insets insets = this.getInsets();
      Font font = this.getFont();
      // Before the label has a graphics context, a small scratch image supplies one so fonts can
      // be measured; each return path disposes it.
      Graphics g = this.getGraphics();
      if (g == null) {
        g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).
            createGraphics();
      }
      Graphics2D g2 = setHighQualityHints(g);
      FontMetrics fm = g2.getFontMetrics(this.getFont());
      FontRenderContext fc = g2.getFontRenderContext();
      String text = this.text;
      // Here a line counts as full ascent plus descent plus leading, and empty text is one such
      // line tall with zero width.
      int lineGap = fm.getAscent()+fm.getDescent()+fm.getLeading();
      if (text == null || text.length() == 0) {
        g2.dispose();
        return new Dimension(0, lineGap);
      }
      AttributedString attStr = new AttributedString(text);
      attStr.addAttribute(TextAttribute.FONT, font);
      LineBreakMeasurer measurer = new LineBreakMeasurer(attStr.getIterator(),
          new SpaceBreakIterator(), fc);
      int width = this.getWidth();
      // At a width of 20 or less, as before the first layout, the size is the first line laid out
      // up to 10000 pixels wide, one line tall.
      if (width <= 20) {
        TextLayout layout = measurer.nextLayout(10000);
        Rectangle2D bounds = layout.getBounds();
        int stringWidth = (int)(bounds.getWidth()+bounds.getX());
        g2.dispose();
        return new Dimension(stringWidth+insets.left+insets.right,
            lineGap+insets.top+insets.bottom);
      }
      // Otherwise the height is the wrapped line count times lineGap, and the width is the widest
      // line, rounded up.
      int wrapWidth = Math.max(width-insets.left-insets.right, 20);
      int maxWidth = 0;
      int drawY = 0;
      int nchars = text.length();
      while (measurer.getPosition() < nchars) {
        TextLayout layout = measurer.nextLayout(wrapWidth);
        Rectangle2D bounds = layout.getBounds();
        maxWidth = Math.max(maxWidth, (int)Math.ceil(bounds.getWidth()+bounds.getX()));
        drawY += lineGap;
      }
      g2.dispose();
      return new Dimension(maxWidth+insets.left+insets.right,
          drawY+insets.top+insets.bottom);
    }
  }

  /**
   * Label component that is always right aligned.
   */
  public static class RightLabel extends JLabel {
    public RightLabel(String text) {
      super(text, SwingConstants.RIGHT);
    }
  }

  /**
   * Label component for a header in a dialog.
   */
  public static class DialogHeaderLabel extends JLabel {
    /**
     * A bold header, with the shared 8-pixel bottom gap outside whatever border the look and feel
     * gives a JLabel.
     */
    public DialogHeaderLabel(String text) {
      super(text);
      setFont(getFont().deriveFont(Font.BOLD));
      if (getBorder() != null) {
        setBorder(BorderFactory.createCompoundBorder(outer, getBorder()));
      }
      else {
        setBorder(outer);
      }
    }
  }

  /**
   * Implementation of FocusListener that highlights all the text in a text
   * component when it gains focus.
   */
  public static class SelectAllFocusAdapter extends FocusAdapter {
    /**
     * The event's component must be a JTextComponent, or the cast throws.
     */
    @Override
    public void focusGained(FocusEvent event) {
      ((JTextComponent)event.getComponent()).selectAll();
    }
  }

  /**
   * Implementation of FileFilter that accepts directories and files ending
   * in any of the given extensions.
   */
  public static class FileNameExtensionFilter extends FileFilter {
    private final String[] exts;
    private final String filterDesc;

    /**
     * Extensions are given without the dot and matched case-insensitively; the array is stored as
     * given.
     */
    public FileNameExtensionFilter(String filterDesc, String... exts) {
      this.filterDesc = filterDesc;
      this.exts = exts;
    }

    @Override
    public boolean accept(File file) {
      // Directories are accepted. A file matches when its name ends with a dot followed by one of
      // the extensions; e.g. "photo.JPG" against "jpg" has '.' at index 5 and "JPG" after it.
      if (file == null) {
        return false;
      }
      if (file.isDirectory()) {
        return true;
      }
      for (int i = 0; i < exts.length; i++) {
        String name = file.getName();
        String ext = exts[i];
        int nLen = name.length();
        int eLen = ext.length();
        if (nLen > eLen && name.charAt(nLen-eLen-1) == '.' &&
            name.substring(nLen-eLen).equalsIgnoreCase(ext)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public String getDescription() {
      return filterDesc;
    }
  }

  /**
   * Works with {@link #showInDialog}. Event queue whose {@link #pop()} is
   * publicly callable, so it can be removed again once the internal frame
   * is closed.
   */
  public static class PoppableEventQueue extends EventQueue {
    @Override
    public void pop() throws EmptyStackException {
      super.pop();
    }
  }
}
