/*
 * Reads a data field's user-list tag and turns it into a group filter and a display format for
 * users. The constructor matches the tag against the user-list regex from UserListDatafieldTag:
 * capture group 1 holds comma-separated group names, and capture group 2 holds format tokens.
 * UserDisplayArgs.parseFormat turns those tokens into a sequence of display parts, and applyFormat
 * renders one user with that sequence. getInvalidGroupNames checks the tag's groups against the
 * server's group list, and hasWitnessTag checks the same field for the witness tag.
 */
package com.renlavex.plugin.userlist;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.tags.selectionlist.UserListDatafieldTag;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class UserListTag extends ManagerBase {

    /**
     * Each constant pairs a fallback text with one or more key tokens that must appear in a row in
     * a tag's format arguments.
     */
    public static enum UserDisplayArgs {
        LASTNAME_FIRSTNAME("", "lastname", "firstname"),
        USERNAME("{No Username}", "username"),
        FIRSTNAME("", "firstname"),
        MIDDLENAME("", "middlename"),
        LASTNAME("", "lastname"),
        FULLNAME("", "fullname"),
        GROUPNAME("{No Group}", "groupname"),
        EMAIL("No Email", "email")
        ;

        /**
         * Returned when the user's value is blank; an empty fallback leaves the part blank, so
         * applyFormat omits it.
         */
        String noValMessage;

        /**
         * Matched in order against consecutive arguments, so LASTNAME_FIRSTNAME consumes the two
         * tokens "lastname" and "firstname" together.
         */
        String[] key;

        UserDisplayArgs(String noValMessage, String... key) {
            this.noValMessage = noValMessage;
            this.key = key;
        }

        private static String returnStringIfBlank(String main, String blankMessage) {
            if (StringUtils.isBlank(main)) {
                return blankMessage;
            }
            return main;
        }

        /**
         * Returns un-formatted line for the given arg.
         *
         * @param user
         *            User
         * @return Unformatted line for the given arg
         */
        private String getValue(UserInfo user) {
            switch (this) {
                case LASTNAME_FIRSTNAME:
                    // The FIRSTNAME and LASTNAME fallbacks are empty, so a blank half drops out:
                    // first "Ann" with a blank last name gives "Ann", and both set gives "Smith,
                    // Ann".
                    if (StringUtils.isBlank(FIRSTNAME.getValue(user))) {
                        return LASTNAME.getValue(user);
                    }
                    if (StringUtils.isBlank(LASTNAME.getValue(user))) {
                        return FIRSTNAME.getValue(user);
                    }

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
                    return returnStringIfBlank(user.getGroupName(), noValMessage);

                case EMAIL:
                    return returnStringIfBlank(user.getEmailAddress(), noValMessage);

                default:
                    throw new RuntimeException("Unsupported arg: " + this.toString());
            }
        }

        /**
         * Greedy left-to-right scan trying constants in declaration order, so LASTNAME_FIRSTNAME
         * wins over LASTNAME: ["lastname","firstname","email"] yields [LASTNAME_FIRSTNAME, EMAIL].
         * An empty argument list yields an empty array.
         */
        public static UserDisplayArgs[] parseFormat(String... args) throws ParseException {
            List<UserDisplayArgs> retFormat = new ArrayList<UserDisplayArgs>();

            int i = 0;

            next_tag: while (i < args.length) {
                for (UserDisplayArgs displayArg : values()) {

                    // Skipping keys longer than the remaining arguments keeps the key comparison
                    // below within bounds.
                    if (displayArg.key.length > args.length - i) {
                        continue; // Can't possibly apply this arg, too long a key.
                    }
                    // If the key matches
                    boolean match = true;
                    for (int keyIndex = 0; keyIndex < displayArg.key.length && i + keyIndex < args.length; ++keyIndex) {
                        // Tokens are trimmed and compared case-insensitively, so " Email" matches
                        // EMAIL.
                        if (!displayArg.key[keyIndex].equalsIgnoreCase(args[i + keyIndex].trim())) {
                            match = false;
                        }
                    }
                    if (match) {
                        // Together with the increment below, this moves i past every token of the
                        // matched key before the scan resumes.
                        i += (displayArg.key.length - 1);
                        retFormat.add(displayArg);
                        ++i;
                        continue next_tag;
                    }
                }
                // Reached only when no constant matches at index i, which becomes the exception's
                // error offset.
                throw new ParseException("(USER LIST tag error) Failed to match argument type to" + ": \"" + args[i]
                        + "\" arguments are \"" + StringUtils.join(args, ',') + "\"", i);
            }
            return retFormat.toArray(new UserDisplayArgs[retFormat.size()]);
        }

        /**
         * Each part is separated by a space; a group name is wrapped in brackets and an email in
         * parentheses. For example, [USERNAME, GROUPNAME] with user "jdoe" in no group gives "jdoe
         * [{No Group}]".
         */
        public static String applyFormat(UserInfo user, UserDisplayArgs... format) {
            StringBuilder ret = new StringBuilder();

            for (int i = 0; i < format.length; ++i) {
                String formatValue = format[i].getValue(user);
                if (StringUtils.isBlank(formatValue)) {
                    continue;
                }

                if (i != 0) {
                    ret.append(' ');
                }
                switch (format[i]) {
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
            return ret.toString();
        }

    }

    /**
     * Used when the tag has no format section.
     */
    private UserDisplayArgs[] format = new UserDisplayArgs[] { UserDisplayArgs.USERNAME };

    /**
     * Stays null when the tag names no groups; getInvalidGroupNames treats null as an empty list.
     */
    private List<String> groups;

    private final DataRecordUtilManager drum;

    private final DataFieldDefinition dataFieldDef;

    public UserListTag(ManagerContext managerContext, String dataTypeName, String dataFieldName)
            throws ParseException, RemoteException, ServerException {
        this(managerContext, managerContext.getDataMgmtServer().getDataFieldDefManager(managerContext.getUser())
                .getDataFieldDefinitions(dataTypeName), dataFieldName);
    }

    public UserListTag(ManagerContext managerContext, DataFieldDefinitions dataFieldDefs, String dataFieldName)
            throws ParseException {
        this(managerContext, dataFieldDefs.get(dataFieldName));
    }

    public UserListTag(ManagerContext managerContext, DataFieldDefinition dataFieldDef) throws ParseException {

        // The context goes to the base class, and the record manager below is built from the same
        // context.
        setManagerContext(managerContext);

        drum = new DataRecordUtilManager(managerContext);

        this.dataFieldDef = dataFieldDef;

        // A tag that does not match fails with UnsupportedOperationException, while an unknown
        // format token fails with ParseException from parseFormat.
        Matcher userListMatcher = UserListDatafieldTag.USER_LIST.getRegex().matcher(dataFieldDef.tag);
        if (!userListMatcher.find()) {
            throw new UnsupportedOperationException("Failed to match on tag: " + dataFieldDef.tag);
        }

        if (StringUtils.isNotBlank(userListMatcher.group(1))) {
            // Commas with surrounding whitespace separate names; Arrays.asList gives a fixed-size
            // list backed by the split array.
            groups = Arrays.asList(userListMatcher.group(1).split("\\s*,\\s*"));
        }
        if (StringUtils.isNotBlank(userListMatcher.group(2))) {
            format = UserDisplayArgs.parseFormat(userListMatcher.group(2).split("\\s*,\\s*"));
        }
    }

    public List<String> getGroupNames() {
        return groups;
    }

    public UserDisplayArgs[] getFormat() {
        return format;
    }

    /**
     * Returns the tag's group names that are not on the server's group list, using exact,
     * case-sensitive matching and keeping the tag's order and duplicates. It reads the server and
     * user fields inherited from the base class.
     */
    public List<String> getInvalidGroupNames() throws RemoteException, ServerException {

        if (groups == null) {
            return new ArrayList<String>();
        }

        List<UserGroup> availableGroups = dataMgmtServer.getUserGroupManager(user).getUserGroupList(user);
        Set<String> availableGroupNames = new HashSet<>();
        for (UserGroup availableGroup : availableGroups) {
            availableGroupNames.add(availableGroup.getGroupName());
        }

        // The list is copied so that removeAll leaves the tag's own group list unchanged.
        List<String> invalidGroupNames = new ArrayList<>(groups);
        invalidGroupNames.removeAll(availableGroupNames);
        return invalidGroupNames;
    }

    /**
     * Asks the record manager whether this field's tag also matches the witness regex.
     */
    public boolean hasWitnessTag() {
        return drum.fieldHasTag(dataFieldDef, new Pattern[] { UserListDatafieldTag.WITNESS.getRegex() });
    }

}
