/*
 * Reads the active task's options whose keys match the attach-later pattern and starts from the
 * task's attached records of the first named type. It then follows each -> (children) or <-
 * (parents) hop, optionally narrows the result with a FILTER WHERE query, and hands the records to
 * TaskUtilManager, which asks the inner AttachLaterFunction whether each task accepts them.
 * shouldRun checks only the entry-or-submit label from the subclass, while run also requires the
 * key's run order to equal the one derived from getOrder. The matched option's value is kept in
 * attachLaterValue for the inner function to compare. A subclass supplies the label and the
 * run-once detection, which also sets runOnlyOnceMatcher before run reads it.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.Function;
import com.renlavex.tags.taskattachments.AttachLaterTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * <pre>
 * 
 * Parses the task options of the form "ATTACH LATER ... DataType1 -&gt; DataType2 -&gt; DataType..." where a hop can also be written DataTypeA &lt;- DataTypeB to go to parents instead of children.
 * The records of DataType1 attached to the active task are the starting point:
 * 1) optionally get the children or parents of those records, hop by hop, collected in a set
 * 2) optionally filter them with a FILTER WHERE clause
 * 3) attach the resulting records to the tasks via TaskUtilManager.attachRecordsToTasks
 * </pre>
 */
public abstract class AttachLaterBase extends DefaultGenericPlugin {

  /**
   * Cached by shouldRun so run can reuse it; run reloads it from the task when it is null or
   * empty.
   */
  protected Map<String, String> taskOptions;
  /**
   * Value of the option being processed; AttachLaterFunction reads it while attachRecordsToTasks
   * runs, so it must be set before that call.
   */
  protected String attachLaterValue;
  /**
   * Set by the subclass's runOnlyOnce; when that returns true, its matched text is stripped from
   * the key.
   */
  protected Matcher runOnlyOnceMatcher;
  /**
   * Captures everything after FILTER WHERE as the query condition, across line breaks because of
   * DOTALL; e.g. "Sample FILTER WHERE Status = 'x'" gives group 1 "Status = 'x'".
   */
  protected static final Pattern FILTER_WHERE_CLAUSE = Pattern.compile("FILTER\\s*WHERE\\s*(.+)", Pattern.DOTALL);

  @Override
  protected boolean shouldRun() throws Throwable {
    taskOptions = activeTask.getTask().getTaskOptions();
    // Blank keys are skipped, and true is returned as soon as one key's group 2 equals this
    // plugin's entry-or-submit label, ignoring case; run order is not checked here.
    List<String> taskOptionKeys = taskOptions.keySet().stream().filter(key -> StringUtils.isNoneBlank(key)).collect(Collectors.toList());
    for (String optionKey : taskOptionKeys) {
      Matcher matcher = AttachLaterTag.ATTACH_LATER_ENTRY_OR_SUBMIT.getRegex().matcher(optionKey);
      if (matcher.matches() && getEntryOrSubmit().equalsIgnoreCase(matcher.group(2))) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected PluginResult run() throws Throwable {
    if (taskOptions == null || taskOptions.isEmpty()) {
      taskOptions = activeTask.getTask().getTaskOptions();
    }
    // The loop walks a copied list of the non-blank keys rather than the map's own key set.
    List<String> taskOptionKeys = new HashSet<>(taskOptions.keySet()).stream().filter(key -> StringUtils.isNoneBlank(key)).collect(Collectors.toList());
    // The label lets an empty starting set or hop result skip straight to the next option key
    // without attaching anything.
    options:
    for (String optionKey : taskOptionKeys) {

      Matcher matcher = AttachLaterTag.ATTACH_LATER_ENTRY_OR_SUBMIT.getRegex().matcher(optionKey);
      if (matcher.matches()) {
        attachLaterValue = taskOptions.get(optionKey);
        // A key with no explicit run order counts as LATE; whitespace is removed and the text
        // uppercased to match getRunOrder's form, e.g. "early + 1" becomes EARLY+1.
        String runOrder = StringUtils.defaultIfBlank(matcher.group(1), PluginOrder.LATE.name()).trim().replaceAll("\\s", "").toUpperCase();
        String pluginRunOrder = getRunOrder().trim().replaceAll("\\s*", "").toUpperCase();
        String entryOrSubmit = matcher.group(2).trim();
        String keyType = matcher.group(3).trim();
        // Only keys whose run order and entry/submit label both match this plugin instance are
        // processed, so each subclass handles only its own slot.
        if (pluginRunOrder.equalsIgnoreCase(runOrder) && getEntryOrSubmit().equalsIgnoreCase(entryOrSubmit)) {
          boolean runOnlyOnce = runOnlyOnce(keyType);
          if (runOnlyOnce) {
            // Removes the first-entry or first-submission phrase so it is not parsed as a data
            // type.
            keyType = keyType.replaceAll(runOnlyOnceMatcher.group(), "").trim();
          }
          Matcher filterWhereClauseMatcher = FILTER_WHERE_CLAUSE.matcher(keyType);
          String filterWhereClause = "";
          // The filter is split off before type parsing, so its words are not read as type names
          // by KEY_TYPES_PATTERN.
          if (filterWhereClauseMatcher.find()) {
            filterWhereClause = filterWhereClauseMatcher.group(1);
            keyType = FILTER_WHERE_CLAUSE.matcher(keyType).replaceAll("").trim();
          }
          matcher = AttachLaterTag.KEY_TYPES_PATTERN.getRegex().matcher(keyType);
          List<DataRecord> records = null;

          String type = null;
          boolean first = true;
          while (matcher.find()) { // start from the first type, then follow each -> (children) or <- (parents) hop
            String firstType = matcher.group(1);
            String arrow = matcher.group(2);
            String secondType = matcher.group(3);
            if (first) {
              first = false;
              // The first match names the starting type, from group 1 or else group 3; the start
              // set is only records of that type already attached to the active task.
              type = firstType != null ? firstType : secondType;
              records = activeTask.getAttachedDataRecords(type, user);
              if (records.isEmpty()) {
                logInfo("No records of type " + type + " to ATTACH LATER");
                continue options;
              }
            } else if (arrow == null) {
              throw new WorkflowException("Task option '" + optionKey + "' is not formatted correctly.");
            }

            // The first match can also carry an arrow, so a hop may be taken in the same pass that
            // loaded the start set.
            if (arrow != null) {
              List<List<DataRecord>> recordLists = null;
              // type ends as the last hop's target, which is the type handed to
              // AttachLaterFunction.
              type = secondType;
              if ("->".equals(arrow)) {
                recordLists = dataRecordManager.getChildrenOfType(records, type, user);
              } else {
                recordLists = dataRecordManager.getParentsOfType(records, type, user);
              }

              // Merging the per-record lists into a set drops duplicates; e.g. two records sharing
              // one parent yield that parent once.
              Set<DataRecord> recordSet = new HashSet<>();

              for (int listIndex = 0; listIndex < recordLists.size(); listIndex++) {
                List<DataRecord> recordList = recordLists.get(listIndex);
                recordSet.addAll(recordList);
              }
              if (recordSet.isEmpty()) {
                logInfo("No records of type " + type + " to ATTACH LATER");
                continue options;
              }
              // Record order is not kept across hops, since the list is rebuilt from a HashSet.
              records = new ArrayList<>(recordSet);
            }
          }
          records = filterRecords(records, filterWhereClause, optionKey);
          TaskUtilManager taskManager = new TaskUtilManager(managerContext);
          // The function decides per task whether it accepts records of the final type for this
          // option's value.
          Function<ActiveTask, Boolean> attachLaterFunction = new AttachLaterFunction(type);
          taskManager.attachRecordsToTasks(attachLaterFunction, records);
          // A run-once option is removed from the task after attaching, so later entries or
          // submissions do not find it.
          if (runOnlyOnce) {
            activeTask.getTask().removeTaskOption(optionKey);
          }
        }
      }
    }
    return new PluginResult(true);
  }

  /**
   * Returns the records unchanged when empty or with no clause; otherwise it queries the first
   * record's type for RecordId IN (ids) AND (clause) and keeps the records whose ids come back, in
   * their original order. Example: ids 5 and 9 on type Sample with clause Status='Done' build
   * SAMPLE.RecordId IN (5,9) AND (Status='Done').
   */
  protected List<DataRecord> filterRecords(List<DataRecord> records, String filterClauseString, String taskOption) throws Exception {
    if (records.isEmpty() || StringUtils.isBlank(filterClauseString)) {
      return records;
    }
    StringBuilder whereClauseBuilder = new StringBuilder();
    whereClauseBuilder.append(records.get(0).getDataTypeName().toUpperCase())
        .append(".RecordId IN (")
        .append(StringUtils.join(DataRecordUtilManager.getRecordIds(records), ","))
        .append(") AND (")
        .append(filterClauseString)
        .append(")");
    final List<Long> results;
    try {
      results = DataRecordUtilManager.getRecordIds(dataRecordManager.queryDataRecords(records.get(0).getDataTypeName(), whereClauseBuilder.toString(), user));
    } catch (Exception exception) {
      logError(exception);
      throw new WorkflowException("Invalid where clause (" + filterClauseString + "). Cancel this workflow and correct task option (" + taskOption + ") to contine. Have your administrator check today's app log for further details");
    }
    return records.stream().filter(record -> results.contains(record.getRecordId())).collect(Collectors.toList());
  }

  /**
   * <pre>
   * @return a description of what order this plugin runs relative to other plugins
   * ex if getOrder() is one more than PluginOrder.EARLY's order, then run order will be EARLY+1
   * ex if getOrder() is one less than PluginOrder.EARLY's order, then run order will be EARLY-1
   * </pre>
   */
  protected String getRunOrder() {
    String runOrder = "";
    int order = getOrder();
    // Picks the PluginOrder whose order value is closest to getOrder(); on a tie the sequential
    // min keeps the constant that comes first in values().
    PluginOrder pluginOrder = Arrays.asList(PluginOrder.values()).stream().min(new Comparator<PluginOrder>() {

      @Override
      public int compare(PluginOrder pluginOrder1, PluginOrder pluginOrder2) {
        return Integer.valueOf(Math.abs(order - pluginOrder1.getOrder())).compareTo(Integer.valueOf(Math.abs(order - pluginOrder2.getOrder())));

      }
    }).get();
    runOrder = pluginOrder.name().toUpperCase();
    // The signed offset from that constant is appended; e.g. two below EARLY's value gives "EARLY
    // - 2", which the final replace turns into EARLY-2.
    if (order - pluginOrder.getOrder() < 0) {
      runOrder += " - " + Integer.toString(Math.abs(order - pluginOrder.getOrder()));
    } else if (order - pluginOrder.getOrder() > 0) {
      runOrder += " + " + Integer.toString(Math.abs(order - pluginOrder.getOrder()));
    }

    // force uppercase for comparisons

    return runOrder.toUpperCase().replaceAll("\\s", "");
  }

  /**
   * Label compared, ignoring case, with group 2 of each option key.
   */
  protected abstract String getEntryOrSubmit();

  /**
   * 
   * @param keyType
   * @return true if we should run only once
   */
  protected abstract boolean runOnlyOnce(String keyType);

  /**
   * Per-task test used by attachRecordsToTasks. It accepts a task when one of its attach-here keys
   * names this type, ignoring case, and that option's colon-separated value list contains
   * attachLaterValue exactly after trimming. Example: value "A : B" with attachLaterValue "B"
   * accepts, while "b" would not.
   */
  private class AttachLaterFunction implements Function<ActiveTask, Boolean> {

    private String type;

    /**
     * 
     * @param type
     *          The type of the records to be attached; a task only accepts them if one of its "Attach Here" options names this type
     */

    public AttachLaterFunction(String type) {
      super();
      this.type = type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renlavex.sapioutils.shared.utilities.Function#performFunction(java.lang.Object)
     */
    @Override
    public Boolean performFunction(ActiveTask task) throws FunctionException {
      try {
        // A blank type never matches any task.
        if (StringUtils.isBlank(type)) {
          return false;
        }
        Map<String, String> taskOption = task.getTask().getTaskOptions();
        for (String key : taskOption.keySet()) {
          if (StringUtils.isBlank(key)) {
            continue;
          }
          final Matcher matcher = AttachLaterTag.ATTACH_HERE.getRegex().matcher(key);
          if (matcher.matches() && StringUtils.equalsIgnoreCase(type, matcher.group(1))) {
            String optionValue = taskOption.get(key);
            if (optionValue != null && !optionValue.isEmpty()) {
              String[] optionValueSplit = optionValue.split(":"); // list of allowed values
              for (String value : optionValueSplit) {
                value = value.trim(); // make sure we don't get inadvertent white space
                if (attachLaterValue.equals(value)) {
                  return true;
                }
              }
            }

          }
        }
      } catch (RemoteException e) {
        // Remote errors while reading task options are wrapped so they fit the Function interface.
        throw new FunctionException(e);
      }
      return false;
    }

  }

}
