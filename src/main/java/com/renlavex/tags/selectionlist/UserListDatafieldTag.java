/*
 * Describes a selection-list tag to the workflow builder: a display name, help text, a category,
 * five plugin class names, an HTML help page read from the classpath, and four field-tag patterns.
 * Each FieldTag pairs a DOTALL regex with the short data-type codes it may be set on and example
 * values, and getFieldTags returns all four in a fixed order. The FieldTag fields are built once
 * when the class loads, so every instance shares them.
 */
package com.renlavex.tags.selectionlist;

import com.renlavex.plugin.technician.SetTechnician;
import com.renlavex.plugin.technician.TechnicianList;
import com.renlavex.plugin.userlist.UserGroupList;
import com.renlavex.plugin.userlist.UserList;
import com.renlavex.plugin.userlist.UserListTagHelper;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class UserListDatafieldTag extends AbstractTag{

	/**
	 * Constructor for UserListDatafieldTag
	 */
	public UserListDatafieldTag() {
		super();
	}

	/**
	 * The name of the command
	 */
	public String getTagName() {
		return "User List Datafield";
	}

	/**
	 * The description of the command
	 */
	public String getWorkflowBuilderHelpText() {
		return "\"USER LIST\" tag is a dataField tag for Selection Lists that need to select users from the system."
				+ " This is a regex tag that is designed to cover the use cases of TECHNICIAN and USER LIST while"
				+ " adding features like formatting and retrieving users from the specified groups in the tag.";
	}

	/**
	 * The category of the command
	 */
	public String getCategory() {
		return "Selection List";
	}

	/**
	 * The name of the plugins associated with this command
	 */
	public List<String> getPluginNames() {
		// Names come from class literals rather than typed strings, and Arrays.asList gives a
		// fixed-size list, so callers cannot add or remove entries.
		return Arrays.asList(SetTechnician.class.getCanonicalName(),
			TechnicianList.class.getCanonicalName(),
			UserGroupList.class.getCanonicalName(),
			UserList.class.getCanonicalName(),
			UserListTagHelper.class.getCanonicalName()
			);
	}

	public String getTagDocumentation() {
		try {
			// Any exception while locating or reading the help page, such as a missing resource,
			// is caught and the placeholder markup returned, so no exception escapes this method.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/selectionlist/doc/UserListDatafieldTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	public List<FieldTag> getFieldTags() {
		// In USER_LIST, group 1 holds the text after FROM GROUP or FROM GROUPS and group 2 the
		// text after FORMAT AS, each taken lazily with optional parentheses left outside the
		// group. For '<!-- USER LIST FROM GROUPS (A, B) FORMAT AS (FULLNAME)-->' that gives 'A, B'
		// and 'FULLNAME', and a clause left out leaves its group null.
		return Arrays.asList(USER_LIST, USER_GROUP_LIST, WITNESS, TECHNICIAN);
	}


	/*                                                                      *
	 * ****************************** REGEX ********************************* *
	 *                                                                      */
	public final static FieldTag USER_LIST = new FieldTag(
		// Regex:
	    Pattern.compile(".*<!--\\s*USER LIST\\s*"
	    		+ "(?:(?:FROM GROUPS?)\\s*\\(?(.*?)\\)?)*\\s*"
	    		+ "(?:FORMAT AS\\s*\\(?(.*?)\\)?)*\\s*-->.*", Pattern.DOTALL),

		// Valid DataTypes:
		Arrays.asList((short) 10),

		// ExampleValues:
		new String[] { "<!-- USER LIST -->",
			"<!-- USER LIST FORMAT AS (LASTNAME, FIRSTNAME, GROUPNAME, EMAIL) -->",
			"<!-- USER LIST FROM GROUPS (Sapio Admin, Lab Managers) FORMAT AS (FULLNAME)-->" });

	// Sample Usage: <!-- USER GROUP LIST -->
	public static final FieldTag USER_GROUP_LIST = new FieldTag(
			// Regex:
		    Pattern.compile(".*<!--\\s*USER\\s+GROUP\\s+LIST\\s*-->.*", Pattern.DOTALL),

			// Valid DataTypes:
			Arrays.asList((short) 10),

			// ExampleValues:
			new String[] { "<!-- USER GROUP LIST -->" });

	public final static FieldTag WITNESS = new FieldTag(
			// Regex:
		    Pattern.compile(".*<!--\\s*WITNESS\\s*-->.*", Pattern.DOTALL),

			// Valid DataTypes:
			Arrays.asList((short) 10),

			// ExampleValues:
			new String[] { "<!-- WITNESS -->" });

	/**
	 * Unlike the other three field tags, which allow only code 10, this one is allowed on three
	 * data-type codes.
	 */
	public final static FieldTag TECHNICIAN = new FieldTag(
			// Regex:
		    Pattern.compile(".*<!--\\s*TECHNICIAN\\s*-->.*", Pattern.DOTALL),

			// Valid DataTypes:
			Arrays.asList((short) 10, (short) 13, (short) 6),

			// ExampleValues:
			new String[] { "<!-- TECHNICIAN -->" });
}
