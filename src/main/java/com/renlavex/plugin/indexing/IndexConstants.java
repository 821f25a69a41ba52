/*
 * Holds a shared regex that recognizes the index-samples option text.
 */
package com.renlavex.plugin.indexing;

import java.util.regex.Pattern;

public class IndexConstants {
  /**
   * Case-sensitive; group 1 is null unless "WITHOUT AUTO ASSIGN" follows, with or without a space.
   */
  public static final Pattern INDEX_SAMPLE_OPTION = Pattern.compile("INDEX SAMPLES ?(WITHOUT AUTO ASSIGN)?");
}
