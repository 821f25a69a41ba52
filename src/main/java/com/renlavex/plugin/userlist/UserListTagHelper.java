/*
 * Parses a USER LIST tag: its first regex group is a comma list of group names and its second a
 * comma list of display arguments. These default to no groups and USERNAME only. The exemplar
 * context set in the constructor supplies the server connection and user that getInvalidGroupNames
 * uses. The nested enum maps each display argument to a UserInfo value, and applyFormat joins
 * those values into one display string.
 */
package com.renlavex.plugin.userlist;

import com.renlavex.api.user.UserInfo;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.tags.selectionlist.UserListDatafieldTag;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Useful helper class for {@link UserListDatafieldTag#USER_LIST} and {@link UserListDatafieldTag#WITNESS} tags
 * It's only intended use is simply to help parse the tag into it's different elements
 */
public class UserListTagHelper extends ManagerBase {
	/**
	 * Kept whole so hasWitnessTag can search it later.
	 */
	private String fieldTag;

	// Tag stuff
	private List<String> groups = new ArrayList<>();
	private EnumSet<UserDisplayArgs> formats = EnumSet.of(UserDisplayArgs.USERNAME); // Default

	public UserListTagHelper(ExemplarContext exemplarContext, String tag) throws Throwable {
		// A blank tag is rejected with NullPointerException; a tag without a USER LIST match
		// throws UnsupportedOperationException below.
		if (StringUtils.isBlank(tag))
			throw new NullPointerException("Tag not provided.");
		setExemplarContext(exemplarContext);
		Matcher userListMatcher = UserListDatafieldTag.USER_LIST.getRegex().matcher(tag);
		// find parses only the first USER LIST occurrence in the tag.
		if (!userListMatcher.find())
			throw new UnsupportedOperationException("Failed to match on tag: " + tag);
		this.fieldTag = tag;
		if (StringUtils.isNotBlank(userListMatcher.group(1))) {
			// Splitting on commas with surrounding whitespace turns "A , B" into [A, B];
			// Arrays.asList returns a fixed-size list, so callers cannot add or remove groups.
			this.groups = Arrays.asList(userListMatcher.group(1).split("\\s*,\\s*"));
		}
		if (StringUtils.isNotBlank(userListMatcher.group(2))) {
			// May throw ParseException for an unknown argument.
			this.formats = UserDisplayArgs.parseFormat(userListMatcher.group(2).split("\\s*,\\s*"));
		}
	}

	public List<String> getInvalidGroupNames() throws Throwable {
		if (groups == null)
			return new ArrayList<>();

		// Matching is exact and case-sensitive; each requested name not among the server's group
		// names is returned, duplicates included.
		Set<String> availableGroupNames = new HashSet<>(dataMgmtServer.getUserGroupManager(user).getUserGroupNameList(user));
		List<String> invalidGroupNames = new ArrayList<>(groups);
		invalidGroupNames.removeAll(availableGroupNames);
		return invalidGroupNames;
	}

	public boolean hasWitnessTag() {
		return UserListDatafieldTag.WITNESS.getRegex().matcher(fieldTag).find();
	}

	public String getFieldTag() {
		return fieldTag;
	}

	public List<String> getGroups() {
		return groups;
	}

	public EnumSet<UserDisplayArgs> getFormats() {
		return formats;
	}

	// Each value maps to one or more consecutive tag arguments
	public enum UserDisplayArgs {
		/**
		 * Declared before LASTNAME so parseFormat tries the two-key form first: the arguments
		 * lastname, firstname become this one value.
		 */
		LASTNAME_FIRSTNAME("", "lastname", "firstname"),
		USERNAME("{No Username}", "username"),
		FIRSTNAME("", "firstname"),
		MIDDLENAME("", "middlename"),
		LASTNAME("", "lastname"),
		FULLNAME("", "fullname"),
		GROUPNAME("{No Group}", "groupname"),
		EMAIL("No Email", "email");

		/**
		 * Returned in place of a blank user value; the empty ones make applyFormat skip that
		 * value.
		 */
		String noValMessage;
		String[] key;

		UserDisplayArgs(String noValMessage, String... key) {
			this.noValMessage = noValMessage;
			this.key = key;
		}

		private static String returnStringIfBlank(String main, String blankMessage) {
			if (StringUtils.isBlank(main)) {
				return blankMessage;
			} else {
				return main;
			}
		}

		private String getValue(UserInfo user) {
			switch (this) {
				case LASTNAME_FIRSTNAME:
					// FIRSTNAME and LASTNAME give an empty string for blank names, so last L with
					// a blank first name yields L, and both present yield "L, F".
					if (StringUtils.isBlank(FIRSTNAME.getValue(user)))
						return LASTNAME.getValue(user);
					else if (StringUtils.isBlank(LASTNAME.getValue(user)))
						return FIRSTNAME.getValue(user);
					else
						return LASTNAME.getValue(user) + ", " + FIRSTNAME.getValue(user);
				case USERNAME:
					return returnStringIfBlank(user.getUsername(), noValMessage);
				case FIRSTNAME:
					return returnStringIfBlank(user.getFirstName(), noValMessage);
				case MIDDLENAME:
					return returnStringIfBlank(user.getMiddleName(), noValMessage);
				case LASTNAME:
					return returnStringIfBlank(user.getLastName(), noValMessage);
				case FULLNAME:
					return returnStringIfBlank(user.getFullName(), noValMessage);
				case GROUPNAME:
					// Groups are joined by comma and space; a user with no groups gets {No Group}.
					return returnStringIfBlank(user.getGroupNameList().stream().collect(Collectors.joining(", ")), noValMessage);
				case EMAIL:
					return returnStringIfBlank(user.getEmailAddress(), noValMessage);
			}
			throw new RuntimeException("Unsupported arg: " + toString());
		}

		/**
		 * @param args list of args
		 * @return EnumSet of UserDisplayArgs to apply
		 * @throws ParseException Malformed input/operation
		 */
		public static EnumSet<UserDisplayArgs> parseFormat(String... args) throws ParseException {
			List<UserDisplayArgs> retFormat = new ArrayList<>();
			argLoop:
			for (int i = 0; i < args.length; i++) {
				for (UserDisplayArgs displayArg : values()) {
					// check if key is a match
					if (displayArg.key.length > args.length - i)
						continue;
					boolean match = true;
					for (int key_index = 0; key_index < displayArg.key.length && i + key_index < args.length; key_index++) {
						// Each key part is compared, ignoring case, with the trimmed argument at
						// the same offset.
						if (!displayArg.key[key_index].equalsIgnoreCase(args[i + key_index].trim()))
							match = false;
					}
					if (match) {
						// Moves past the extra key parts; the loop's own increment covers the last
						// one.
						i += displayArg.key.length-1;
						retFormat.add(displayArg);
						continue argLoop;
					}
				}
				throw new ParseException("(USER LIST tag error) Failed to match argument type to: \"" + args[i] + "\""
						+ " arguments are \"" + StringUtils.join(args,',') + "\"", i);
			}

			// EnumSet drops duplicates and orders values by declaration, so "email, username"
			// yields USERNAME then EMAIL; copyOf throws IllegalArgumentException if args is empty.
			return EnumSet.copyOf(retFormat);
		}

		/**
		 * Values are appended in EnumSet order with single spaces between them, GROUPNAME in
		 * brackets and EMAIL in parentheses, e.g. USERNAME, GROUPNAME, EMAIL for user u with one
		 * group G and no email gives "u [G] (No Email)".
		 */
		public static String applyFormat(UserInfo user, EnumSet<UserDisplayArgs> formats) {
			StringBuilder ret = new StringBuilder();

			int i = 0;
			for (UserDisplayArgs format : formats) {
				String formatValue = format.getValue(user);
				// Blank values, such as an empty name, are skipped without adding a separator.
				if (StringUtils.isBlank(formatValue))
					continue;
				if (i++ != 0) ret.append(' ');
				switch (format) {
					case GROUPNAME:
						ret.append("[");
						ret.append(formatValue);
						ret.append("]");
						break;
					case EMAIL:
						ret.append("(");
						ret.append(formatValue);
						ret.append(")");
						break;
					default:
						ret.append(formatValue);
				}
			}

			// If every value was blank, the username is used.
			if (StringUtils.isBlank(ret)) ret.append(user.getUsername());

			return ret.toString();
		}
	}
}
