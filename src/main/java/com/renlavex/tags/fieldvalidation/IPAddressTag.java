/*
 * Declares the metadata for an IP address validation tag: its name, category, help text, the save
 * plugin class it relies on, a documentation page read from a classpath HTML resource, and a
 * single field tag. The field tag is recognised by a regular expression over field text and lists
 * the data field type codes it applies to.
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

public class IPAddressTag extends AbstractTag {

  public IPAddressTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "IP Address";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return  "\"" +
                "IP ADDRESS" +
             "\" tag" +
             " Specifies a data field to be an IP address field";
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
    // Any exception while locating or reading the page falls back to the placeholder string rather
    // than propagating to the caller.
    try {
      return FileManager.extractTextFromInputStream(
                  ResourceLoader.getResourceStream(
                          this.getClass(), 
                          "com/renlavex/tags/fieldvalidation/doc/IPAddressTag.html"));
    } catch(Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  } 

  
  @Override
  public List<FieldTag> getFieldTags() {
    // Builds a new fixed-size list on each call around the one static tag, whose marker pattern
    // accepts any amount of whitespace, so both <!--IP ADDRESS--> and <!-- IP  ADDRESS --> match
    // anywhere in multi-line text.
    return Arrays.asList(
        new FieldTag[] {
            IPAddressTag.IP_ADDRESS_DATA_FIELD
        }
    );
  }


  // Data field type codes the tag applies to
  public static final FieldTag IP_ADDRESS_DATA_FIELD = new FieldTag(
            Pattern.compile(".*<!--\\s*IP\\s+ADDRESS\\s*-->.*", Pattern.DOTALL), 
            Arrays.asList(
                (short) 6,
                (short) 10
            ),
            new String[] {
              "<!-- IP ADDRESS -->"
            }
      );

}
