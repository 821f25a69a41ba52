/*
 * Declares a workflow-builder tag that marks tasks adding or editing control samples and links
 * them to the AddControlsOnSubmit plugin and to HTML-comment markers found in field text.
 * Everything it exposes is fixed: the instance methods return constants or a documentation page
 * read from the classpath, and the task keys, tag values and field tags are static finals built
 * once at class initialization. Java runs static initializers and static blocks in textual order,
 * so each block that registers task types or tag values sits after the constants it uses. Each
 * field tag pairs a regular expression with a list of short codes and with sample marker strings.
 */
package com.renlavex.tags.recordcreation;

import com.renlavex.plugin.workflows.controls.AddControlsOnSubmit;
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
 * Holds no instance state, so every instance reports the same name, category, plugin, task options
 * and field tags, and instances are interchangeable.
 */
public class AddControlsTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Add Controls";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        // The Java escapes \\\" leave a backslash before each double quote in the returned text,
        // so callers receive \"EDIT CONTROLS\" around the tag name.
        return "This tag indicates that this is a task used in the addition of Control samples. Works directly with a \\\"EDIT CONTROLS\\\" tag";
    }

    @Override
    public String getCategory() {
        return "Record Creation";
    }

    @Override
    public List<String> getPluginNames() {
        // Names the plugin by its canonical class name in a fixed-size one-element list; adding to
        // that list throws UnsupportedOperationException.
        return Arrays.asList(AddControlsOnSubmit.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        // The HTML is read on every call, not cached. Any exception while locating or reading the
        // resource falls through to the placeholder below, so no checked or runtime exception
        // escapes this method.
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(this.getClass(), "com/renlavex/tags/recordcreation/doc/AddControlsTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // ADD_CONTROLS comes before EDIT_CONTROLS. Both are static, so they are built and have
        // their task types registered before any instance can call this.
        return Arrays.asList(ADD_CONTROLS, EDIT_CONTROLS);
    }

    @Override
    public List<FieldTag> getFieldTags() {
        // Lists all 34 FieldTag constants declared in this class, in declaration order. A field
        // tag added below is not reported unless it is also added here.
        return Arrays.asList(CONTROL_TAG, ALIQUOT_DESTINATION_SAMPLE_ID, ALIQUOT_DESTINATION_POOL, ALIQUOT_STARTING_CONCENTRATION, ALIQUOT_STARTING_VOLUME, ALIQUOT_STARTING_MASS, ALIQUOT_SOURCE_MASS_TO_USE, ALIQUOT_SOURCE_VOLUME_TO_USE, ALIQUOT_DILUTANT_VOLUME_TO_USE, ALIQUOT_TARGET_CONCENTRATION, ALIQUOT_TARGET_MASS, ALIQUOT_TARGET_VOLUME, ALIQUOT_ENABLE_POOL_EDIT, INDEX_ID, INDEX_TAG, ALIQUOT_NUMBER_OF_REPLICATES, ALIQUOT_SOURCE_PLATE_ID, ALIQUOT_SOURCE_WELL_POSITION, ALIQUOT_SOURCE_WELL_ROW, ALIQUOT_SOURCE_WELL_COLUMN, ALIQUOT_DESTINATION_PLATE_ID, ALIQUOT_DESTINATION_WELL_POSITION, ALIQUOT_DESTINATION_WELL_ROW, ALIQUOT_DESTINATION_WELL_COLUMN, ALIQUOT_SOURCE_MATRIX_RACK_ID, ALIQUOT_DESTINATION_MATRIX_RACK_ID, ALIQUOT_DESTINATION_TUBE_BARCODE, ALIQUOT_ORIGINAL_SAMPLE_ID, ALIQUOT_CONCENTRATION_UNITS, ALIQUOT_EXISTING_PLATE_RECORD_ID, ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID, ALIQUOT_NEW_CONTROL, ALIQUOT_CONTROL_TYPE, ALIQUOT_SKIP_SETUP);
    }


    /**
     * The pattern allows any whitespace around and between the two words, so " ADD   CONTROLS "
     * matches. "ADDCONTROLS" does not, because \s+ needs at least one whitespace character. The
     * pattern has no case-insensitive flag, and the string array gives the display form.
     */
    public static final TaskKey ADD_CONTROLS = new TaskKey(Pattern.compile("\\s*ADD\\s+CONTROLS\\s*"), new String[]{"ADD CONTROLS"});

    static {
        // ADD_CONTROLS is accepted on data-collection and plugin tasks in every task set type,
        // whereas EDIT_CONTROLS below is accepted on data-collection tasks only.
        ADD_CONTROLS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    public static final TaskKey EDIT_CONTROLS = new TaskKey(Pattern.compile("\\s*EDIT\\s+CONTROLS\\s*"), new String[]{"EDIT CONTROLS"});

    static {
        EDIT_CONTROLS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
    }

    /**
     * The pipe is optional but the spaces on both sides of it are required. So "POSITIVE |
     * NEGATIVE" and the double-spaced sample "POSITIVE  NEGATIVE" both match, while "POSITIVE
     * NEGATIVE" with one space does not.
     */
    public static final TagValue POSITIVE_NEGATIVE = new TagValue(Pattern.compile("POSITIVE \\|? NEGATIVE"), new String[]{"POSITIVE  NEGATIVE"});
    public static final TagValue POSITIVE = new TagValue(Pattern.compile("POSITIVE"), new String[]{"POSITIVE"});
    public static final TagValue NEGATIVE = new TagValue(Pattern.compile("NEGATIVE"), new String[]{"NEGATIVE"});

    static {
        // Must stay after the three TagValue declarations; moved above them, it would run first
        // and register nulls. The explicit type argument makes the list's element type the commons
        // TagValue interface rather than the local TagValue class.
        ADD_CONTROLS.addTagValues(Arrays.<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue>asList(POSITIVE, NEGATIVE, POSITIVE_NEGATIVE));
    }

    public static final FieldTag CONTROL_TAG;

    static {
        // Unlike the ALIQUOT patterns, this one needs single literal spaces. For "<!-- CONTROL
        // Control Type - 2 -->", the lazy group 2 grows until the lookahead sees " - 2 -->",
        // giving group 2 "Control Type", group 3 "2" and group 1 "Control Type - 2 ". For "<!--
        // CONTROL Positive -->" group 3 is null, and for "<!-- CONTROL -->" all groups are null.
        // Because the leading .* is greedy, the last CONTROL marker in the text is the one
        // captured.
        CONTROL_TAG = new FieldTag(
                Pattern.compile("(?s:.*<!-- CONTROL ((.+?(?= (?:- \\d+ )?-->)) (?:- (\\d+) )?)??-->.*)", Pattern.DOTALL),
                Arrays.asList((short) 13, (short) 10, (short) 6),
                new String[]{"<!-- CONTROL Control Type -->", "<!-- CONTROL Positive -->", "<!-- CONTROL Negative -->", "<!-- CONTROL SampleTypeFieldName -->", "<!-- CONTROL ExemplarSampleType -->"});
    }

    /**
     * Each plain ALIQUOT pattern below wraps its marker in .* with DOTALL, so the marker may sit
     * anywhere in multi-line text. The \s* between words also accepts no space at all, as in
     * "<!--ALIQUOTDESTINATIONSAMPLEID-->". These patterns capture no groups, and most share this
     * same eleven-element code list.
     */
    public static final FieldTag ALIQUOT_DESTINATION_SAMPLE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION SAMPLE ID -->"});
    /**
     * Carries a single code instead of the eleven-element list shared by the other ALIQUOT tags.
     */
    public static final FieldTag ALIQUOT_DESTINATION_POOL = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*POOL\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 6),
            new String[]{"<!-- ALIQUOT DESTINATION POOL -->"});


    /**
     * The optional suffix captures '*' or '/' in group 1 and a number in group 2, and the number
     * must contain a non-zero digit. "* 2", "/ 0.5" and "* 1.0" match. With "* 0" or "/ 0.0" the
     * suffix fails, which leaves "* 0" standing before "-->", so the whole marker does not match.
     * Without a suffix, both groups are null.
     */
    public static final FieldTag ALIQUOT_STARTING_CONCENTRATION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*CONCENTRATION\\s*(?:(\\*|/)\\s*((?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*))\\s*)?-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT STARTING CONCENTRATION -->"}
    );
    /**
     * Every pattern needs \s*--> straight after its last word, so a marker matches only the tag
     * whose words it spells out in full, never a sibling with a shorter or longer name.
     */
    public static final FieldTag ALIQUOT_STARTING_VOLUME = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT STARTING VOLUME -->"}
    );
    public static final FieldTag ALIQUOT_STARTING_MASS = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*MASS\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT STARTING MASS -->"}
    );
    /**
     * For example, "<!-- ALIQUOT SOURCE MASS -->" does not match this tag, because TO USE must
     * appear before the closing "-->".
     */
    public static final FieldTag ALIQUOT_SOURCE_MASS_TO_USE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MASS\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE MASS TO USE -->"}
    );
    public static final FieldTag ALIQUOT_SOURCE_VOLUME_TO_USE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE VOLUME TO USE -->"}
    );
    public static final FieldTag ALIQUOT_DILUTANT_VOLUME_TO_USE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DILUTANT\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DILUTANT VOLUME TO USE -->"}
    );
    public static final FieldTag ALIQUOT_TARGET_CONCENTRATION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*CONCENTRATION\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT TARGET CONCENTRATION -->"}
    );
    public static final FieldTag ALIQUOT_TARGET_MASS = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*MASS\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT TARGET MASS -->"}
    );
    public static final FieldTag ALIQUOT_TARGET_VOLUME = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT TARGET VOLUME -->"}
    );
    /**
     * Unlike ALIQUOT_DESTINATION_POOL, this tag uses the shared eleven-element code list.
     */
    public static final FieldTag ALIQUOT_ENABLE_POOL_EDIT = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*ENABLE\\s*POOL\\s*EDIT\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT ENABLE POOL EDIT -->"}
    );
    /**
     * INDEX_ID and INDEX_TAG have no ALIQUOT prefix, so their markers start with INDEX right after
     * "<!--".
     */
    public static final FieldTag INDEX_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*INDEX\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- INDEX ID -->"}
    );
    public static final FieldTag INDEX_TAG = new FieldTag(
            Pattern.compile(".*<!--\\s*INDEX\\s*TAG\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- INDEX TAG -->"}
    );

    public static final FieldTag ALIQUOT_NUMBER_OF_REPLICATES = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*NUMBER\\s*OF\\s*REPLICATES\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT NUMBER OF REPLICATES -->"}
    );
    public static final FieldTag ALIQUOT_SOURCE_PLATE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE PLATE ID -->"}
    );
    /**
     * Position, row and column are separate tags, each matched by its own marker. A field text
     * carrying two different markers matches both tags, because each pattern scans the whole text.
     */
    public static final FieldTag ALIQUOT_SOURCE_WELL_POSITION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE WELL POSITION -->"}
    );
    public static final FieldTag ALIQUOT_SOURCE_WELL_ROW = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE WELL ROW -->"}
    );
    public static final FieldTag ALIQUOT_SOURCE_WELL_COLUMN = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE WELL COLUMN -->"}
    );
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION PLATE ID -->"}
    );
    public static final FieldTag ALIQUOT_DESTINATION_WELL_POSITION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION WELL POSITION -->"}
    );
    public static final FieldTag ALIQUOT_DESTINATION_WELL_ROW = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION WELL ROW -->"}
    );
    public static final FieldTag ALIQUOT_DESTINATION_WELL_COLUMN = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION WELL COLUMN -->"}
    );
    /**
     * The source and destination rack tags differ only in the SOURCE or DESTINATION word.
     */
    public static final FieldTag ALIQUOT_SOURCE_MATRIX_RACK_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SOURCE MATRIX RACK ID -->"}
    );
    public static final FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION MATRIX RACK ID -->"}
    );
    /**
     * The optional "MAPPED TO <digits>" suffix captures the digits in group 1. Both "MAPPED TO
     * 3-->" and "MAPPED TO 3 -->" match. Without the suffix, group 1 is null.
     */
    public static final FieldTag ALIQUOT_DESTINATION_TUBE_BARCODE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*TUBE\\s*BARCODE\\s*(?:MAPPED\\s*TO\\s*(\\d+)\\s*)?-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT DESTINATION TUBE BARCODE -->"}
    );
    /**
     * The ORIGINAL and DESTINATION sample ID markers differ only in that word.
     */
    public static final FieldTag ALIQUOT_ORIGINAL_SAMPLE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*ORIGINAL\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT ORIGINAL SAMPLE ID -->"}
    );
    public static final FieldTag ALIQUOT_CONCENTRATION_UNITS = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONCENTRATION\\s*UNITS\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT CONCENTRATION UNITS -->"}
    );
    public static final FieldTag ALIQUOT_EXISTING_PLATE_RECORD_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT EXISTING PLATE RECORD ID -->"}
    );
    public static final FieldTag ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*MATRIX\\s*RACK\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT EXISTING MATRIX RACK RECORD ID -->"}
    );
    /**
     * ALIQUOT NEW CONTROL and ALIQUOT CONTROL TYPE markers never match CONTROL_TAG, whose pattern
     * needs CONTROL immediately after "<!-- ".
     */
    public static final FieldTag ALIQUOT_NEW_CONTROL = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*NEW\\s*CONTROL\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT NEW CONTROL -->"}
    );
    public static final FieldTag ALIQUOT_CONTROL_TYPE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONTROL\\s*TYPE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT CONTROL TYPE -->"}
    );

    /**
     * The last constant declared here, and likewise the last entry returned by getFieldTags.
     */
    public static final FieldTag ALIQUOT_SKIP_SETUP = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SKIP\\s*SETUP\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            new String[]{"<!-- ALIQUOT SKIP SETUP -->"}
    );
}
