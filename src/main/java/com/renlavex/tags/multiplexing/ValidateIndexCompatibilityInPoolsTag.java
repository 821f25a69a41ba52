/*
 * Defines the "Validate Index Compatibility In Pools" tag in the "Multiplexing" category and links
 * it to the ValidateIndexCompatibilityInPoolsOnSubmit plugin. It has one task option key. The
 * first static block registers the key for every task set type but only four task types. The
 * second attaches four value patterns, each a case-insensitive phrase.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.workflows.poolmaker.ValidateIndexCompatibilityInPoolsOnSubmit;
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

public class ValidateIndexCompatibilityInPoolsTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Validate Index Compatibility In Pools";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "On before early task submit, perform all related index pooling checks and display all issues in a table.";
    }

    @Override
    public String getCategory() {
        return "Multiplexing";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                ValidateIndexCompatibilityInPoolsOnSubmit.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        // Any exception while reading the bundled HTML returns the placeholder text instead.
        try {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/ValidateIndexCompatibilityInPoolsTag.html")
            );
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                VALIDATE_INDEX_COMPATIBILITY_IN_POOLS
        );
    }

    /**
     * \s* at both ends allows surrounding whitespace, and \s+ allows any run of whitespace between
     * words. The pattern contains no dot, so DOTALL does not change what it matches.
     */
    public static final TaskKey VALIDATE_INDEX_COMPATIBILITY_IN_POOLS = new TaskKey(
            Pattern.compile("\\s*VALIDATE\\s+INDEX\\s+COMPATIBILITY\\s+IN\\s+POOLS\\s*", Pattern.DOTALL),
            "VALIDATE INDEX COMPATIBILITY IN POOLS"
    );
        static {
            // The key is accepted in every task set type, but only for these four task types.
            VALIDATE_INDEX_COMPATIBILITY_IN_POOLS.addValidWfBldrTaskType(
                    TaskSetType.ALL, EnumSet.of(
                            TaskType.ACTION,
                            TaskType.DATA_COLLECTION,
                            TaskType.INPUT_SELECTION,
                            TaskType.PLUGIN
                    )
            );
        }

    /**
     * (?i:...) makes only the phrase case-insensitive, and \s* makes the spaces optional. So
     * "balanced base check" and "BalancedBaseCheck" both match.
     */
    public static final TagValue BALANCED_BASE_CHECK = new TagValue(
            Pattern.compile(".*(?i:Balanced\\s*Base\\s*Check).*", Pattern.DOTALL),
            "BALANCED BASE CHECK",
            "BALANCEDBASE CHECK",
            "BALANCEDBASECHECK"
    );

    public static final TagValue ONEBASEMISMATCH_CHECK= new TagValue(
            Pattern.compile(".*(?i:One\\s*Base\\s*Mismatch\\s*Check).*", Pattern.DOTALL),
            "ONE BASE MISMATCH CHECK",
            "ONEBASEMISMATCH CHECK",
            "ONEBASEMISMATCHCHECK"
    );

    /**
     * This matches "AC OR GT CHECK", "acorgtcheck" and spacing variants between them. The .* on
     * each side lets the phrase sit among other value text.
     */
    public static final TagValue AC_OR_GT_CHECK= new TagValue(
            Pattern.compile(".*(?i:AC\\s*OR\\s*GT\\s*CHECK).*", Pattern.DOTALL),
            "AC OR GT CHECK",
            "ACORGT CHECK",
            "ACORGTCHECK"
    );

    public static final TagValue DUAL_INDEX_CHECK= new TagValue(
            Pattern.compile(".*(?i:DUAL\\s*INDEX\\s*CHECK).*", Pattern.DOTALL),
            "DUAL INDEX CHECK",
            "DUALINDEX CHECK",
            "DUALINDEXCHECK"
    );


    static {
        // All four checks are attached to the single task option key. Each is matched on its own,
        // so a value may turn on more than one check.
        VALIDATE_INDEX_COMPATIBILITY_IN_POOLS.addTagValues(
                Arrays.asList(
                        DUAL_INDEX_CHECK,
                        AC_OR_GT_CHECK,
                        ONEBASEMISMATCH_CHECK,
                        BALANCED_BASE_CHECK
                )
        );
    }
}
