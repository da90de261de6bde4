/*
 * Builds a vertical list of HTML labels, one per distinct clue text, from the clues
 * ClueData.getClues returns for the word. Clues are first sorted by confusion rank and then by
 * difficulty. A repeated clue text adds its publication and day to the existing label rather than
 * creating a new one. Same-length confusers are collected per clue text and appended in brackets
 * once every label exists. The panel tracks the viewport's width but not its height, so a long
 * list scrolls vertically, and double-clicking a label passes its clue text to clueClicked.
 */
package com.seltezo.xwd;

import com.seltezo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A scrollable component that shows all clues for a word.
 */
public class ClueListPanel extends JPanel implements Scrollable {

  /**
   * Converts the difficulty as between '0' and '6' into the
   * corresponding abbreviation for the day of the week (according to easiness).
   */
  protected static final String[] DAYS =
  {null, "Mo", "Tu", "We", "Th", "Fr", "Sa"};

  public ClueListPanel(String word, ClueData clueData) {


    setBackground(Color.white);
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

    Box box;
    box = Box.createVerticalBox();
    setLayout(new BorderLayout());
    add(box, BorderLayout.CENTER);

    List<ClueData.Clue> clues = Collections.<ClueData.Clue>emptyList();
    // A word containing a NUL character skips the lookup and shows no clues.
    if (word.indexOf(0) == -1) {
      clues = clueData.getClues(word);
    }
    // Primary sort = confusion rank (greatest first), secondary sort =
    // difficulty (easiest first)
    Collections.sort(clues, new Comparator<ClueData.Clue>() {
	public int compare(ClueData.Clue o1, ClueData.Clue o2) {
	  int diff = o2.confusionRank - o1.confusionRank;
	  if (diff != 0) {
	    return diff;
	  }
	  // A difficulty of 0 counts as 10 so unrated clues sort after rated ones; for example, 0.0
	  // against 3.5 compares as 10 against 3.5, so the unrated clue comes second.
	  float v1 = o1.difficulty == 0 ? 10f : o1.difficulty;
	  float v2 = o2.difficulty == 0 ? 10f : o2.difficulty;
	  if (v1 == v2) {
	    return 0;
	  }
	  return (v1 < v2) ? -1 : 1;
	}
      });

    Map<String, JLabel> map = new HashMap<String, JLabel>();
    Map<String, Set<String>> anagramMap = new HashMap<String, Set<String>>();
    String s, diffS;
    for (ClueData.Clue clue : clues) {
      final ClueData.Clue clue2 = clue;
      final JLabel label = map.get(clue2.definition);
      // The float difficulty is truncated to pick a day, so 2.7 shows "Tu", and anything below 1
      // gives no day suffix.
      diffS = DAYS[(int) clue.difficulty];
      if (diffS == null) {
	diffS = "";
      }
      else {
	diffS = " " + diffS;
      }
      if (label != null) {
	// Strip the trailing ")</html>" and append this source.
	s = label.getText();
	// The trailing ")</html>" is 8 characters; cutting it lets the new source go inside the
	// parentheses, turning "(NYT Mo)" into "(NYT Mo, LAT Tu)".
	s = s.substring(0, s.length() - 8); 
	label.setText(s + ", " + clue.publication + diffS + ")</html>");
	// This set always exists, because each new definition puts entries into map and anagramMap in
	// the same pass.
	Set<String> anagrams = anagramMap.get(clue.definition);
        if (clue.confusers != null) {
          for (String confuser : clue.confusers) {
            if (confuser.length() == clue.word.length()) {
              anagrams.add(confuser);
            }
          }
        }
	continue;
      }
      Set<String> anagrams = new HashSet<String>();
      anagramMap.put(clue.definition, anagrams);
      StringBuilder sb = new StringBuilder("<html>")
	.append("<b>").append(clue.definition).append("</b>")
	.append("&nbsp;&nbsp;&nbsp;(")
	.append(clue.publication).append(diffS).append(")");
      sb.append("</html>");
      if (clue.confusers != null) {
        for (String confuser : clue.confusers) {
          // Only confusers as long as the word are kept, since the later comparator compares them
          // with the word position by position.
          if (confuser.length() == clue.word.length()) {
            anagrams.add(confuser);
          }
        }
      }
      JLabel label2 = new JLabel(sb.toString());
      // The listener captures clue2, the first clue for this text, and later clues with the same
      // text reuse this label.
      label2.addMouseListener(new MouseAdapter() {
	public void mouseClicked(MouseEvent e) {
	  if (e.getClickCount() == 2) {
	    clueClicked(clue2.definition);
	  }
	}
      });
      map.put(clue2.definition, label2);
      box.add(label2);
    }

    // Finished looping through all clues; now loop through labels we created and
    // add confused words.
    for (String key : map.keySet()) {
      // Never null, since every key in map was also given a set in anagramMap.
      Set<String> anagrams = anagramMap.get(key);
      if (anagrams.isEmpty()) {
	continue;
      }
      JLabel label = map.get(key);
      ArrayList<String> list = new ArrayList<String>(anagrams);
      final String word2 = word;
      Collections.sort(list, new Comparator<String>() {
          public int compare(String o1, String o2) {
            // All strings here have the word's length, so len bounds every charAt; confusers
            // matching more positions of the word come first, and ties sort alphabetically.
            int len = o1.length();
            int a1 = 0, a2 = 0;
            char ch;
            for (int i = 0; i < len; i++) {
              ch = word2.charAt(i);
              if (o1.charAt(i) == ch) {
                a1++;
              }
              if (o2.charAt(i) == ch) {
                a2++;
              }
            }
            int diff = a2 - a1;
            if (diff != 0) {
              return diff;
            }
            return o1.compareTo(o2);
          }
        });
      // In the replacement, $0 reinserts the matched "</html>", so the bracketed list lands just
      // before it.
      label.setText(label.getText().replaceFirst("</html>",
          "&nbsp;&nbsp;[" + StringUtil.join(", ", list) + "]$0"));
    }


    // The glue absorbs extra height so the labels stay packed at the top.
    box.add(Box.createVerticalGlue());
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect,
					 int orientation, int direction) {
    // A block scroll moves one viewport height less two lines of text, keeping two lines visible
    // from the previous view.
    return visibleRect.height - getFontMetrics(getFont()).getHeight() * 2;
  }

  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect,
					int orientation, int direction) {
    return getFontMetrics(getFont()).getHeight();
  }

  /**
   * Does nothing by default; a subclass can override it to act on a double-clicked clue.
   */
  protected void clueClicked(String clue) {
    // Override me to do something here.
  }
}
