/*
 * Supplies the choices for the _AP_REQUEST_ID selection field: it reads the "|||"-joined request
 * ids from the _AP_CURRENT_REQUEST_IDS entry of the field map, drops blanks and duplicates, and
 * returns them sorted.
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

public class RequestIdSelectionList extends ExemplarGenericPlugin {

  public RequestIdSelectionList() {
    setSelectionDataField(true);
    setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
  }

  @Override
  protected boolean shouldRun() throws Throwable {
    return "_AP_REQUEST_ID".equals(dataFieldName);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected PluginResult run() throws Throwable {
    var fieldMap = (Map<String, Object>) userObject;

    // Request ids arrive joined by "|||"
    String currentRequestIdsStr = (String) fieldMap.get("_AP_CURRENT_REQUEST_IDS");
    Set<String> currentRequestIds = new HashSet<>();
    if (StringUtils.isNotBlank(currentRequestIdsStr)) {
      // The pipes are escaped because split takes a regex, where a bare | means alternation;
      // "R1|||R2|||R1" gives R1 and R2 once the set removes the duplicate.
      for (String requestId : currentRequestIdsStr.split("\\|\\|\\|")) {
        if (StringUtils.isNotBlank(requestId)) {
          currentRequestIds.add(requestId);
        }
      }
    }

    // The set has no order, so sorting gives the list a fixed order; a blank or missing entry
    // yields an empty list.
    return new PluginResult(
        true,
        (List) currentRequestIds.stream()
            .sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
            .collect(Collectors.toList())
    );
  }

}
