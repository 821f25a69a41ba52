/*
 * Declares the formula tag. Five task keys share one value that assigns single-letter variables,
 * and a field tag marks fields that hold formula expressions. Six formula plugin classes are
 * reported for the tag. The variable value is attached to all five keys in the final static block.
 * That block must follow every declaration it uses, because static initialization runs in textual
 * order.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.formula.CalculateFormulaBase;
import com.renlavex.plugin.workflows.formula.CalculateFormulaEntryEarly;
import com.renlavex.plugin.workflows.formula.CalculateFormulaEntryFirst;
import com.renlavex.plugin.workflows.formula.CalculateFormulaEntryLate;
import com.renlavex.plugin.workflows.formula.CalculateFormulaSubmitFirst;
import com.renlavex.plugin.workflows.formula.CalculateFormulaTaskButton;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class FormulaOptionKeyTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Formula Option Key";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag signals that the formula evaluator plugin should run on this task. It " +
                "also provides the ability to give values to certain variables for the formulae on the task to use.";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                CalculateFormulaBase.class.getCanonicalName(),
                CalculateFormulaEntryEarly.class.getCanonicalName(),
                CalculateFormulaEntryLate.class.getCanonicalName(),
                CalculateFormulaTaskButton.class.getCanonicalName(),
                CalculateFormulaEntryFirst.class.getCanonicalName(),
                CalculateFormulaSubmitFirst.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/fieldsetting/doc/FormulaOptionKeyTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    /**
     * This is the list of task options for the tag.
     *
     * @return the valid task options
     */
    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(FORMULA,
                FORMULA_LATE,
                FORMULA_BUTTON,
                FORMULA_FIRST,
                FORMULA_FIRST_SUBMIT
        );
    }

    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(FORMULA_FIELD_TAG
        );
    }

    /**
     * This is the first tag option for the tag.
     */
    public final static TaskKey FORMULA = new TaskKey(Pattern.compile("FORMULA", Pattern.CASE_INSENSITIVE),
            new String[]{"FORMULA"});

    static {
        // FORMULA, FORMULA_LATE and FORMULA_BUTTON each get the same registration: data collection
        // and plugin tasks in any task set.
        FORMULA.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    public final static TaskKey FORMULA_LATE = new TaskKey(Pattern.compile("FORMULA LATE", Pattern.CASE_INSENSITIVE),
            new String[]{"FORMULA LATE"});

    static {
        FORMULA_LATE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    public final static TaskKey FORMULA_BUTTON = new TaskKey(Pattern.compile("FORMULA BUTTON", Pattern.CASE_INSENSITIVE),
            new String[]{"FORMULA BUTTON"});

    static {
        FORMULA_BUTTON.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    /**
     * Unlike the three keys above, no valid task types are registered for this key or for
     * FORMULA_FIRST_SUBMIT.
     */
    public final static TaskKey FORMULA_FIRST = new TaskKey(Pattern.compile("FORMULA FIRST", Pattern.CASE_INSENSITIVE),
            new String[]{"FORMULA FIRST"});

    public final static TaskKey FORMULA_FIRST_SUBMIT = new TaskKey(Pattern.compile("FORMULA FIRST SUBMIT", Pattern.CASE_INSENSITIVE),
            new String[]{"FORMULA FIRST SUBMIT"});

    /**
     * The comment holds a plain formula expression, such as "a * [Concentration]", captured in
     * group 1; the expression and the field value around it may span several lines.
     */
    public final static FieldTag FORMULA_FIELD_TAG = new FieldTag(
            Pattern.compile(".*<!--\\s*FORMULA\\s*(.+?)\\s*-->.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
            Arrays.asList((short) 3, (short) 4, (short) 1, (short) 5),
            new String[]{"<!-- FORMULA a --><!-- FORMULA a*b --><!-- FORMULA a * [Concentration] -->"}
    );

    /**
     * Each assignment is one letter (either case, given the flag), then "=" with at most one space
     * on each side, then text up to a semicolon, then the semicolon itself. For example, "b =
     * AVERAGE CONCENTRATION;" gives "b" and "AVERAGE CONCENTRATION". An assignment lacking its
     * closing semicolon is never captured. When the outer group repeats, groups 1 and 2 keep only
     * the last repetition's text.
     */
    public static final TagValue FORMULA_TASK_OPTION_VALUE = new TagValue(
            Pattern.compile("(?:([a-z]) ?= ?(.+?(?=;));)+", Pattern.CASE_INSENSITIVE),
            new String[]{"b = AVERAGE CONCENTRATION;",
                    "a = NUMBER OF SAMPLES;",
                    "a = NUMBER OF SAMPLES; b = AVERAGE CONCENTRATION;",
                    "a = 30; b = a + 50;",
                    "a = NUMBER OF SAMPLES; a = a + 2;"}
    );

    static {
        // One shared TagValue instance is added to every key, so a change to its pattern affects
        // all five.
        FORMULA.addTagValues(Arrays.asList(FORMULA_TASK_OPTION_VALUE
        ));
        FORMULA_LATE.addTagValues(Arrays.asList(FORMULA_TASK_OPTION_VALUE
        ));
        FORMULA_BUTTON.addTagValues(Arrays.asList(FORMULA_TASK_OPTION_VALUE
        ));
        FORMULA_FIRST.addTagValues(Arrays.asList(FORMULA_TASK_OPTION_VALUE
        ));
        FORMULA_FIRST_SUBMIT.addTagValues(Arrays.asList(FORMULA_TASK_OPTION_VALUE
        ));
    }

}
