package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.SetVolume;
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
 * Tag for setting the volume of attached samples and plate wells
 *
 * @param (Option)=SET VOLUME
 * @param (UserHelp)=This tag will cause attached Sample or PlateWell records' Volume field values to be set to the task option value on task entry. This will also work with attached Plate records by retrieving the PlateWell records from the Plates.
 * @param (Tag Value)={volume}
 */
public class SetVolumeTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Set Volume";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag will cause attached Sample or PlateWell records' Volume field values to be set to the " +
                "task option value on task entry. This will also work with attached Plate records by retrieving the " +
                "PlateWell records from the Plates.";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                SetVolume.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SetVolumeTag.html"));
        } catch (Exception ex) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(SAMPLE_VOLUME);
    }

    /**
     * "\s+" requires at least one whitespace character between SET and VOLUME, so "SETVOLUME" is
     * rejected. Surrounding whitespace is allowed.
     */
    public static final TaskKey SAMPLE_VOLUME = new TaskKey(Pattern.compile("\\s*SET\\s+VOLUME\\s*"), "SET VOLUME");

    static{
        // Each call adds a task-set scope. ALIQUOT, GATHER_DATA, INDEX_ASSIGNMENT and
        // QUALITY_CONTROL allow every task type, while the ALL set is limited to ACTION,
        // DATA_COLLECTION and PLUGIN tasks.
        SAMPLE_VOLUME.addValidWfBldrTaskType( TaskSetType.ALIQUOT, EnumSet.of(TaskType.ALL));
        SAMPLE_VOLUME.addValidWfBldrTaskType( TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.PLUGIN));
        SAMPLE_VOLUME.addValidWfBldrTaskType( TaskSetType.GATHER_DATA, EnumSet.of(TaskType.ALL));
        SAMPLE_VOLUME.addValidWfBldrTaskType( TaskSetType.INDEX_ASSIGNMENT, EnumSet.of(TaskType.ALL));
        SAMPLE_VOLUME.addValidWfBldrTaskType( TaskSetType.QUALITY_CONTROL, EnumSet.of(TaskType.ALL));
    }

    /**
     * The value must be digits with an optional fractional part. For example, "30" and "12.5" fit,
     * but ".5", "-3" and "1e3" do not. There is no sign and no unit.
     */
    public static final TagValue VOLUME =  new TagValue(Pattern.compile("\\d+(?:\\.[0-9]+)?"),"{volume}");

    static {
            // VOLUME is declared above, so it is already assigned when this block runs.
            SAMPLE_VOLUME.addTagValues(Arrays.asList(VOLUME));
    }

}
