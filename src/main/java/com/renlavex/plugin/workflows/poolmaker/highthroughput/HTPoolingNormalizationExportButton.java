/*
 * Toolbar button, shown only on steps tagged for high-throughput normalization. It builds and
 * normalizes the pools from the active step, then sends the client a CSV with one row per pooled
 * well. Rows are ordered by pool number, then by each pool's sorted plates and sorted wells. The
 * header uses PlateWell display names for the first four columns, followed by fixed calculation
 * columns. An HTPoolingWarningException from the calculation shows a warning popup, and no file is
 * sent.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryToolbarPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryToolbarContext;
import com.renlavex.api.plugin.invocation.context.OnNotebookExperimentEntryToolbarContext;
import com.renlavex.api.util.PopupType;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.exception.HTPoolingWarningException;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.PooledPlate;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.PooledWell;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.SamplePool;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.tags.aliquoting.HTPoolingTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** Toolbar button that exports the normalization calculations as a CSV file. */
public class HTPoolingNormalizationExportButton
    extends ExemplarVeloxServerPlugin<NotebookExperimentEntryToolbarContext>
    implements NotebookExperimentEntryToolbarPlugin {

  @Override
  public String getLine1Text() {
    return "Export Normalization";
  }

  @Override
  public String getLine2Text() {
    return "Calculations";
  }

  @Override
  public String getDescription() {
    return "Using the target volume, calculate normalization values for all plate wells in the workflow";
  }

  @Override
  public byte[] getIcon() {
    return getIcon("com/renlavex/resources/file-export-outline.svg");
  }

  @Override
  public boolean onExperimentEntryToolbar(OnNotebookExperimentEntryToolbarContext ctx)
      throws Throwable {
    // Decides whether the button appears at all, using the same step option the normalization
    // validation plugin checks.
    return activeStep.hasOptionKey(HTPoolingTag.HIGH_THROUGHPUT_NORMALIZATION);
  }

  @Override
  protected PluginResult run(NotebookExperimentEntryToolbarContext ctx) throws Throwable {
    try {
      Collection<SamplePool> pools =
          HTPoolingUtility.buildAndNormalizePools(activeStep, exemplarContext);
      exportNormalizationCalculationsToCsv(pools);
    } catch (HTPoolingWarningException warning) {
      clientCallback.displayPopup(
          "Cannot calculate normalization values", warning.getMessage(), PopupType.Warning);
    }
    return new PluginResult();
  }

  private void exportNormalizationCalculationsToCsv(Collection<SamplePool> pools) throws Exception {
    // The header starts the text and each row is prefixed with a newline, so the file has no
    // trailing newline.
    StringBuilder data = new StringBuilder(getHeaderForExport());

    // Pools are sorted by number so the file order does not depend on the collection returned by
    // buildAndNormalizePools.
    List<SamplePool> sortedPools =
        pools.stream()
            .sorted(Comparator.comparingInt(SamplePool::getPoolNumber))
            .collect(Collectors.toList());
    for (SamplePool pool : sortedPools) {
      for (PooledPlate plate : pool.getSortedPlates()) {
        for (PooledWell well : plate.getSortedWells()) {
          data.append("\n" + getWellDataForExport(pool, plate, well));
        }
      }
    }
    // getBytes uses the platform default charset, and the file name embeds the active protocol's
    // name.
    clientCallback.writeBytes(
        data.toString().getBytes(), "Normalization_Details_" + activeProtocol.getName() + ".csv");
  }

  /**
   * These four field names must stay in the same order as the first four values appended in
   * getWellDataForExport.
   */
  private static final List<String> PLATE_WELL_HEADER_FIELDS =
      Arrays.asList("SampleId", "PlateId", "RowPosition", "ColPosition");
  /**
   * These eight labels must match, in order, the remaining values appended in
   * getWellDataForExport.
   */
  private static final List<String> CUSTOM_HEADER_COLUMNS =
      Arrays.asList(
          "Pool Number",
          "Source Volume",
          "Source Concentration",
          "Source Mass",
          "Source Volume To Use",
          "Final Volume",
          "Final Mass",
          "Total Pool Mass");

  /**
   * Builds the header: display names for the PlateWell fields followed by the custom labels,
   * joined with commas.
   */
  private String getHeaderForExport() throws Exception {
    List<String> headerColumns = getDisplayFieldNamesForPlateWellFields(PLATE_WELL_HEADER_FIELDS);
    headerColumns.addAll(CUSTOM_HEADER_COLUMNS);
    return StringUtils.join(headerColumns, ",");
  }

  /**
   * Value order here defines the column order and must mirror the header lists; Total Pool Mass
   * repeats on every row of a pool.
   */
  private String getWellDataForExport(
      SamplePool pool, PooledPlate plate, PooledWell well) throws Exception {
    CsvRowBuilder data = new CsvRowBuilder();
    data.append(well.getSampleId());
    data.append(plate.getPlateId());
    data.append(well.getRow());
    data.append(well.getColumn());
    data.append(pool.getPoolNumber());
    data.append(well.getVolume());
    data.append(well.getConcentration());
    data.append(well.getMass());
    data.append(well.getVolumeToUse());
    data.append(well.getFinalVolume());
    data.append(well.getFinalMass());
    data.append(pool.getPoolMass());
    return data.build();
  }

  /**
   * Joins values into one CSV line, writing them as-is without quoting or escaping.
   */
  private class CsvRowBuilder {
    StringBuilder row = new StringBuilder();

    void append(Object value) {
      if (row.length() > 0) {
        row.append(",");
      }
      // Null values become empty cells, so the columns keep their positions.
      row.append(value == null ? "" : value.toString());
    }

    String build() {
      return row.toString();
    }
  }

  /**
   * Maps raw PlateWell field names to their display names, keeping the raw name when no definition
   * exists: "RowPosition" stays "RowPosition" if the data type does not define it.
   */
  private List<String> getDisplayFieldNamesForPlateWellFields(List<String> plateWellHeaderFields)
      throws Exception {

    DataTypeDefinition plateWellDef =
        dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("PlateWell");
    Map<String, VeloxFieldDefinition<?>> plateWellFieldDefs =
        plateWellDef.getVeloxFieldDefinitionMap(user);
    List<String> fieldDisplayNames = new ArrayList<>(plateWellHeaderFields.size());
    for (String fieldName : plateWellHeaderFields) {
      VeloxFieldDefinition<?> fieldDefinition = plateWellFieldDefs.get(fieldName);
      fieldDisplayNames.add(fieldDefinition == null ? fieldName : fieldDefinition.getDisplayName());
    }
    return fieldDisplayNames;
  }
}
