/*
 * Shows a modal dialog, titled with the word's original form, that wraps a ClueListPanel in a
 * 400x300 scroll pane above an OK button. The OK button, the Escape key and the window's close
 * control all dispose of the dialog.
 */
package com.seltezo.xwd;

import com.seltezo.util.GridHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * A modal dialog that shows all clues for a word.
 */
public class CluesDialog extends JDialog {

  /**
   * Converts the difficulty as between '0' and '6' into the
   * corresponding abbreviation for the day of the week (according to easiness).
   */
  protected static final String[] DAYS =
  {null, "Mo", "Tu", "We", "Th", "Fr", "Sa"};

  public CluesDialog(JComponent c, String word, WordList wordList, ClueData clueData) {
    // The owner is the frame that contains c, and the final true makes the dialog block input to
    // it while open.
    super(JOptionPane.getFrameForComponent(c), "Clues for " + wordList.getOrigWord(word), true);

    ClueListPanel panel = new ClueListPanel(word, clueData);
    final JScrollPane scroller = new JScrollPane(panel);
    // The viewport is painted white to match the panel, so any space below a short list keeps the
    // same background.
    scroller.getViewport().setBackground(Color.white);
    scroller.setPreferredSize(new Dimension(400, 300));

    ActionListener closeAction = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  dispose();
	}
      };
    JButton okButton = new JButton("OK");
    okButton.addActionListener(closeAction);

    JPanel pane2;
    pane2 = new JPanel();
    pane2.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    GridHelper helper;
    helper = new GridHelper(pane2);
    helper.weight(1.0, 1.0).size(2, 1).add(scroller).advance();
    helper.advance(20);
    helper.stretch().add(okButton).advance();
    getContentPane().add(pane2);
    pack();
    // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog wherever the focus lies inside it, not
    // only when pane2 itself has the focus.
    pane2.registerKeyboardAction(closeAction, KeyStroke.getKeyStroke("ESCAPE"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  }
}
