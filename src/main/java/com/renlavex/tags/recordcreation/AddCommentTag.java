/*
 * Declares the Add Comment workflow tag. It gives its name, help text, category, three plugin
 * class names and bundled documentation. It also exposes one task option key and one field tag.
 * Static blocks limit the key to data collection and plugin tasks and attach two value markers.
 * One marker reads a data type list; the other pairs a column name with a record field name. Both
 * markers and the field tag match with DOTALL, so the text around them may span several lines.
 */
package com.renlavex.tags.recordcreation;

import com.renlavex.plugin.workflows.addcomment.AddCommentTaskButton;
import com.renlavex.plugin.workflows.addcomment.AddCommentWorkQueueButton;
import com.renlavex.plugin.workflows.addcomment.CommentManagerBase;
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

public class AddCommentTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Add Comment";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag indicates that the current task is to display a button called \\\"Add Comment(s)\\\". Upon clicking on this button, a comment entering form will be displayed. This will in turn create a Comment data record that will be added as a child of the selected record.";
	}

	@Override
	public String getCategory() {
		return "Record Creation";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(AddCommentTaskButton.class.getCanonicalName(), CommentManagerBase.class.getCanonicalName(), AddCommentWorkQueueButton.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/recordcreation/doc/AddCommentTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(ADD_COMMENT);
	}
	
	@Override
	public List<FieldTag> getFieldTags() {
		return Arrays.asList(COMMENT_FIELD_FOR_ADDED_COMMENT);
	}

	/**
	 * Both "\s*" gaps allow zero spaces and the trailing S is optional, so "ADDCOMMENTS" and " ADD
	 * COMMENT " both fit.
	 */
	public static final TaskKey ADD_COMMENT = new TaskKey(Pattern.compile("\\s*ADD\\s*COMMENT(?:S)?\\s*", Pattern.DOTALL), "ADD COMMENT");
	static {
		ADD_COMMENT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
	}

	/**
	 * There are two capture groups, each the bracket contents with no nested brackets, and
	 * COL/COLUMN, ON and FIELD are optional. For "IDENTIFIER [Sample.SampleId] MATCHES
	 * [SampleId]", group 1 is "Sample.SampleId" and group 2 is "SampleId". The later strings fit
	 * the pattern as written.
	 */
	public static final TagValue IDENTIFIER_FIELD = new TagValue(Pattern.compile(".*IDENTIFIER\\s*(?:COL(?:UMN)?)?\\s*\\[([^\\[\\]]+)\\]\\s*MATCHES\\s*(?:ON)?\\s*(?:FIELD)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL), "IDENTIFIER COLUMN [{Column Name in the GIST}] MATCHES ON FIELD [{Field Name on Record}]","IDENTIFIER COLUMN [RecordId] MATCHES ON FIELD [RecordId]","IDENTIFIER COLUMN [Sample.SampleId] MATCHES ON FIELD [SampleId]");
	/**
	 * The single group keeps the bracket text as is, so "DATA TYPE [Sample, PlateWell]" yields
	 * "Sample, PlateWell" with the comma and space intact. NAME and the plural S are optional, so
	 * "DATATYPES [X]" fits too.
	 */
	public static final TagValue DATA_TYPE_NAME = new TagValue(Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL), "DATA TYPE [{Data Type Name}]","DATA TYPE [Sample]","DATA TYPE [Sample, PlateWell]");
	static {
		// This block runs after both value fields are initialised, because static initialisers run
		// in textual order.
		ADD_COMMENT.addTagValues(Arrays.asList(DATA_TYPE_NAME, IDENTIFIER_FIELD));
	}
	
	/**
	 * DOTALL lets the marker sit inside multi-line text.
	 */
	public static final FieldTag COMMENT_FIELD_FOR_ADDED_COMMENT = new FieldTag(Pattern.compile(".*<!--\\s*COMMENT\\s+FIELD\\s+FOR\\s+ADDED\\s+COMMENT\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 6), "<!-- COMMENT FIELD FOR ADDED COMMENT -->");
}
