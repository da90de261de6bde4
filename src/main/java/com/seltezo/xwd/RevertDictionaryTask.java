/*
 * Runnable that reloads the creator's word list from the given dictionaries, reaching the creator
 * through the action that built it.
 */
package com.seltezo.xwd;

import java.util.List;

/**
	 * Reloads the dictionaries.
	 */
final class RevertDictionaryTask implements Runnable
{
    private List dicts;
    private RevertDictionaryAction action;

    RevertDictionaryTask(RevertDictionaryAction action, List dicts) {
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
