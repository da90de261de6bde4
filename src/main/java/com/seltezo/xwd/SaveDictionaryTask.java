/*
 * Runnable that writes the base word list's changes to the given dictionaries through
 * CCFillPanel.UpdateTarget, with the creator's panel passed as the parent component.
 */
package com.seltezo.xwd;

import java.util.List;

/**
	 * Saves the changes made to the dictionaries.
	 */
final class SaveDictionaryTask implements Runnable
{
    private List dicts;
    private CrosswordCreator creator;

    SaveDictionaryTask(CrosswordCreator creator, List dicts) {
        this.creator = creator;
        this.dicts = dicts;
    }

    public final void run( ) {
        try {
            CCFillPanel.UpdateTarget.saveDictionaryChanges(dicts, creator.panel, creator.baseWordList);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
