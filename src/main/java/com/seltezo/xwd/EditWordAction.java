package com.seltezo.xwd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

/** Brings up the "Edit Words" dialog with a single word. */
final class EditWordAction extends AbstractAction
{
    private JMenu  menu;
    private String word;

    private CrosswordCreator.CCGridDisplay display;

    EditWordAction(CrosswordCreator.CCGridDisplay display, String s, JMenu menu, String word_) 
    {
        super(s);
        this.display = display;
        this.menu = menu;
        this.word = word_;
    }

    public final void actionPerformed(ActionEvent evt) {

        // Dialog with a single word

        final EditWordsDialog dlg =
            new EditWordsDialog(menu, new String[] { word },
                                display.wordList, 
                                display.clueData, 
                                false);
        dlg.setVisible(true);

        // Force the tooltip to be rebuilt after an edit

        if (dlg.wasChangeMade()) {
            synchronized (display) {
                display.lastToolTipChar = -1;
            }
        }
    }
}
