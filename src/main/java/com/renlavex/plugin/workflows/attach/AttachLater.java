/*
 * Attaches records from the submitted task to later tasks. shouldRun checks whether any option key
 * matches the ATTACH LATER pattern. For each such key, run strips the on-first-submit and
 * filter-empty-wells phrases from the key's type text and takes the task's attached records of the
 * first type. It then follows each arrow step to the children or parents of the next type.
 * TaskUtilManager attaches the resulting records to whichever tasks AttachLaterFunction accepts,
 * with the option's value kept in attachLaterValue for that function to compare.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.Function;
import com.renlavex.tags.taskattachments.AttachLaterTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the ATTACH LATER task option: records attached to the submitted task
 * (optionally followed to their children or parents) are attached to the tasks
 * whose ATTACH HERE option for the same type lists the same value.
 */
@Deprecated
public class AttachLater extends DefaultGenericPlugin{
    private static final Pattern FILTER_EMPTY_WELLS = Pattern.compile("FILTER EMPTY WELLS");
    /**
     * Accepts phrasings such as "ON FIRST SUBMIT ONLY", "ON INITIAL SUBMISSION" and
     * "ONFIRSTSUBMIT", with whitespace between the words optional and the trailing ONLY optional.
     */
    private static final Pattern ON_FIRST_SUBMIT_ONLY = Pattern.compile(
            "ON\\s*" + 
            "(?:(?:FIRST)|(?:INITIAL))" + 
            "\\s*SUBMI" + 
            "(?:(?:T)|(?:SSION))\\s*" + 
            "(?:ONLY)?");
    public AttachLater() {
        setTaskSubmit(true);
        setOrder(PluginOrder.LATE.getOrder());
    }
    
    private Map<String, String> taskOptions;
    /**
     * Shared with AttachLaterFunction through the outer instance. Each matching option overwrites
     * it, so the function compares against the value of the option currently being processed.
     */
    private String attachLaterValue;
    
    @Override
    public boolean shouldRun() throws RemoteException {
        taskOptions = activeTask.getTask().getTaskOptions();
        for (String optionKey : taskOptions.keySet()) {
            if (optionKey != null) {
                Matcher matcher = AttachLaterTag.ATTACH_LATER.getRegex().matcher(optionKey);
                if (matcher.matches()) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    protected PluginResult run() throws Exception {
        // On resubmission (status 2), options marked for first submission only are skipped
        // entirely.
        boolean isResubmission = 2 == activeTask.getStatus();
        taskOptions = activeTask.getTask().getTaskOptions();
        options:
        for (String optionKey : taskOptions.keySet()) {
            if (optionKey != null) {
                Matcher matcher = AttachLaterTag.ATTACH_LATER.getRegex().matcher(optionKey);
                if (matcher.matches()) {
                    attachLaterValue = taskOptions.get(optionKey);
                    String keyType = matcher.group(1).trim();
                    Matcher onFirstSubmitMatcher = ON_FIRST_SUBMIT_ONLY.matcher(keyType);
                    if (onFirstSubmitMatcher.find()) {
                        if (isResubmission) {
                            continue;
                        }
                        // The matched phrase itself is used as the pattern to remove, so a type
                        // text of "Sample ON FIRST SUBMIT ONLY" leaves "Sample ".
                        keyType = keyType.replaceAll(onFirstSubmitMatcher.group(), "");
                    }
                    Matcher filterEmptyWellsMatcher = FILTER_EMPTY_WELLS.matcher(keyType);
                    if (filterEmptyWellsMatcher.find()) {
                        keyType = keyType.replaceAll(FILTER_EMPTY_WELLS.toString(), "");
                    }
                    
                    // Each find yields one step. The first step supplies the starting type from
                    // group 1, or from group 3 when group 1 is absent. Every later step must carry
                    // an arrow in group 2, or the option is rejected with a WorkflowException. If
                    // nothing is found, type stays null and the function accepts no task.
                    matcher = AttachLaterTag.KEY_TYPES_PATTERN.getRegex().matcher(keyType);
                    List<DataRecord> records = null;
                    String type = null;
                    for (
                            boolean first = true;
                            matcher.find();
                            ) {
                        String firstType = matcher.group(1);
                        String arrow = matcher.group(2);
                        String secondType = matcher.group(3);
                        if (first) {
                            first = false;
                            type = firstType != null ? firstType : secondType;
                            records = activeTask.getAttachedDataRecords(type, user);
                            
                            // Without attached records of the starting type, the whole option is
                            // skipped, not just this step.
                            if (records.isEmpty()) {
                                logInfo("No records of type " + type + " to ATTACH LATER");
                                continue options;
                            }
                        } else {
                            if (arrow == null) {
                                throw new WorkflowException("Task option '" + optionKey + "' is not formatted correctly.");
                            }
                        }
                        
                        if (arrow != null) {
                        
                            type = secondType;
                            List<List<DataRecord>> recordLists;
                            // "->" walks to children, and any other arrow text walks to parents.
                            if ("->".equals(arrow)) {
                                recordLists = dataRecordManager.getChildrenOfType(records, type, user);
                            } else {
                                recordLists = dataRecordManager.getParentsOfType(records, type, user);
                            }
                            
                            // The per-record lists are merged into a set so that a record reached
                            // from several sources is attached once. For example, two samples with
                            // the same parent plate give one plate.
                            Set<DataRecord> recordSet = new HashSet<>();
                            for (int listIndex = 0; listIndex < recordLists.size(); listIndex++) {
                                List<DataRecord> recordList = recordLists.get(listIndex);
                                recordSet.addAll(recordList);
                            }
                            
                            // An empty step ends this option, and records from earlier steps are
                            // not attached either.
                            if (recordSet.isEmpty()) {
                                logInfo("No records of type " + type + " to ATTACH LATER");
                                continue options;
                            }
                            records = new ArrayList<>(recordSet);
                        }
                        
                    }
                    // type now names the last type reached, which is what the ATTACH HERE
                    // comparison uses.
                    TaskUtilManager taskManager = new TaskUtilManager(managerContext);
                    Function<ActiveTask, Boolean> attachLaterFunction = new AttachLaterFunction(type);
                    taskManager.attachRecordsToTasks(attachLaterFunction, records);
                }
            }
        }
        return new PluginResult();
    }
    
    /**
     * Accepts a task when one of its ATTACH HERE options names the same type, ignoring case, and
     * that option's colon-separated value contains attachLaterValue exactly.
     */
    private class AttachLaterFunction implements Function<ActiveTask, Boolean> {

        private String type;

        public AttachLaterFunction(String type) {
            this.type = type;
        }
        
        @Override
        public Boolean performFunction(ActiveTask task)
                throws Function.FunctionException {
            try {
                if (StringUtils.isBlank(type)) {
                    return false;
                }
                Map<String, String> taskOption = task.getTask().getTaskOptions();
                for (String key : taskOption.keySet()) {
                    if (StringUtils.isBlank(key)) {
                        continue;
                    }
                    Matcher matcher = AttachLaterTag.ATTACH_HERE.getRegex().matcher(key);
                    if (matcher.matches() && StringUtils.equalsIgnoreCase(type, matcher.group(1))) {
                        String optionValue = taskOption.get(key);
                        if (optionValue != null && !optionValue.isEmpty()) {
                            // Entries are trimmed but attachLaterValue is not, so "A : B" accepts
                            // "B", while a stored value of " B" matches nothing.
                            String[] optionValueSplit = optionValue.split(":");
                            for (String value : optionValueSplit) {
                                value = value.trim();
                                if (attachLaterValue.equals(value)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (RemoteException ex) {
                // The RemoteException from reading task options is wrapped to fit the
                // FunctionException that performFunction declares.
                throw new FunctionException(ex);
            }
            return false;
        }
        
    }
}
