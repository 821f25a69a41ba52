/*
 * Defines the "Attach Index Assignments" tag in the "Multiplexing" category and links it to the
 * AttachIndexAssignments plugin. ATTACH_INDEX_ASSIGNMENTS is the only task option. Its pattern
 * uses separate capture groups to tell three assignment modes apart. The static block limits the
 * key to data collection tasks in index assignment task sets and attaches five value patterns.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.indexing.AttachIndexAssignments;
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

public class AttachIndexAssignmentsTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Attach Index Assignments";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This is a task option key that attaches all IndexAssignment records to the task of the given task option value.";
    }

    @Override
    public String getCategory() {
        return "Multiplexing";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(AttachIndexAssignments.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        // On any failure while loading the HTML resource, a placeholder is returned instead of an
        // exception.
        try {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/AttachIndexAssignmentsTag.html")
            );
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(ATTACH_INDEX_ASSIGNMENTS);
    }

    /**
     * The three alternatives sit in separate groups, so the one that is not null names the mode.
     * For "ATTACH INDEX ASSIGNMENTS AUTO ASSIGN BY WELL POSITION", group 3 is set and groups 1 and
     * 2 are null. "AUTO ?ASSIGN" also accepts "AUTOASSIGN".
     */
    public static final TaskKey ATTACH_INDEX_ASSIGNMENTS = new TaskKey(
            Pattern.compile("ATTACH INDEX ASSIGNMENTS ?(?:(BY MULTIPLEXING INSTRUCTIONS)|(AUTO ?ASSIGN BY INDEX BATCHING)|(AUTO ?ASSIGN BY WELL POSITION))?"),
            "ATTACH INDEX ASSIGNMENTS",
            "ATTACH INDEX ASSIGNMENTS BY MULTIPLEXING INSTRUCTIONS",
            "ATTACH INDEX ASSIGNMENTS AUTO ASSIGN BY INDEX BATCHING",
            "ATTACH INDEX ASSIGNMENTS AUTO ASSIGN BY WELL POSITION"
    );

    /**
     * The phrase must open the text or follow whitespace, and group 1 is ROW or COLUMN. With no
     * DOTALL, the .* parts do not cross line breaks.
     */
    public static final TagValue SORT_SAMPLES_FOR_INDEX_ASSIGNMENT = new TagValue(
            Pattern.compile("(?:^|.*\\s)SORT SAMPLE FOR INDEX ASSIGNMENT BY (ROW|COLUMN)(?:$|\\s.*)"),
            "SORT SAMPLE FOR INDEX ASSIGNMENT BY ROW",
            "SORT SAMPLE FOR INDEX ASSIGNMENT BY COLUMN"
    );

    /**
     * [^()]+ captures the text inside one pair of parentheses and rejects nested ones. \s+ allows
     * any run of whitespace between the words.
     */
    public static final TagValue PROMPT_INDEX_TYPES = new TagValue(
            Pattern.compile(".*PROMPT\\s+INDEX\\s+TYPES ?\\(([^()]+)\\).*"),
            "PROMPT INDEX TYPES"
    );

    public static final TagValue MATCH_ON_CONFIG_DATA_TYPE = new TagValue(
            Pattern.compile(".*MATCH ON CONFIG DATA TYPE ?\\(([^()]+)\\).*"),
            "MATCH ON CONFIG DATA TYPE"
    );
    /**
     * "INDEX TYPES (A)" does not match here, because the S falls between TYPE and the parenthesis.
     * So a PROMPT INDEX TYPES value is not also read as INDEX TYPE.
     */
    public static final TagValue INDEX_TYPE = new TagValue(
            Pattern.compile(".*INDEX TYPE ?\\(([^()]+)\\).*"),
            "INDEX TYPE"
    );
    public static final TagValue MULTIPLEX_INSTRUCTION = new TagValue(
            Pattern.compile(".*MULTIPLEX INSTRUCTION ?\\(([^()]+)\\).*"),
            "MULTIPLEX INSTRUCTION"
    );

    static {
        // The key is valid only for DATA_COLLECTION tasks within INDEX_ASSIGNMENT task sets.
        ATTACH_INDEX_ASSIGNMENTS.addValidWfBldrTaskType(TaskSetType.INDEX_ASSIGNMENT, EnumSet.of(TaskType.DATA_COLLECTION));

        ATTACH_INDEX_ASSIGNMENTS.addTagValues(Arrays.asList(
                MULTIPLEX_INSTRUCTION,
                MATCH_ON_CONFIG_DATA_TYPE,
                INDEX_TYPE,
                SORT_SAMPLES_FOR_INDEX_ASSIGNMENT,
                PROMPT_INDEX_TYPES
        ));
    }
}
