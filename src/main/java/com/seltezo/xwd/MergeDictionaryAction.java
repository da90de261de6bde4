package com.seltezo.xwd;

import com.seltezo.util.GUIUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;

/**
	 * An action that merges dictionaries and reloads the chosen ones if
	 * the merged file is among them.
	 */
final class MergeDictionaryAction extends AbstractAction
{
    final CrosswordCreator creator;

    MergeDictionaryAction(CrosswordCreator creator, String s) {
        super(s);
        this.creator = creator;
    }

    public final void actionPerformed(ActionEvent evt) {

        final List dicts = CCFillPanel.UpdateTarget.getDictionaries();
        final int pri = CCFillPanel.UpdateTarget.getPrimaryIndex();

        // Stops if the user declines or the save prompt is cancelled.
        if (!creator.maybeSave(dicts, "merging?", false, true, pri))
            return;

        final MergeDictionaryDialog dlg = 
            new MergeDictionaryDialog(creator);
        dlg.setVisible(true);

        // Nothing is reloaded when the word list has unsaved changes or the dialog wrote no file.
        if (creator.baseWordList.isDirty() || dlg.writtenFile == null) {
            return;
        }

        // Skip if the written file isn't among those in
        // the chosen dictionaries

        final boolean contains = dicts.contains((new File(dlg.writtenFile)).getAbsoluteFile());
        if (!contains)
            return;

        final Runnable task =
            new MergeDictionaryTask(this, dicts);

        GUIUtil.operationDialog(creator.panel, "Loading file", 
                                  "Loading " + dicts.size() + " dictionary files.",
                                  task);
    }
}
