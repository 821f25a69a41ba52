package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.scanverify.ScanVerifyBase;
import com.renlavex.plugin.workflows.scanverify.ScanVerifyEntry;
import com.renlavex.plugin.workflows.scanverify.ScanVerifySubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This tag will cause attached Sample or PlateWell records' {@code ExemplarSampleType} field values to be set to the task option value on task entry. 
 * This will also work with attached Plate records by retrieving the PlateWell records from the Plates.<br><br>
 *
 * <b>Current Permissible Task Types:</b>
 *
 * <ul>
 *      <li><task>Input Selection</task></li>
 * </ul>
 *
 * <b>Task Option Keys:</b>
 *
 * <ul>
 *      <li><task>SCAN VERIFY</task></li>
 * </ul>
 * 
 */
public class ScanVerifyTag extends AbstractTag
{
    /**
     * Registers the SCAN VERIFY key, limited to Input Selection tasks, and the three ScanVerify
     * plugins that implement it.
     */
    @Override
    public String getTagName()
    {
        return "Scan Verify";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag will cause attached Sample or PlateWell records' ExemplarSampleType field values "
                + "to be set to the task option value on task entry. This will also work with attached "
                + "Plate records by retrieving the PlateWell records from the Plates.";
    }

    @Override
    public String getCategory()
    {
        return "Workflow Control";
    }

    @Override
    public List<String> getPluginNames()
    {
        // The list order is the order the builder sees the plugin names; all three classes must
        // stay on the classpath because their canonical names are resolved here.
        return Arrays.asList(ScanVerifyBase.class.getCanonicalName(), ScanVerifyEntry.class.getCanonicalName(), ScanVerifySubmit.class.getCanonicalName());
    }

    /**
     * Any exception while reading the doc resource is swallowed and replaced by a placeholder, so
     * a missing HTML file never breaks the builder.
     */
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/ScanVerifyTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(SCAN_VERIFY);
    }

    /**
     * Leading and trailing whitespace is allowed, and any run of whitespace may separate the
     * words, so "  SCAN   VERIFY " matches; the words themselves must be upper case.
     */
    public static final TaskKey SCAN_VERIFY = new TaskKey(Pattern.compile("\\s*SCAN\\s+VERIFY\\s*"), new String[] { "SCAN VERIFY" });

    static
    {
        // TaskSetType.ALL with only INPUT_SELECTION restricts the key to Input Selection tasks in
        // every task set.
        SCAN_VERIFY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.INPUT_SELECTION));
    }
}
