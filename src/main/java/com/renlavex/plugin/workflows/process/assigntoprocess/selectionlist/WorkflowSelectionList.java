/*
 * Supplies the choices for the _AP_SELECTED_WORKFLOW selection field: it reads the "|||"-joined
 * workflow names from the "_AP_POSSIBLE WORKFLOWS" entry of the field map, drops blanks and
 * duplicates, and returns them sorted.
 */
package com.renlavex.plugin.workflows.process.assigntoprocess.selectionlist;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class WorkflowSelectionList extends ExemplarGenericPlugin {

  public WorkflowSelectionList() {
    setSelectionDataField(true);
    setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
  }

  @Override
  protected boolean shouldRun() throws Throwable {
    // The plugin answers only for the _AP_SELECTED_WORKFLOW field, so other fields skip run.
    return "_AP_SELECTED_WORKFLOW".equals(dataFieldName);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected PluginResult run() throws Throwable {
    var fieldMap = (Map<String, Object>) userObject;

    // Workflow names arrive joined by "|||"
    String possibleWorkflowsStr = (String) fieldMap.get("_AP_POSSIBLE WORKFLOWS");
    Set<String> possibleWorkflows = new HashSet<>();
    if (StringUtils.isNotBlank(possibleWorkflowsStr)) {
      // The pipes are escaped because split takes a regex; "A|||B||| " yields A and B, since the
      // blank piece is dropped.
      for (String possibleWorkflow : possibleWorkflowsStr.split("\\|\\|\\|")) {
        if (StringUtils.isNotBlank(possibleWorkflow)) {
          possibleWorkflows.add(possibleWorkflow);
        }
      }
    }

    // The set has no order, so sorting gives the list a fixed order; a blank or missing entry
    // yields an empty list.
    return new PluginResult(
        true,
        (List) possibleWorkflows.stream()
            .sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
            .collect(Collectors.toList())
    );
  }

}
