/*
 * Declares the auto-assign tag, run by one entry plugin. Its single task key names the target data
 * type and field inside the key text itself and may add a timing clause. Five optional values are
 * attached to that key in a static block placed after all of their declarations. Of these, PREFIX,
 * SUFFIX, START_AT and NUMBER_OF_DIGITS each capture bracketed text, and GLOBAL_OPERATOR is a bare
 * flag.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.AutoAssignFieldValuesEntry;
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

public class AutoAssignFieldValuesTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Auto Assign Field Values";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Sets a unique value on a specified field on the records of a certain data type attached to the task";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                AutoAssignFieldValuesEntry.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/fieldsetting/doc/AutoAssignFieldValuesTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(AUTO_ASSIGN_FIELD_VALUES
        );
    }

    /**
     * Group 1 is the data type, group 2 the field and group 3 the optional timing clause. "AUTO
     * ASSIGN FIELD VALUES Request.RequestId ON TASK SUBMIT" gives "Request", "RequestId" and "ON
     * TASK SUBMIT". TASK is optional, so "ON ENTRY" also fills group 3. Without a clause, group 3
     * is null.
     */
    public final static TaskKey AUTO_ASSIGN_FIELD_VALUES = new TaskKey(Pattern.compile(".*AUTO\\s+ASSIGN\\s+FIELD\\s+VALUES\\s+(\\w+)\\.(\\w+)\\s?(ON\\s*(?:TASK)?\\s*ENTRY|ON\\s*(?:TASK)?\\s*SUBMIT)?.*", Pattern.CASE_INSENSITIVE),
            new String[]{"AUTO ASSIGN FIELD VALUES Request.RequestId",
                    "AUTO ASSIGN FIELD VALUES Request.RequestId ON TASK ENTRY",
                    "AUTO ASSIGN FIELD VALUES Request.RequestId ON TASK SUBMIT"
            });

    static {
        // Registered for every task type in every task set.
        AUTO_ASSIGN_FIELD_VALUES.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    /**
     * The bracketed text must be non-empty and free of brackets, so "PREFIX [ID_Prefix]" gives
     * "ID_Prefix" while "PREFIX []" does not match.
     */
    public static final TagValue PREFIX = new TagValue(
            Pattern.compile(".*PREFIX\\s*\\[([^\\[\\]]+)\\].*", Pattern.CASE_INSENSITIVE),
            new String[]{"PREFIX [ID_Prefix]"}
    );

    /**
     * Has no group, so presence alone counts.
     */
    public static final TagValue GLOBAL_OPERATOR = new TagValue(
            Pattern.compile(".*USE\\s+GLOBAL\\s+OPERATOR.*", Pattern.CASE_INSENSITIVE),
            new String[]{"USE GLOBAL OPERATOR"}
    );

    /**
     * Any bracket-free text passes, not only digits. "START AT [200]" yields "200".
     */
    public static final TagValue START_AT = new TagValue(
            Pattern.compile(".*START\\s+AT\\s*\\[([^\\[\\]]+)\\].*", Pattern.CASE_INSENSITIVE),
            new String[]{"START AT [200]"}
    );

    public static final TagValue SUFFIX = new TagValue(
            Pattern.compile(".*SUFFIX\\s*\\[([^\\[\\]]+)\\].*", Pattern.CASE_INSENSITIVE),
            new String[]{"SUFFIX [ID_Suffix]"}
    );

    /**
     * Only digits are accepted inside the brackets, so "[6]" yields "6" and "[six]" does not
     * match.
     */
    public static final TagValue NUMBER_OF_DIGITS = new TagValue(
            Pattern.compile(".*NUMBER\\s+OF\\s+DIGITS\\s*\\[([0-9]+)\\].*", Pattern.CASE_INSENSITIVE),
            new String[]{"NUMBER OF DIGITS [6]"}
    );

    static {
        AUTO_ASSIGN_FIELD_VALUES.addTagValues(Arrays.asList(PREFIX,
                SUFFIX,
                NUMBER_OF_DIGITS,
                GLOBAL_OPERATOR,
                START_AT
        ));
    }

}
