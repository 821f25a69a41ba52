/*
 * Binds the attach-later base to task submission: it matches ON SUBMIT keys and treats uppercase
 * phrases such as ON FIRST SUBMIT or ON INITIAL SUBMISSION ONLY as run-once.
 */
package com.renlavex.plugin.workflows.attach;

import java.util.regex.Pattern;

public abstract class AttachLaterOnSubmit extends AttachLaterBase {

  private static final Pattern ON_FIRST_SUBMIT_ONLY = Pattern.compile("ON\\s*(?:(?:FIRST)|(?:INITIAL))\\s*SUBMI(?:(?:T)|(?:SSION))\\s*(?:ONLY)?");

  @Override
  public String getEntryOrSubmit() {
    return "ON SUBMIT";
  }

  @Override
  public boolean runOnlyOnce(String keyType) {

    runOnlyOnceMatcher = ON_FIRST_SUBMIT_ONLY.matcher(keyType);
    return runOnlyOnceMatcher.find();

  }

}
