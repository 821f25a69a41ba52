/*
 * Defines the "Print Bartender" workflow tag in the "File Export" category and links it to the
 * PrintBartenderSubmit plugin. The regex-backed keys and values are static constants. The two
 * static blocks run in source order during class initialization: the first sets where
 * PRINT_BARTENDER is valid, and the second attaches six value patterns to it. getTaskOptions
 * offers PRINT_BARTENDER and SORT_BY_MODIFIER as separate options. The documentation text comes
 * from a bundled HTML resource.
 */
package com.renlavex.tags.fileexport;

import com.renlavex.plugin.workflows.PrintBartenderSubmit;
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

public class PrintBartenderTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Print Bartender";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag causes a csv to get created on submit and put in a network file path location for a user selected printer instrument. The task option value should be a comma delimited list of the data field names to be included in the csv.";
    }

    @Override
    public String getCategory() {
        return "File Export";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(PrintBartenderSubmit.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        // Any exception from locating or reading the resource is caught, and a placeholder string
        // is returned instead, so callers never see the failure.
        try {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fileexport/doc/PrintBartenderTag.html")
            );
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(PRINT_BARTENDER, SORT_BY_MODIFIER);
    }

    /**
     * For "PRINT BARTENDER BUTTON Sample x3", group 1 is " BUTTON", group 2 is "Sample" and group
     * 3 is "3". For "PRINT BARTENDER Sample", groups 1 and 3 are null. Group 2 is a single \w+
     * token, so a name with a space stops at the space.
     */
    public static final TaskKey PRINT_BARTENDER = new TaskKey(
            Pattern.compile("PRINT BARTENDER( BUTTON)? (\\w+)(?: x(\\d+))?", Pattern.DOTALL),
            "PRINT BARTENDER"
    );

    static {

        // Valid for all task set types and task types
        PRINT_BARTENDER.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    /**
     * The .* on each side lets "SORT BY" appear anywhere, and group 1 takes one word. For example,
     * "PRINT BARTENDER Sample SORT BY Well" gives "Well". This key is returned by getTaskOptions
     * but is not among the values added to PRINT_BARTENDER.
     */
    public static final TaskKey SORT_BY_MODIFIER = new TaskKey(
            Pattern.compile(".*SORT BY (\\w+).*", Pattern.DOTALL),
            "PRINT BARTENDER {dataType} SORT BY {dataFieldName}"
    );
    public static final TagValue PREVENT_WRITING_TO_USER_WITH_VALID_FILE_PATH = new TagValue(
            Pattern.compile(".*PREVENT WRITING TO USER WITH VALID FILE PATH.*", Pattern.DOTALL),
            "PREVENT WRITING TO USER WITH VALID FILE PATH"
    );
    /**
     * The lazy (.+?) stops at the first closing parenthesis, so "INSTRUMENT TYPE (Label Printer)"
     * captures "Label Printer". \s? allows at most one space before the parenthesis.
     */
    public static final TagValue INSTRUMENT_TYPE = new TagValue(
            Pattern.compile(".*INSTRUMENT TYPE\\s?\\((.+?)\\).*", Pattern.DOTALL),
            "INSTRUMENT TYPE ({instrumentType})",
            "INSTRUMENT TYPE (Label Printer)"
    );
    /**
     * This matches wherever the letters COMPLETE occur, so longer words that contain them also
     * match.
     */
    public static final TagValue COMPLETE = new TagValue(
            Pattern.compile(".*COMPLETE.*", Pattern.DOTALL),
            "COMPLETE"
    );
    public static final TagValue NO_REPRINTING_ = new TagValue(
            Pattern.compile(".*NO REPRINTING.*", Pattern.DOTALL),
            "NO REPRINTING "
    );
    /**
     * "FIELDS TO PRINT (SampleId, ExemplarSampleType)" captures "SampleId, ExemplarSampleType" as
     * one group, spaces included.
     */
    public static final TagValue FIELDS_TO_PRINT = new TagValue(
            Pattern.compile(".*FIELDS TO PRINT\\s?\\((.+?)\\).*", Pattern.DOTALL),
            "FIELDS TO PRINT ({dataFieldList})",
            "FIELDS TO PRINT (SampleId, ExemplarSampleType)"
    );

    /**
     * (.+) with DOTALL captures the whole non-empty value, line breaks included, as group 1.
     */
    public static final TagValue COMMA_SEPARATED_LIST = new TagValue(
            Pattern.compile("(.+)", Pattern.DOTALL),
            "{dataFieldName1},{dataFieldName2}...,{dataFieldNameN}"
    );



    static {
        PRINT_BARTENDER.addTagValues(Arrays.asList(
                COMMA_SEPARATED_LIST,
                FIELDS_TO_PRINT,
                INSTRUMENT_TYPE,
                PREVENT_WRITING_TO_USER_WITH_VALID_FILE_PATH,
                NO_REPRINTING_,
                COMPLETE
        ));
    }
}
