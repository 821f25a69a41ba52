package com.renlavex.plugin.workflows.attach;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.RetrieveRecordsforDataTypeTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**<pre>
 * Used in conjunction with tag {@link RetrieveRecordsforDataTypeTag}.
 * 
 * This plugin <b>ATTACHES</b> records to the task, which are the ancestors or descendants
 * of the records attached to this task, and match the specified data types in the task option key.
 * 
 * 
 * Refer to {@link RetrieveRecordsforDataTypeTag} on information regarding the task option key
 * and task option value syntax.
 * 
 * 
 * @see {@link RetrieveRecordsforDataTypeTag}
 */
public class RetrieveRecordsForRecords
    extends DefaultGenericPlugin
{

    /**
     * Runs on task entry with early order, so the records are attached before later entry plugins
     * look at the task.
     */
    public RetrieveRecordsForRecords()
    {
        super.setTaskEntry(true);
        super.setOrder(PluginOrder.EARLY.getOrder());
    }

    
    @Override
    protected boolean shouldRun() throws Throwable
    {
        // we don't want to spend server cycles if the task is complete
        return activeTask.getStatus() != 2
            && TaskUtilManager.isTagInTask(activeTask, RetrieveRecordsforDataTypeTag.class);
    }

    @Override
    protected PluginResult run() throws Throwable
    {
        // The option key and the option value are both read from the same tag. The key names the
        // data types, and the value chooses the direction of retrieval.
        Map<String, String> taskOptions = activeTask.getTask()
                                                    .getTaskOptions();

        String optionKey = TagUtilities.getTaskOptionKey(RetrieveRecordsforDataTypeTag.class, 
                                                         taskOptions);
        String optionValue = TagUtilities.getTaskOptionValue(RetrieveRecordsforDataTypeTag.class, 
                                                             taskOptions);

        if (StringUtils.isBlank(optionValue))
        {
            // not much we can do here, we need task option value to build association 
            // between records retrieved and records attached.
            throw new WorkflowException("Unable to execute task option key '" 
                                        + optionKey 
                                        + "' because it is missing a task option value.");
        }

        // retrieve first part of task option matcher (retrieve names)
        Matcher matcherForTaskKey = 
            RetrieveRecordsforDataTypeTag.RETRIEVE_DATA_TYPE_FOR_DATA_TYPE.getRegex()
                                                                          .matcher(optionKey);
        if (!matcherForTaskKey.matches())
        {
            // not much we can do here, if the task option is not in the correct format
            throw new WorkflowException("Unable to execute task option key '" 
                                        + optionKey 
                                        + "' because it is not in a correct format.");
        }

        List<String> dataTypesToRetrieveList = getDelimitedValuesForTag(matcherForTaskKey.group(1));
        if (dataTypesToRetrieveList.isEmpty())
        {
            // if there is no data type to retrieve, then what's the point?
            throw new WorkflowException("Unable to execute task option key '" 
                                        + optionKey 
                                        + "' because it does not define data type "
                                        + "names for records to retrieve.");
        }

        List<String> dataTypesAttached = getDelimitedValuesForTag(matcherForTaskKey.group(2));
        if (dataTypesAttached.isEmpty())
        {
            // without attached data types there is nothing to retrieve from
            throw new WorkflowException("Unable to execute task option key '" 
                                        + optionKey 
                                        + "' because it does not define data type "
                                        + "names for records to be used in the retrieval of "
                                        + "ancestor or descendant records (records expected to "
                                        + "be attached to this task).");
        }


        // retrieve task option value matcher which contains desired retrieval type. 
        // (either ancestor or descendant or both)
        Matcher matcherForTaskValue = 
            RetrieveRecordsforDataTypeTag.RETRIEVE_DESCENDANTS_OR_ANCESTORS.getRegex()
                                                                           .matcher(optionValue);

        if (!matcherForTaskValue.matches())
        {
            throw new WorkflowException("Unable to execute task option key '" 
                                        + optionKey
                                        + "' because its task option value '" 
                                        + optionValue + "' is not in a correct format.");
        }
        
       
        // Records are gathered across all attached types. Later lookups run against the combined
        // list, so each target type is searched once for every attached type.
        List<DataRecord> attachedRecords = new ArrayList<>();
        
        // retrieve records of specified data type that are attached to the task
        // (this supplies list of records for retrieving related ancestor or descendant records)
        for (String dataType : dataTypesAttached)
        {
            attachedRecords.addAll(activeTask.getAttachedDataRecords(dataType, user));
        }
     
        // At least one attached record is required, because every retrieval below starts from
        // these records.
        if (attachedRecords.isEmpty())
        {
            throw new WorkflowException("Unable to execute task option key '" 
                                        + optionKey
                                        + "' because this task does not contain any records "
                                        + "of expected data types.");
        }
        
        // next we retrieve descendants or ancestors (or both) depending on matcher group
        boolean retrieveDescendants =
            StringUtils.isNotBlank(matcherForTaskValue.group(1))
                || StringUtils.isNotBlank(matcherForTaskValue.group(3));

        boolean retrieveAncestors =
            StringUtils.isNotBlank(matcherForTaskValue.group(2))
                || StringUtils.isNotBlank(matcherForTaskValue.group(3));

        List<DataRecord> recordsToAttach = new ArrayList<>();

        for (String dataType : dataTypesToRetrieveList)
        {
            if (retrieveDescendants)
            {
                // Flattens the per-record result lists, drops duplicates and nulls, and returns
                // the records of this type found below any attached record.
                List<DataRecord> descendants =
                    ListUtils.removeNullValues(
                            ListUtils.flattenListRemoveDuplicates(
                                    dataRecordManager.getDescendantsOfType(attachedRecords, 
                                                                           dataType, 
                                                                           user)));

                // The fallback widens the search. It takes the descendants of the attached types,
                // adds the attached records themselves, and collects the parents of the target
                // type from that whole set. The results can therefore include records that are not
                // direct relatives of the attached records.
                if (descendants.isEmpty())
                {
                    // Unable to find related descendants for any of the records attached to the task.
                    // (real scenario can be that the record has already been attached to the task
                    //  which effectively retrieved for this task 
                    //  in a previous run of the same plugin)
                    // Try trace for "siblings" of the records on this task and find their 
                    // descendants instead.
                    List<DataRecord> recordsOfSameType_Desc = new ArrayList<>();
                    
                    for (String dataTypeAttached : dataTypesAttached)
                    {
                        recordsOfSameType_Desc.addAll(
                                ListUtils.removeNullValues(
                                        ListUtils.flattenListRemoveDuplicates(
                                                dataRecordManager.getDescendantsOfType(attachedRecords, 
                                                                                       dataTypeAttached, 
                                                                                       user))));
                    }
                    // add the currently attached records into the mix. 
                    // (and this is what defines a 'sibling' in this context, 
                    //  share the same descendants or share the same ancestors)
                    recordsOfSameType_Desc.addAll(attachedRecords);
                    
                    // Finally, trace upwards (parents) of this set of records
                    // Now here's the thing, this is the parents of "siblings", so it is not
                    // exactly the "immediate" parent of the records attached to the task.
                    descendants.addAll( 
                            ListUtils.removeNullValues(
                                    ListUtils.flattenListRemoveDuplicates(
                                            dataRecordManager.getParentsOfType(recordsOfSameType_Desc, 
                                                                               dataType, 
                                                                               user))));
                    
                }
                
                // Nothing is deduplicated across data types or between the descendant and ancestor
                // passes. A record found by both passes is added twice to recordsToAttach.
                recordsToAttach.addAll(descendants);
            }

            if (retrieveAncestors)
            {
                List<DataRecord> ancestors =
                    ListUtils.removeNullValues(
                            ListUtils.flattenListRemoveDuplicates(
                                    dataRecordManager.getAncestorsOfType(attachedRecords, 
                                                                         dataType, 
                                                                         user)));
                
                // This mirrors the descendant fallback in the other direction. It takes the
                // ancestors of the attached types plus the attached records, then collects the
                // children of the target type.
                if (ancestors.isEmpty())
                {
                    // See above.
                    List<DataRecord> recordsOfSameType_Anc = new ArrayList<>();
                    
                    for (String dataTypeAttached : dataTypesAttached)
                    {
                        recordsOfSameType_Anc.addAll(
                                ListUtils.removeNullValues(
                                        ListUtils.flattenListRemoveDuplicates(
                                                dataRecordManager.getAncestorsOfType(attachedRecords, 
                                                                                     dataTypeAttached, 
                                                                                     user))));
                    }
                    
                    recordsOfSameType_Anc.addAll(attachedRecords);
                    
                    ancestors.addAll( 
                            ListUtils.removeNullValues(
                                    ListUtils.flattenListRemoveDuplicates(
                                            dataRecordManager.getChildrenOfType(recordsOfSameType_Anc, 
                                                                                dataType, 
                                                                                user))));                    
                }
                
                recordsToAttach.addAll(ancestors);
            }
        }
        
        // to minimize logging calls, just log once with whatever is identified.
        String descendantsOrAncestors =
            retrieveDescendants 
                ? (retrieveDescendants && retrieveAncestors) 
                        ? "descendant or ancestor" 
                        : "descendant"
                : "ancestor";
                      
        // An empty result is only logged and not treated as an error, so the plugin still returns
        // success.
        if (!recordsToAttach.isEmpty())
        {
            activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(recordsToAttach));
            
            logInfo("Found " + recordsToAttach.size()
                + " " + descendantsOrAncestors 
                + " records associated with the attached records and "
                + "matching specified data types.");
        }
        else
        {
            logInfo("System does not contain any " + descendantsOrAncestors 
                + " associated with any of the attached records and "
                + "matching specified data types");
        }
        
        return new PluginResult(true);
    }
    
    
    /**
     * Captures each run of characters other than , | : ; and then consumes one optional delimiter
     * and trailing whitespace. A ';' is excluded from a value but not consumed, so the next find()
     * skips it. The regex is compiled once because it is reused on every run.
     */
    private static final Pattern GENERIC_VALUE_DELIMITER = 
        Pattern.compile("([^,|:;]+)[,:|]?\\s*");

    
    /**
     * Splits a delimited list of names into trimmed entries. An empty or all-delimiter string
     * yields an empty list, which the callers turn into a WorkflowException. Example: "Sample,
     * Plate|Well" gives [Sample, Plate, Well].
     */
    private List<String> getDelimitedValuesForTag(String values)
    {
        Matcher matcher = GENERIC_VALUE_DELIMITER.matcher(values);
        List<String> valueList = new ArrayList<>();
        while (matcher.find())
        {
            valueList.add(matcher.group(1)
                                 .trim());
        }
        return valueList;
    }

}
