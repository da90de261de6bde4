/*
 * Runnable that reloads the creator's word list from the given dictionary list, reaching the
 * creator through the action it was built with.
 */
package com.seltezo.xwd;

import java.util.List;

/**
	 * Reloads the word list from the dictionaries after a merge.
	 */
final class MergeDictionaryTask implements Runnable
{
    private List dicts;
    private MergeDictionaryAction action;

    MergeDictionaryTask(MergeDictionaryAction action, List dicts) {
        this.action = action;
        this.dicts = dicts;
    }

    public final void run( ) {
        try {
            action.creator.setWordList(dicts);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
