/*
 * Buffered word list that layers per-dictionary edits over its superclass. change keeps one
 * replacement map per set dictionary index, getWordDictionaries and findWordInfo check those maps
 * first, and setDirty(false) drops them.
 */
package com.seltezo.xwd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

public final class CCDictionaries$CCWordList extends BuffWordList {
  ArrayList<WordList.UniqueWordMap> changesByDict = new ArrayList<WordList.UniqueWordMap>();

  public CCDictionaries$CCWordList(WordList.UniqueWordMap uwm) {
    super(uwm);
  }

  public final void setDirty(boolean dirty) {
    super.setDirty(dirty);
    if (!dirty)
      this.changesByDict = new ArrayList();
  }

  public final void change(String orig, String repl, float score, BitSet dicts) {
    setDirty(true);
    for (int i = dicts.nextSetBit(0); i != -1; i = dicts.nextSetBit(i + 1)) {
      int n = this.changesByDict.size();
      // Pads the list with empty maps so index i exists; with size 2 and i 4, maps for 2, 3 and 4
      // are added.
      for (int j = n; j <= i; j++)
        this.changesByDict.add(new WordList.UniqueWordMap(this.letterConv));
      this.changesByDict.get(i).put(orig, repl, score);
    }
  }

  public final BitSet getWordDictionaries(String word) {
    BitSet bs = super.getWordDictionaries(word);
    int n = this.changesByDict.size();
    for (int i = 0; i < n; i++) {
      // -5 marks a word with no entry; a stored -1 removes dictionary i, any non-negative score
      // adds it, and other values keep the inherited bit.
      float score = this.changesByDict.get(i).getScore(word, -5.0F);
      if (score == -1.0F)
        bs.clear(i);
      else if (score >= 0.0F)
        bs.set(i);
    }
    return bs;
  }

  public final WordList.WordInfo findWordInfo(int n, String txt) throws IOException {
    String orig;
    if ((n < this.changesByDict.size())
        && ((orig = this.changesByDict.get(n).getOrig(txt, null)) != null)) {
      return new WordList.WordInfo(txt, orig, this.changesByDict.get(n).getScore(txt, 5.0F));
    }
    // With no edit for txt in dictionary n, reads from the dictionary file at index n.
    return WordList.UniqueWordMap.findWordInfo(
        (File) CCFillPanel.UpdateTarget.getDictionaries().get(n), txt, this.letterConv);
  }
}
