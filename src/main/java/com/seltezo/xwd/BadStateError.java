/*
 * Checked exception for a failed search state, giving its failing word, source node and
 * acceptability test.
 */
package com.seltezo.xwd;

public abstract  class BadStateError extends Exception 
{

   public abstract int failingWord();
   public abstract boolean acceptableState( SearchNode oldNode, SearchNode inferredNode );
   public abstract SearchNode getSource();
}
