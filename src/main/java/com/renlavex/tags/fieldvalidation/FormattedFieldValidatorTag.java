/*
 * Registers a Field Validation tag that ties one regex-bearing HTML-comment field tag to the
 * ValidateFieldOnSave plugin; every getter returns a fixed value, and the documentation is read
 * from a bundled HTML resource on each call.
 */
package com.renlavex.tags.fieldvalidation;

import com.renlavex.plugin.ValidateFieldOnSave;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FormattedFieldValidatorTag extends AbstractTag {

	@Override
	public String getTagName () {
		return "Formatted Field Validator";
	}
	
	@Override
	public String getWorkflowBuilderHelpText () {
		return "Validate Field Format with Regex";
	}
	
	@Override
	public String getCategory () {
		return "Field Validation";
	}
	
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(
			 
			ValidateFieldOnSave.class.getCanonicalName()
			 
			);
	}

	@Override
	public String getTagDocumentation () {
		try {
			// Any failure while finding or reading the resource, including a missing file, is
			// caught, so the builder gets a placeholder instead of an exception.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/fieldvalidation/doc/FormattedFieldValidatorTag.html"));
		} catch(Exception ex) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<FieldTag> getFieldTags () {
		// VALIDATE_FIELD_FORMAT lazily captures up to the first " -->": for "<!-- VALIDATE FIELD
		// FORMAT \d{4} -->" group 1 is "\d{4}", so a format that itself contains " -->" is cut
		// short there.
		return Arrays.asList(VALIDATE_FIELD_FORMAT);
	}
	
	// Field Tags
	public static final FieldTag VALIDATE_FIELD_FORMAT = new FieldTag(
		Pattern.compile("<!-- VALIDATE FIELD FORMAT (.*?) -->(?:.* -->)?", Pattern.DOTALL),
		Arrays.asList(
			(short)4, 
			(short)0, 
			(short)5, 
			(short)1, 
			(short)10, 
			(short)13, 
			(short)6, 
			(short)3, 
			(short)8, 
			(short)7, 
			(short)9
		),
		new String[] {
			"<!-- VALIDATE FIELD FORMAT format -->"
		}
	)
	;

}
