/*
 * A scheduled server plugin that works out historic queue times and turnaround times (TATs) for
 * each workflow step of every Process, then writes them back onto the step records. run loads all
 * Process records with their ProcessWorkflow children and builds custom report terms for each
 * valid step, limited to tracking rows from the last 730 days. It runs the report once and groups
 * the returned rows by process name, step number and workflow name. It then walks the same
 * processes again under the same skip rules, so each step finds its own rows by the same key.
 * getTimeDetails reduces each step's rows to means and sample standard deviations, carried in
 * TimeDetails, and the changes are stored and committed in one step at the end.
 */
package com.renlavex.plugin.workflows.process.tatprogress;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.ScheduledPlugin;
import com.renlavex.api.plugin.invocation.context.ScheduledPluginContext;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportField;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.plugin.workflows.process.ProcessWorkflowTATTracker;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.report.CustomReportUtil;
import com.renlavex.sapio.commons.recordmodels.ngs.ProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.ServerManagerContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * The purpose of this scheduled plugin is to determine the historic Queue Time and
 * TAT for the Workflows assigned to Processes in the system.
 */
public class SetWorkflowHistoricTATProgressScheduled extends ExemplarVeloxServerPlugin<ScheduledPluginContext>
    implements ScheduledPlugin
{
    @Override
    public boolean isRestricted()
    {
        return true;
    }

    @Override
    public String getDescription()
    {
        return "Determine the historic Queue Time and TAT for the Process Workflows in the system.";
    }

    @Override
    public String getPluginFeatureId()
    {
        // Ties the plugin to the ProcessTracking license entry rather than a plugin-specific
        // feature.
        return SapioFoundationsLicense.ProcessTracking.getLicenseName();
    }

    @Override
    protected PluginResult run(final ScheduledPluginContext ctx) throws Throwable
    {
        // The tracker is used only for the support check below, which returns PluginResult(true)
        // before any Process record is queried.
        final ProcessWorkflowTATTracker procWorkflowTracker =
            new ProcessWorkflowTATTracker(ServerManagerContext.from(exemplarContext));
        final CustomReportManager customReportMan = (CustomReportManager)getInstance(CustomReportManager.class);

        if (!procWorkflowTracker.isProcessWorkflowTrackingSupported())
        {
            logInfo("Process Workflow Tracking is not supported in current system.");
            return new PluginResult(true);
        }

        // A null filter queries every Process record; the Children.ofType reads in both loops
        // depend on the children being loaded on the next line.
        final List<ProcessModel> processes = instMan.addExistingRecordsOfType(
            dataRecordManager.queryDataRecords("Process", null, user), ProcessModel.class);

        relationshipMan.loadChildren(processes, ProcessWorkflowModel.class);

        // Both early returns skip storeChanges and storeAndCommit: one when there are no
        // processes, the other when no process has any workflow child.
        if (ListUtil.isBlank(processes))
        {
            return new PluginResult();
        }
        else if (processes.stream().allMatch(p -> ListUtil.isBlank(p.get(Children.ofType(ProcessWorkflowModel.class)))))
        {
            return new PluginResult();
        }

        // Query for all the historical Process Workflow Tracking for the desired Processes and Workflows
        final CustomReport customReport = new CustomReport();
        // The selected columns name the keys of each result map, which the grouping key and
        // getTimeDetails read back as "ProcessName", "ProcessStepNumber", "WorkflowName",
        // "QueuedTime" and "WorkflowTAT".
        customReport.addColumns("AssignedProcess", new String[]{"ProcessName"});
        customReport.addColumns("ProcessWorkflowTracking",
            new String[]{"WorkflowName", "ProcessStepNumber", "QueuedTime", "WorkflowTAT"});

        ReportTerm rootTerm = customReport.getRootTerm();
        // A process with a blank name adds no terms, and the second loop skips it in the same way,
        // so its steps are never updated.
        for (final ProcessModel process : processes)
        {
            if (StringUtils.isBlank(process.getProcessName()))
            {
                continue;
            }

            final List<ProcessWorkflowModel> processWorkflows =
                new ArrayList<>(process.get(Children.ofType(ProcessWorkflowModel.class)));
            // Sorting by step number with nulls last only sets the order in which terms are
            // appended, because steps with a null number are skipped just below.
            processWorkflows.sort(Comparator.comparing(ProcessWorkflowModel::getProcessStepNumber,
                Comparator.nullsLast(Comparator.naturalOrder())));

            for (final ProcessWorkflowModel processWorkflow : processWorkflows)
            {
                if (StringUtils.isBlank(processWorkflow.getWorkflowName()) ||
                    processWorkflow.getProcessStepNumber() == null)
                {
                    continue;
                }

                // Each step's criteria combine process name, step number as text and workflow name
                // with the TAT/queue-time term and the DateCreated window, so one report can cover
                // every step.
                final ReportTerm processTerm = customReport.addTerm(new ReportField("AssignedProcess", "ProcessName"), 2,
                    process.getProcessName());
                final ReportTerm workflowTerm = customReport.combineTerms(
                    customReport.addTerm(new ReportField("ProcessWorkflowTracking", "ProcessStepNumber"), 2,
                        processWorkflow.getProcessStepNumber().toString()), 4,
                    customReport.addTerm(new ReportField("ProcessWorkflowTracking", "WorkflowName"), 2,
                        processWorkflow.getWorkflowName()));
                final ReportTerm queueTimeTerm = customReport.combineTerms(
                    customReport.addTerm(new ReportField("ProcessWorkflowTracking", "WorkflowTAT"), 3, ""),
                    5,
                    customReport.addTerm(new ReportField("ProcessWorkflowTracking", "QueuedTime"), 3, ""));
                // Only get the records in the past 2 years, for a sufficient historic time
                final ReportTerm dateCreatedTerm = customReport.addTerm(
                    new ReportField("ProcessWorkflowTracking", "DateCreated"), 2, "@last730days");

                final ReportTerm processWorkflowTATTerm =
                    customReport.combineTerms(
                        customReport.combineTerms(processTerm, 4, workflowTerm), 4,
                        customReport.combineTerms(queueTimeTerm, 4, dateCreatedTerm));

                // The report's existing root term, if there is one, seeds the chain; otherwise the
                // first qualifying step's term becomes rootTerm, and each later step is combined
                // onto the running term.
                rootTerm = rootTerm != null ? customReport.combineTerms(rootTerm, 5, processWorkflowTATTerm)
                    : processWorkflowTATTerm;
            }
        }
        // A single report call serves all steps; its rows are copied into maps keyed by field
        // name.
        final List<Map<String, Object>> customReportResults = CustomReportUtil
            .getResultFieldNameListCopy(customReportMan.runCustomReport(customReport, user));

        // Calculate the mean and standard deviation for the Queue Times and TATs for each of the Workflows for the Process
        final Multimap<String, Map<String, Object>> multimap =
            Multimaps.index(customReportResults, result -> result.get("ProcessName")
                + ":::" + result.get("ProcessStepNumber") + ":::"
                + result.get("WorkflowName"));

        // This pass repeats the first loop's blank-name and null-step skips, so it visits exactly
        // the steps that got report terms.
        for (final ProcessModel process : processes)
        {
            if (StringUtils.isBlank(process.getProcessName()))
            {
                continue;
            }

            final List<ProcessWorkflowModel> processWorkflows =
                new ArrayList<>(process.get(Children.ofType(ProcessWorkflowModel.class)));
            processWorkflows.sort(Comparator.comparing(ProcessWorkflowModel::getProcessStepNumber,
                Comparator.nullsLast(Comparator.naturalOrder())));

            for (final ProcessWorkflowModel processWorkflow : processWorkflows)
            {
                if (StringUtils.isBlank(processWorkflow.getWorkflowName()) ||
                    processWorkflow.getProcessStepNumber() == null)
                {
                    continue;
                }

                // A step with no matching rows gets an empty list; getTimeDetails then returns NaN
                // means and deviations, and every NaN check below leaves that step's fields
                // unchanged.
                final List<Map<String, Object>> matchingTrackingRecords =
                    new ArrayList<>(multimap.get(process.getProcessName() + ":::" +
                        processWorkflow.getProcessStepNumber() + ":::" + processWorkflow.getWorkflowName()));

                final TimeDetails timeDetails = getTimeDetails(matchingTrackingRecords);

                // Set the Historic Queue Time for the Process Workflow using ceiling function
                // to bring up to next minute.
                if (!timeDetails.getQueueMean().isNaN())
                {
                    // The mean is in hours and is rounded up to whole minutes; a mean of 0.7 h
                    // gives 42 min, written as "00:42".
                    final Double historicQueueTimeMinutes = Math.ceil(timeDetails.getQueueMean() * 60);
                    // A minute count above 59 is carried into hours, and hours are not capped at 24:
                    // 76 min is written as "01:16".
                    final long queueMinutes = historicQueueTimeMinutes.longValue();
                    processWorkflow.setField("WorkflowHistoricQueueTime",
                        String.format("%02d:%02d", queueMinutes / 60, queueMinutes % 60));

                    // The metric converts the rounded minutes back to hours (42 min gives 0.7).
                    // The difference is historic minus expected, so it is positive when the step
                    // ran slower than expected.
                    final double hours = (historicQueueTimeMinutes / 60);
                    processWorkflow.setField("WorkflowHistoricQTMetric", hours);
                    if (processWorkflow.getWorkflowExpectedQTMetric() != null)
                    {
                        processWorkflow.setWorkflowDiffQueueTime(hours - processWorkflow.getWorkflowExpectedQTMetric());
                    }
                }

                // Set the Historic TAT for the Process Workflow using ceiling function
                // to bring up to next minute.
                if (!timeDetails.getTatMean().isNaN())
                {
                    // TAT follows the same rounding as queue time; a mean of 2.01 h gives 120.6,
                    // rounded up to 121 min, written "02:01" with a metric of about 2.0167 h.
                    final Double historicTATMinutes = Math.ceil(timeDetails.getTatMean() * 60);
                    final long tatMinutes = historicTATMinutes.longValue();
                    processWorkflow.setField("WorkflowHistoricTAT",
                        String.format("%02d:%02d", tatMinutes / 60, tatMinutes % 60));

                    final double hours = historicTATMinutes / 60;
                    processWorkflow.setField("WorkflowHistoricTATMetric", hours);
                    if (processWorkflow.getWorkflowExpectedTATMetric() != null)
                    {
                        processWorkflow.setWorkflowDiffTAT(hours - processWorkflow.getWorkflowExpectedTATMetric());
                    }
                }

                // Set the Historic Queue Time Std for the Process Workflow using ceiling function
                // to bring up to next minute.
                if (!timeDetails.getQueueStd().isNaN())
                {
                    // The deviation is stored only in hours after rounding up to minutes, with no
                    // "HH:MM" text. It is NaN, and so skipped, when fewer than two queue values
                    // exist.
                    final Double historicQueueTimeMinutesStd = Math.ceil(timeDetails.getQueueStd() * 60);
                    processWorkflow.setField("WorkflowHistoricQueueTimeStd",
                        (historicQueueTimeMinutesStd / 60));
                }

                // Set the Historic TAT Std for the Process Workflow using ceiling function
                // to bring up to next minute.
                if (!timeDetails.getTatStd().isNaN())
                {
                    // As with queue time, a step with a single TAT value keeps its previous TAT
                    // deviation.
                    final Double historicTATMinutesStd = Math.ceil(timeDetails.getTatStd() * 60);
                    processWorkflow.setField("WorkflowHistoricTATStd",
                        (historicTATMinutesStd / 60));
                }
            }
        }

        // Model changes are stored first and then committed in one transaction; the client
        // callback is passed when present and null otherwise.
        recMan.storeChanges();
        dataRecordManager.storeAndCommit("Updated historic times",
            Optional.ofNullable(clientCallback).map(IterableUtil.throwingFunctionWrapper(
                callback -> ((ClientCallbackOperations)callback).getClientCallbackRMI())).orElse(null),
            user);

        return new PluginResult();
    }

    /**
     * Gets the means and standard deviations of the Queue Times and TATs for the Workflows from a list of historic
     * Process Workflow Tracking records
     *
     * @param fieldMapList: list of historic Process Workflow Tracking records for the Workflow
     * @return summary details for the queue time and TAT for the Workflow
     */
    private TimeDetails getTimeDetails(final Iterable<Map<String, Object>> fieldMapList)
    {
        // The counters are doubles, so an empty or all-null input gives 0.0/0.0 = NaN instead of
        // throwing, which the caller relies on. Each value is cast to Double, so the report must
        // return these fields as Double.
        double tatSum = 0;
        double queueSum = 0;
        double tatCount = 0;
        double queueCount = 0;
        for (final Map<String, Object> fieldMap : fieldMapList)
        {
            // Records with null values don't contribute to the calculation of mean.
            final Double tatValue = (Double)fieldMap.get("WorkflowTAT");
            if (tatValue != null)
            {
                tatCount += 1;
                tatSum += tatValue;
            }

            final Double queueValue = (Double)fieldMap.get("QueuedTime");
            if (queueValue != null)
            {
                queueCount += 1;
                queueSum += queueValue;
            }
        }

        // Only non-null values count toward the mean; TAT values 2.0, 4.0 and a null give a mean
        // of 3.0.
        final double tatMean = tatSum / tatCount;
        final double queueMean = queueSum / queueCount;

        double tatSumDiff2 = 0;
        double queueSumDiff2 = 0;
        // This second pass reads the input again, so the argument must be iterable more than once,
        // as the List passed by run is.
        for (final Map<String, Object> fieldMap : fieldMapList)
        {
            final Double tatValue = (Double)fieldMap.get("WorkflowTAT");
            if (tatValue != null)
            {
                final double value = Math.pow(tatValue - tatMean, 2);
                tatSumDiff2 += value;
            }

            final Double queueValue = (Double)fieldMap.get("QueuedTime");
            if (queueValue != null)
            {
                final double value = Math.pow(queueValue - queueMean, 2);
                queueSumDiff2 += value;
            }
        }

        // Sample Standard Deviation (therefore denominator is n - 1)
        final double tatStd = Math.sqrt(tatSumDiff2 / (tatCount - 1));
        // Continuing the 2.0 and 4.0 example, the squared differences are 1 + 1 = 2, divided by 2
        // - 1 and square-rooted, giving about 1.414; a single value gives 0/0 = NaN.
        final double queueStd = Math.sqrt(queueSumDiff2 / (queueCount - 1));

        // The argument order tatStd, tatMean, queueStd, queueMean must follow the field order,
        // because the generated constructor is positional and swapping fields would swap values
        // silently.
        return new TimeDetails(tatStd, tatMean, queueStd, queueMean);
    }

    /**
     * Lombok generates the getters run calls; the boxed Doubles carry NaN through to the isNaN
     * checks.
     */
    @Data
    @AllArgsConstructor
    private static class TimeDetails
    {
        private Double tatStd;
        private Double tatMean;
        private Double queueStd;
        private Double queueMean;
    }
}
