/*
 * Defines the "Create Aliquots" workflow tag, which the tag framework queries through overridden
 * getters for its name, help text, category, bundled HTML documentation, plugin class names, task
 * keys and field tags. Task keys and tag values pair a regex with example strings. Static blocks,
 * run while the class initializes, attach tag values and workflow-builder placement rules to the
 * task keys. Field tags recognise HTML-comment markers such as "<!-- ALIQUOT TARGET VOLUME -->"
 * inside text, and each one also carries a list of short values and one example string. The
 * getters return these shared static constants, so every instance exposes the same rules.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.SetUpControlsButton;
import com.renlavex.aliquot.create.CreateMatrixRackEntry;
import com.renlavex.aliquot.create.CreateMatrixRackSubmit;
import com.renlavex.aliquot.create.CreatePlateEntry;
import com.renlavex.aliquot.create.CreatePlateSubmit;
import com.renlavex.aliquot.create.CreateSamplesEntry;
import com.renlavex.aliquot.create.CreateSamplesSubmit;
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
 * Holds no instance fields, so instances are interchangeable and all matching rules are fixed once
 * the class has initialized.
 */
public class CreateAliquotsTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Create Aliquots";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Create aliquot (child) sample records under their appropriate source samples.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // Entries are fully qualified class names from getCanonicalName, and Arrays.asList gives a
        // fixed-size list, so callers cannot add plugins to it or remove any.
        return Arrays.asList(new String[]{
                SetUpControlsButton.class.getCanonicalName(),
                CreateMatrixRackEntry.class.getCanonicalName(),
                CreateMatrixRackSubmit.class.getCanonicalName(),
                CreatePlateEntry.class.getCanonicalName(),
                CreatePlateSubmit.class.getCanonicalName(),
                CreateSamplesEntry.class.getCanonicalName(),
                CreateSamplesSubmit.class.getCanonicalName()
        });
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Reads an HTML page shipped as a resource and returns its text; the path spells out
            // the full package directory rather than a name relative to this class.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/CreateAliquotsTag.html"));
        } catch (Exception e) {
            // Any exception, checked or unchecked, raised while locating or reading the page ends
            // here, so a missing or unreadable page yields this fallback markup instead of failing
            // the caller.
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // Offers only these three task keys; the static blocks below register workflow-builder
        // placement rules for the second and third.
        return Arrays.asList(CREATE_ALIQUOTS, ADD_CONTROL_SETUP_BUTTON, USE_EXISTING_PLATE_RECORD_ID);
    }

    @Override
    public List<FieldTag> getFieldTags() {
        // Returns every FieldTag declared in this class. A new FieldTag constant must also be
        // added to this list, or this getter will never hand it out.
        return Arrays.asList(ALIQUOT_DESTINATION_SAMPLE_ID,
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
                ALIQUOT_DESTINATION_PLATE_COLUMNS);
    }

    // One task key covers the Sample, Plate and Matrix Rack variants, for both entry and submit.
    public static final TaskKey CREATE_ALIQUOTS = new TaskKey(Pattern.compile("CREATE (Sample|Plate|Matrix Rack) " +
            "ALIQUOTS (ENTRY|SUBMIT)( NO SET ?UP)?", Pattern.DOTALL),
            "CREATE Plate ALIQUOTS ENTRY", "CREATE Plate ALIQUOTS ENTRY NO SETUP",
            "CREATE Plate ALIQUOTS SUBMIT", "CREATE Plate ALIQUOTS SUBMIT NO SETUP",
            "CREATE Sample ALIQUOTS ENTRY", "CREATE Sample ALIQUOTS ENTRY NO SETUP",
            "CREATE Sample ALIQUOTS SUBMIT", "CREATE Sample ALIQUOTS SUBMIT NO SETUP",
            "CREATE Matrix Rack ALIQUOTS ENTRY", "CREATE Matrix Rack ALIQUOTS ENTRY NO SETUP",
            "CREATE Matrix Rack ALIQUOTS SUBMIT", "CREATE Matrix Rack ALIQUOTS SUBMIT NO SETUP");

    /**
     * The pattern has no wildcard, whitespace class or case-insensitive flag, so it names only the
     * exact upper-case phrase with single spaces between its words.
     */
    public static final TaskKey ADD_CONTROL_SETUP_BUTTON =
            new TaskKey(Pattern.compile("SET UP CONTROLS", Pattern.DOTALL), "SET UP CONTROLS");
    static {
        // This registers the aliquot task set, restricted to data collection tasks, as a valid
        // place for ADD_CONTROL_SETUP_BUTTON in the workflow builder.
        ADD_CONTROL_SETUP_BUTTON.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
    }
    /**
     * The .* on both sides lets the phrase sit inside longer, multi-line text, and \s* lets the
     * words run together or be split by any whitespace, so both "USEEXISTINGPLATERECORDID" and
     * "USE EXISTING\nPLATE RECORD ID" match.
     */
    public static final TaskKey USE_EXISTING_PLATE_RECORD_ID =
            new TaskKey(Pattern.compile(".*USE\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID.*", Pattern.DOTALL),
                    "USE EXISTING PLATE RECORD ID");

    static {
        // Gives this key the same restriction as ADD_CONTROL_SETUP_BUTTON; the two blocks are
        // independent, so changing one does not change the other.
        USE_EXISTING_PLATE_RECORD_ID.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
    }

    /**
     * Matches a single pipe with optional whitespace on either side, such as " | " or "|"; the
     * pattern requires no text before or after the pipe.
     */
    public static final TagValue VALUE_VALUE = new TagValue(Pattern.compile("\\s*\\|\\s*", Pattern.DOTALL),
            "ss");

    /**
     * The pipe is optional, but a space is required on each side of its slot. So "POSITIVE |
     * NEGATIVE" and "POSITIVE  NEGATIVE" (two spaces) match, while "POSITIVE NEGATIVE" with one
     * space does not.
     */
    public static final TagValue POSITIVE_NEGATIVE = new TagValue(Pattern.compile("POSITIVE \\|? NEGATIVE",
            Pattern.DOTALL), "POSITIVE  NEGATIVE");

    /**
     * Group 1 captures everything between the square brackets, and that text may not itself
     * contain a bracket: for "DATA TYPE [Sample, PlateWell]" it is "Sample, PlateWell". NAME and a
     * trailing S are optional, so "DATA TYPE NAMES [Sample]" also matches. Empty brackets "[]" do
     * not match, because the character class must take at least one character.
     */
    public static final TagValue DATA_TYPE_NAME = new TagValue(Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?"
            + "\\s*\\[([^\\[\\]]+)\\].*",
            Pattern.DOTALL),
            "DATA TYPE [{Data Type Name}]",
            "DATA TYPE [Sample]",
            "DATA TYPE [Sample, PlateWell]");

    static {
        // This block must stay below DATA_TYPE_NAME. Static initializers run in textual order, and
        // naming a later static field by its simple name here would not compile.
        CREATE_ALIQUOTS.addTagValues(Arrays.asList(DATA_TYPE_NAME));
    }

    static {
        // Attaches both tag values to the SET UP CONTROLS key; their declarations above have
        // already run when this block executes.
        ADD_CONTROL_SETUP_BUTTON.addTagValues(Arrays.asList(POSITIVE_NEGATIVE, VALUE_VALUE));
    }

    /**
     * Field tags share one shape. With DOTALL, .* on both sides lets the marker appear anywhere in
     * multi-line text, and \s* between the words makes spacing free and optional, so
     * "<!--ALIQUOTDESTINATIONSAMPLEID-->" also matches. Most tags pass this same eleven-value list
     * as their second argument.
     */
    public static final FieldTag ALIQUOT_DESTINATION_SAMPLE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION SAMPLE ID -->");
    /**
     * Unlike most of its neighbours, this tag passes a one-element list holding only 6 instead of
     * the common eleven-value list.
     */
    public static final FieldTag ALIQUOT_DESTINATION_POOL = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*POOL\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 6), "<!-- ALIQUOT DESTINATION POOL -->");

    // Optional ability to multiply or divide the concentration by some factor.
    public static final FieldTag ALIQUOT_STARTING_CONCENTRATION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*CONCENTRATION\\s*(?:(\\*|/)\\s*((?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*))\\s*)?-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT STARTING CONCENTRATION -->");
    public static final FieldTag ALIQUOT_STARTING_VOLUME = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*VOLUME\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT STARTING VOLUME -->");
    public static final FieldTag ALIQUOT_STARTING_MASS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*MASS\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT STARTING MASS -->");
    public static final FieldTag ALIQUOT_SOURCE_MASS_TO_USE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MASS\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE MASS TO USE -->");
    public static final FieldTag ALIQUOT_SOURCE_VOLUME_TO_USE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE VOLUME TO USE -->");
    public static final FieldTag ALIQUOT_DILUTANT_VOLUME_TO_USE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DILUTANT\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DILUTANT VOLUME TO USE -->");
    public static final FieldTag ALIQUOT_TARGET_CONCENTRATION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*CONCENTRATION\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT TARGET CONCENTRATION -->");
    public static final FieldTag ALIQUOT_TARGET_MASS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*MASS\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT TARGET MASS -->");
    public static final FieldTag ALIQUOT_TARGET_VOLUME = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*VOLUME\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT TARGET VOLUME -->");
    public static final FieldTag ALIQUOT_ENABLE_POOL_EDIT = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*ENABLE\\s*POOL\\s*EDIT\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT ENABLE POOL EDIT -->");
    /**
     * INDEX_ID and INDEX_TAG are the only markers here without the ALIQUOT keyword, so "<!-- INDEX
     * ID -->" alone is enough to match.
     */
    public static final FieldTag INDEX_ID = new FieldTag(Pattern.compile(".*<!--\\s*INDEX\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- INDEX ID -->");
    public static final FieldTag INDEX_TAG = new FieldTag(Pattern.compile(".*<!--\\s*INDEX\\s*TAG\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- INDEX TAG -->");
    public static final FieldTag ALIQUOT_NUMBER_OF_REPLICATES = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*NUMBER\\s*OF\\s*REPLICATES\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT NUMBER OF REPLICATES -->");
    public static final FieldTag ALIQUOT_SOURCE_PLATE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE PLATE ID -->");
    public static final FieldTag ALIQUOT_SOURCE_WELL_POSITION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE WELL POSITION -->");
    public static final FieldTag ALIQUOT_SOURCE_WELL_ROW = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE WELL ROW -->");
    public static final FieldTag ALIQUOT_SOURCE_WELL_COLUMN = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE WELL COLUMN -->");
    /**
     * The empty alternative makes DESTINATION optional, so "<!-- ALIQUOT PLATE ID -->" also
     * matches, with group 1 empty. "<!-- ALIQUOT SOURCE PLATE ID -->" does not match, because
     * SOURCE is not accepted between ALIQUOT and PLATE.
     */
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*(DESTINATION|)\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION PLATE ID -->");
    public static final FieldTag ALIQUOT_DESTINATION_WELL_POSITION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION WELL POSITION -->");
    public static final FieldTag ALIQUOT_DESTINATION_WELL_ROW = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION WELL ROW -->");
    public static final FieldTag ALIQUOT_DESTINATION_WELL_COLUMN = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION WELL COLUMN -->");
    public static final FieldTag ALIQUOT_SOURCE_MATRIX_RACK_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SOURCE MATRIX RACK ID -->");
    public static final FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION MATRIX RACK ID -->");
    /**
     * An optional "MAPPED TO n" suffix captures the digits n in group 1. Whitespace may follow
     * the digits before "-->".
     */
    public static final FieldTag ALIQUOT_DESTINATION_TUBE_BARCODE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*TUBE\\s*BARCODE\\s*(?:MAPPED\\s*TO\\s*(\\d+)\\s*)?-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT DESTINATION TUBE BARCODE -->");
    public static final FieldTag ALIQUOT_ORIGINAL_SAMPLE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*ORIGINAL\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT ORIGINAL SAMPLE ID -->");
    public static final FieldTag ALIQUOT_CONCENTRATION_UNITS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONCENTRATION\\s*UNITS\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT CONCENTRATION UNITS -->");
    public static final FieldTag ALIQUOT_EXISTING_PLATE_RECORD_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT EXISTING PLATE RECORD ID -->");
    public static final FieldTag ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*MATRIX\\s*RACK\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT EXISTING MATRIX RACK RECORD ID -->");
    public static final FieldTag ALIQUOT_NEW_CONTROL = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*NEW\\s*CONTROL\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT NEW CONTROL -->");
    public static final FieldTag ALIQUOT_CONTROL_TYPE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONTROL\\s*TYPE\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT CONTROL TYPE -->");
    public static final FieldTag ALIQUOT_SKIP_SETUP = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SKIP\\s*SETUP\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9), "<!-- ALIQUOT SKIP SETUP -->");
    /**
     * Unlike the other markers, this one uses \s+, so at least one whitespace character must
     * separate ALIQUOT, DESTINATION, PLATE and ROWS. The space after "<!--" is still optional, as
     * the example string shows, and its list holds only 4.
     */
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_ROWS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s+DESTINATION\\s+PLATE\\s+ROWS\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4), "<!--ALIQUOT DESTINATION PLATE ROWS-->");
    /**
     * Same spacing rule as the rows tag: "<!-- ALIQUOT DESTINATION PLATE COLUMNS -->" matches, but
     * "<!--ALIQUOTDESTINATIONPLATECOLUMNS-->" does not.
     */
    public static final FieldTag ALIQUOT_DESTINATION_PLATE_COLUMNS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s+DESTINATION\\s+PLATE\\s+COLUMNS\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 4), "<!--ALIQUOT DESTINATION PLATE COLUMNS-->");
}
