package com.renlavex.plugin.setfields;

import com.renlavex.api.plugin.DefaultServerPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum TagExecutionOrder {
	ENTRY_FIRST("ENTRY", "FIRST"),
	ENTRY_EARLY("ENTRY", "EARLY"),
	ENTRY_MIDDLE("ENTRY", "MIDDLE"),
	ENTRY_LATE("ENTRY", "LATE"),
	ENTRY_LAST("ENTRY", "LAST"),
	SUBMIT_FIRST("SUBMIT", "FIRST"),
	SUBMIT_EARLY("SUBMIT", "EARLY"),
	SUBMIT_MIDDLE("SUBMIT", "MIDDLE"),
	SUBMIT_LATE("SUBMIT", "LATE"),
	SUBMIT_LAST("SUBMIT", "LAST");

	/**
	 * The leading ".*" is greedy, so text before the trigger word is allowed; the order word can
	 * be absent, which leaves group 2 null.
	 */
	public static final Pattern TAG_PATTERN = Pattern.compile(".*(?:ON)?\\s*"+
			"(?:TASK)?\\s*"+
			"((?:ENTRY)|(?:SUBMIT))"+
			"\\s*:?\\s*"+
			"((?:FIRST)|(?:EARLY)|(?:MIDDLE)|(?:LATE)|(?:LAST))?.*");

	private String invocation;
	private String order;


	private TagExecutionOrder(String invocation, String order) {
		this.invocation = invocation;
		this.order = order;
	}

	/**
	 * Check to see if a tag 'matches' a certain trigger condition, where trigger conditions are "ENTRY | SUBMIT [FIRST | EARLY | MIDDLE | LATE | LAST]".
	 * <br>The 'order' term is optional, and if not present is treated as 'MIDDLE'.
	 * <br>
	 * <br>Examples
	 * <br>
	 * <br>With Colon:
	 * <br> ON ENTRY: LAST
	 * <br> ENTRY: LAST	
	 * <br>
	 * <br> Without Colon:
	 * <br> ON ENTRY LAST	
	 * <br> ENTRY LAST
	 * @param tagValue  May be null. If not containing 'ENTRY' or 'SUBMIT', [tagValue] is treated as for 'SUBMIT MIDDLE'.
	 * <br>If specifying both entry/submit and execution order, [tagValue] is in the form "[ON] ENTRY|SUBMIT [LAST|MIDDLE...]"
	 * <br>where the word 'ON' is optional.
	 * @return true if the plugin and tag matches the [order]
	 */
	public boolean tagMatches(String tagValue) {
		// A blank tag matches no plugin. The javadoc's null-means-submit-middle rule applies only
		// to non-blank text that lacks ENTRY or SUBMIT.
		if (StringUtils.isBlank(tagValue))
			return false;
		
		Matcher matcher = TAG_PATTERN.matcher(tagValue);
		
		// Text without ENTRY or SUBMIT is handled only by the submit middle plugin.
		if (!matcher.matches())
			return this.equals(SUBMIT_MIDDLE);

		// The pattern has no case-insensitive flag, so only uppercase trigger words reach this
		// comparison.
		if (!invocation.equalsIgnoreCase(matcher.group(1)))
			return false;
		
		String tagOrder = StringUtils.isBlank(matcher.group(2)) ? "MIDDLE" : matcher.group(2);
		return order.equalsIgnoreCase(tagOrder);
	}

	
	/**
	 * Gets the plugin's invocation (ENTRY/SUBMIT) + order (FIRST/EARLY/MIDDLE/LATE/LAST).
	 * <br>If the plugin order is not one of the known orders, returns null.
	 * @param plugin
	 * @return the matching execution order, or null
	 */
	public static TagExecutionOrder getExecutionOrder(DefaultServerPlugin plugin) {
		boolean isOnSubmit = plugin.isTaskSubmit();
		
		// These numbers must stay in step with the PluginOrder values the subclasses set. A null
		// result here would make shouldRun throw.
		switch (plugin.getOrder()) {
		case 5:
			return isOnSubmit ? SUBMIT_FIRST : ENTRY_FIRST;
		
		case 30:
			return isOnSubmit ? SUBMIT_EARLY : ENTRY_EARLY;
			
		case 50:
			return isOnSubmit ? SUBMIT_MIDDLE : ENTRY_MIDDLE;
		
		case 80:
			return isOnSubmit ? SUBMIT_LATE : ENTRY_LATE;
			
		case 100:
			return isOnSubmit ? SUBMIT_LAST : ENTRY_LAST;
		
		default:
			return null;
		}
	}
	
}
