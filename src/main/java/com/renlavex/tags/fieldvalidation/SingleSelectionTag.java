/*
 * Declares the metadata for a selection list validation tag: name, category, help text, the
 * general save plugin class it relies on, a documentation page loaded from a classpath HTML
 * resource, and one field tag. The field tag matches field text containing a SINGLE SELECTION HTML
 * comment marker and names a single data field type code.
 */
package com.renlavex.tags.fieldvalidation;

import com.renlavex.plugin.GeneralOnSave;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SingleSelectionTag extends AbstractTag {

  public SingleSelectionTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Single Selection";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return    "\"" +
              "SINGLE SELECTION" +
             "\" tag" +
               " specifies" +
               " a selection list data field to be a single-selection list field.";
  }

  @Override
  public String getCategory() {
    return "Field Validation";
  }
  
  @Override
  public List<String> getPluginNames() {
    return Arrays.asList(
        new String[] {
            GeneralOnSave.class.getCanonicalName()
        }
    );
  }

  
  @Override
  public String getTagDocumentation() {
    // A failure of any kind while reading the resource returns the NOT IMPLEMENTED placeholder
    // instead of throwing.
    try {
      return FileManager.extractTextFromInputStream(
                  ResourceLoader.getResourceStream(
                          this.getClass(), 
                          "com/renlavex/tags/fieldvalidation/doc/SingleSelectionTag.html"));
    } catch(Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<FieldTag> getFieldTags() {
    // Returns a new fixed-size list on each call, whose only entry's pattern, compiled with
    // DOTALL, matches the marker anywhere in multi-line content, including <!--SINGLE SELECTION-->
    // written with no inner spaces.
    return Arrays.asList(
        new FieldTag[] {
            SingleSelectionTag.SINGLE_SELECTION_LIST_DATA_FIELD
        }
    );
  }
  
  // Data field type code the tag applies to
  public static final FieldTag SINGLE_SELECTION_LIST_DATA_FIELD = new FieldTag(
            Pattern.compile(".*<!--\\s*SINGLE\\s+SELECTION\\s*-->.*", Pattern.DOTALL), 
            Arrays.asList(
                (short) 10
            ),
            new String[] {
              "<!-- SINGLE SELECTION -->"
            }
      );
}
