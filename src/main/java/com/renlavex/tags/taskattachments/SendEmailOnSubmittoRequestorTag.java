/*
 * Declares a tag with one task option, the literal SEND EMAIL ON SUBMIT TO REQUESTOR key tied to
 * one plugin class. A static block attaches an INCLUDE RESULTS tag value to that key once both
 * fields have been assigned at class load.
 */
package com.renlavex.tags.taskattachments;

import com.renlavex.plugin.workflows.attach.SendEmailToRequesterOnSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SendEmailOnSubmittoRequestorTag extends AbstractTag {

	/**
	 * Constructor for SendEmailOnSubmittoRequestorTag
	 */
	public SendEmailOnSubmittoRequestorTag() {
		super();
	}

	/**
	 * The name of the command
	 */
	public String getTagName() {
		return "Send Email On Submit to Requestor";	}

	/**
	 * The description of the command
	 */
	public String getWorkflowBuilderHelpText() {
		return "This task option supports tag value INCLUDE RESULTS [DataTypeName_Comma_List]. If specified, all attachments of these types will be attached.      "
			+ "If the datatype is an attachment, the file will be attached directly. "
			+ "Otherwise, a CSV file will be generated for each data type.";
	}

	/**
	 * The category of the command
	 */
	public String getCategory() {
		return "Task Attachments";
	}

	/**
	 * The name of the plugins associated with this command
	 */
	public List<String> getPluginNames() {
		return Arrays.asList(SendEmailToRequesterOnSubmit.class.getCanonicalName());
	}

	public String getTagDocumentation() {
		try {
			// Any exception while reading the help page yields the placeholder markup instead of
			// propagating.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/taskattachments/doc/SendEmailOnSubmittoRequestorTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(SEND_EMAIL_ON_SUBMIT_TO_REQUESTOR);
	}

	/**
	 * A literal pattern with single spaces and no flags, so spacing and case must match exactly;
	 * it has no capture groups.
	 */
	public final static TaskKey SEND_EMAIL_ON_SUBMIT_TO_REQUESTOR = new TaskKey(
			// Regex:
			Pattern.compile("SEND EMAIL ON SUBMIT TO REQUESTOR"),

			// Example Values:
			new String[]{"SEND EMAIL ON SUBMIT TO REQUESTOR"});

	/**
	 * Group 1 is everything after 'INCLUDE RESULTS ', e.g. 'A,B' from 'INCLUDE RESULTS A,B'.
	 * Without DOTALL the dot stops at the first line break, and the comma list is not split here.
	 */
	public final static TagValue INCLUDE_RESULTS = new TagValue(
			// Regex:
			Pattern.compile("INCLUDE RESULTS (.*)"),

			// Example Values:
			new String[]{"INCLUDE RESULTS ATTACHMENT_TYPE_1,ATTACHMENT_TYPE_2,...", "INCLUDE RESULTS ATTACHMENT_TYPE_1"});

	static {
		// Runs after both static fields above are assigned, so neither reference is null here.
		SEND_EMAIL_ON_SUBMIT_TO_REQUESTOR.addTagValues(Arrays.asList(INCLUDE_RESULTS));
	}

}
