/*
 * Describes a field-setting tag by returning its name, help text, category, one plugin class name
 * and an HTML help page read from the classpath. One regex, written out twice, backs both a
 * workflow task key and a notebook experiment entry key. Both keys get the same three tag values
 * in a static block placed after their declarations.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.setfields.SetFields;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentEntryKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tag for setting field values
 *  @param (Option)=SET {DataTypeName} FIELDS
 * @param (Option)=SET {DataTypeName} FIELDS
 * @param (Option)=SET Sample FIELDS
 * @param (Option)=SET Sample FIELDS ON TASK ENTRY
 * @param (Option)=SET Sample FIELDS ON TASK SUBMIT: EARLY
 * @param (UserHelp)=Modifies field values of attached records of the defined DataType on Entry or Submit. New values for specified fields are defined in the Task Option value.
 * @param (Tag Value)={FieldName}={Value};
 * @param (Tag Value)=DO NOT OVERWRITE
 * @param (Tag Value)=SKIP IF TASK IS SUBMITTED
 */
public class SetFieldTag extends AbstractTag {

    public String getTagName() { return "Set Field";  }

    public String getWorkflowBuilderHelpText() {
        return "Modifies field values of attached records of the defined DataType on Entry or Submit. New values for specified fields are defined in the Task Option value.";
    }

    public String getCategory() { return "Field Setting"; }

    public List<String> getPluginNames() {
        return Arrays.asList(
                SetFields.class.getCanonicalName()
        );
    }

    public String getTagDocumentation() {
        // Any exception while loading the page turns into the bold placeholder string.
        try {
            return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SetFieldTag.html"));
        } catch (Exception ex) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey> getTaskOptions() {
        return Arrays.asList(SET_FIELD_KEY);
    }

    @Override
    public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
        return Arrays.asList(SET_FIELD_ENTRY_KEY);
    }

    /**
     * Group 1 is the data type name, limited to word characters. Group 2 is ENTRY or SUBMIT, and
     * group 3 is FIRST, EARLY, MIDDLE, LATE or LAST; groups 2 and 3 are null when omitted. SET
     * Sample FIELDS ON TASK SUBMIT: EARLY gives Sample, SUBMIT and EARLY.
     */
    public static final TaskKey SET_FIELD_KEY = new TaskKeyImpl(Pattern.compile("\\s*SET\\s*(\\w+)\\s*FIELDS\\s*(?:ON)?\\s*(?:TASK)?\\s*((?:ENTRY)|(?:SUBMIT))?\\s*:?\\s*((?:FIRST)|(?:EARLY)|(?:MIDDLE)|(?:LATE)|(?:LAST))?\\s*", Pattern.DOTALL),
            "SET {DataTypeName} FIELDS", "SET Sample FIELDS",
            "SET Sample FIELDS ON TASK ENTRY", "SET Sample FIELDS ON TASK SUBMIT: EARLY");

    static {
        SET_FIELD_KEY.addValidWfBldrTaskType( TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    /**
     * Repeats SET_FIELD_KEY's pattern text, so a change to one has to be mirrored in the other or
     * the two keys accept different text.
     */
    public static final NotebookExperimentEntryKey SET_FIELD_ENTRY_KEY = new NotebookExperimentEntryKeyImpl("Table", Pattern.compile("\\s*SET\\s*(\\w+)\\s*FIELDS\\s*(?:ON)?\\s*(?:TASK)?\\s*((?:ENTRY)|(?:SUBMIT))?\\s*:?\\s*((?:FIRST)|(?:EARLY)|(?:MIDDLE)|(?:LATE)|(?:LAST))?\\s*", Pattern.DOTALL), false,
            "SET {DataTypeName} FIELDS", "SET Sample FIELDS", "SET Sample FIELDS ON TASK ENTRY", "SET Sample FIELDS ON TASK SUBMIT: EARLY");

    /**
     * A pair is a word-character field name, an equals sign and a value taken lazily up to the
     * next semicolon. Values may hold spaces and hyphens but no semicolon, and a pair must end
     * with one. Volume=30; gives field Volume and value 30.
     */
    public static final TagValue SET_FIELDS_VALUE = new TagValueImpl(Pattern.compile("\\s*(?:(\\w+)\\s*=\\s*(.+?(?=;));)+", Pattern.DOTALL),
            "{FieldName}={Value};", "Volume=30;", "ExemplarSampleType=DNA;", "ExemplarSampleType=DNA; ExemplarSampleStatus=Ready for - {Workflow Name};");

    public static final TagValue DO_NOT_OVERWRITE_EXISTING =  new TagValueImpl(Pattern.compile(".*DO\\s*NOT\\s*OVERWRITE\\s*(?:EXISTING)?.*",
            Pattern.DOTALL), "DO NOT OVERWRITE EXISTING", "DO NOT OVERWRITE");


    /**
     * SKIP and IF must be separated by exactly one whitespace character, unlike the other gaps.
     * TASK and IS are optional, so SKIP IF SUBMITTED also matches.
     */
    public static final TagValue SKIP_IF_TASK_SUBMITTED = new TagValueImpl(Pattern.compile(".*SKIP\\sIF\\s*(?:TASK)?\\s*(?:IS)?\\s*SUBMITTED.*",
            Pattern.DOTALL), "SKIP IF TASK IS SUBMITTED", "SKIP IF SUBMITTED");

    static {
        // Placed after every key and value declaration because static fields initialize in source
        // order.
        SET_FIELD_KEY.addTagValues(Arrays.asList(SET_FIELDS_VALUE, DO_NOT_OVERWRITE_EXISTING, SKIP_IF_TASK_SUBMITTED));
        SET_FIELD_ENTRY_KEY.addTagValues(Arrays.asList(SET_FIELDS_VALUE, DO_NOT_OVERWRITE_EXISTING, SKIP_IF_TASK_SUBMITTED));
    }


}
