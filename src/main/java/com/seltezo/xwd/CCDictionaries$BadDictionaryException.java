/*
 * Checked exception for a dictionary file that failed to load; it keeps the IOException as cause
 * and the file for getDictionary.
 */
package com.seltezo.xwd;

import java.io.File;
import java.io.IOException;

public final class CCDictionaries$BadDictionaryException extends Exception {
  private final File dict;

  public CCDictionaries$BadDictionaryException(IOException ioe, File file) {
    super("Could not load dictionary: "+file, ioe);
    this.dict = file;
  }

  public final File getDictionary() { return this.dict; }
}
