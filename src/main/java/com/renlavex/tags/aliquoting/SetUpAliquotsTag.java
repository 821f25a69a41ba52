/*
 * Declares the Set Up Aliquots workflow tag: its name, help text, category, documentation page and
 * the plugin class it runs, plus one task key, a list of field tags and a set of tag values. Each
 * field tag pairs a regular expression for an HTML comment marker with a list of short values and
 * example marker text. Each tag value pairs a regex with example text. The static fields are built
 * in declaration order when the class loads. The static block at the end then registers the
 * allowed task set and type, and the tag values, on the task key.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.SetUpAliquotsEntry;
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

public class SetUpAliquotsTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Set Up Aliquots";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Compute and define aliquot values during the entry into a task that is expected to perform sample aliquot creation.";
	}

	@Override
	public String getCategory() {
		return "Aliquoting";
	}

	@Override
	public List<String> getPluginNames() {
		// Uses the canonical name of the entry class, so moving or renaming that class keeps this
		// string in step at compile time.
		return Arrays.asList(SetUpAliquotsEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// The page is looked up on the classpath with this class on every call. Any exception,
			// such as a missing resource or a failed read, is caught, so the method returns the
			// fallback markup below and never throws.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(),
					"com/renlavex/tags/aliquoting/doc/SetUpAliquotsTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		// Only the single task key is offered. Its regex has no surrounding .* and uses single
		// literal spaces, unlike the field-tag markers, so 'SET  UP ALIQUOTS' with a doubled space
		// does not match it.
		return Arrays.asList(SET_UP_ALIQUOTS);
	}

	@Override
	public List<FieldTag> getFieldTags() {
		// Only tags listed here are returned, so a new FieldTag constant must also be added to
		// this list. Each marker regex below is case-sensitive and wrapped in .* with DOTALL, so
		// the marker may sit anywhere in multi-line text. Where \s* sits between words they may be
		// spaced or run together, e.g. '<!--ALIQUOTDESTINATIONSAMPLEID-->' matches the sample ID
		// tag.
		return Arrays.asList(ALIQUOT_DESTINATION_SAMPLE_ID, ALIQUOT_DESTINATION_POOL, ALIQUOT_STARTING_CONCENTRATION,
				ALIQUOT_STARTING_VOLUME, ALIQUOT_STARTING_MASS, ALIQUOT_SOURCE_MASS_TO_USE, ALIQUOT_SOURCE_VOLUME_TO_USE,
				ALIQUOT_DILUTANT_VOLUME_TO_USE, ALIQUOT_TARGET_CONCENTRATION, ALIQUOT_TARGET_MASS, ALIQUOT_TARGET_VOLUME,
				ALIQUOT_ENABLE_POOL_EDIT, INDEX_ID, INDEX_TAG, ALIQUOT_NUMBER_OF_REPLICATES, ALIQUOT_SOURCE_PLATE_ID,
				ALIQUOT_SOURCE_WELL_POSITION, ALIQUOT_SOURCE_WELL_ROW, ALIQUOT_SOURCE_WELL_COLUMN,
				ALIQUOT_DESTINATION_PLATE_ID, ALIQUOT_DESTINATION_WELL_POSITION, ALIQUOT_DESTINATION_WELL_ROW,
				ALIQUOT_DESTINATION_WELL_COLUMN, ALIQUOT_SOURCE_MATRIX_RACK_ID, ALIQUOT_DESTINATION_MATRIX_RACK_ID,
				ALIQUOT_DESTINATION_TUBE_BARCODE, ALIQUOT_ORIGINAL_SAMPLE_ID, ALIQUOT_CONCENTRATION_UNITS,
				ALIQUOT_EXISTING_PLATE_RECORD_ID, ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID, ALIQUOT_NEW_CONTROL,
				ALIQUOT_CONTROL_TYPE, ALIQUOT_SKIP_SETUP, ALERT_LIST_ON_ALIQUOT_WARNING,
				ALIQUOT_DESTINATION_PLATE_ROWS, ALIQUOT_DESTINATION_PLATE_COLUMNS);
	}

	// ==============================================================================================
	// Task Names And Keys
	// ==============================================================================================
	static final public TaskKey SET_UP_ALIQUOTS = new TaskKey(Pattern.compile("SET UP ALIQUOTS", Pattern.DOTALL),
			"SET UP ALIQUOTS");

	// ==============================================================================================
	// Field Tag Definitions
	// ==============================================================================================

	static final public FieldTag ALIQUOT_DESTINATION_SAMPLE_ID = new FieldTag(Pattern.compile(
			".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION SAMPLE ID -->");

	/**
	 * Its list holds one value, while most tags in this class share the same eleven-value list;
	 * the values go to FieldTag exactly as written.
	 */
	static final public FieldTag ALIQUOT_DESTINATION_POOL = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*POOL\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 6), "<!-- ALIQUOT DESTINATION POOL -->");

	// Optionally followed by "* factor" or "/ factor"
	static final public FieldTag ALIQUOT_STARTING_CONCENTRATION = new FieldTag(
			Pattern.compile(
					".*<!--\\s*ALIQUOT\\s*STARTING\\s*CONCENTRATION\\s*" + "(?:(\\*|/)\\s*(" + "(?:[1-9]\\d*\\.\\d+)|(?:\\d*\\.?\\d*[1-9]\\d*)" +
					")\\s*)?" + "-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT STARTING CONCENTRATION -->");

	/**
	 * The starting concentration tag above captures its optional suffix in two groups: the
	 * operator as group 1 and the factor as group 2. For example, '* 2.5' gives '*' and '2.5', '/
	 * 0.5' gives '/' and '0.5', and '* 10.0' gives '*' and '10.0'. The factor must contain a
	 * nonzero digit, so with '* 0' or '/ 0.0' that whole marker fails to match.
	 */
	static final public FieldTag ALIQUOT_STARTING_VOLUME = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT STARTING VOLUME -->");

	static final public FieldTag ALIQUOT_STARTING_MASS = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*STARTING\\s*MASS\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT STARTING MASS -->");

	static final public FieldTag ALIQUOT_SOURCE_MASS_TO_USE = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MASS\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE MASS TO USE -->");

	static final public FieldTag ALIQUOT_SOURCE_VOLUME_TO_USE = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE VOLUME TO USE -->");

	static final public FieldTag ALIQUOT_DILUTANT_VOLUME_TO_USE = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*DILUTANT\\s*VOLUME\\s*TO\\s*USE\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DILUTANT VOLUME TO USE -->");

	/**
	 * This marker takes no factor suffix, unlike the starting concentration tag, so '<!-- ALIQUOT
	 * TARGET CONCENTRATION * 2 -->' does not match it.
	 */
	static final public FieldTag ALIQUOT_TARGET_CONCENTRATION = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*CONCENTRATION\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT TARGET CONCENTRATION -->");

	static final public FieldTag ALIQUOT_TARGET_MASS = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*MASS\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT TARGET MASS -->");

	static final public FieldTag ALIQUOT_TARGET_VOLUME = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*TARGET\\s*VOLUME\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT TARGET VOLUME -->");

	static final public FieldTag ALIQUOT_ENABLE_POOL_EDIT = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*ENABLE\\s*POOL\\s*EDIT\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT ENABLE POOL EDIT -->");

	/**
	 * This marker and INDEX TAG below have no ALIQUOT prefix, so a bare '<!-- INDEX ID -->'
	 * matches.
	 */
	static final public FieldTag INDEX_ID = new FieldTag(Pattern.compile(".*<!--\\s*INDEX\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- INDEX ID -->");

	static final public FieldTag INDEX_TAG = new FieldTag(Pattern.compile(".*<!--\\s*INDEX\\s*TAG\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- INDEX TAG -->");

	static final public FieldTag ALIQUOT_NUMBER_OF_REPLICATES = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*NUMBER\\s*OF\\s*REPLICATES\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT NUMBER OF REPLICATES -->");

	static final public FieldTag ALIQUOT_SOURCE_PLATE_ID = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE PLATE ID -->");

	/**
	 * Position, row and column are separate markers with no capture groups, so the marker text
	 * itself carries no well value; the destination side repeats this trio below.
	 */
	static final public FieldTag ALIQUOT_SOURCE_WELL_POSITION = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE WELL POSITION -->");

	static final public FieldTag ALIQUOT_SOURCE_WELL_ROW = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE WELL ROW -->");

	static final public FieldTag ALIQUOT_SOURCE_WELL_COLUMN = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE WELL COLUMN -->");

	/**
	 * The empty alternative in (DESTINATION|) makes the middle word optional. '<!-- ALIQUOT PLATE
	 * ID -->' matches with group 1 empty, and the full form gives group 1 'DESTINATION'. 'ALIQUOT
	 * SOURCE PLATE ID' and 'ALIQUOT EXISTING PLATE RECORD ID' do not match, since another word
	 * sits between ALIQUOT and PLATE.
	 */
	static final public FieldTag ALIQUOT_DESTINATION_PLATE_ID = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*(DESTINATION|)\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION PLATE ID -->");

	static final public FieldTag ALIQUOT_DESTINATION_WELL_POSITION = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*POSITION\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION WELL POSITION -->");

	static final public FieldTag ALIQUOT_DESTINATION_WELL_ROW = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*ROW\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION WELL ROW -->");

	static final public FieldTag ALIQUOT_DESTINATION_WELL_COLUMN = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*WELL\\s*COLUMN\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION WELL COLUMN -->");

	/**
	 * The source and destination rack markers differ by one word. Neither matches the EXISTING
	 * MATRIX RACK RECORD ID marker, whose extra words sit between ALIQUOT and MATRIX and after
	 * RACK.
	 */
	static final public FieldTag ALIQUOT_SOURCE_MATRIX_RACK_ID = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SOURCE\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SOURCE MATRIX RACK ID -->");

	static final public FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION MATRIX RACK ID -->");

	/**
	 * The optional "MAPPED TO n" suffix captures n as group 1, e.g. "<!-- ALIQUOT DESTINATION TUBE
	 * BARCODE MAPPED TO 3-->" gives "3", and so does "MAPPED TO 3 -->". The plain form still
	 * matches, with group 1 left null.
	 */
	static final public FieldTag ALIQUOT_DESTINATION_TUBE_BARCODE = new FieldTag(
			Pattern.compile(
					".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*TUBE\\s*BARCODE" + "\\s*"
							+ "(?:MAPPED\\s*TO\\s*(\\d+)\\s*)?" + "-->.*",
					Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT DESTINATION TUBE BARCODE -->");

	/**
	 * In the tube barcode marker above, 'MAPPED TO' with no digits leaves text before '-->' that
	 * the pattern cannot accept, so that whole marker then fails to match.
	 */
	static final public FieldTag ALIQUOT_ORIGINAL_SAMPLE_ID = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*ORIGINAL\\s*SAMPLE\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT ORIGINAL SAMPLE ID -->");

	static final public FieldTag ALIQUOT_CONCENTRATION_UNITS = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONCENTRATION\\s*UNITS\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT CONCENTRATION UNITS -->");

	static final public FieldTag ALIQUOT_EXISTING_PLATE_RECORD_ID = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*EXISTING\\s*PLATE\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT EXISTING PLATE RECORD ID -->");

	static final public FieldTag ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID = new FieldTag(
			Pattern.compile(
					".*<!--\\s*ALIQUOT\\s*EXISTING\\s*MATRIX\\s*RACK\\s*RECORD\\s*ID\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT EXISTING MATRIX RACK RECORD ID -->");

	static final public FieldTag ALIQUOT_NEW_CONTROL = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*NEW\\s*CONTROL\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT NEW CONTROL -->");

	static final public FieldTag ALIQUOT_CONTROL_TYPE = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*CONTROL\\s*TYPE\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT CONTROL TYPE -->");

	static final public FieldTag ALIQUOT_SKIP_SETUP = new FieldTag(
			Pattern.compile(".*<!--\\s*ALIQUOT\\s*SKIP\\s*SETUP\\s*-->.*", Pattern.DOTALL),
			Arrays.asList((short) 4, (short) 0, (short) 5,
					(short) 1, (short) 10, (short) 13,
					(short) 6, (short) 3, (short) 8,
					(short) 7, (short) 9),
			"<!-- ALIQUOT SKIP SETUP -->");

	/**
	 * Group 1 captures USER or GROUP, and the BY clause is required, so a marker ending at WARNING
	 * does not match. Both accepted forms are listed as example texts, and the value list has one
	 * entry.
	 */
	static final public FieldTag ALERT_LIST_ON_ALIQUOT_WARNING = new FieldTag(
			Pattern.compile(
					".*<!--\\s*ALERT\\s*LIST\\s*ON\\s*ALIQUOT\\s*WARNING\\s*BY\\s*" + "(USER|GROUP)" + "\\s*-->.*",
					Pattern.DOTALL),
			Arrays.asList((short) 10), "<!-- ALERT LIST ON ALIQUOT WARNING BY USER -->",
			"<!-- ALERT LIST ON ALIQUOT WARNING BY GROUP -->");

	/**
	 * Here and in the columns tag, \s+ sits between the words, so they must be separated by
	 * whitespace: 'ALIQUOTDESTINATIONPLATEROWS' fails. The missing space after '<!--' in the
	 * example text is still allowed by \s*.
	 */
	static final public FieldTag ALIQUOT_DESTINATION_PLATE_ROWS =
			new FieldTag(
					Pattern.compile(".*<!--\\s*ALIQUOT\\s+DESTINATION\\s+PLATE\\s+" + "ROWS\\s*-->.*",
							Pattern.DOTALL), Arrays.asList((short) 4),
					"<!--ALIQUOT DESTINATION PLATE ROWS-->");

	/**
	 * Same shape as the rows tag, differing only in the last word; both keep a single-value list.
	 */
	static final public FieldTag ALIQUOT_DESTINATION_PLATE_COLUMNS =
			new FieldTag(
					Pattern.compile(".*<!--\\s*ALIQUOT\\s+DESTINATION\\s+PLATE\\s+" + "COLUMNS\\s*-->.*",
							Pattern.DOTALL), Arrays.asList((short) 4),
					"<!--ALIQUOT DESTINATION PLATE COLUMNS-->");

    // ==============================================================================================
    // Tag Value Definitions
    // ==============================================================================================

	static final public TagValue TASK_NAME_FOR_FIELDS =
			new TagValue(
					Pattern.compile("(.+)", Pattern.DOTALL), "{someTaskName}");

	/**
	 * Matches any text containing the phrase with single spaces; there is no capture group, so
	 * nothing beyond the phrase is extracted.
	 */
	static final public TagValue RECALCULATE_FORMULAS =
			new TagValue(
					Pattern.compile(".*RECALCULATE FORMULAS.*", Pattern.DOTALL),
					"RECALCULATE FORMULAS");

	/**
	 * The lazy group stops at the first ')' it can. 'TASK NAME TO GET FIELDS FROM (Prep) X' gives
	 * 'Prep', and '(Prep (A))' gives 'Prep (A'. 'FROM ()' alone does not match, because .+? needs
	 * at least one character before a closing parenthesis.
	 */
	static final public TagValue TASK_NAME_TO_GET_FIELDS_FROM =
			new TagValue(
					Pattern.compile(".*TASK NAME TO GET FIELDS FROM \\((.+?)\\).*", Pattern.DOTALL),
					"TASK NAME TO GET FIELDS FROM (SomeTaskName)");

	/**
	 * The phrase is literal with single spaces and no \s*, so the spacing must be exact for it to
	 * match.
	 */
	static final public TagValue ALERT_USERS_ON_ALIQUOT_WARNINGS =
			new TagValue(
					Pattern.compile(".*SEND EMAIL ALERT ON ALIQUOT WARNING.*", Pattern.DOTALL),
					"SEND EMAIL ALERT ON ALIQUOT WARNING");

	/**
	 * NAME and S are each optional, so DATA TYPE, DATA TYPES, DATA TYPE NAME and DATA TYPE NAMES
	 * all match, with or without spaces. Group 1 is the bracket contents without the brackets,
	 * e.g. '[Sample, PlateWell]' gives 'Sample, PlateWell'. Empty brackets, or a bracket inside
	 * them, do not match.
	 */
	static final public TagValue DATA_TYPE_NAME =
			new TagValue(
					Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*" + "\\[([^\\[\\]]+)\\].*",
							Pattern.DOTALL), "DATA TYPE [{Data Type Name}]", "DATA TYPE [Sample]",
					"DATA TYPE [Sample, PlateWell]");

    // ==============================================================================================
    // Register Task Types And Tag Values
    // ==============================================================================================

    static {

        // Static fields and this block run in textual order, so the block must stay after the
        // constants it uses. Only the ALIQUOT task set with the DATA_COLLECTION task type is
        // registered as valid.
        SET_UP_ALIQUOTS.addValidWfBldrTaskType(
            TaskSetType.ALIQUOT,
            EnumSet.of(
                TaskType.DATA_COLLECTION
            )
        );


        // The explicit type argument sets the list's element type to the commons TagValue
        // interface, so each constant here, declared with the imported TagValue class, must be
        // assignable to it. TASK_NAME_FOR_FIELDS matches any non-empty text and captures all of it
        // as group 1.
        SET_UP_ALIQUOTS.addTagValues(
            Arrays.<com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue>asList(
                TASK_NAME_TO_GET_FIELDS_FROM, RECALCULATE_FORMULAS,
                ALERT_USERS_ON_ALIQUOT_WARNINGS, TASK_NAME_FOR_FIELDS,
                DATA_TYPE_NAME
            )
        );

    }
}
