/*
 * Declares a workflow-level tag that ties one case-insensitive workflow key to the
 * BatchWorkflowList plugin. Its overrides return fixed text, the plugin's class name, a
 * documentation page loaded from the class path, and the key list.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.batch.BatchWorkflowList;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.WorkflowKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DisableBatchingTag extends AbstractTag {

    /**
     * The pattern is written in mixed case and matches any case, so the upper-case example text
     * matches too.
     */
    public static final WorkflowKey DISABLE_BATCHING = new WorkflowKey(
            Pattern.compile("\\s*Disable\\s+Batching\\s*", Pattern.CASE_INSENSITIVE),
            new String[]{"DISABLE BATCHING"}
    );

    @Override
    public String getTagName() {
        return "Disable Batching";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This workflow tag is used to exclude a workflow as an option to select for batching.";
    }

    @Override
    public String getCategory() {
        return "Process Tracking";
    }

    @Override
    public List<String> getPluginNames() {
        // The canonical name comes from the class literal, so it stays correct if
        // BatchWorkflowList is renamed.
        return Arrays.asList(
                BatchWorkflowList.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(),
                    "com/renlavex/tags/processtracking/doc/DisableBatchingTag.html"
            ));
        } catch (Exception e) {
            // Any failure to locate or read the HTML resource lands here, so the method returns
            // this placeholder rather than throwing.
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    /**
     * This tag fills the workflow option list instead of the task option list, matching its key's
     * WorkflowKey type. Arrays.asList returns a fixed-size list.
     */
    @Override
    public List<WorkflowKey> getWorkflowOptions() {
        return Arrays.asList(
                DISABLE_BATCHING
        );
    }
}
