/*
 * Describes a record-to-record field mapping tag by returning its name, help text, category, seven
 * plugin class names and an HTML help page read from the classpath. Its matching rules live in
 * static regex keys. One task option is parsed into a source spec, a destination spec and an
 * optional match field. Eight tag values tune the copy, and two field tags mark destination and
 * source fields. Static initializers run in source order, so the keys are registered and linked
 * only after every field they use exists.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecBase;
import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecEntryEarly;
import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecEntryLast;
import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecEntryMiddle;
import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecSubmitEarly;
import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecSubmitLast;
import com.renlavex.plugin.workflows.maprectorec.MapFieldValuesFromRecToRecSubmitMiddle;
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

/**
 * Tag for map values between different record fields
 *
 * @param (Option)=MAP FIELD VALUES FROM [DataTypeName] TO [DataTypeName 2]
 * @param (Option)=MAP FIELD VALUES FROM [DataTypeName] TO [DataTypeName 2] MATCHING ON [ParentId]
 * @param (UserHelp)=Map values between data records attached to the task
 * @param (Field)=<!--MAP FIELD VALUE TO {DataTypeName}.{FieldName}-->
 * @param (Source Field)=<!--MAP FIELD VALUE FROM {DataTypeName}.{FieldName}-->
 * @param (Tag Value)=DO COPY (ON TASK ENTRY)
 * @param (Tag Value)=CREATE DESTINATION RECORDS
 * @param (Tag Value)=SET ORDER AS ONE TO ONE
 * @param (Tag Value)=COPY SPECIFIED FIELDS ONLY
 * @param (Tag Value)=COPY DISPLAYED FIELDS ONLY
 * @param (Tag Value)=COPY FIELDS ON CREATE ONLY
 * @param (Tag Value)=SKIP IF SOURCE VALUE IS EMPTY
 * @param (Tag Value)=SKIP IF TARGET VALUE IS NOT EMPTY
 */
public class MapFieldValuesfromRectoRecTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Map Field Values from Rec to Rec";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Map values between data records attached to the task";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        // These are canonical class names, so moving or renaming any of these plugin classes
        // changes the returned strings.
        return Arrays.asList(
                MapFieldValuesFromRecToRecBase.class.getCanonicalName(),
                MapFieldValuesFromRecToRecEntryEarly.class.getCanonicalName(),
                MapFieldValuesFromRecToRecEntryLast.class.getCanonicalName(),
                MapFieldValuesFromRecToRecEntryMiddle.class.getCanonicalName(),
                MapFieldValuesFromRecToRecSubmitEarly.class.getCanonicalName(),
                MapFieldValuesFromRecToRecSubmitMiddle.class.getCanonicalName(),
                MapFieldValuesFromRecToRecSubmitLast.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        // Any exception while locating or reading the HTML page is caught, so the method returns
        // the bold placeholder instead of propagating the failure.
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/MapFieldValuesfromRectoRecTag.html"));
        } catch (Exception ex) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(MAP_FIELD_VALUES_FROM_RECORD_TO_RECORD);
    }

    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(MAP_FIELD_VALUE_TO_DATATYPEDATAFIELD, MAP_FIELD_VALUE_FROM_SOURCE);
    }

    /**
     * Group 1 is the source spec, group 2 the destination spec and group 3 the optional match
     * field, which is null when MATCHING ON is absent. Bracket contents may hold anything but
     * brackets, so specs such as DataType1 -> ChildType1 <= AncestorType1 pass through unparsed.
     * The keywords need exactly one space between words. For MAP FIELD VALUES FROM [Experiment] TO
     * [DataType], group 1 is Experiment, group 2 DataType and group 3 null.
     */
    public static final TaskKey MAP_FIELD_VALUES_FROM_RECORD_TO_RECORD = new TaskKey(Pattern.compile("MAP FIELD VALUES FROM \\[([^\\[\\]]+)\\] TO \\[([^\\[\\]]+)\\](?: MATCHING ON \\[([^\\[\\]]+)\\])?", Pattern.DOTALL), "MAP FIELD VALUES FROM [Experiment] TO [DataType]",
            "MAP FIELD VALUES FROM [DataType1] TO [DataType2] MATCHING ON [FieldName]",
            "MAP FIELD VALUES FROM [DataType1 : DataType2] TO [DataType3] MATCHING ON [FieldName]",
            "MAP FIELD VALUES FROM [DataType1 -> ChildType1] TO [DataType2] MATCHING ON [FieldName]",
            "MAP FIELD VALUES FROM [DataType1 -> ChildType1 <= AncestorType1] TO [DataType2] MATCHING ON [FieldName]",
            "MAP FIELD VALUES FROM [DataType1 => DescendantType1] TO [DataType2] MATCHING ON [FieldName]");

    static {
        // Sits below the key's declaration because static code runs in source order; it allows the
        // option on every task set type and task type.
        MAP_FIELD_VALUES_FROM_RECORD_TO_RECORD.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    /**
     * Group 1 greedily takes letters, digits, dots, whitespace, colons, hyphens and underscores,
     * so a space before --> stays in it. <!-- MAP FIELD VALUE TO DataType1.FieldName1 :
     * DataType2.FieldName2 --> yields DataType1.FieldName1 : DataType2.FieldName2 plus one
     * trailing space. Keywords may be split by any whitespace or none, and the outer .* with
     * DOTALL lets the comment sit inside longer multi-line text.
     */
    public static final FieldTag MAP_FIELD_VALUE_TO_DATATYPEDATAFIELD = new FieldTag(Pattern.compile(".*<!--\\s*MAP\\s*FIELD\\s*VALUE\\s*TO\\s*([A-Za-z0-9\\.\\s:\\-\\_]+)\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 7,
                    (short) 1,
                    (short) 8,
                    (short) 4,
                    (short) 3,
                    (short) 13,
                    (short) 10,
                    (short) 5,
                    (short) 6,
                    (short) 0), "<!-- MAP FIELD VALUE TO DataTypeName.FieldName -->",
            "<!-- MAP FIELD VALUE TO DataType1.FieldName1 : DataType2.FieldName2 -->");

    /**
     * Same shape and same list of short codes as the destination tag, with FROM in place of TO.
     * The differing keyword keeps a TO comment from matching here and a FROM comment from matching
     * there.
     */
    public static final FieldTag MAP_FIELD_VALUE_FROM_SOURCE = new FieldTag(Pattern.compile(".*<!--\\s*MAP\\s*FIELD\\s*VALUE\\s*FROM\\s*([A-Za-z0-9\\.\\s:\\-\\_]+)\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 7,
                    (short) 1,
                    (short) 8,
                    (short) 4,
                    (short) 3,
                    (short) 13,
                    (short) 10,
                    (short) 5,
                    (short) 6,
                    (short) 0), "<!-- MAP FIELD VALUE FROM DataTypeName.FieldName -->",
            "<!-- MAP FIELD VALUE FROM DataType1.FieldName1 : DataType2.FieldName2 -->");

    /**
     * Like the flag values below it, this finds its phrase anywhere in multi-line text and allows
     * any whitespace or none between words, so COPYFIELDSONCREATEONLY also matches; it has no
     * capture group.
     */
    public static final TagValue COPY_FIELDS_ON_CREATE_ONLY = new TagValue(Pattern.compile(".*COPY\\s*FIELDS\\s*ON\\s*CREATE\\s*ONLY.*",
            Pattern.DOTALL), "COPY FIELDS ON CREATE ONLY");

    public static final TagValue COPY_DISPLAYED_FIELDS_ONLY = new TagValue(Pattern.compile(".*COPY\\s*DISPLAYED\\s*FIELDS\\s*ONLY.*",
            Pattern.DOTALL), "COPY DISPLAYED FIELDS ONLY");

    public static final TagValue SKIP_IF_SOURCE_VALUE_IS_EMPTY = new TagValue(Pattern.compile(".*SKIP\\s*IF\\s*SOURCE\\s*VALUE\\s*IS\\s*EMPTY.*",
            Pattern.DOTALL), "SKIP IF SOURCE VALUE IS EMPTY");

    public static final TagValue SET_ORDER_AS_ONE_TO_ONE = new TagValue(Pattern.compile(".*SET\\s*ORDER\\s*AS\\s*ONE\\s*TO\\s*ONE.*",
            Pattern.DOTALL), "SET ORDER AS ONE TO ONE");

    public static final TagValue COPY_SPECIFIED_FIELDS_ONLY = new TagValue(Pattern.compile(".*COPY\\s*SPECIFIED\\s*FIELDS\\s*ONLY.*",
            Pattern.DOTALL), "COPY SPECIFIED FIELDS ONLY");

    public static final TagValue SKIP_IF_TARGET_VALUE_IS_NOT_EMPTY = new TagValue(Pattern.compile(".*SKIP\\s*IF\\s*TARGET\\s*VALUE\\s*IS\\s*NOT\\s*EMPTY.*",
            Pattern.DOTALL), "SKIP IF TARGET VALUE IS NOT EMPTY");

    /**
     * Group 1 is the text inside the parentheses, which cannot itself contain parentheses. For DO
     * COPY (ON TASK ENTRY, ON TASK SUBMIT) it is ON TASK ENTRY, ON TASK SUBMIT. DO and COPY need
     * one literal space, and the space before the parenthesis is optional.
     */
    public static final TagValue DO_COPY_ON_INVOCATION = new TagValue(Pattern.compile(".*DO COPY ?\\(\\s*([^()]+)\\s*\\).*", Pattern.DOTALL),
            "DO COPY (ON TASK ENTRY)", "DO COPY (ON EARLY TASK ENTRY)",
            "DO COPY (ON LAST TASK ENTRY)", "DO COPY (ON TASK SUBMIT)",
            "DO COPY (ON LAST TASK SUBMIT)", "DO COPY (ON TASK ENTRY, ON TASK SUBMIT)");

    /**
     * Group 1 is CHILDREN, or group 2 is PARENT or PARENTS, when an AS clause follows; with the
     * bare phrase both are null. CREATE DESTINATION RECORDS AS PARENTS gives group 1 null and
     * group 2 PARENTS.
     */
    public static final TagValue CREATE_DESTINATION_RECORDS = new TagValue(Pattern.compile(".*CREATE\\s*DESTINATION\\s*RECORDS(?:\\s*AS\\s*(?:(CHILDREN)|(PARENT(?:S)?)))?.*", Pattern.DOTALL),
            "CREATE DESTINATION RECORDS",
            "CREATE DESTINATION RECORDS AS CHILDREN",
            "CREATE DESTINATION RECORDS AS PARENTS");

    static {

        // Must stay below every TagValue declaration, since static initialization follows source
        // order and an earlier block would put null entries in this list.
        MAP_FIELD_VALUES_FROM_RECORD_TO_RECORD.addTagValues(Arrays.asList(DO_COPY_ON_INVOCATION,
                CREATE_DESTINATION_RECORDS,
                SET_ORDER_AS_ONE_TO_ONE,
                COPY_SPECIFIED_FIELDS_ONLY,
                COPY_DISPLAYED_FIELDS_ONLY,
                COPY_FIELDS_ON_CREATE_ONLY,
                SKIP_IF_SOURCE_VALUE_IS_EMPTY,
                SKIP_IF_TARGET_VALUE_IS_NOT_EMPTY));
    }
}
