/*
 * Search-tree node whose priority is the sum of the word-list scores of the complete words in its
 * grid state, kept current as words are placed. Successors are proposed only when they would beat
 * a threshold.
 */
package com.seltezo.xwd;

public class ExhaustiveGridSearchNode extends GridSearchNode {
    
    @Override
    public GSNProxy conditionalSuccessor (int pos, String word, float threshold) {
        // A successor's priority adds the candidate word's score to this node's, and a candidate
        // not strictly above the threshold yields null.
        float newPriority = getPriority() + options.wordList.getWordScore (word);
        if (newPriority <= threshold) 
            return null;
        
        return new GSNProxy (newPriority, this, pos, word);
    }

    @Override
    public void setString (int pos, String word) {
        // Reads the replaced word's score before super.setString overwrites position pos, then
        // stores the adjusted total.
        float newPriority = priority;
        if (state.isComplete (pos)) newPriority -= 
            options.wordList.getWordScore (state.getCompleteWord (pos));
        newPriority += options.wordList.getWordScore (word);
        super.setString (pos, word);
        priority = newPriority;
    }

    public ExhaustiveGridSearchNode (GridSearchNode parent, GridState state, int pos, 
                            SharedOptions options) {
        super (parent, state, options);
        WordGrid grid = state.getGrid();
        priority = 0;
        int wordCount = grid.getWordCount();
        for (int w = 0; w < wordCount; w++) {
            int index = grid.getWord (w).getWordIndex();
            if (state.isComplete (index)) 
                priority += options.wordList.getWordScore 
                (state.getCompleteWord(index));
        }
        // This changes the shared options, so later users of the same options also see QUALITY.
        if (options.orderStrategy == FillOrder.UNSPECIFIED)
            options.orderStrategy = FillOrder.QUALITY;
    }
    
    @Override
    public String toString() {
        return String.format("%4.2f:%s", getPriority(), dumpSequence());
    }

    /**
     * Recurses up to the root, so every ancestor must be of this class.
     */
    public String dumpSequence() {
        if (parent == null) return "<ROOT>";
        return ((ExhaustiveGridSearchNode) parent).dumpSequence() + 
            ":" + ((latestWord == -1) ? "???" : state.getGrid().getWord (latestWord).getDebugString (state.getChars()));
    }
}
