/*
 * Declares the Create Return Points process-tracking tag: its name, help text and category, the
 * base, entry and submit plugin classes it depends on, an HTML help page from the classpath, and
 * two task keys. The keys differ only in their last word, ENTRY or SUBMIT, and both take the same
 * ATTACH POINT ID value. The static block runs after the static fields above it. It registers both
 * keys for data-collection tasks and attaches that value to each.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.CreateReturnPointBase;
import com.renlavex.plugin.workflows.process.CreateReturnPointEntry;
import com.renlavex.plugin.workflows.process.CreateReturnPointSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class CreateReturnPointsTag extends AbstractTag {


    public String getTagName() {
        return "Create Return Points";
    }

    public String getWorkflowBuilderHelpText() {
        return "This tag indicates that return points should  be created for all samples attached to the current task. If present, CreateReturnPointEntry plugin will invoke the ReturnPointManager, which will create a new Return Point data record for each attached sample. Each Return Point record is added as a child of its corresponding sample's parent process. After creation, several of the Return Point record's fields are populated with information from both its parent process and its corresponding sample.";
    }

    public String getCategory() {
        return "Process Tracking";
    }

    public List<String> getPluginNames() {
        return Arrays.asList(
                CreateReturnPointBase.class.getCanonicalName(),
                CreateReturnPointEntry.class.getCanonicalName(),
                CreateReturnPointSubmit.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        // Any exception while finding or reading the bundled HTML is caught, and the placeholder
        // markup below is returned instead, so this method never throws.
        try{
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/processtracking/doc/CreateReturnPointsTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                CREATE_RETURN_POINT_FOR_SAMPLES_ON_ENTRY,
                CREATE_RETURN_POINTS_FOR_SAMPLES_ON_SUBMIT
        );
    }

    /**
     * Words may be separated by any run of whitespace, including line breaks, and whitespace may
     * also surround the whole phrase.
     */
    public static final TaskKey CREATE_RETURN_POINT_FOR_SAMPLES_ON_ENTRY = new TaskKey(
            Pattern.compile("\\s*CREATE\\s+RETURN\\s+POINTS\\s+FOR\\s+SAMPLES\\s+ON\\s+ENTRY\\s*"),
            new String[] {
                    "CREATE RETURN POINTS FOR SAMPLES ON ENTRY"
            }
    );

    public static final TaskKey CREATE_RETURN_POINTS_FOR_SAMPLES_ON_SUBMIT = new TaskKey(
            Pattern.compile("\\s*CREATE\\s+RETURN\\s+POINTS\\s+FOR\\s+SAMPLES\\s+ON\\s+SUBMIT\\s*"),
            new String[] {
                    "CREATE RETURN POINTS FOR SAMPLES ON SUBMIT"
            }
    );

    // Attach Point tag Value
    public static final TagValue ATTACH_POINT_ID = new TagValue(
            Pattern.compile(".*ATTACH POINT ID ?\\((.+)\\).*"),
            new String[] {"ATTACH POINT ID (VALUE)"});

    static {
        // This block must stay below the field declarations, because static initializers run in
        // source order and a key declared after it would still be null here.
        CREATE_RETURN_POINT_FOR_SAMPLES_ON_ENTRY.addValidWfBldrTaskType(
                TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));

        CREATE_RETURN_POINTS_FOR_SAMPLES_ON_SUBMIT.addValidWfBldrTaskType(
                TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));

        // ATTACH_POINT_ID needs single spaces inside ATTACH POINT ID and allows one optional space
        // before the parenthesis. Its greedy group 1 runs from the first opening parenthesis to
        // the last closing one on the line, so ATTACH POINT ID (A) (B) yields A) (B.
        CREATE_RETURN_POINT_FOR_SAMPLES_ON_ENTRY.addTagValues(
                Arrays.asList(
                        ATTACH_POINT_ID
                )
        );

        CREATE_RETURN_POINTS_FOR_SAMPLES_ON_SUBMIT.addTagValues(
                Arrays.asList(
                        ATTACH_POINT_ID
                )
        );

    }
}
