/*
 * Declares the date-today tag in two forms: a task key that must read exactly "DATE TODAY" in any
 * case, and a field tag found as an HTML comment inside text. The task key is registered only for
 * DATA_COLLECTION tasks across six task sets. It carries one optional flag value, attached in a
 * static block after that value's declaration. The create-on-entry and date-today plugin classes
 * are reported as the tag's plugins.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.CreateOnEntry;
import com.renlavex.plugin.workflows.DateToday;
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

public class DateTodayTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Date Today";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "\"DATE TODAY\" tag sets a field to today's date.";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                CreateOnEntry.class.getCanonicalName(),
                DateToday.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/fieldsetting/doc/DateTodayTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(DATE_TODAY
        );
    }

    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(DATE_TODAY_TAG
        );
    }

    /**
     * Has no whitespace tolerance, so the words need exactly one space and nothing may surround
     * them.
     */
    public final static TaskKey DATE_TODAY = new TaskKey(Pattern.compile("DATE TODAY", Pattern.CASE_INSENSITIVE),
            new String[]{"DATE TODAY"});

    static {
        // Every pairing below uses DATA_COLLECTION only; no other task type is registered for this
        // key.
        DATE_TODAY.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
        DATE_TODAY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
        DATE_TODAY.addValidWfBldrTaskType(TaskSetType.GATHER_DATA, EnumSet.of(TaskType.DATA_COLLECTION));
        DATE_TODAY.addValidWfBldrTaskType(TaskSetType.INDEX_ASSIGNMENT, EnumSet.of(TaskType.DATA_COLLECTION));
        DATE_TODAY.addValidWfBldrTaskType(TaskSetType.QUALITY_CONTROL, EnumSet.of(TaskType.DATA_COLLECTION));
        DATE_TODAY.addValidWfBldrTaskType(TaskSetType.START, EnumSet.of(TaskType.DATA_COLLECTION));
    }

    /**
     * Each \s allows exactly one whitespace character, so "ONLY IF  PREVIOUSLY EMPTY" with two
     * spaces does not match. Presence is the whole value.
     */
    public static final TagValue ONLY_IF_PREVIOUSLY_EMPTY = new TagValue(
            Pattern.compile(".*ONLY\\sIF\\sPREVIOUSLY\\sEMPTY.*", Pattern.CASE_INSENSITIVE),
            new String[]{"ONLY IF PREVIOUSLY EMPTY"}
    );

    static {
        DATE_TODAY.addTagValues(Arrays.asList(ONLY_IF_PREVIOUSLY_EMPTY
        ));
    }

    /**
     * Allows any whitespace inside the comment markers, as in "<!--DATE   TODAY-->". Without
     * DOTALL, the surrounding .* cannot cross line breaks, so the comment and the text matched
     * around it must share one line.
     */
    public final static FieldTag DATE_TODAY_TAG = new FieldTag(
            Pattern.compile(".*<!--\\s*DATE\\s+TODAY\\s*-->.*", Pattern.CASE_INSENSITIVE),
            Arrays.asList((short) 7, (short) 10),
            new String[]{"<!-- DATE TODAY -->"}
    );

}
