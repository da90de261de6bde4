/*
 * Writes a chosen word into one grid entry. It copies the displayed grid's characters, overwrites
 * the cells that entry covers, records an undo step, then installs a new GridState built from the
 * old state plus those characters.
 */
package com.seltezo.xwd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class FillWordAction extends AbstractAction
{
    private WordGrid.Word word;
    private String       trueWord;
    private CrosswordCreator creator;
    private CrosswordCreator.CCGridDisplay display;

    FillWordAction(CrosswordCreator.CCGridDisplay display, 
                   String name, 
                   WordGrid.Word word, 
                   String trueWord,
                   CrosswordCreator creator) 
    {
        super(name);
        this.display  = display;
        this.word     = word;
        this.trueWord = trueWord;
        this.creator  = creator;
    }

    public final void actionPerformed(ActionEvent evt) {

        // Cloned so that the current state's array is not written to.
        char[] newChars = display.state.getChars().clone();

        // Letter i of trueWord goes to cell letterIndices[i], so trueWord must be at least as long
        // as letterIndices or charAt throws; for example, indices {3,4,5} with "CAT" set cells 3,
        // 4 and 5 to C, A and T.
        for (int i = 0; i < word.letterIndices.length; i++) {
            newChars[word.letterIndices[i]] = trueWord.charAt(i);
        }

        // The undo step is pushed before setState replaces the state.
        creator.pushUndo();
        creator.setState(new GridState(display.state, newChars), null);
    }
}
