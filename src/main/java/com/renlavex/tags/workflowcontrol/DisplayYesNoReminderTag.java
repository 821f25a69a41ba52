/*
 * Declares the "Display Yes No Reminder" tag. It has an entry key and a submit key, both limited
 * to ACTION tasks and both accepting Header[...] and Body[...] values. Three plugin classes are
 * tied to it: a base class and its entry and submit variants. The single static block wires the
 * keys and values together at class load. It sits after all four field declarations, so none of
 * them is still null when it runs.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.reminder.DisplayYesNoReminderBase;
import com.renlavex.plugin.workflows.reminder.DisplayYesNoReminderBaseEntry;
import com.renlavex.plugin.workflows.reminder.DisplayYesNoReminderBaseSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Display YesNo Reminder tags.
 * 
 */
public class DisplayYesNoReminderTag extends AbstractTag {

    /** Task Option & Their TagValues. */
    public static final TaskKey DISPLAY_YES_NO_REMINDER_ENTRY = new TaskKey(
            Pattern.compile("\\s*DISPLAY\\s+YES\\s+NO\\s+REMINDER\\s+ENTRY\\s*"), new String[] { "DISPLAY YES NO REMINDER ENTRY" });

    /** Task Option & Their TagValues. */
    public static final TaskKey DISPLAY_YES_NO_REMINDER_SUBMIT = new TaskKey(
            Pattern.compile("\\s*DISPLAY\\s+YES\\s+NO\\s+REMINDER\\s+SUBMIT\\s*"), new String[] { "DISPLAY YES NO REMINDER SUBMIT" });

    /** Reminder body tag value. */
    public static final TagValue REMINDER_BODY= new TagValue(Pattern.compile("\\s*(?i)\\bBody\\b\\s*\\[(.*?)\\]"), new String[] { "sibBodybs" });

    /** Reminder header tag value. */
    public static final TagValue REMINDER_HEADER= new TagValue(Pattern.compile("\\s*(?i)\\bHeader\\b\\s*\\[(.*?)\\]"), new String[] { "sibHeaderbs" });

    static {
        // The entry key is valid in every task set, but only for ACTION tasks.
        DISPLAY_YES_NO_REMINDER_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION));
        // Both value patterns are case-insensitive from (?i) onward and capture the bracket
        // contents lazily. For example, "header [Check reagents]" yields "Check reagents", and
        // capture stops at the first closing bracket. The \\b boundaries require a whole word, so
        // "Antibody[x]" does not match Body.
        DISPLAY_YES_NO_REMINDER_ENTRY.addTagValues(Arrays.asList(REMINDER_HEADER, REMINDER_BODY));
        // The submit key uses the same task type limits and the same two values as the entry key.
        DISPLAY_YES_NO_REMINDER_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION));
        DISPLAY_YES_NO_REMINDER_SUBMIT.addTagValues(Arrays.asList(REMINDER_HEADER, REMINDER_BODY));
    }

    /** Get tag name. */
    @Override
    public String getTagName() {
        return "Display Yes No Reminder ";
    }

    /** Get workflow builder help text. */
    @Override
    public String getWorkflowBuilderHelpText() {
        return "This task option plugin displays a reminder to the user on entry of a task that has the \\\"DISPLAY YES NO REMINDER ENTRY\\\" task option value on it.";
    }

    /** Get the tag category. */
    @Override
    public String getCategory() {
        return "Workflow Control";
    }

    /** Get name of plugin. */
    @Override
    public List<String> getPluginNames() {
        // Three plugins, each named by canonical class name: the base class plus its entry and
        // submit variants.
        return Arrays.asList(DisplayYesNoReminderBase.class.getCanonicalName(),
                DisplayYesNoReminderBaseEntry.class.getCanonicalName(),
                DisplayYesNoReminderBaseSubmit.class.getCanonicalName());
    }

    /** Get tag documentation. */
    @Override
    public String getTagDocumentation() {
        try {
            // A missing or unreadable documentation resource returns the placeholder instead of
            // throwing.
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/DisplayYesNoReminderTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    /** Get list of task options. */
    @Override
    public List<TaskKey> getTaskOptions() {
        // Returns the entry key before the submit key, in a fixed-size list.
        return Arrays.asList(DISPLAY_YES_NO_REMINDER_ENTRY, DISPLAY_YES_NO_REMINDER_SUBMIT);
    }

}
