/*
 * Menu action that opens a CluesDialog for one word. It passes the menu, the word, and the
 * display's word list and clue data to that dialog.
 */
package com.seltezo.xwd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

final class ShowCluesAction extends AbstractAction
{
    private JMenu  menu;
    private String word;
    private CrosswordCreator.CCGridDisplay display;

    ShowCluesAction(CrosswordCreator.CCGridDisplay display, String s, JMenu menu, String word_) 
    {
        super(s);
        this.display = display;
        this.menu = menu;
        this.word = word_;
    }

    public final void actionPerformed(ActionEvent evt) {

        // Nothing is read back from the dialog, and no display state such as the tooltip cache is
        // reset afterwards.
        final CluesDialog dlg =
            new CluesDialog(menu, word, 
                            display.wordList, 
                            display.clueData);

        dlg.setVisible(true);
    }
}
