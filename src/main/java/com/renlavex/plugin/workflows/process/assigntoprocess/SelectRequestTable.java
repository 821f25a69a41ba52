/*
 * Builds a table where each sample gets one row and picks either one of its candidate requests or
 * a new request id, then turns the submitted rows into a selection per sample. The constructor
 * sets maxRequests from the longest candidate list, and getInitialColumns and getInitialRows both
 * use it, so every row has the same numbered column groups. submitted checks each row through
 * getErrorsForRow and puts the errors into the message. getSampleRequestSelectionInfo reads the
 * current rows back, and the two static helpers split that result into new-request entries and
 * selected request records. Rows, samples and samplesRequests are matched only by list index.
 */
package com.renlavex.plugin.workflows.process.assigntoprocess;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.LongFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.DataEntryTable;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils.DataFieldDefAttributes.DESCRIPTION;
import static com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils.DataFieldDefAttributes.DISPLAY_NAME;

public class SelectRequestTable extends DataEntryTable {

  /**
   * Holds one sample's outcome: the chosen existing request record, the id typed for a new
   * request, or both, as getSampleRequestSelectionInfo found them.
   */
  class SampleRequestSelectionInfo {

    private final DataRecordMapPair sample;

    private DataRecordMapPair selectedRequest;

    private String newRequestId;

    public SampleRequestSelectionInfo(
        DataRecordMapPair sample,
        DataRecordMapPair selectedRequest,
        String newRequestId
    ) {
      this.sample = sample;
      this.selectedRequest = selectedRequest;
      this.newRequestId = newRequestId;
    }

    public String getSampleId() {
      return sample.getSampleId();
    }

    /**
     * A new request id wins over a selected request, so an entry with both reports the typed id.
     */
    public String getRequestId() {
      if (newRequestId != null) {
        return newRequestId;
      }
      return (String) selectedRequest.get("RequestId");
    }

  }

  private String initialMessage = "<h2>Press OK to continue to the next step and press " +
      "Cancel to go to the previous step</h2>" +
      "For each sample please select a request or add it to one not yet created. " +
      "If a new request needs to be created an additional dialog will be presented" +
      " to gather field values for the new requests. " +
      "Rows with the same RequestId will be grouped under the same Request. " +
      "<br /> <br />Only one option can be selected for each sample and in order to " +
      "select another option there must not be any selected options for that sample. " +
      "So to change a selection unselect the current selection";

  /**
   * Starts as the plain instructions; each call to submitted rebuilds it from initialMessage plus
   * that attempt's errors, so older errors do not pile up.
   */
  private String message = initialMessage;

  private List<DataRecordMapPair> samples;

  /**
   * Candidate requests for each sample, in the same order as samples; the request at position j-1
   * fills the column group with suffix j.
   */
  private List<List<DataRecordMapPair>> samplesRequests;

  /**
   * Size of the widest candidate list, which sets how many numbered column groups every row gets.
   */
  private int maxRequests = 0;

  private DataFieldDefinitions sampleDefs;

  public SelectRequestTable(
      ManagerContext managerContext,
      List<DataRecordMapPair> samples,
      List<List<DataRecordMapPair>> samplesRequests,
      DataFieldDefinitions sampleDefs
  ) {
    super(managerContext, "AssignProcess_SelectRequestSample");
    this.samples = samples;
    this.samplesRequests = samplesRequests;
    this.sampleDefs = sampleDefs;
    // Example: candidate lists of sizes 1, 3 and 2 give maxRequests 3, so the sample with one
    // request still gets groups 2 and 3 with no values.
    for (var requests : samplesRequests) {
      this.maxRequests = Math.max(this.maxRequests, requests.size());
    }
  }

  /**
   * Returns the first problem found for one row, or an empty string when exactly one valid choice
   * is made.
   */
  private String getErrorsForRow(
      Map<String, Object> row,
      String sampleId,
      int requestCount
  ) {
    boolean requestSelected = false;
    // A checked NewRequest box counts as the choice only when it carries a non-empty id.
    if (Boolean.TRUE.equals(row.get("NewRequest"))) {
      if (row.get("NewRequestId") == null || ((String) row.get("NewRequestId")).isEmpty()) {
        return "[" + sampleId + "] New Request Id can't be empty";
      }
      requestSelected = true;
    }
    // Scans up to maxRequests, not requestCount, so a checked box beyond this sample's own
    // candidates is caught; with 2 candidates, a checked RequestSelected_3 returns "Request is not
    // valid".
    for (int i = 1; i <= maxRequests; i++) {
      if (Boolean.TRUE.equals(row.get("RequestSelected_" + i))) {
        if (i > requestCount) {
          return "[" + sampleId + "] Request is not valid";
        } else if (requestSelected) {
          return "[" + sampleId + "] More then one request selected";
        }
        requestSelected = true;
      }
    }
    if (!requestSelected) {
      return "[" + sampleId + "] No request selected";
    }

    return "";
  }

  @Override
  protected boolean cancelled() {
    return true;
  }

  @Override
  protected boolean submitted(List<Map<String, Object>> rows) {
    boolean valid = true;
    List<String> errorsList = new ArrayList<>();
    // Expects rows in the same order and count as samples, since both are read by index i.
    for (int i = 0; i < this.samples.size(); i++) {
      var row = rows.get(i);
      var sample = this.samples.get(i);
      var requestCount = this.samplesRequests.get(i)
          .size();
      String errors = getErrorsForRow(
          row,
          sample.getSampleId(),
          requestCount
      );
      // Every row is checked, so the message can hold one error for each bad sample, not only the
      // first bad sample.
      if (!errors.isEmpty()) {
        errorsList.add(errors);
        valid = false;
      }
    }
    this.message = initialMessage + getErrorsFormattedAsHTML(errorsList);
    return valid;
  }

  @Override
  public String getTitle() {
    return "Select Request for each Sample";
  }

  @Override
  public String getMessage() {
    return this.message;
  }

  @Override
  public List<DataFieldDefinition> getInitialColumns() {
    List<DataFieldDefinition> definitions;

    definitions = new ArrayList<>();

    // Names of NewRequest and every RequestSelected_i; the same list is attached to each selection
    // checkbox below, which ties all of them into one group.
    List<String> requestSelectedNames = new ArrayList<>();
    requestSelectedNames.add("NewRequest");
    for (int i = 1; i <= maxRequests; i++) {
      requestSelectedNames.add("RequestSelected_" + i);
    }

    DataFieldDefinition sampleIdDataField = TempFieldDefUtils.setDefFields(
        new StringFieldDefinition(),
        "SampleId",
        "Sample Id",
        true,
        false
    );
    // Display name and description are first copied from the sample definitions; the two calls
    // after this only fill in whichever is still blank, so values from sampleDefs win over the
    // defaults.
    TempFieldDefUtils.mapDefAttributes(
        sampleDefs,
        sampleIdDataField,
        EnumSet.of(
            DISPLAY_NAME,
            DESCRIPTION
        )
    );
    TempFieldDefUtils.mapDefAttributeIfBlank(
        DESCRIPTION,
        sampleIdDataField,
        "The Id of the Sample that will be put under a request"
    );
    TempFieldDefUtils.mapDefAttributeIfBlank(
        DISPLAY_NAME,
        sampleIdDataField,
        "Sample Id"
    );
    definitions.add(sampleIdDataField);

    BooleanFieldDefinition newRequestCheckBox = (BooleanFieldDefinition) TempFieldDefUtils.setDefFields(
        new BooleanFieldDefinition(),
        "NewRequest",
        "New Request?",
        true,
        true
    );
    TempFieldDefUtils.addDisableOtherFieldsWhenTrue(
        newRequestCheckBox,
        requestSelectedNames
    );
    // Registers NewRequestId as dependent on the NewRequest checkbox.
    TempFieldDefUtils.addDependentFields(
        newRequestCheckBox,
        Arrays.asList("NewRequestId"),
        null
    );
    newRequestCheckBox.description = "Should this Sample be put under a request not listed?";
    definitions.add(newRequestCheckBox);

    StringFieldDefinition newRequestName = (StringFieldDefinition) TempFieldDefUtils.setDefFields(
        new StringFieldDefinition(),
        "NewRequestId",
        "New Request Id",
        true,
        true
    );
    newRequestName.description = "The name of the new Request to put the sample under";
    definitions.add(newRequestName);

    // Adds four columns per request index (record id, name, enabled flag and selection checkbox),
    // with suffixes running from 1 to maxRequests.
    for (int i = 1; i <= this.maxRequests; i++) {
      LongFieldDefinition requestRecordId = (LongFieldDefinition) TempFieldDefUtils.setDefFields(
          new LongFieldDefinition(),
          "RequestRecordId_" + i,
          "Request " + i + " RecordId",
          false,
          false
      );
      definitions.add(requestRecordId);
      StringFieldDefinition requestName = (StringFieldDefinition) TempFieldDefUtils.setDefFields(
          new StringFieldDefinition(),
          "RequestName_" + i,
          "Request " + i + " Name",
          true,
          false
      );
      requestName.description = "The name of the Request";
      definitions.add(requestName);
      BooleanFieldDefinition requestEnabled = (BooleanFieldDefinition) TempFieldDefUtils.setDefFields(
          new BooleanFieldDefinition(),
          "RequestEnabled_" + i,
          "Request " + i + " Enabled",
          false,
          false
      );
      // The selection checkbox for index i is registered as dependent on RequestEnabled_i, which
      // getInitialRows sets to true only for indexes the sample actually has.
      TempFieldDefUtils.addDependentFields(
          requestEnabled,
          Arrays.asList("RequestSelected_" + i),
          null
      );
      definitions.add(requestEnabled);
      BooleanFieldDefinition requestCheckbox = (BooleanFieldDefinition) TempFieldDefUtils.setDefFields(
          new BooleanFieldDefinition(),
          "RequestSelected_" + i,
          "Request " + i + " Selected",
          true,
          true
      );
      TempFieldDefUtils.addDisableOtherFieldsWhenTrue(
          requestCheckbox,
          requestSelectedNames
      );
      requestCheckbox.description = "Should the sample be put under this request?";
      definitions.add(requestCheckbox);
    }
    return definitions;
  }

  @Override
  public List<Map<String, Object>> getInitialRows() {
    List<Map<String, Object>> retRows = new ArrayList<>();
    for (int i = 0; i < samples.size(); i++) {
      Map<String, Object> row = new HashMap<>();
      DataRecordMapPair sample = samples.get(i);
      List<DataRecordMapPair> requests = samplesRequests.get(i);
      row.put(
          "SampleId",
          sample.getSampleId()
      );
      // NewRequestId starts null, so a checked NewRequest with no typed id fails the empty check
      // in getErrorsForRow.
      row.put(
          "NewRequestId",
          null
      );
      // Fills only indexes up to this sample's own request count; higher indexes are left out of
      // the map.
      for (int j = 1; j <= requests.size(); j++) {
        DataRecordMapPair request = requests.get(j - 1);
        row.put(
            "RequestRecordId_" + j,
            request.getDataRecord()
                .getRecordId()
        );
        row.put(
            "RequestName_" + j,
            request.get("DataRecordName")
        );
        row.put(
            "RequestEnabled_" + j,
            true
        );
      }
      retRows.add(row);
    }
    return retRows;
  }

  /**
   * A typed id counts only while NewRequest is checked; otherwise this returns null, even if the
   * id cell has text.
   */
  private String getNewRequestId(Map<String, Object> row) {
    return Boolean.TRUE.equals(row.get("NewRequest"))
        ? (String) row.get("NewRequestId")
        : null;
  }

  /**
   * Returns the first checked request among this sample's own candidates, or null when none is
   * checked, so indexes past requestCount are never looked up in the list.
   */
  private DataRecordMapPair getSelectedRequest(
      Map<String, Object> row,
      int sampleRow,
      int requestCount
  ) {
    for (int i = 1; i <= requestCount; i++) {
      if (Boolean.TRUE.equals(row.get("RequestSelected_" + i))) {
        return this.samplesRequests.get(sampleRow)
            .get(i - 1);
      }
    }
    return null;
  }

  /**
   * Reads the table's current rows, so the result shows what the user last entered; row i is
   * paired with samples.get(i) and samplesRequests.get(i).
   */
  @SuppressWarnings("unchecked")
  public List<SampleRequestSelectionInfo> getSampleRequestSelectionInfo() {
    List<SampleRequestSelectionInfo> sampleRequestSelectionInfos = new ArrayList<>();

    for (int i = 0; i < this.samples.size(); i++) {
      var row = (Map<String, Object>) this.getCurrentRows()
          .get(i);
      var requestCount = this.samplesRequests.get(i)
          .size();
      sampleRequestSelectionInfos.add(new SampleRequestSelectionInfo(
          this.samples.get(i),
          getSelectedRequest(
              row,
              i,
              requestCount
          ),
          getNewRequestId(row)
      ));
    }

    return sampleRequestSelectionInfos;
  }

  /**
   * Keeps only the entries that chose a new request, in input order.
   */
  public static List<SampleRequestSelectionInfo> getNewRequestsFromSelectionInfo(
      final List<SampleRequestSelectionInfo> selectionInfo
  ) {
    List<SampleRequestSelectionInfo> retSelectionInfo = new ArrayList<>();

    for (var info : selectionInfo) {
      if (info.newRequestId != null) {
        retSelectionInfo.add(info);
      }
    }

    return retSelectionInfo;
  }

  /**
   * Collects selectedRequest for every entry in order, so an entry with no checked request adds
   * null to the list.
   */
  public static List<DataRecordMapPair> getRequestRecordPairs(final List<SampleRequestSelectionInfo> selectionInfo) {
    List<DataRecordMapPair> retRequests = new ArrayList<>();

    for (var info : selectionInfo) {
      retRequests.add(info.selectedRequest);
    }
    return retRequests;
  }
}
