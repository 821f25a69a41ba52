/*
 * Defines a workflow tag whose help text describes a workflow option for leaving a workflow out of
 * process-tracking selection lists. It exposes one option key, links itself to the
 * WorkflowNameList plugin, and serves HTML documentation read from the classpath.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.WorkflowNameList;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.WorkflowKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class NotTrackingTag extends AbstractTag {

    /**
     * The pattern accepts the marker with or without HTML comment delimiters and anywhere on a
     * line, with any whitespace between words, so "x NOT  PROCESS TRACKING" matches.
     */
    public static final WorkflowKey NOT_PROCESS_TRACKING =
            new WorkflowKey(Pattern.compile(".*(<!--)?\\s*?NOT\\s+PROCESS\\s+TRACKING\\s*(-->)?.*"), "<!-- NOT PROCESS TRACKING -->", "NOT PROCESS TRACKING");

    @Override
    public String getTagName() {
        return "Not Tracking";
    }

    @Override
    public String getCategory() {
        return "Process Tracking";
    }

    @Override
    public List<String> getPluginNames() {
        // The plugin is referenced by its canonical class name as a string.
        return Arrays.asList(WorkflowNameList.class.getCanonicalName());
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Workflow Option that excludes this workflow from selection lists of workflows for process tracking";
    }

    @Override
    public List<WorkflowKey> getWorkflowOptions() {
        return Arrays.asList(NOT_PROCESS_TRACKING);
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Any exception while locating or reading the resource is caught, and a placeholder is
            // returned instead.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/NotTrackingTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }
}
