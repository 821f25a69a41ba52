/*
 * Declares the metadata for a field-setting tag: display name, category, help text, the plugin
 * classes it relies on, a documentation page read from a classpath HTML resource, one workflow
 * task key and two field tags. The task key and field tags are recognised by regular expressions.
 * A static block limits the task key, when the class loads, to data collection tasks.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.technician.SetTechnician;
import com.renlavex.plugin.technician.TechnicianList;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/** This tag causes fields marked with the "{@value #TECHNICIAN}" field tag to 
 * be filled with the user's full name on entry.  If no full name can be found,
 * it uses their username
 * 
 */
public class SetTechnicianTag extends AbstractTag {
  public SetTechnicianTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Set Technician";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
	    return	"This tag causes fields marked with the \\\"" +
	    		"<!-- TECHNICIAN -->" + "\\\" field tag to be filled with the " +
	    		"user's full name on entry.  If no full name can be found, it uses" +
	    		" their username";
  }

  @Override
  public String getCategory() {
    return "Field Setting";
  }

  @Override
  public List<String> getPluginNames() {
    return Arrays.asList(
        new String[] {
            SetTechnician.class.getCanonicalName(),
            TechnicianList.class.getCanonicalName()
        }
    );
  }

  @Override
  public String getTagDocumentation() {
    // Any exception raised while locating or reading the HTML resource is caught here, so callers
    // always receive a string, which is the placeholder when the page cannot be loaded.
    try {
      return FileManager.extractTextFromInputStream(
                  ResourceLoader.getResourceStream(
                          this.getClass(), 
                          "com/renlavex/tags/fieldsetting/doc/SetTechnicianTag.html"));
    } catch(Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(
        new TaskKey[] {
            SetTechnicianTag.SET_TECHNICIAN,
        }
    );
  }

  /**
   * Whitespace around and between the two words may be absent or repeated, so "  SET   TECHNICIAN
   * " matches as a whole string, while the array holds the canonical spelling.
   */
  public static final TaskKey SET_TECHNICIAN = new TaskKey(
      Pattern.compile("\\s*SET\\s+TECHNICIAN\\s*", Pattern.DOTALL),
      new String[] {"SET TECHNICIAN"});
  
  
  static {
    // Runs once at class load, after SET_TECHNICIAN above is initialised, and restricts the key,
    // for every task set type, to data collection tasks only.
    SET_TECHNICIAN.addValidWfBldrTaskType(
                TaskSetType.ALL, 
                EnumSet.of(
                    TaskType.DATA_COLLECTION
                    ));
  }
  
  
  
  @Override
  public List<FieldTag> getFieldTags() {
    return Arrays.asList(
        new FieldTag[] {
            SetTechnicianTag.WITNESS,
            SetTechnicianTag.TECHNICIAN
        }
    );
  }

  // Data field type codes the tag applies to
  public static final FieldTag WITNESS = new FieldTag(
      Pattern.compile(".*<!--\\s*WITNESS\\s*-->.*", Pattern.DOTALL), 
      Arrays.asList( 
        (short) 10
      ),
      new String[] {"<!-- WITNESS -->"});

  /**
   * With DOTALL the outer .* spans line breaks, so a full-string match finds the marker anywhere
   * in multi-line text, and the spaces inside it are optional: text with a line break before
   * <!--TECHNICIAN--> still matches.
   */
  public static final FieldTag TECHNICIAN = new FieldTag(
      Pattern.compile(".*<!--\\s*TECHNICIAN\\s*-->.*", Pattern.DOTALL), 
      Arrays.asList( 
          (short) 10, 
          (short) 13,
          (short) 6
      ),
      new String[] {"<!-- TECHNICIAN -->"});

}
