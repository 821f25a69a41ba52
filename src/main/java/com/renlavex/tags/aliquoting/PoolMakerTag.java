/*
 * Defines the "Pool Maker" workflow tag in the "Aliquoting" category: its name, help text,
 * documentation page, the four plugin classes it names, and a fixed set of text patterns that
 * recognise its task options and field markers. Every key, tag value and field marker is a static
 * constant built from a compiled regular expression, so the class carries no per-instance state.
 * The field initializer for POOL_MAKER runs first, then the static block builds the rest and
 * registers the three tag values on POOL_MAKER. The instance methods only hand out lists of these
 * constants, so they depend on class initialization having finished.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.poolmaker.CreatePoolsBase;
import com.renlavex.plugin.workflows.poolmaker.PoolAllTogetherEntry;
import com.renlavex.plugin.workflows.poolmaker.PoolMakerRetrieveSamplesPlugin;
import com.renlavex.plugin.workflows.poolmaker.PoolMakerSaveLaneAssignments;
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
 * Aliquot tag used to create and populate pools of samples using the pool maker.
 *
 * @see PoolMakerRetrieveSamplesPlugin
 * @see PoolMakerSaveLaneAssignments
 * @see PoolAllTogetherEntry
 */
public class PoolMakerTag extends AbstractTag
{
  /**
   * Returns a fixed display name; it is the only identifying string for the tag in this class, so
   * changing it changes how the tag is listed wherever names are shown.
   */
  public String getTagName()
  {
    return "Pool Maker";
  }


  public String getWorkflowBuilderHelpText()
  {
    return "Pool multiple Sample records into Sample pools.";
  }


  /**
   * Returns the grouping label; it matches the aliquoting package this class lives in and the
   * ALIQUOT task set type used in the static block.
   */
  public String getCategory()
  {
    return "Aliquoting";
  }


  /**
   * The names come from class literals through getCanonicalName, so renaming or moving one of the
   * four plugin classes updates the string here at compile time instead of leaving a stale name.
   * Arrays.asList gives a fixed-size list: callers can read it but an add or remove throws
   * UnsupportedOperationException.
   */
  public List<String> getPluginNames() {
    return Arrays.asList(CreatePoolsBase.class.getCanonicalName(),
                          PoolMakerRetrieveSamplesPlugin.class.getCanonicalName(),
                          PoolMakerSaveLaneAssignments .class.getCanonicalName(),
                          PoolAllTogetherEntry.class.getCanonicalName());
  }


  /**
   * Loads an HTML page from the classpath and returns its text; if loading or reading throws any
   * exception, the method returns a short bold placeholder instead, so a missing or unreadable
   * page never surfaces as an error to the caller.
   */
  public String getTagDocumentation()
  {
    try
    {
      // The resource path is written as a package-relative path alongside this class's own
      // package, so moving the HTML file without changing this string sends every call to the
      // placeholder branch.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(),
                                                                                    "com/renlavex/tags/aliquoting/doc/PoolMakerTag.html"));
    }
    catch (Exception e) { return "<b>NOT IMPLEMENTED</b>"; }
  }


  /**
   * Returns the three task keys only; CREATE_POOL_TYPE, AUTO_ASSIGN_POOLS and ASSIGN_POOLS are not
   * listed here because the static block attaches them to POOL_MAKER as its values.
   */
  public List<TaskKey> getTaskOptions()
  {
    return Arrays.asList(POOL_MAKER, DISABLE_DUPLICATE_INDEX_CHECK, DISABLE_NO_INDEX_WARNING);
  }


  /**
   * Returns all 33 declared FieldTag constants in declaration order, and no others; a new FieldTag
   * added below must also be added here or it will not be offered with this tag.
   */
  public List<FieldTag> getFieldTags()
  {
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
                         ALIQUOT_SKIP_SETUP);
  }


  /**
   * Unlike the other keys, this pattern is the literal phrase with exactly one space and no
   * surrounding .* or \s*, so "POOLMAKER" or "POOL  MAKER" with two spaces does not match it. As a
   * field initializer it runs before the static block, which is why the block can call methods on
   * it.
   */
  public static final TaskKey POOL_MAKER = new TaskKey(Pattern.compile("POOL MAKER",
                                                                       Pattern.DOTALL),
                                                       new String[]{ "POOL MAKER" });

  /**
   * These two keys are final but assigned in the static block rather than inline, so they must
   * stay assigned exactly once there, before any instance method reads them.
   */
  public static final TaskKey DISABLE_DUPLICATE_INDEX_CHECK;
  public static final TaskKey DISABLE_NO_INDEX_WARNING;

  /**
   * Field markers for the amounts and pool assignment; each is matched against HTML-comment text
   * of the form shown in its string array, and each array entry is text its own pattern accepts.
   */
  public static final FieldTag ALIQUOT_DESTINATION_SAMPLE_ID;
  public static final FieldTag ALIQUOT_DESTINATION_POOL;
  public static final FieldTag ALIQUOT_STARTING_CONCENTRATION;
  public static final FieldTag ALIQUOT_STARTING_VOLUME;
  public static final FieldTag ALIQUOT_STARTING_MASS;
  public static final FieldTag ALIQUOT_SOURCE_MASS_TO_USE;
  public static final FieldTag ALIQUOT_SOURCE_VOLUME_TO_USE;
  public static final FieldTag ALIQUOT_DILUTANT_VOLUME_TO_USE;
  public static final FieldTag ALIQUOT_TARGET_CONCENTRATION;
  public static final FieldTag ALIQUOT_TARGET_MASS;
  public static final FieldTag ALIQUOT_TARGET_VOLUME;
  public static final FieldTag ALIQUOT_ENABLE_POOL_EDIT;

  /**
   * Markers for the index identifier and index tag; they share the same short list as most other
   * markers.
   */
  public static final FieldTag INDEX_ID;
  public static final FieldTag INDEX_TAG;

  /**
   * Markers for replicate count, plate, well, rack, tube and record positions on the source and
   * destination side.
   */
  public static final FieldTag ALIQUOT_NUMBER_OF_REPLICATES;
  public static final FieldTag ALIQUOT_SOURCE_PLATE_ID;
  public static final FieldTag ALIQUOT_SOURCE_WELL_POSITION;
  public static final FieldTag ALIQUOT_SOURCE_WELL_ROW;
  public static final FieldTag ALIQUOT_SOURCE_WELL_COLUMN;
  public static final FieldTag ALIQUOT_DESTINATION_PLATE_ID;
  public static final FieldTag ALIQUOT_DESTINATION_WELL_POSITION;
  public static final FieldTag ALIQUOT_DESTINATION_WELL_ROW;
  public static final FieldTag ALIQUOT_DESTINATION_WELL_COLUMN;
  public static final FieldTag ALIQUOT_SOURCE_MATRIX_RACK_ID;
  public static final FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID;
  public static final FieldTag ALIQUOT_DESTINATION_TUBE_BARCODE;
  public static final FieldTag ALIQUOT_ORIGINAL_SAMPLE_ID;
  public static final FieldTag ALIQUOT_CONCENTRATION_UNITS;
  public static final FieldTag ALIQUOT_EXISTING_PLATE_RECORD_ID;
  public static final FieldTag ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID;

  /**
   * Markers for new-control creation, control type and skipping setup.
   */
  public static final FieldTag ALIQUOT_NEW_CONTROL;
  public static final FieldTag ALIQUOT_CONTROL_TYPE;
  public static final FieldTag ALIQUOT_SKIP_SETUP;

  /**
   * Values that can follow the POOL MAKER task key; they are registered on POOL_MAKER in the
   * static block and are not returned by getTaskOptions.
   */
  public static final TagValue CREATE_POOL_TYPE;
  public static final TagValue AUTO_ASSIGN_POOLS;
  public static final TagValue ASSIGN_POOLS;

  /**
   * Every pattern here is compiled with DOTALL and none with CASE_INSENSITIVE, so the leading and
   * trailing .* may span line breaks while the words themselves must appear in the exact case
   * written, and \s* allows zero spaces, so "DISABLEDUPLICATEINDEXCHECK" still matches.
   */
  static
  {
    // Allows the POOL MAKER key in aliquot task sets on both data-collection and plugin tasks,
    // while the two DISABLE keys below are limited to plugin tasks.
    POOL_MAKER.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));

    // disables the duplicate index check
    DISABLE_DUPLICATE_INDEX_CHECK = new TaskKey(Pattern.compile(".*DISABLE\\s*DUPLICATE\\s*INDEX\\s*CHECK.*", Pattern.DOTALL),
                                                new String[] {"DISABLE DUPLICATE INDEX CHECK"});
    // Restricts this key to plugin tasks in aliquot task sets; it must be created on the line
    // above first, since calling this on an unassigned static field would throw a
    // NullPointerException.
    DISABLE_DUPLICATE_INDEX_CHECK.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));

    // disables the warning for samples without an index
    DISABLE_NO_INDEX_WARNING = new TaskKey(Pattern.compile(".*DISABLE\\s*NO\\s*INDEX\\s*WARNING.*", Pattern.DOTALL),
                                           new String[] {"DISABLE NO INDEX WARNING"});
    // Same restriction as the duplicate-index key: plugin tasks in aliquot task sets only.
    DISABLE_NO_INDEX_WARNING.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));

    // Group 1 captures which record type is pooled, either "Sample" or "PlateWell"; for example
    // "CREATE PlateWell POOLS" yields "PlateWell", while "CREATE Plate POOLS" matches neither
    // alternative and so matches nothing.
    CREATE_POOL_TYPE = new TagValue(Pattern.compile(".*CREATE\\s*(Sample|PlateWell)\\s*POOLS.*", Pattern.DOTALL),
                                                    new String[]{"CREATE Sample POOLS",
                                                                 "CREATE PlateWell POOLS"});

    // auto assign the pools
    AUTO_ASSIGN_POOLS = new TagValue(Pattern.compile(".*AUTO\\s*ASSIGN\\s*POOLS.*", Pattern.DOTALL),
                                                     new String[]{"AUTO ASSIGN POOLS"});

    // use pools assigned in the pool maker
    ASSIGN_POOLS = new TagValue(Pattern.compile(".*ASSIGN\\s*POOLS.*", Pattern.DOTALL),
                                                new String[]{"ASSIGN POOLS"});

    // Runs only after all three values are assigned above, so the list holds no nulls. The
    // ASSIGN_POOLS pattern also matches any text that contains "AUTO ASSIGN POOLS", so text
    // carrying the auto option matches both values, while "ASSIGN POOLS" alone matches only
    // ASSIGN_POOLS.
    POOL_MAKER.addTagValues(Arrays.asList(ASSIGN_POOLS, CREATE_POOL_TYPE, AUTO_ASSIGN_POOLS));

    // Each marker pattern requires the exact words between "<!--" and "-->", with any amount of
    // whitespace, including none, between words. The list of shorts passed second is the same
    // eleven-element list for every marker except the destination pool marker.
    ALIQUOT_DESTINATION_SAMPLE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
                                                 Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                 new String[]{"<!-- ALIQUOT DESTINATION SAMPLE ID -->"});

    // This is the only marker built with a one-element list instead of the shared eleven-element
    // list, so it is accepted in fewer contexts than the others.
    ALIQUOT_DESTINATION_POOL = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*POOL\\s*-->.*", Pattern.DOTALL),
                                            Arrays.asList((short) 6),
                                            new String[]{"<!-- ALIQUOT DESTINATION POOL -->"});

    // An optional suffix adds a scale factor: group 1 captures "*" or "/", group 2 the number, as
    // in "<!-- ALIQUOT STARTING CONCENTRATION * 2 -->" giving "*" and "2", or "/ 0.5 -->" giving
    // "/" and "0.5". The number must contain a nonzero digit, so "/ 0" or "* 0.0" makes the whole
    // marker fail to match rather than match without a factor. Without a suffix both groups are
    // absent.
    ALIQUOT_STARTING_CONCENTRATION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*CONCENTRATION\\s*(?:(\\*|/)\\s*((?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*))\\s*)?-->.*", Pattern.DOTALL),
                                                  Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                  new String[]{"<!-- ALIQUOT STARTING CONCENTRATION -->"});

    // A plain marker with no captured groups; extra words before "-->" make it fail to match.
    ALIQUOT_STARTING_VOLUME = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
                                           Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                           new String[]{"<!-- ALIQUOT STARTING VOLUME -->"});

    // A plain marker; like the others it must keep the exact word order, so "STARTING MASS"
    // matches but "MASS STARTING" does not.
    ALIQUOT_STARTING_MASS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*MASS\\s*-->.*", Pattern.DOTALL),
                                         Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                         new String[]{"<!-- ALIQUOT STARTING MASS -->"});


    // Source mass and source volume markers differ only in one word, so each pattern still matches
    // only its own text and the two never overlap.
    ALIQUOT_SOURCE_MASS_TO_USE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MASS\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
                                              Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                              new String[]{"<!-- ALIQUOT SOURCE MASS TO USE -->"});

    ALIQUOT_SOURCE_VOLUME_TO_USE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
                                                Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                new String[]{"<!-- ALIQUOT SOURCE VOLUME TO USE -->"});

    // Diluent volume marker, spelled "DILUTANT" in the pattern; the text must use that spelling to
    // match.
    ALIQUOT_DILUTANT_VOLUME_TO_USE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DILUTANT\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
                                                  Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                  new String[]{"<!-- ALIQUOT DILUTANT VOLUME TO USE -->"});

    // Target concentration has no factor suffix, unlike the starting concentration marker, so "*
    // 2" after it makes the marker fail to match.
    ALIQUOT_TARGET_CONCENTRATION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*CONCENTRATION\\s*-->.*", Pattern.DOTALL),
                                                Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                new String[]{"<!-- ALIQUOT TARGET CONCENTRATION -->"});

    ALIQUOT_TARGET_MASS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*MASS\\s*-->.*", Pattern.DOTALL),
                                       Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                       new String[]{"<!-- ALIQUOT TARGET MASS -->"});

    ALIQUOT_TARGET_VOLUME = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
                                         Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                         new String[]{"<!-- ALIQUOT TARGET VOLUME -->"});

    // Marker that turns on pool editing; it takes no captured value, so only its presence is
    // recorded by the match.
    ALIQUOT_ENABLE_POOL_EDIT = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*ENABLE\\s*POOL\\s*EDIT\\s*-->.*", Pattern.DOTALL),
                                            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                            new String[]{"<!-- ALIQUOT ENABLE POOL EDIT -->"});


    // The INDEX markers carry no "ALIQUOT" prefix, unlike every other marker in this block, so
    // "<!-- ALIQUOT INDEX ID -->" does not match.
    INDEX_ID = new FieldTag(Pattern.compile(".*<!--\\s*INDEX\\s*ID\\s*-->.*", Pattern.DOTALL),
                            Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                new String[]{"<!-- INDEX ID -->"});

    INDEX_TAG = new FieldTag(Pattern.compile(".*<!--\\s*INDEX\\s*TAG\\s*-->.*", Pattern.DOTALL),
                             Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                             new String[]{"<!-- INDEX TAG -->"});


    // Replicate-count marker; the pattern captures no number itself, so any count comes from
    // elsewhere than the marker text.
    ALIQUOT_NUMBER_OF_REPLICATES = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*NUMBER\\s*OF\\s*REPLICATES\\s*-->.*", Pattern.DOTALL),
                                                Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                new String[]{"<!-- ALIQUOT NUMBER OF REPLICATES -->"});

    ALIQUOT_SOURCE_PLATE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
                                           Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                           new String[]{"<!-- ALIQUOT SOURCE PLATE ID -->"});

    ALIQUOT_SOURCE_WELL_POSITION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
                                                Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                new String[]{"<!-- ALIQUOT SOURCE WELL POSITION -->"});

    ALIQUOT_SOURCE_WELL_ROW = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
                                           Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                           new String[]{"<!-- ALIQUOT SOURCE WELL ROW -->"});

    ALIQUOT_SOURCE_WELL_COLUMN = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
                                              Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                              new String[]{"<!-- ALIQUOT SOURCE WELL COLUMN -->"});

    // The "(DESTINATION|)" group makes the word optional, so the shorter "<!-- ALIQUOT PLATE ID
    // -->" also matches this destination marker; group 1 is "DESTINATION" only when the long form
    // is used.
    ALIQUOT_DESTINATION_PLATE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*(DESTINATION|)\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
                                                Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                new String[]{"<!-- ALIQUOT DESTINATION PLATE ID -->"});

    ALIQUOT_DESTINATION_WELL_POSITION = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
                                                     Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                     new String[]{"<!-- ALIQUOT DESTINATION WELL POSITION -->"});

    ALIQUOT_DESTINATION_WELL_ROW = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
                                                Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                new String[]{"<!-- ALIQUOT DESTINATION WELL ROW -->"});

    ALIQUOT_DESTINATION_WELL_COLUMN = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
                                                   Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                   new String[]{"<!-- ALIQUOT DESTINATION WELL COLUMN -->"});

    ALIQUOT_SOURCE_MATRIX_RACK_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
                                                 Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                 new String[]{"<!-- ALIQUOT SOURCE MATRIX RACK ID -->"});

    ALIQUOT_DESTINATION_MATRIX_RACK_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
                                                      Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                      new String[]{"<!-- ALIQUOT DESTINATION MATRIX RACK ID -->"});

    // The optional "MAPPED TO n" clause captures the digits in group 1. Both "MAPPED TO 3-->" and
    // "MAPPED TO 3 -->" match.
    ALIQUOT_DESTINATION_TUBE_BARCODE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*TUBE\\s*BARCODE\\s*(?:MAPPED\\s*TO\\s*(\\d+)\\s*)?-->.*", Pattern.DOTALL),
                                                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                    new String[]{"<!-- ALIQUOT DESTINATION TUBE BARCODE -->"});

    // Marker for the original sample identifier; it is separate from the destination sample ID
    // marker and matches only text containing "ORIGINAL".
    ALIQUOT_ORIGINAL_SAMPLE_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*ORIGINAL\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
                                              Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                              new String[]{"<!-- ALIQUOT ORIGINAL SAMPLE ID -->"});

    // Units marker for concentration; it needs "CONCENTRATION UNITS" in that order, so it does not
    // collide with the starting or target concentration markers, which end in "CONCENTRATION"
    // followed by "-->" or a factor.
    ALIQUOT_CONCENTRATION_UNITS = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONCENTRATION\\s*UNITS\\s*-->.*", Pattern.DOTALL),
                                               Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                               new String[]{"<!-- ALIQUOT CONCENTRATION UNITS -->"});

    // Existing-record markers for plates and matrix racks; the rack pattern needs "MATRIX RACK"
    // between "EXISTING" and "RECORD", so the plate pattern never matches rack text.
    ALIQUOT_EXISTING_PLATE_RECORD_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
                                                    Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                    new String[]{"<!-- ALIQUOT EXISTING PLATE RECORD ID -->"});

    ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*MATRIX\\s*RACK\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
                                                          Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                                          new String[]{"<!-- ALIQUOT EXISTING MATRIX RACK RECORD ID -->"});

    // Marker for creating a new control; it is independent of the control type marker below, and
    // each matches only its own wording.
    ALIQUOT_NEW_CONTROL = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*NEW\\s*CONTROL\\s*-->.*", Pattern.DOTALL),
                                       Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                       new String[]{"<!-- ALIQUOT NEW CONTROL -->"});

    ALIQUOT_CONTROL_TYPE = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONTROL\\s*TYPE\\s*-->.*", Pattern.DOTALL),
                                        Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                        new String[]{"<!-- ALIQUOT CONTROL TYPE -->"});

    // Last marker built in the block; after this line every static field is assigned, so
    // getTaskOptions and getFieldTags can return complete lists.
    ALIQUOT_SKIP_SETUP = new FieldTag(Pattern.compile(".*<!--\\s*ALIQUOT\\s*SKIP\\s*SETUP\\s*-->.*", Pattern.DOTALL),
                                      Arrays.asList((short) 4, (short) 0, (short) 5, (short) 1, (short) 10, (short) 13, (short) 6, (short) 3, (short) 8, (short) 7, (short) 9),
                                      new String[]{"<!-- ALIQUOT SKIP SETUP -->"});
  }
}
