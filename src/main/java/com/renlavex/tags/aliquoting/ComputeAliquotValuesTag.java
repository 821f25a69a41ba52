/*
 * Declares the "Compute Aliquot Values" tag: a fixed name, help text and category, an HTML help
 * page read from the classpath, and the canonical names of the two plugin classes it lists. Two
 * task keys are built. A static block limits each one to the ALIQUOT task set and the
 * DATA_COLLECTION task type, and both keys receive the same ten tag values. Each field tag pairs a
 * regular expression for an HTML comment marker with a list of allowed short type codes and the
 * marker's canonical text. All of this is static data set up in source order during class
 * initialization, so the static blocks must stay below the constants they use; the getters only
 * wrap that data in lists.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.ComputeNormalizationPoolEntry;
import com.renlavex.aliquot.ComputeNormalizations;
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
 * Holds no instance state, so every instance returns the same values and the static constants
 * below are shared by all of them.
 */
public class ComputeAliquotValuesTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Compute Aliquot Values";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Compute normalizations and other aliquot specific values via a button and during submission of a task.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // The names are read from the class objects rather than typed as strings, so moving or
        // renaming either plugin class updates this list when the code is recompiled.
        return Arrays.asList(
                ComputeNormalizationPoolEntry.class.getCanonicalName(),
                ComputeNormalizations.class.getCanonicalName()
        );
    }

    /**
     * @return HTML content describing how to use the tag
     */
    @Override
    public String getTagDocumentation() {
        try {
            // The path is resolved against this class through ResourceLoader, and the stream is
            // read fully into one string that holds the HTML page.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/ComputeAliquotValuesTag.html"));
        } catch (Exception e) {
            // Any exception, such as a missing resource or a failed read, is swallowed here, so
            // this method never throws; a wrong resource path shows up only as this placeholder
            // text.
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // Both keys returned here get identical task-type limits and identical tag-value lists in
        // the static blocks below, so the choice between them does not change which values are
        // offered.
        return Arrays.asList(
                COMPUTE_ALIQUOT_VALUES,
                COMPUTE_NORMALIZATIONS
        );
    }

    @Override
    public List<FieldTag> getFieldTags() {
        // Every FieldTag constant declared in this class appears here exactly once. They are
        // declared further down, but this method runs only after class initialization has
        // finished, so none of them is null when it is read.
        return Arrays.asList(
                ALIQUOT_DESTINATION_SAMPLE_ID,
                ALIQUOT_DESTINATION_POOL,
                ALIQUOT_STARTING_CONCENTRATION,
                ALIQUOT_STARTING_VOLUME,
                ALIQUOT_STARTING_MASS,
                ALIQUOT_SOURCE_MASS_TO_USE,
                ALIQUOT_SOURCE_VOLUME_TO_USE,
                ALIQUOT_DILUTANT_VOLUME_TO_USE,
                ALIQUOT_TARGET_CONCENTRATION,
                ALIQUOT_TARGET_MASS,
                ALIQUOT_TARGET_VOLUME,
                ALIQUOT_ENABLE_POOL_EDIT,
                INDEX_ID,
                INDEX_TAG,
                ALIQUOT_NUMBER_OF_REPLICATES,
                ALIQUOT_SOURCE_PLATE_ID,
                ALIQUOT_SOURCE_WELL_POSITION,
                ALIQUOT_SOURCE_WELL_ROW,
                ALIQUOT_SOURCE_WELL_COLUMN,
                ALIQUOT_DESTINATION_PLATE_ID,
                ALIQUOT_DESTINATION_WELL_POSITION,
                ALIQUOT_DESTINATION_WELL_ROW,
                ALIQUOT_DESTINATION_WELL_COLUMN,
                ALIQUOT_SOURCE_MATRIX_RACK_ID,
                ALIQUOT_DESTINATION_MATRIX_RACK_ID,
                ALIQUOT_DESTINATION_TUBE_BARCODE,
                ALIQUOT_ORIGINAL_SAMPLE_ID,
                ALIQUOT_CONCENTRATION_UNITS,
                ALIQUOT_EXISTING_PLATE_RECORD_ID,
                ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID,
                ALIQUOT_NEW_CONTROL,
                ALIQUOT_CONTROL_TYPE,
                ALIQUOT_SKIP_SETUP,
                ALIQUOT_DESTINATION_PLATE_ROWS,
                ALIQUOT_DESTINATION_PLATE_COLUMNS
        );
    }

    //List of tagTasks that can be added to a task
    public static final TaskKey COMPUTE_ALIQUOT_VALUES =
            new TaskKey(Pattern.compile("COMPUTE ALIQUOT VALUES", Pattern.DOTALL), "COMPUTE ALIQUOT VALUES");
    static {
        // Java runs static blocks and static field initializers in source order, so this block
        // sees the key already built; it allows only the DATA_COLLECTION task type within the
        // ALIQUOT task set.
        COMPUTE_ALIQUOT_VALUES.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
    }

    public static final TaskKey COMPUTE_NORMALIZATIONS =
            new TaskKey(Pattern.compile("COMPUTE NORMALIZATIONS", Pattern.DOTALL), "COMPUTE NORMALIZATIONS");
    static {
        // Same limits as the first key. Neither key pattern contains a dot, so DOTALL has no
        // effect on them, and unlike the field-tag patterns they have no surrounding wildcards.
        COMPUTE_NORMALIZATIONS.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
    }

    //List of tag values that can be selected from the dropdown task
    public static final TagValue FROM_STARTING_CONCENTRATION =
            new TagValue(Pattern.compile("FROM STARTING CONCENTRATION", Pattern.DOTALL), "FROM STARTING CONCENTRATION");

    /**
     * Generic form of the FROM values. Group 1 takes an optional TARGET or SOURCE, then one word.
     * An optional TO REMOVE and AND may follow. Group 2 takes an optional TARGET plus a word, and
     * group 3 takes that word alone. Tracing "FROM TARGET MASS AND TARGET VOLUME" gives group 1
     * "TARGET MASS", group 2 "TARGET VOLUME" and group 3 "VOLUME". The pattern has no
     * case-insensitive flag, so FROM, TARGET, SOURCE and AND must be upper case, while the free
     * words may be any letters.
     */
    public static final TagValue FROM_BLANK_AND_BLANK =
            new TagValue(Pattern.compile(".*FROM\\s*((?:(?:TARGET)|(?:SOURCE))?\\s*[A-Za-z]+)\\s*(?:TO REMOVE)?\\s*(?:AND)?\\s*((?:TARGET)?\\s*([A-Za-z]+))?.*", Pattern.DOTALL), "FROM TARGET AND TARGET", "FROM SOURCE AND TARGET");

    /**
     * The leading and trailing wildcards let this phrase match even when it sits inside longer
     * text, whereas the fixed FROM values below have no wildcards around their phrase.
     */
    public static final TagValue RECALCULATE_FORMULAS =
            new TagValue(Pattern.compile(".*RECALCULATE FORMULAS.*", Pattern.DOTALL), "RECALCULATE FORMULAS");

    /**
     * This fixed phrase and each one below that starts with FROM also satisfy
     * FROM_BLANK_AND_BLANK, because each contains FROM followed by letters. Here that pattern
     * yields group 1 "TARGET MASS" and group 2 "TARGET VOLUME".
     */
    public static final TagValue FROM_TARGET_MASS_AND_TARGET_VOLUME =
            new TagValue(Pattern.compile("FROM TARGET MASS AND TARGET VOLUME", Pattern.DOTALL), "FROM TARGET MASS AND TARGET VOLUME");

    public static final TagValue FROM_TARGET_VOLUME_AND_TARGET_CONCENTRATION =
            new TagValue(Pattern.compile("FROM TARGET VOLUME AND TARGET CONCENTRATION", Pattern.DOTALL), "FROM TARGET VOLUME AND TARGET CONCENTRATION");

    public static final TagValue FROM_TARGET_MASS_AND_TARGET_CONCENTRATION =
            new TagValue(Pattern.compile("FROM TARGET MASS AND TARGET CONCENTRATION", Pattern.DOTALL), "FROM TARGET MASS AND TARGET CONCENTRATION");

    /**
     * Traced through FROM_BLANK_AND_BLANK, this phrase gives group 1 "SOURCE VOLUME". The optional
     * non-capturing part consumes "TO REMOVE" and AND, which leaves group 2 "TARGET
     * CONCENTRATION".
     */
    public static final TagValue FROM_SOURCE_VOLUME_TO_REMOVE_AND_TARGET_CONCENTRATION =
            new TagValue(Pattern.compile("FROM SOURCE VOLUME TO REMOVE AND TARGET CONCENTRATION", Pattern.DOTALL), "FROM SOURCE VOLUME TO REMOVE AND TARGET CONCENTRATION");

    public static final TagValue FROM_TARGET_CONCENTRATION =
            new TagValue(Pattern.compile("FROM TARGET CONCENTRATION", Pattern.DOTALL), "FROM TARGET CONCENTRATION");

    /**
     * With only one operand, FROM_BLANK_AND_BLANK gives group 1 "TARGET MASS" and a null group 2.
     * Nothing follows MASS, and group 2 needs at least one letter.
     */
    public static final TagValue FROM_TARGET_MASS =
            new TagValue(Pattern.compile("FROM TARGET MASS", Pattern.DOTALL), "FROM TARGET MASS");

    /**
     * Group 1 captures the text between the brackets, so "DATA TYPE [Sample, PlateWell]" yields
     * "Sample, PlateWell". NAME, a trailing S and all spaces are optional. Empty brackets or
     * nested brackets do not match. When the text holds several such markers, the greedy leading
     * wildcard makes group 1 the last one.
     */
    public static final TagValue DATA_TYPE_NAME =
            new TagValue(Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL), "DATA TYPE [{Data Type Name}]", "DATA TYPE [Sample]", "DATA TYPE [Sample, PlateWell]");

    static {

        // This block must stay below the TagValue declarations. Static finals that are not
        // compile-time constants are still null until their initializer runs, so moving this block
        // up would add null entries.
        COMPUTE_ALIQUOT_VALUES.addTagValues(
                Arrays.asList(
                        FROM_TARGET_MASS_AND_TARGET_VOLUME,
                        FROM_TARGET_MASS_AND_TARGET_CONCENTRATION,
                        FROM_STARTING_CONCENTRATION,
                        FROM_TARGET_VOLUME_AND_TARGET_CONCENTRATION,
                        FROM_SOURCE_VOLUME_TO_REMOVE_AND_TARGET_CONCENTRATION,
                        FROM_BLANK_AND_BLANK,
                        FROM_TARGET_MASS,
                        FROM_TARGET_CONCENTRATION,
                        RECALCULATE_FORMULAS,
                        DATA_TYPE_NAME
                )
        );
        // Same ten values in the same order as the list above; the two lists are separate, so a
        // value added to one key is not added to the other.
        COMPUTE_NORMALIZATIONS.addTagValues(
                Arrays.asList(
                        FROM_TARGET_MASS_AND_TARGET_VOLUME,
                        FROM_TARGET_MASS_AND_TARGET_CONCENTRATION,
                        FROM_STARTING_CONCENTRATION,
                        FROM_TARGET_VOLUME_AND_TARGET_CONCENTRATION,
                        FROM_SOURCE_VOLUME_TO_REMOVE_AND_TARGET_CONCENTRATION,
                        FROM_BLANK_AND_BLANK,
                        FROM_TARGET_MASS,
                        FROM_TARGET_CONCENTRATION,
                        RECALCULATE_FORMULAS,
                        DATA_TYPE_NAME
                )
        );
    }

    //List of field tags that can be added to a field in a table task; the short values are the allowed field type codes
    public static final FieldTag ALIQUOT_DESTINATION_SAMPLE_ID =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                            (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                    "<!-- ALIQUOT DESTINATION SAMPLE ID -->"
            );

    /**
     * Unlike almost every other field tag here, which accepts the same eleven type codes, this one
     * accepts only code 6.
     */
    public static final FieldTag ALIQUOT_DESTINATION_POOL =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*POOL\\s*-->.*", Pattern.DOTALL),
                    Arrays.asList((short) 6),
                    "<!-- ALIQUOT DESTINATION POOL -->"
            );
    /**
     * An optional multiply or divide factor may follow the name. Group 1 holds the operator and
     * group 2 the number. For example, "<!-- ALIQUOT STARTING CONCENTRATION * 1000 -->" gives "*"
     * and "1000", and "/ 0.5" gives "/" and "0.5". Both number alternatives need a nonzero digit,
     * so a factor such as "/ 0" or "* 0.0" cannot fill the optional group. The pattern then needs
     * "-->" right after CONCENTRATION, so the whole marker fails to match.
     */
    public static final FieldTag ALIQUOT_STARTING_CONCENTRATION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*CONCENTRATION\\s*(?:(\\*|/)\\s*((?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*))\\s*)?-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT STARTING CONCENTRATION -->"
    );

    /**
     * Like most markers here, this pattern uses \s* between words, so
     * "<!--ALIQUOTSTARTINGVOLUME-->" matches too. It has no case-insensitive flag, so lower-case
     * markers do not. The wildcards with DOTALL let the marker sit anywhere in multi-line text.
     */
    public static final FieldTag ALIQUOT_STARTING_VOLUME = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT STARTING VOLUME -->"
    );

    public static final FieldTag ALIQUOT_STARTING_MASS = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*MASS\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT STARTING MASS -->"
    );

    /**
     * The source and target quantity tags below differ only in their words, and each pattern scans
     * the whole text, so one field text that carries two markers matches both tags.
     */
    public static final FieldTag ALIQUOT_SOURCE_MASS_TO_USE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MASS\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE MASS TO USE -->"
    );

    public static final FieldTag ALIQUOT_SOURCE_VOLUME_TO_USE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE VOLUME TO USE -->"
    );

    /**
     * Accepts the same eleven type codes as the other volume and mass tags; the third argument is
     * the canonical marker text, spaced the way the pattern expects.
     */
    public static final FieldTag ALIQUOT_DILUTANT_VOLUME_TO_USE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DILUTANT\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DILUTANT VOLUME TO USE -->"
    );

    public static final FieldTag ALIQUOT_TARGET_CONCENTRATION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*CONCENTRATION\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT TARGET CONCENTRATION -->"
    );

    public static final FieldTag ALIQUOT_TARGET_MASS = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*MASS\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT TARGET MASS -->"
    );

    public static final FieldTag ALIQUOT_TARGET_VOLUME = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT TARGET VOLUME -->"
    );
    /**
     * This tag accepts the shared eleven type codes, while ALIQUOT_DESTINATION_POOL accepts only
     * code 6.
     */
    public static final FieldTag ALIQUOT_ENABLE_POOL_EDIT = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*ENABLE\\s*POOL\\s*EDIT\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT ENABLE POOL EDIT -->"
    );
    /**
     * INDEX ID and INDEX TAG have no ALIQUOT prefix, so their markers are just "<!-- INDEX ID -->"
     * and "<!-- INDEX TAG -->", and only the last word tells them apart.
     */
    public static final FieldTag INDEX_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*INDEX\\s*ID\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- INDEX ID -->"
    );
    public static final FieldTag INDEX_TAG = new FieldTag(
            Pattern.compile(".*<!--\\s*INDEX\\s*TAG\\s*-->.*", Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- INDEX TAG -->"
    );
    public static final FieldTag ALIQUOT_NUMBER_OF_REPLICATES = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*NUMBER\\s*OF\\s*REPLICATES\\s*-->.*",
                    Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10,
                    (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT NUMBER OF REPLICATES -->"
    );

    /**
     * Text such as "<!-- ALIQUOT SOURCE PLATE ID -->" does not also satisfy the destination plate
     * pattern, because that pattern allows only DESTINATION or nothing between ALIQUOT and PLATE.
     */
    public static final FieldTag ALIQUOT_SOURCE_PLATE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*PLATE\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE PLATE ID -->"
    );
    public static final FieldTag ALIQUOT_SOURCE_WELL_POSITION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*POSITION\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE WELL POSITION -->"
    );
    /**
     * Position, row and column markers for the same side differ only in the last word, so each
     * pattern matches only its own marker.
     */
    public static final FieldTag ALIQUOT_SOURCE_WELL_ROW = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*ROW\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE WELL ROW -->"
    );
    public static final FieldTag ALIQUOT_SOURCE_WELL_COLUMN = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*COLUMN\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE WELL COLUMN -->"
    );
    /**
     * The empty alternative in group 1 makes the word DESTINATION optional. "<!-- ALIQUOT PLATE ID
     * -->" matches with group 1 as an empty string, and the full form gives group 1 "DESTINATION".
     * This is the only destination marker here that can drop the word.
     */
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*(DESTINATION|)\\s*PLATE\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DESTINATION PLATE ID -->"
    );
    public static final FieldTag ALIQUOT_DESTINATION_WELL_POSITION = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*POSITION\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DESTINATION WELL POSITION -->"
    );
    public static final FieldTag ALIQUOT_DESTINATION_WELL_ROW = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*ROW\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DESTINATION WELL ROW -->"
    );
    public static final FieldTag ALIQUOT_DESTINATION_WELL_COLUMN = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*COLUMN\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DESTINATION WELL COLUMN -->"
    );
    public static final FieldTag ALIQUOT_SOURCE_MATRIX_RACK_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT SOURCE MATRIX RACK ID -->"
    );

    /**
     * Source and destination rack markers are told apart only by the SOURCE or DESTINATION word;
     * both accept the shared eleven type codes.
     */
    public static final FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DESTINATION MATRIX RACK ID -->"
    );
    /**
     * The optional "MAPPED TO n" puts the digits in group 1. Both "MAPPED TO 3-->" and
     * "MAPPED TO 3 -->" match.
     */
    public static final FieldTag ALIQUOT_DESTINATION_TUBE_BARCODE = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*TUBE\\s*BARCODE\\s*(?:MAPPED\\s*TO\\s*(\\d+)\\s*)?-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT DESTINATION TUBE BARCODE -->"
    );
    /**
     * Differs from ALIQUOT_DESTINATION_SAMPLE_ID only in the middle word; neither pattern can
     * match the other's marker.
     */
    public static final FieldTag ALIQUOT_ORIGINAL_SAMPLE_ID = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*ORIGINAL\\s*SAMPLE\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT ORIGINAL SAMPLE ID -->"
    );
    public static final FieldTag ALIQUOT_CONCENTRATION_UNITS = new FieldTag(
            Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONCENTRATION\\s*UNITS\\s*-->.*",
                    Pattern.DOTALL),
            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                    (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
            "<!-- ALIQUOT CONCENTRATION UNITS -->"
    );
    /**
     * The destination plate ID pattern does not match this marker, because that pattern needs ID
     * directly after PLATE and here RECORD comes between them.
     */
    public static final FieldTag ALIQUOT_EXISTING_PLATE_RECORD_ID =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                            (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                    "<!-- ALIQUOT EXISTING PLATE RECORD ID -->"
            );
    /**
     * Likewise, ALIQUOT_DESTINATION_MATRIX_RACK_ID needs DESTINATION where this marker has
     * EXISTING, so the two never overlap.
     */
    public static final FieldTag ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*MATRIX\\s*RACK\\s*RECORD\\s*ID\\s*-->.*",
                    Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                            (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                    "<!-- ALIQUOT EXISTING MATRIX RACK RECORD ID -->"
            );
    /**
     * The new control and control type markers share no full word sequence, so each field text
     * matches at most the one it names.
     */
    public static final FieldTag ALIQUOT_NEW_CONTROL =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*NEW\\s*CONTROL\\s*-->.*", Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                            (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                    "<!-- ALIQUOT NEW CONTROL -->"
            );

    public static final FieldTag ALIQUOT_CONTROL_TYPE =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONTROL\\s*TYPE\\s*-->.*", Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                            (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                    "<!-- ALIQUOT CONTROL TYPE -->"
            );

    /**
     * Accepts the shared eleven type codes like the other general markers above.
     */
    public static final FieldTag ALIQUOT_SKIP_SETUP =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SKIP\\s*SETUP\\s*-->.*", Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13,
                            (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                    "<!-- ALIQUOT SKIP SETUP -->"
            );

    /**
     * Unlike the other markers, this one uses \s+ between words, so "ALIQUOTDESTINATIONPLATEROWS"
     * does not match. The canonical text has no spaces next to the comment delimiters, which \s*
     * there allows. Only type code 4 is accepted.
     */
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_ROWS =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s+DESTINATION\\s+PLATE\\s+ROWS\\s*-->.*",
                    Pattern.DOTALL), Arrays.asList((short) 4), "<!--ALIQUOT DESTINATION PLATE ROWS-->");

    /**
     * Same spacing rule and single type code 4 as the rows tag, and likewise the last of the field
     * tags returned by getFieldTags.
     */
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_COLUMNS =
            new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s+DESTINATION\\s+PLATE\\s+COLUMNS\\s*-->.*",
                    Pattern.DOTALL), Arrays.asList((short) 4), "<!--ALIQUOT DESTINATION PLATE COLUMNS-->");

}
