/*
 * Adds the "Assign To Process" button to form, table and notebook-entry toolbars, and runs the
 * assignment of the selected sample or plate records to a process. Each toolbar check shows the
 * button only for Sample or Plate data and only when configValidation accepts the current user's
 * group. run hands the selected records to AssignToProcessPrompt, which drives the dialogs and
 * does the assignment. It then stores and commits only a passed result, and wraps that result in
 * an EnbPluginResult when the plugin was started from a notebook entry.
 */
package com.renlavex.plugin.workflows.process.assigntoprocess;

import com.renlavex.api.datafielddefinition.EnbFieldSetInfo;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.UserGroup;
import com.renlavex.sapio.commons.collection.set.CiHashSet;
import com.renlavex.sapio.commons.exemplar.config.ExemplarConfig;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AssignToProcess extends ExemplarGenericPlugin {
    /**
     * Turns on all three toolbars, places the button last, and ties its availability to the
     * ProcessTracking feature licence.
     */
    public AssignToProcess() {
        setFormToolbar(true);
        setTableToolbar(true);
        setExperimentEntryToolbar(true);

        setLine1Text("Assign");
        setLine2Text("To Process");
        setDescription("Assign the selected sample(s) to an eligible process.");
        setIcon("com/renlavex/resources/sitemap.svg");
        setOrder(PluginOrder.LAST.getOrder());
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    @Override
    public boolean onFormToolbar() {
        // The form toolbar uses the table rule, so both depend on the current dataTypeName and the
        // group check.
        return onTableToolbar();
    }

    @Override
    public boolean onTableToolbar() {
        return StringUtils.equalsAnyIgnoreCase(dataTypeName, "Sample", "Plate") && configValidation();
    }

    @Override
    public boolean onExperimentEntryToolbar(ExperimentEntry experimentEntry, List<EnbFieldSetInfo> fieldSetInfoList) {
        // Entries created from a template and entries of Plugin or TemplatePlugin type never get
        // the button, even for Sample or Plate data.
        return StringUtils.equalsAnyIgnoreCase(experimentEntry.getDataTypeName(), "Sample", "Plate")
                && !experimentEntry.isCreatedFromTemplate()
                && !experimentEntry.getEnbEntryType().equals(EnbEntry.EnbEntryType.Plugin)
                && !experimentEntry.getEnbEntryType().equals(EnbEntry.EnbEntryType.TemplatePlugin)
                && configValidation();
    }

    @Override
    protected PluginResult run() throws Throwable {
        AssignToProcessPrompt assignToProcessPrompt = getInstance(AssignToProcessPrompt.class);
        PluginResult result = assignToProcessPrompt.assignRecordsToProcess(
                instMan.addExistingRecordsOfType(dataRecordList, SampleModel.class));
        // A null result from the prompt counts as failure, so the isPassed call below is never
        // made on null.
        if (result == null) {
            result = new PluginResult(false);
        }

        // Record-model changes are pushed with storeChanges before storeAndCommit writes them. A
        // failed result skips both, because the prompt has already rolled back on errors.
        if (result.isPassed()) {
            recMan.storeChanges();
            dataRecordManager.storeAndCommit("Assigned Samples to a Process",
                    clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
        }

        // Outside a notebook the plain result is returned. Otherwise its passed flag, result list
        // and directive are copied into an EnbPluginResult that lists the current entry.
        if ((notebookExperiment == null) || (experimentEntry == null)) {
            return result;
        } else {
            EnbPluginResult enbResult = new EnbPluginResult();
            enbResult.addExperimentEntryList(Collections.singletonList(experimentEntry));
            enbResult.setPassed(result.isPassed());
            enbResult.setResultList(result.getResultList());
            enbResult.setPluginDirective(result.getPluginDirective());
            return enbResult;
        }
    }

    /**
     * Reads AssignToProcessUserGroupList from the exemplar config; a missing, blank or all-blank
     * list allows every user. Otherwise the user's group name must be in the list, compared
     * case-insensitively through CiHashSet. Example: " Lab A , QC " becomes {"Lab A", "QC"}, so a
     * user in group "qc" passes.
     */
    private boolean configValidation() {
        ExemplarConfig exemplarConfig = getInstance(ExemplarConfig.class);
        Map<String, Object> exemplarConfigFields = exemplarConfig.getExemplarConfigFields();
        Set<String> userGroupList = new CiHashSet();

        if (exemplarConfigFields.containsKey("AssignToProcessUserGroupList")) {
            String assignToProcessUserGroupListStr = (String) exemplarConfigFields.get("AssignToProcessUserGroupList");
            if (StringUtils.isNotBlank(assignToProcessUserGroupListStr)) {
                // The outer trim and the regex strip spaces around each comma. Empty pieces, as
                // from "A,,B", are dropped by the blank check below.
                String[] split = assignToProcessUserGroupListStr.trim().split("\\s*,\\s*");
                for (String group : split) {
                    if (StringUtils.isNotBlank(group)) {
                        userGroupList.add(group);
                    }
                }
            }
        }

        if (userGroupList.isEmpty()) {
            return true;
        }

        // If reading the group throws, the error is logged and groupName stays null, so the blank
        // check below denies access.
        String groupName = null;
        try {
            UserGroup group = user.getUserGroup();
            if (group == null) {
                return false;
            }
            groupName = group.getGroupName();
        } catch (Throwable t) {
            logError("Failed to get user group name:", t);
        }


        if (StringUtils.isBlank(groupName)) {
            return false;
        }

        return userGroupList.contains(groupName);
    }

}
