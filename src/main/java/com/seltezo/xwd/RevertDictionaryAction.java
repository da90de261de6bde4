/*
 * Menu action that reloads the chosen dictionaries and discards in-memory word-list edits. If the
 * list is dirty it asks first. On a yes, or on a clean list, it runs a RevertDictionaryTask inside
 * GUIUtil's operation dialog and reports failures through showDictionaryError.
 */
package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
	 * Reverts any changes that occurred to the word list.
	 */
final class RevertDictionaryAction extends AbstractAction
{
    final CrosswordCreator creator;

    RevertDictionaryAction(CrosswordCreator creator, String s) {
        super(s);
        this.creator = creator;
    }

    public final void actionPerformed(ActionEvent evt) {

        if (creator.baseWordList.isDirty()) {
            // Any answer other than yes, including closing the dialog, leaves the list and its
            // edits untouched.
            if (JOptionPane.showConfirmDialog( creator.panel,
                                                "Throw away changes to dictionary?", "Revert?", 
                                                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
        }

        // Read after the prompt, so the reload uses the dictionaries chosen at that moment.
        final List dicts = CCFillPanel.UpdateTarget.getDictionaries();
        try {

            final Runnable task =
                new RevertDictionaryTask(this, dicts);

            GUIUtil.operationDialog(creator.panel, "Loading file", 
                                         "Loading " + dicts.size() + " dictionaries.",
                                         task);

        } catch (Throwable ee) {
            creator.showDictionaryError(dicts, ee);
        }
    }
}
