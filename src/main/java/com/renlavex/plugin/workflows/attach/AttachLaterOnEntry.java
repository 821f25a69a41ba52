/*
 * Binds the attach-later base to task entry: it matches ON ENTRY keys and treats uppercase phrases
 * such as ON FIRST ENTRY or ON INITIAL ENTRY ONLY as run-once.
 */
package com.renlavex.plugin.workflows.attach;

import java.util.regex.Pattern;

public abstract class AttachLaterOnEntry extends AttachLaterBase {

  protected static final Pattern ON_FIRST_ENTRY_ONLY = Pattern.compile("ON\\s*(?:(?:FIRST)|(?:INITIAL))\\s*ENTRY\\s*(?:ONLY)?");

  @Override
  public String getEntryOrSubmit() {
    return "ON ENTRY";
  }

  @Override
  public boolean runOnlyOnce(String keyType) {

    runOnlyOnceMatcher = ON_FIRST_ENTRY_ONLY.matcher(keyType);
    return runOnlyOnceMatcher.find();

  }

}
