/*
 * Defines the "Normalize In Place" workflow builder tag in the "Aliquoting" category, which links
 * the NormalizeInPlaceSubmit plugin to data collection tasks and lists the text markers it
 * recognizes. All state lives in static fields: one task key, one tag value for data type names,
 * and 33 field tags. Each field tag pairs a regex for an HTML comment marker such as "<!-- ALIQUOT
 * TARGET MASS -->" with a list of shorts and that marker's sample text. Static initializers run in
 * source order, so the task key is built, registered for data collection tasks, and then given the
 * data type tag value. The instance methods hand out these shared objects, a plugin name and an
 * HTML help page.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.NormalizeInPlaceSubmit;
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
 * This workflow builder tag sets the normalization values on sample level records attached to the task.
 *
 */
public class NormalizeInPlaceTag extends AbstractTag {

  /**
   * The task key and field patterns below are case-sensitive and uppercase, so this mixed-case
   * display name would not itself match them; the two strings are kept separately.
   */
  @Override
  public String getTagName() {
    return "Normalize In Place";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "Set the normalization values on sample level records attached to this task.";
  }

  @Override
  public String getCategory() {
    return "Aliquoting";
  }

  /**
   * The name comes from the class literal rather than a written string, so moving or renaming the
   * submit plugin class updates it at compile time; the result is a one-element list.
   */
  @Override
  public List<String> getPluginNames() {
    return Arrays.asList(NormalizeInPlaceSubmit.class.getCanonicalName());
  }

  /**
   * The help page is read from a classpath resource by passing the runtime class, which is the
   * subclass if there is one, to the resource loader. Any exception, such as a missing resource or
   * a read failure, is caught and replaced by a short HTML placeholder, so callers always get a
   * string and never see the cause.
   */
  @Override
  public String getTagDocumentation() {
    try {
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
          NormalizeInPlaceTag.this.getClass(), "com/renlavex/tags/aliquoting/doc/NormalizeInPlaceTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  /**
   * Each call builds a new one-element list, but it holds the shared static task key, so anything
   * done to that key through the list is seen by every user of this class.
   */
  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(NORMALIZE_IN_PLACE);
  }

  /**
   * Returns all 33 field tags declared below, in declaration order, as a fixed-size list over a
   * fresh array. A newly declared field tag is not returned until it is added here. Creating an
   * instance first initializes the class, so none of these fields is null when this method reads
   * them.
   */
  @Override
  public List<FieldTag> getFieldTags() {
    return Arrays.asList(ALIQUOT_DESTINATION_SAMPLE_ID, ALIQUOT_DESTINATION_POOL, ALIQUOT_STARTING_CONCENTRATION,
        ALIQUOT_STARTING_VOLUME, ALIQUOT_STARTING_MASS, ALIQUOT_SOURCE_MASS_TO_USE, ALIQUOT_SOURCE_VOLUME_TO_USE,
        ALIQUOT_DILUTANT_VOLUME_TO_USE, ALIQUOT_TARGET_CONCENTRATION, ALIQUOT_TARGET_MASS, ALIQUOT_TARGET_VOLUME,
        ALIQUOT_ENABLE_POOL_EDIT, INDEX_ID, INDEX_TAG, ALIQUOT_NUMBER_OF_REPLICATES, ALIQUOT_SOURCE_PLATE_ID,
        ALIQUOT_SOURCE_WELL_POSITION, ALIQUOT_SOURCE_WELL_ROW, ALIQUOT_SOURCE_WELL_COLUMN,
        ALIQUOT_DESTINATION_PLATE_ID, ALIQUOT_DESTINATION_WELL_POSITION, ALIQUOT_DESTINATION_WELL_ROW,
        ALIQUOT_DESTINATION_WELL_COLUMN, ALIQUOT_SOURCE_MATRIX_RACK_ID, ALIQUOT_DESTINATION_MATRIX_RACK_ID,
        ALIQUOT_DESTINATION_TUBE_BARCODE, ALIQUOT_ORIGINAL_SAMPLE_ID, ALIQUOT_CONCENTRATION_UNITS,
        ALIQUOT_EXISTING_PLATE_RECORD_ID, ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID, ALIQUOT_NEW_CONTROL,
        ALIQUOT_CONTROL_TYPE, ALIQUOT_SKIP_SETUP);
  }

  /**
   * Unlike the field tag patterns, this one has no surrounding .* and no \s*, so it needs exactly
   * single spaces between the words. DOTALL changes nothing here because the pattern contains no
   * dot.
   */
  public static final TaskKey NORMALIZE_IN_PLACE = new TaskKey(
          Pattern.compile("NORMALIZE IN PLACE", Pattern.DOTALL), new String[] {
          "NORMALIZE IN PLACE"});

  static {
    // Registers the key for every task set type but only the DATA_COLLECTION task type. This block
    // must come after the declaration above, because static initializers run in textual order.
    NORMALIZE_IN_PLACE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
  }

  /**
   * The data type that the user is interacting with (Sample, PlateWell).
   */
  public static final TagValue DATA_TYPE_NAME = new TagValue(Pattern.compile(
          ".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL), new String[] {
          "DATA TYPE [{Data Type Name}]", "DATA TYPE [Sample]", "DATA TYPE [Sample, PlateWell]"});

  static {
      // In DATA_TYPE_NAME, group 1 takes the bracket contents, so "DATA TYPE [Sample, PlateWell]"
      // yields "Sample, PlateWell". The brackets cannot nest and must hold at least one character.
      // NAME and S are optional, so "DATA TYPES [Sample]" also matches. This block must stay below
      // that declaration, since a static initializer may not read a later-declared static field by
      // its simple name.
      NORMALIZE_IN_PLACE.addTagValues(Arrays.asList(DATA_TYPE_NAME));
  }

  /**
   * Every field tag follows the same shape: a pattern, a list of shorts, and the marker text that
   * the pattern matches. There is no CASE_INSENSITIVE flag, so lowercase markers fail. \s* accepts
   * zero spaces, so "<!--ALIQUOTDESTINATIONSAMPLEID-->" matches too. With DOTALL, the leading and
   * trailing .* span newlines, so a whole-string match succeeds when the marker sits inside
   * multi-line text.
   */
  public static final FieldTag ALIQUOT_DESTINATION_SAMPLE_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT DESTINATION SAMPLE ID -->"});

  /**
   * This tag carries a single-element list, (6), where the other field tags all share the same
   * eleven-element list. Any change to one of these lists should be checked against how FieldTag
   * reads it.
   */
  public static final FieldTag ALIQUOT_DESTINATION_POOL = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*POOL\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 6), new String[] {"<!-- ALIQUOT DESTINATION POOL -->"});

  /**
   * An optional "* n" or "/ n" suffix puts the operator in group 1 and the number in group 2. For
   * example, "<!-- ALIQUOT STARTING CONCENTRATION / 2.5 -->" gives "/" and "2.5". Both number
   * forms need a nonzero digit, so "* 0" or "/ 0.0" cannot fill the optional group. The required
   * "-->" then fails, and the whole marker does not match rather than being read without its
   * suffix.
   */
  public static final FieldTag ALIQUOT_STARTING_CONCENTRATION = new FieldTag(
          Pattern.compile(
                  ".*<!--\\s*ALIQUOT\\s*STARTING\\s*CONCENTRATION\\s*(?:(\\*|/)\\s*((?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*))\\s*)?-->.*",
                  Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9),
          new String[] {"<!-- ALIQUOT STARTING CONCENTRATION -->"});

  public static final FieldTag ALIQUOT_STARTING_VOLUME = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT STARTING VOLUME -->"});

  public static final FieldTag ALIQUOT_STARTING_MASS = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*MASS\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT STARTING MASS -->"});

  /**
   * SOURCE MASS TO USE and SOURCE VOLUME TO USE differ only in one word, and each pattern requires
   * its own word right after SOURCE, so neither matches the other's marker.
   */
  public static final FieldTag ALIQUOT_SOURCE_MASS_TO_USE = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MASS\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE MASS TO USE -->"});

  public static final FieldTag ALIQUOT_SOURCE_VOLUME_TO_USE = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE VOLUME TO USE -->"});

  /**
   * There is no capture group here or in most field tags. Among the field tags, only STARTING
   * CONCENTRATION, DESTINATION PLATE ID and DESTINATION TUBE BARCODE expose groups.
   */
  public static final FieldTag ALIQUOT_DILUTANT_VOLUME_TO_USE = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DILUTANT\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT DILUTANT VOLUME TO USE -->"});

  public static final FieldTag ALIQUOT_TARGET_CONCENTRATION = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*CONCENTRATION\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT TARGET CONCENTRATION -->"});

  public static final FieldTag ALIQUOT_TARGET_MASS = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*MASS\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT TARGET MASS -->"});

  public static final FieldTag ALIQUOT_TARGET_VOLUME = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT TARGET VOLUME -->"});

  public static final FieldTag ALIQUOT_ENABLE_POOL_EDIT = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*ENABLE\\s*POOL\\s*EDIT\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT ENABLE POOL EDIT -->"});

  /**
   * INDEX ID and INDEX TAG have no ALIQUOT prefix, so "<!-- ALIQUOT INDEX ID -->" would not match
   * this pattern.
   */
  public static final FieldTag INDEX_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*INDEX\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- INDEX ID -->"});

  public static final FieldTag INDEX_TAG = new FieldTag(
          Pattern.compile(".*<!--\\s*INDEX\\s*TAG\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- INDEX TAG -->"});

  public static final FieldTag ALIQUOT_NUMBER_OF_REPLICATES = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*NUMBER\\s*OF\\s*REPLICATES\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT NUMBER OF REPLICATES -->"});

  public static final FieldTag ALIQUOT_SOURCE_PLATE_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE PLATE ID -->"});

  /**
   * The closing \s*--> allows only whitespace after POSITION, so source and destination well
   * position, row and column markers never match one another.
   */
  public static final FieldTag ALIQUOT_SOURCE_WELL_POSITION = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE WELL POSITION -->"});

  public static final FieldTag ALIQUOT_SOURCE_WELL_ROW = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE WELL ROW -->"});

  public static final FieldTag ALIQUOT_SOURCE_WELL_COLUMN = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE WELL COLUMN -->"});

  /**
   * The group (DESTINATION|) may match empty text, so "<!-- ALIQUOT PLATE ID -->" is also
   * accepted, with group 1 as an empty string rather than null. "ALIQUOT SOURCE PLATE ID" does not
   * match, because nothing but whitespace may sit between ALIQUOT and PLATE apart from
   * DESTINATION.
   */
  public static final FieldTag ALIQUOT_DESTINATION_PLATE_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*(DESTINATION|)\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT DESTINATION PLATE ID -->"});

  public static final FieldTag ALIQUOT_DESTINATION_WELL_POSITION = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT DESTINATION WELL POSITION -->"});

  public static final FieldTag ALIQUOT_DESTINATION_WELL_ROW = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT DESTINATION WELL ROW -->"});

  public static final FieldTag ALIQUOT_DESTINATION_WELL_COLUMN = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT DESTINATION WELL COLUMN -->"});

  /**
   * The word SOURCE must follow ALIQUOT directly here, so this pattern and DESTINATION MATRIX RACK
   * ID below cannot both match the same marker.
   */
  public static final FieldTag ALIQUOT_SOURCE_MATRIX_RACK_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SOURCE MATRIX RACK ID -->"});

  public static final FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*",
                  Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9),
          new String[] {"<!-- ALIQUOT DESTINATION MATRIX RACK ID -->"});

  /**
   * An optional "MAPPED TO n" puts the digits in group 1, which is null when the suffix is absent.
   * A \s* between the digits and "-->" lets text like "MAPPED TO 3 -->" match as well.
   */
  public static final FieldTag ALIQUOT_DESTINATION_TUBE_BARCODE = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*TUBE\\s*BARCODE\\s*(?:MAPPED\\s*TO\\s*(\\d+)\\s*)?-->.*",
                  Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9),
          new String[] {"<!-- ALIQUOT DESTINATION TUBE BARCODE -->"});

  /**
   * ORIGINAL SAMPLE ID and DESTINATION SAMPLE ID are told apart only by the word after ALIQUOT.
   * Both remain in getFieldTags, so a text can carry both markers.
   */
  public static final FieldTag ALIQUOT_ORIGINAL_SAMPLE_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*ORIGINAL\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT ORIGINAL SAMPLE ID -->"});

  public static final FieldTag ALIQUOT_CONCENTRATION_UNITS = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONCENTRATION\\s*UNITS\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT CONCENTRATION UNITS -->"});

  /**
   * EXISTING PLATE RECORD ID needs RECORD between PLATE and ID, so the destination plate pattern,
   * which needs ID right after PLATE, does not match this marker.
   */
  public static final FieldTag ALIQUOT_EXISTING_PLATE_RECORD_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT EXISTING PLATE RECORD ID -->"});

  /**
   * Like the plate variant above, this marker cannot be mistaken for DESTINATION MATRIX RACK ID,
   * because EXISTING must follow ALIQUOT and RECORD must sit before ID.
   */
  public static final FieldTag ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*MATRIX\\s*RACK\\s*RECORD\\s*ID\\s*-->.*",
                  Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9),
          new String[] {"<!-- ALIQUOT EXISTING MATRIX RACK RECORD ID -->"});

  /**
   * NEW CONTROL and CONTROL TYPE each require their own words right after ALIQUOT, so "<!--
   * ALIQUOT CONTROL TYPE -->" does not match this pattern.
   */
  public static final FieldTag ALIQUOT_NEW_CONTROL = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*NEW\\s*CONTROL\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT NEW CONTROL -->"});

  public static final FieldTag ALIQUOT_CONTROL_TYPE = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONTROL\\s*TYPE\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT CONTROL TYPE -->"});

  /**
   * This is the last field tag declared. Like every field tag here, it is returned only because
   * getFieldTags lists it as well.
   */
  public static final FieldTag ALIQUOT_SKIP_SETUP = new FieldTag(
          Pattern.compile(".*<!--\\s*ALIQUOT\\s*SKIP\\s*SETUP\\s*-->.*", Pattern.DOTALL),
          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3,
                  (short) 8, (short) 7, (short) 9), new String[] {"<!-- ALIQUOT SKIP SETUP -->"});

}
