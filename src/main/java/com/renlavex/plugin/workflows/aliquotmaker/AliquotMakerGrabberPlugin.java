/*
 * Grabber plugin for a notebook experiment that adds entries for aliquoting or pooling the
 * experiment's samples. run() first records where new entries go, as an order and a tab id taken
 * from the grabber position or from the entry it runs on, and those two fields are read by every
 * helper that inserts or searches entries, so run() must set them first. It then finds the entry
 * holding the source Sample or Plate records and gathers the Sample records, either directly or as
 * children of the plates. addSamplePoolingSteps optionally shows a setup dialog. It then adds a
 * GUI plugin entry, a per-sample details table and a resulting-samples table, links them by
 * dependencies, and stores the experiment once at the end.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.google.common.collect.Sets;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.datatypelayout.TableLayout;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.datatype.pojo.TableColumn;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentTab;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.servermanager.PickListManager;
import com.renlavex.api.util.ClientPluginTransferObject;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.ShowListDialogCriteria;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.gwt.client.base.data.datafield.VeloxField;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.config.ExemplarConfig;
import com.renlavex.sapio.commons.exemplar.definition.datatype.DataTypeHelper;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.NotebookProtocolImpl;
import com.renlavex.sapio.commons.exemplar.sample.SampleManager;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.shared.constants.HelpKeys;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * notebookExperiment, experimentEntry, experimentEntryPosition, user, dataMgmtServer,
 * dataRecordManager, clientCallback and exemplarContext are not declared here, so they are
 * inherited. experimentEntry is reassigned by this class, both when a GUI entry is created and
 * when createResultingAliquotsTable re-reads it.
 */
public class AliquotMakerGrabberPlugin extends DefaultGenericPlugin {
  /**
   * These four names are fallback field names for the details table. setDefaultValuesForELNDetails
   * uses each one only when no field definition on that table carries the matching
   * CreateAliquotsTag.
   */
  private static final String TARGET_CONCENTRATION_PREDEFINED_FIELD = "TargetConcentration";
  private static final String TARGET_VOLUME_PREDEFINED_FIELD = "TargetVolume";
  private static final String TARGET_MASS_PREDEFINED_FIELD = "TargetMass";
  private static final String TARGET_SOURCE_VOLUME_TO_USE_PREDEFINED_FIELD = "SourceVolumeToUse";

  /*
   * Local cache of the experiment tabs and of the entry position, used when new entries are created.
   */

  Map<Long, NotebookExperimentTab> tabIdsToTab = new HashMap<>();
  /**
   * Order position used to insert new entries and as the starting point when searching backwards
   * for a Sample or Plate entry. It stays null if run() finds neither a grabber position nor a
   * current entry.
   */
  private Integer experimentEntryOrder;
  /**
   * Tab that receives the new entries. It is copied into every ExperimentEntryCriteria built here
   * and passed to setUpAliquotEntry.
   */
  private Long notebookExperimentTabId;

  public AliquotMakerGrabberPlugin() {
    setNotebookExperimentGrabber(true);
    setExperimentEntryInitialization(true);

    setGrabberCategory("@DATATYPEDISPLAYNAME(Sample) & @DATATYPEDISPLAYNAME(Plate) Related");
    setLine1Text("Aliquot/Pool @DATATYPEPLURALDISPLAYNAME(Sample)");

    setDescription("Aliquot or pool the @DATATYPEPLURALDISPLAYNAME(Sample) in the experiment");

    // One below the middle order, so this plugin sorts immediately ahead of plugins placed at the
    // middle.
    setOrder(PluginOrder.MIDDLE.getOrder() - 1);

    setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());

    setIcon("com/renlavex/resources/test-tube.svg");
  }

  /**
   * Overwrites the entry's description with fixed HTML help for the plate-assignment GUI.
   * addSamplePoolingSteps applies it to a newly created GUI entry when the task is not pooling.
   */
  public static void setAliquotGUIHelpText(ExperimentEntry entry) {

    String helpText = "<p><span style=\"color: #4169e1; font-size: x-large;\"><strong>Assign Samples To Plate</strong></span></p>\r\n"
        + "<div>This section uses a graphical user interface (GUI) to assist in allotting plate well to the attached samples. The GUI implements a&nbsp;<strong>Click and Drag&nbsp;</strong>feature for easy sample handling to different plate wells according to the requirements. Samples are represented by multicolored sphere icon and may be selected by clicking. Below the graphical plate representation, there is a list of all available Samples or Plate Wells that require assignment. When a sample is selected in the GUI, the corresponding sample is highlighted in this list. The same occurs if a sample is selected in the list, the corresponding plate well is highlighted.</div>\r\n"
        + "<div>&nbsp;</div>\r\n<div>&nbsp;</div>\r\n<div><strong><span style=\"color: #4169e1;\">Action Menu</span></strong></div>\r\n<div>The action menu consists of the following sections:</div>\r\n<div>&nbsp;</div>\r\n<div><strong>Action</strong></div>\r\n<div>\r\n<ul>\r\n<li><strong style=\"font-style: italic;\">Apply Control Type: </strong>Apply Control Type allows for fast and easy addition of controls to the plate along side the samples attached to the task. To use this feature, select one of the available control types.\r\n<div>&nbsp;</div>\r\nThen in the Graphic Plate, click on empty plate wells to assign the control type to that plate well. <span style=\"color: #3cb371;\"><strong>Green</strong>&nbsp;</span>wells indicate positive controls, <strong><span style=\"color: #b22222;\">red </span></strong>indicate negative controls, and <strong>black </strong>indicates NTC or custom control types.</li>\r\n</ul>\r\n<ul>\r\n<li><em style=\"font-weight: bold;\">Select All: </em>Once selected, all existing plate well assignments represented in the Graphic Plate will be highlighted. This allows for all to be manipulated by <strong>Drag and Drop</strong>. Dragging back to the Sample List&nbsp;will remove all highlighted sample assignments. Dragging to another well position will shift all highlighted plate wells to new locations.</li>\r\n</ul>\r\n<ul>\r\n<li><em style=\"font-weight: bold;\">Clear: </em>Clear Assignments will clear the entire Graphic Plate of all previous assignments. Clear Selection will deselect or remove highlighting for all samples. Clear Assignments on all Plates will remove assignments for all plates being managed by this step, not just the plate currently being displayed.</li>\r\n</ul>\r\n</div>\r\n<div><strong>Destination Plate</strong></div>\r\n"
        + "<div>If multiple plates are being manage, such as a source plate and destination plate, they may be selected separately via this menu. The menu will automatically expand to show the Plate ID of all plates available to be displayed.</div>\r\n"
        + "<div><strong>&nbsp;</strong></div>\r\n"
        + "<div><strong>Options</strong></div>\r\n"
        + "<div>\r\n<ul>\r\n<li><strong><em>Fill By Method</em></strong></li>\r\n<ul>\r\n<li><strong>Column Fill:&nbsp;</strong>The selected samples or plate wells from the Sample List will be assigned to wells in the Graphic Plate beginning with the selected sample and continuing to fill sequentially by column. When the end of the column is reached, the first row in the following column is filled and the process begins again.</li>\r\n<li><strong>Row Fill:&nbsp;</strong>The selected&nbsp;samples or plate wells from the Sample List&nbsp;will be assigned to wells in the Graphic Plate beginning with the selected sample and continuing to fill sequentially by row. When the end of the row is reached, the first column in the following row is filled and the process beings again.</li>\r\n<li><strong>Column/Row Fill (Quadrant): </strong>The selected samples or plate wells from the Sample List will be assigned to wells in the Graphic Plate beginning with the first well then sequentially filling by row or column leaving 1 plate well empty between each selected sample being assigned.</li>\r\n</ul>\r\n<li><strong><em>Selection Mode</em></strong></li>\r\n<ul>\r\n<li><strong>Select Individual Record: </strong>A selection of a single record can be made to modify by either dragging and dropping or from the action menu.</li>\r\n<li><strong>Select Individual Node(s): </strong>Clicking multiple plate wells (nodes) will select or deselect when clicked. These can be managed as a group.</li>\r\n</ul>\r\n</ul>\r\n</div>\r\n"
        + "<div><strong><span style=\"color: #4169e1;\">Graphic Plate</span></strong></div>\r\n"
        + "<div>The Graphic Plate is the area to visualize the assignments of each sample or plate well being managed. Samples will be displayed as multi-colored spheres in their destination well. When selected by clicking, the corresponding row in the Sample List will be highlighted. Each sphere may be <strong>Hovered</strong>&nbsp;over with the mouse to quick view details of the sample.<br /><br /></div>\r\n"
        + "<div><br /><span style=\"color: #4169e1;\"><strong>Sample List</strong></span></div>\r\n"
        + "<div>The Sample List gives detailed information about each sample or plate well that needs a destination plate well assigned. These rows may be multi-selected and using the <strong>Drag and Drop </strong>feature, dragged to the Graphic Plate and assigned destination plate wells.</div>";
    entry.setDescription(helpText);
  }

  /**
   * Pooling counterpart of setAliquotGUIHelpText. It replaces the entry description with fixed
   * HTML help for the pooling drag-and-drop GUI.
   */
  public static void setPoolingGUIHelpText(ExperimentEntry entry) {
    String description = "<div><span style=\"color: #4169e1; font-size: x-large;\"><strong>Pool Samples</strong></span></div>\r\n<div>\r\n<div>This section uses a graphical user interface (GUI) to display the plate well allotments for the attached samples. The samples to be assigned to the plate are listed in a viewing pane on the left side. The graphical user interface (GUI) implements a Drag and Drop feature for easy sample handling and assignment to different plate wells according to the requirements. Below the graphical plate representation, there is a list of all samples assigned to the selected plate well, if one is selected. There are multiple ways to use the Drag and Drop feature:</div>\r\n</div>\r\n<div>\r\n<div>&nbsp;</div>\r\n</div>\r\n<div>\r\n<div><strong>Multi-Sample Modes:</strong></div>\r\n</div>\r\n<div>\r\n<div>\r\n<ul>\r\n<li><strong><span style=\"color: #4169e1;\">Multi Well</span>: </strong>This allows for multiple samples from the left pane to be clicked and dragged into the plate wells assigning one sample to each plate well in the method defined in the\r\nFill By Method (this method can be either Fill by Column or Fill by Row). The user may then select and drag samples over the previously assigned wells to pool multiple samples together. If a sample being dragged into the well already is assigned to this well, the drop will be ignored for this sample/well combination, if not allowed.</li>\r\n<li><strong><span style=\"color: #4169e1;\">Single Well</span>: </strong>This allows for multiple samples from the left pane to be clicked and dragged into a single well in the right side plate GUI. This can occur as many times as the user desires with different samples in the same plate well. If a sample already is assigned to a plate well, the drop will be ignored for this sample/well combination, if not allowed.</li>\r\n</ul>\r\n<div>On submission of this step, Aliquoting Details&nbsp;are generated&nbsp;for review and data entry&nbsp;leading to the eventual creation of the Pooled sample records.</div>\r\n</div>\r\n</div>";
    entry.setDescription(description);
  }

  /* (non-Javadoc)
   * @see com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin#onGrabberToolbar()
   */
  @Override
  public boolean onGrabberToolbar() {
    // The grabber button appears only for an experiment that exists, is modifiable and accepts new
    // entries. If any of these checks throws, the error is logged and true is returned, so the
    // button still appears.
    try {
      if (notebookExperiment == null)
        return false;
      if (!notebookExperiment.isModifiable())
        return false;
      if (notebookExperiment.isEntryAddable())
        return true;
    } catch (Exception e) {
      logError(e);
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin#shouldRun()
   */
  @Override
  public boolean shouldRun() {

    // if from the grabber
    if (experimentEntry == null) {
      // Started from the grabber (no current entry) the plugin always runs. On an existing entry
      // it runs only when that entry carries the no-setup option. A RemoteException or
      // ServerException is printed and then falls through to false.
      return true;
    } else {
      try {
        if (notebookExperiment.getEntryOptions(experimentEntry, user).containsKey("CREATE Sample ALIQUOTS SUBMIT NO SET UP"))
          return true;
        else
          return false;
      } catch (RemoteException | ServerException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin#run()
   */
  @Override
  public PluginResult run() throws Throwable {

    // The grabber position takes precedence over the current entry. For example, a grabber insert
    // at order 4 on tab 12 sets experimentEntryOrder to 4 and notebookExperimentTabId to 12.
    if (experimentEntryPosition != null) {
      experimentEntryOrder = experimentEntryPosition.getOrder();
      notebookExperimentTabId = experimentEntryPosition.getNotebookExperimentTabId();
    } else if (experimentEntry != null) {
      experimentEntryOrder = experimentEntry.getOrder();
      notebookExperimentTabId = experimentEntry.getNotebookExperimentTabId();
    }
    /*
     * Lets find those tabs!
     */
    List<NotebookExperimentTab> tabs = notebookExperiment.getNotebookExperimentTabList(user);

    // Tabs are keyed by their id in the field map. Because the map is never cleared, a repeated
    // run on the same instance only overwrites entries with equal ids.
    for (NotebookExperimentTab tab : tabs) {
      tabIdsToTab.put(tab.getNotebookExperimentTabId(), tab);
    }

    // The returned entry is never null: getSampleOrPlateEntry either returns an entry or warns the
    // user and throws a cancel exception.
    ExperimentEntry sampleOrPlateEntry = getSampleOrPlateEntry();
    List<DataRecord> attachedSampleRecords = new ArrayList<>();

    if (sampleOrPlateEntry != null) {
      List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user);
      // A Sample entry's records are used as they are. Any other data type is treated as plates:
      // if the plates have wells the run stops with UnsupportedOperationException; otherwise the
      // plates' Sample children are used.
      if ("Sample".equalsIgnoreCase(sampleOrPlateEntry.getDataTypeName())) {
        attachedSampleRecords = sampleOrPlateRecords;
      } else {
        Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
        if (!ListUtil.isBlank(attachedPlateWellRecords)) {
          throw new UnsupportedOperationException(
              "Plate records attached to this experiment are for high throughput, which is not supported by this aliquoting interface!");
        }

        // Children of every plate are fetched in one call and gathered into a single list of
        // Sample records.
        attachedSampleRecords = ListUtil
            .concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
      }
    }

    // attachedSampleRecords is an empty list when there is no source entry or the plates have no
    // Sample children.
    return addSamplePoolingSteps(sampleOrPlateEntry, attachedSampleRecords);
  }

  /**
   * Searches in a fixed order and stops at the first hit. First come the step dependencies of the
   * current entry, if the plugin runs on one. Next is the nearest earlier Sample or Plate entry
   * before the stored tab and order. Last is a materials-management table. If all three fail, it
   * warns and cancels.
   */
  private ExperimentEntry getSampleOrPlateEntry() throws Exception {
    // Find step dependencies for this experiment entry, if it exists
    if (experimentEntry != null) {
      Collection<Step> stepDependencies = new NotebookProtocolImpl(notebookExperiment, exemplarContext)
          .getStepDependencies(new EntryStepImpl(notebookExperiment, experimentEntry, exemplarContext));

      for (Step stepDependency : stepDependencies) {
        StepType type = stepDependency.getStepType();
        Collection<String> dtNames = stepDependency.getDataTypeNames();

        // A dependency qualifies only if it is a form or table step and also covers Sample or
        // Plate. A table step over other data types is skipped.
        if ((EntryTypeImpl.FORM.equals(type) || EntryTypeImpl.TABLE.equals(type))
            && (dtNames.contains("Sample") || dtNames.contains("Plate"))) {
          return (ExperimentEntry) stepDependency.getSource();
        }
      }
    }

    // Look back through the previous entries for a Sample or Plate Table or Form step
    ElnEntryManager manager = getManager(ElnEntryManager.class);
    // Relies on notebookExperimentTabId and experimentEntryOrder already being set by run(). If
    // they are null, the search has no stored starting position.
    ExperimentEntry sampleOrPlateEntry = manager.getPreviousEntryForDataTypes(
        Sets.newHashSet("Sample", "Plate"),
        notebookExperimentTabId, experimentEntryOrder, notebookExperiment, true);

    if (sampleOrPlateEntry != null) {
      return sampleOrPlateEntry;
    }

    // Look for a Materials Management Step defining consumables
    sampleOrPlateEntry = getMaterialsManagementEntry();
    if (sampleOrPlateEntry != null) {
      return sampleOrPlateEntry;
    }

    // if plate or sample wasn't found, show an error because we don't know what the
    // samples are that we are dealing with
    DataTypeManager dtMan = dataMgmtServer.getDataTypeManager(user);
    // The warning uses the configured display names, so it reads correctly where Plate or Sample
    // have been renamed.
    displayWarning("Please add a " + dtMan.getDisplayName("Plate") + " or " + dtMan.getDisplayName("Sample")
        + " step to this experiment before trying to aliquot samples.");
    // Throwing the cancel exception ends the plugin before any entry is added to the experiment.
    throw new UserRequestedCancelServerException();
  }

  /**
   * The plugin will add the setup plugin step and the table steps for the aliquot details and the resulting
   * samples to the Experiment for the user to fill out
   * @param sampleOrPlateEntry
   * @param attachedSampleRecords
   * @throws Throwable
   */
  private PluginResult addSamplePoolingSteps(ExperimentEntry sampleOrPlateEntry, List<DataRecord> attachedSampleRecords) throws Throwable {
    // The sample type of the first attached sample names the new entries. It is an empty string
    // when no samples are attached; for example, "DNA" later yields "Setup DNA Plate" and "DNA
    // Plate amounts per Sample".
    String sampleType =
        IterableUtil.isBlank(attachedSampleRecords) ? "" : (String) attachedSampleRecords.iterator().next().getDataField("ExemplarSampleType", user);
    // Becomes "Derived " when the setup dialog picks an output sample type, so the result table
    // reads for example "Derived RNA Samples" instead of "Aliquoted RNA Samples".
    String entryPrefix = "Aliquoted ";

    ExperimentEntry resultingSamples = null;
    ExperimentPluginEntry aliquotViewer = null;
    ExperimentTableEntry aliquotTable = null;
    String pluginPath = null;

    // Options collected here are later written to the GUI entry and to the details table.
    // TaskOptions from the dialog are merged in and override keys that are already present.
    Map<String, String> entryOptions = new HashMap<>();

    entryOptions.put("ENTRY DESCRIPTION KEY", HelpKeys.ALIQUOT_MAKER.toString());

    // When the current entry already has the no-setup option, the dialog is skipped. pluginPath
    // then stays null and the task map stays empty, so isPooling is false and no GUI entry is
    // created.
    boolean skipSetup = false;
    // if the entry was created with the no set up option, then skip showing the setup dialog
    if (experimentEntry != null) {
      if (notebookExperiment.getEntryOptions(experimentEntry, user).containsKey("CREATE Sample ALIQUOTS SUBMIT NO SET UP")) {
        skipSetup = true;
      }
    }

    // An empty map by default, so the later get() lookups return null instead of throwing when no
    // dialog ran.
    Map<String, Object> aliquotingOrPoolingGuiPluginTask = new HashMap<>();

    if (!skipSetup) {
      // Dialog input is built as one list in a fixed order: plate-mapping templates, control
      // types, sample types, allowed extension types, the SaaS flag, then the field map for those
      // extension types.
      ArrayList<Object> inputSet = new ArrayList<>();

      // first we show the Setup dialog, to grab the information that identifies the task
      Map<String, List<Object>> plateMappingTemplates = new HashMap<>();
      // The three plating methods are seeded with empty lists, so the dialog receives all three
      // keys even when no template exists.
      plateMappingTemplates.put("Pool to Tube(s)", new ArrayList<>());
      plateMappingTemplates.put("Pool to Plate(s)", new ArrayList<>());
      plateMappingTemplates.put("Aliquot to Plate(s)", new ArrayList<>());

      // Templates are queried only when the PlateMappingTemplateExp data type is defined.
      // Otherwise every method keeps an empty template list.
      if (dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("PlateMappingTemplateExp") != null) {
        List<DataRecord> plateMappingRecords = dataRecordManager.queryDataRecords("PlateMappingTemplateExp", null, user);
        if (!plateMappingRecords.isEmpty()) {
          List<Map<String, Object>> plateMappingFields = dataRecordManager.getFieldsForRecords(plateMappingRecords, user);
          // Each template's MappingName goes into the list stored under its PlatingMethod.
          // getOrDefault hands back a fresh list that is not in the map for any other method, so
          // that add is lost.
          for (Map<String, Object> template : plateMappingFields) {
            // A stored template whose PlatingMethod is not one of the three keys seeded above is
            // not offered.
            plateMappingTemplates.getOrDefault((String) template.get("PlatingMethod"), new ArrayList<>()).add((String) template.get("MappingName"));
          }
        }
      }

      inputSet.add(plateMappingTemplates);

      List<String> otherTypes = new ArrayList<>();
      PickListManager listMan = dataMgmtServer.getPickListManager(user);
      // Control types come from the "Control Types" pick list when it is configured; otherwise an
      // empty list is sent.
      if (listMan.getPickListConfig("Control Types") != null) {
        otherTypes.addAll(listMan.getPickListConfig("Control Types").getEntryList());
      }
      inputSet.add(otherTypes);

      // Every sample type known to the SampleManager is offered to the dialog as a choice.
      SampleManager sampleMan = getExemplarContext().getInstance(SampleManager.class);
      List<String> sampleTypes = new ArrayList<>(sampleMan.getAllSampleTypes());
      inputSet.add(sampleTypes);

      //Add whatever reagents are present in the system to be used in the sample modes.
      List<String> extensionTypes = new ArrayList<>(getExemplarContext().getInstance(DataTypeHelper.class).getExtensionChildTypes("Sample"));

      // The raw config value is matched by case-insensitive substring. When it is null,
      // containsIgnoreCase returns false, so no extension type is dropped for being a consumable.
      String consumableMappings_Raw =
          (String) exemplarContext.getInstance(ExemplarConfig.class).getExemplarConfigFields().get("ConsumableDataTypes");
      // Iterating over a HashSet copy lets the loop remove entries from extensionTypes without a
      // concurrent-modification failure.
      for (String extensionType : new HashSet<>(extensionTypes)) {
        // keep only the extension types the user can access that are not configured as consumable types
        if (user.hasAccess(extensionType, 4)
            && !StringUtils.containsIgnoreCase(consumableMappings_Raw, extensionType)) {
          continue;
        }
        extensionTypes.remove(extensionType);
      }

      inputSet.add(extensionTypes);
      // Whether the application license is SaaS is sent as a plain boolean in the fifth position.
      inputSet.add(dataMgmtServer.getAppLicenseInfo(user).isSaas());
      // Field metadata is built only for the extension types that survived the filter above.
      inputSet.add(CspDataCacheUtils.getDataCacheManager(extensionTypes, dataMgmtServer, user).getFieldMap());

      ClientPluginTransferObject cpto = new ClientPluginTransferObject(inputSet);
      // The client dialog is identified by its fully qualified class name and receives the input
      // list wrapped in a transfer object.
      PluginResult pr = clientCallback
          .showClientPluginDialog("com.renlavex.gwt.client.plugins.aliquotmaker.predialog.AliquotSetupForm", cpto);

      // A dialog that did not pass, for example because it was cancelled, is returned unchanged,
      // and nothing is added to the experiment.
      if (!pr.isPassed()) {
        return pr;
      }

      if (pr.isPassed()) {
        List<Object> deserialList = new ArrayList<>();
        // Each result is deserialized with the class name it records and must be a List; all lists
        // are concatenated. The first element is the task map, so an empty concatenation fails at
        // get(0) with IndexOutOfBoundsException.
        for (Object result : pr.getResultList()) {
          final ClientPluginTransferObject returnResult = (ClientPluginTransferObject) result;
          final Object resultObject = returnResult.deserializeObject(Class.forName(returnResult.getObjectClassName()));
          deserialList.addAll((List<Object>) resultObject);
        }
        aliquotingOrPoolingGuiPluginTask = (Map<String, Object>) deserialList.get(0);
        // TaskOptions are merged into entryOptions and can override ENTRY DESCRIPTION KEY set
        // above.
        if (aliquotingOrPoolingGuiPluginTask.containsKey("TaskOptions")) {

          Map<String, String> additionalOptions = (Map<String, String>) aliquotingOrPoolingGuiPluginTask.get("TaskOptions");
          entryOptions.putAll(additionalOptions);

          // A non-blank output sample type overrides the type read from the first sample. It also
          // switches the result prefix to "Derived ".
          if (StringUtils.isNotBlank(additionalOptions.get("SET OUTPUT SAMPLE TYPE"))) {
            sampleType = additionalOptions.get("SET OUTPUT SAMPLE TYPE");
            entryPrefix = "Derived ";
          }
        }
        // A null or blank PluginPath means no GUI entry. The branches below then build a
        // tube-style details table and generate its records on the server.
        pluginPath = (String) aliquotingOrPoolingGuiPluginTask.get("PluginPath");
      }
    }

    NotebookExperimentManager eNotebookManager = dataMgmtServer.getNotebookExperimentManager(user);

    if (experimentEntry != null) {
      notebookExperiment.getEntryOptions(experimentEntry, user);
    }

    boolean isPooling;

    // Pooling is chosen only by an exact "POOLING" task type name. It is always false when the
    // setup dialog was skipped.
    isPooling = "POOLING".equals(aliquotingOrPoolingGuiPluginTask.get(("TaskTypeName")));

    // Add the aliquot plugin. First check if the
    // experimentEntry already exists. If it does we do not need to create a new
    // entry.
    if (pluginPath != null && experimentEntry == null) {

      // A GUI entry is created only when the plugin was started from the grabber and the dialog
      // returned a plugin path. In that case the new entry takes over the stored order and tab.
      String entryName;

      if (StringUtils.isBlank(sampleType)) {
        // Name examples: pooling with sample type "DNA" gives "Setup DNA Pooling"; aliquoting with
        // a blank type gives "Setup Plate".
        entryName = isPooling ? "Setup Pooling" : "Setup Plate";
      } else {
        entryName = isPooling ? "Setup " + sampleType + " Pooling" : "Setup " + sampleType + " Plate";
      }

      // The plugin entry is built over the Sample data type and placed at the stored order and
      // tab.
      ExperimentEntryCriteria criteria = new ExperimentEntryCriteria(entryName, "Sample");
      criteria.order = experimentEntryOrder;
      criteria.notebookExperimentTabId = notebookExperimentTabId;
      aliquotViewer = notebookExperiment.addExperimentPluginEntry(criteria, user);
      aliquotViewer.setNotebookExperimentTabId(notebookExperimentTabId);
      // Without the IndexBarcode license, the pooling GUI's sample grid is limited to SampleId,
      // OtherSampleId and Concentration through an entry option.
      if (isPooling && !exemplarContext.getInstance(SapioFoundationsLicenseManager.class).hasLicense(SapioFoundationsLicense.IndexBarcode)) {
        entryOptions.put("DEFAULT COLUMNS TO SHOW FOR CLIENT PLUGIN SAMPLE GRID", "this(SampleId, OtherSampleId, Concentration)");
      }
      notebookExperiment.setEntryOptions(aliquotViewer, entryOptions, user);
      aliquotViewer.setRequiresGrabberPlugin(true);
      aliquotViewer.setShownInTemplate(true);
      // Related entries are reset to an empty list first, so the source Sample or Plate entry
      // becomes the only related entry.
      aliquotViewer.setRelatedEntryIdList(Arrays.asList());
      aliquotViewer.setPluginName(pluginPath);
      aliquotViewer.setEntryHeight(540);
      aliquotViewer.addRelatedEntryId(sampleOrPlateEntry.getExperimentEntryId());
      aliquotViewer.addDependency(sampleOrPlateEntry.getExperimentEntryId());
      // The GUI entry requires initialization, which makes the grabber plugin named by pluginPath
      // set it up when it is first used.
      aliquotViewer.setInitializationRequired(true);

      if (!isPooling) {
        setAliquotGUIHelpText(aliquotViewer);
      } else {
        setPoolingGUIHelpText(aliquotViewer);
      }

      // From here on the new GUI entry is treated as the current entry. The option check below
      // reads its options, and setUpAliquotEntry receives it.
      experimentEntry = aliquotViewer;

      notebookExperiment.setExperimentEntry(aliquotViewer, user);
    }

    // The pooling branch runs only when the current entry lacks the no-setup option. It relies on
    // aliquotViewer having been created above, because it reads that entry's order and id.
    if (isPooling && !notebookExperiment.getEntryOptions(experimentEntry, user).containsKey("CREATE Sample ALIQUOTS SUBMIT NO SET UP")) {
      // Check to prevent any error when no workflow selection.
      if ("POOLING".equals(aliquotingOrPoolingGuiPluginTask.get("TaskTypeName"))) {
        //then we create the table-step that pools amounts per sample
        aliquotTable = (ExperimentTableEntry) getManager(SetupAliquotDetailsEntryTool.class).setUpAliquotEntry(notebookExperiment, entryOptions,
            aliquotViewer.getOrder(), experimentEntry, sampleOrPlateEntry, this.notebookExperimentTabId);

        // The details table depends on the GUI entry, so the user works through the plate GUI
        // before the amounts table.
        aliquotTable.addRelatedEntryId(aliquotViewer.getExperimentEntryId());
        aliquotTable.addDependency(aliquotViewer);

        if (StringUtils.isBlank(sampleType)) {
          // A blank sample type gives "Pooling amounts per Sample"; a type such as "DNA" gives
          // "DNA Pooling amounts per Sample".
          aliquotTable.setExperimentEntryName("Pooling amounts per Sample");
        } else {
          aliquotTable.setExperimentEntryName(sampleType + " Pooling amounts per Sample");
        }

        notebookExperiment.setExperimentEntry(aliquotTable, user);

        //And here we add the resulting samples step that is dependant on the table-step we just added
        resultingSamples = createResultingAliquotsTable(notebookExperiment, aliquotTable, entryOptions);

        resultingSamples.addRelatedEntryId(aliquotViewer.getExperimentEntryId());

        resultingSamples.addDependency(aliquotViewer);

        if (StringUtils.isBlank(sampleType)) {
          resultingSamples.setExperimentEntryName(entryPrefix + "Samples");
        } else {
          resultingSamples.setExperimentEntryName(entryPrefix + sampleType + " Samples");
        }
        notebookExperiment.setExperimentEntry(resultingSamples, user);
        // The merged options are written to the details table only after the result table exists,
        // which gives it the same option set as the GUI entry.
        notebookExperiment.setEntryOptions(aliquotTable, entryOptions, user);
      }
    } else {
      //Check to see if the step was created prior via CREATE Sample ALIQUOTS SUBMIT NO SET UP
      if (experimentEntry != null
          && notebookExperiment.getEntryOptions(experimentEntry, user).containsKey("CREATE Sample ALIQUOTS SUBMIT NO SET UP")) {
        /*
         * if this step has been created prior via CREATE Sample ALIQUOTS SUBMIT NO SET UP, then simply take the already existing Aliquot Table step
         */
        aliquotTable = (ExperimentTableEntry) experimentEntry;

        // however, it would appear that we still need to initialise that tables entry
        if (!aliquotTable.isInitializationRequired()) {
          // if this is not the case then make it so because our plugin needs it
          aliquotTable.setInitializationRequired(true);
          // The no-setup path reuses the current entry as the details table. It must be a table
          // entry, or the cast above throws ClassCastException, and it is forced to require
          // initialization.
          notebookExperiment.setExperimentEntry(aliquotTable, user);
        }

        // The options stored on the existing table replace the local map, so NUMBER OF REPLICATES
        // and the extension options are read from that table.
        entryOptions = notebookExperiment.getEntryOptions(aliquotTable, user);
      } else {
        // aliquotViewer exists only when this run created a GUI entry, which is the plate case.
        // Both new tables are then tied to the GUI entry rather than to each other.
        if (aliquotViewer != null) {
          // Here we add a table-step in which the user states the amounts per sample that will be aliquoted
          aliquotTable = (ExperimentTableEntry) getManager(SetupAliquotDetailsEntryTool.class).setUpAliquotEntry(notebookExperiment, entryOptions,
              aliquotViewer.getOrder(), experimentEntry, sampleOrPlateEntry, this.notebookExperimentTabId);

          // The plate variant produces names such as "DNA Plate amounts per Sample", or "Plate
          // amounts per Sample" when no type is set.
          if (StringUtils.isBlank(sampleType)) {
            aliquotTable.setExperimentEntryName("Plate amounts per Sample");
          } else {
            aliquotTable.setExperimentEntryName(sampleType + " Plate amounts per Sample");
          }

          // And here we add the resulting samples step that is dependant on the above created table-step
          resultingSamples = createResultingAliquotsTable(notebookExperiment, aliquotTable, entryOptions);

          if (StringUtils.isBlank(sampleType)) {
            resultingSamples.setExperimentEntryName(entryPrefix + "Samples");
          } else {
            resultingSamples.setExperimentEntryName(entryPrefix + sampleType + " Samples");
          }

          resultingSamples.addRelatedEntryId(aliquotViewer.getExperimentEntryId());
          resultingSamples.addDependency(aliquotViewer);
        } else {
          // no aliquot viewer
          // Here we add a table-step in which the user states the amounts per sample that will be aliquoted
          aliquotTable = (ExperimentTableEntry) getManager(SetupAliquotDetailsEntryTool.class).setUpAliquotEntry(notebookExperiment, entryOptions,
              experimentEntryOrder, null, sampleOrPlateEntry, this.notebookExperimentTabId);

          // The tube variant has no GUI entry. The table goes in at the stored order with no
          // current entry, and gets names such as "DNA Tube amounts per Sample".
          if (StringUtils.isBlank(sampleType)) {
            aliquotTable.setExperimentEntryName("Tube amounts per Sample");
          } else {
            aliquotTable.setExperimentEntryName(sampleType + " Tube amounts per Sample");
          }

          // And here we add the resulting samples step that is dependant on the above created table-step
          resultingSamples = createResultingAliquotsTable(notebookExperiment, aliquotTable, entryOptions);

          if (StringUtils.isBlank(sampleType)) {
            resultingSamples.setExperimentEntryName(entryPrefix + "Samples");
          } else {
            resultingSamples.setExperimentEntryName(entryPrefix + sampleType + " Samples");
          }

          // Without a GUI entry, the result table is tied directly to the details table it reads
          // from.
          resultingSamples.addRelatedEntryId(aliquotTable.getExperimentEntryId());
          resultingSamples.addDependency(aliquotTable);
        }

        // Both the plate and the tube variant store the result table here. The no-setup path adds
        // no new result table.
        notebookExperiment.setExperimentEntry(resultingSamples, user);
      }

      // With no GUI, the details records are produced here. NUMBER OF REPLICATES must be present;
      // a non-integer value makes parseInt throw NumberFormatException.
      if (StringUtils.isBlank(pluginPath)) {
        if (StringUtils.isBlank(entryOptions.get("NUMBER OF REPLICATES"))) {
          throw new Exception("NUMBER OF REPLICATES value not specified.");
        }

        int numberOfReplicates = Integer.parseInt(entryOptions.get("NUMBER OF REPLICATES"));
        List<DataRecord> sampleDetails = new ArrayList<>();
        // Existing records are read only from the current entry; on the no-setup path that entry
        // is the details table itself. Duplicates across the returned lists are dropped.
        if (experimentEntry != null) {
          sampleDetails =
              ListUtils.flattenListRemoveDuplicates(notebookExperiment.getDataRecordsForExperimentEntry(Collections.singletonList(experimentEntry), user));
        }
        // With no existing records, one details record per sample is generated and attached.
        // Otherwise the existing records get the defaults and the replicate count written over
        // them.
        if (sampleDetails.isEmpty()) {
          sampleDetails = generateRecordsForNonPlateAliquot(aliquotTable, attachedSampleRecords, numberOfReplicates);
          notebookExperiment.addRecordsToTableEntry(aliquotTable, sampleDetails, user);
          notebookExperiment.setExperimentEntry(aliquotTable, user);
        } else {
          updateRecordsForNonPlateAliquot(sampleDetails, aliquotTable, numberOfReplicates);
        }

        // The table is left enabled on the no-GUI path so the user can edit amounts directly.
        aliquotTable.setEntryStatus(ExperimentEntryStatus.Enabled);
      } else {
        // With a GUI, the details table takes the merged options and is tied to the GUI entry. It
        // is stored disabled, unlike the no-GUI path, which enables it.
        notebookExperiment.setEntryOptions(aliquotTable, entryOptions, user);

        aliquotTable.addRelatedEntryId(aliquotViewer.getExperimentEntryId());
        aliquotTable.addDependency(aliquotViewer);

        aliquotTable.setEntryStatus(ExperimentEntryStatus.Disabled);

        notebookExperiment.setExperimentEntry(aliquotTable, user);
      }
    }

    // Entries that were created or touched are listed for the client to refresh, in the order GUI
    // entry, details table, result table.
    List<ExperimentEntry> entriesToRefresh = new ArrayList<>();
    if (aliquotViewer != null) {
      entriesToRefresh.add(aliquotViewer);
    }

    if (aliquotTable != null) {
      entriesToRefresh.add(aliquotTable);
    }

    if (resultingSamples != null) {
      entriesToRefresh.add(resultingSamples);
    }

    // One store call persists the experiment and its records, with a description, after every
    // entry has been configured.
    eNotebookManager.storeNotebookExperimentAndRecords(notebookExperiment, "Adding Aliquot Entry to Experiment",
        clientCallback.getClientCallbackRMI(), user);

    // The refresh list is attached only when a details table exists; otherwise only the success
    // flag is returned.
    EnbPluginResult result = new EnbPluginResult(true);
    if (aliquotTable != null) {
      result.addExperimentEntryList(entriesToRefresh);
    }

    return result;
  }

  /**
   * Finds table entries whose CONSUMABLE TRACKING option mentions "Sample.". It returns null when
   * there are none and the single match when there is one. With several matches it asks the user
   * to pick by name, and an empty or cancelled choice throws a cancel exception.
   */
  private ExperimentEntry getMaterialsManagementEntry() throws Exception {
    ExperimentEntry mmEntry = null;

    Predicate<Step> mmTest = new Predicate<Step>() {

      @Override
      public boolean test(Step step) {
        try {

          // See if step is table
          if (!(step.getSource() instanceof ExperimentTableEntry)) {
            return false;
          }

          // See if step has consumabletracking option
          if (step.getOption("CONSUMABLE TRACKING") == null) {
            return false;
          }

          // See if step has Sample tracking for the step
          String value = step.getOption("CONSUMABLE TRACKING");
          if (!value.contains("Sample.")) {
            return false;
          }

          return true;

        } catch (Exception e) {
          // Any error while inspecting a step, such as reading its source or option, excludes that
          // step rather than stopping the search.
          return false;
        }
      }

    };

    // Every entry in the experiment is wrapped as a step and checked, regardless of tab or
    // position.
    List<ExperimentEntry> notebookEntries = notebookExperiment.getExperimentEntryList(user);

    // Create a list of all mm entries
    List<Step> mmEntries = notebookEntries.stream()
        .<Step>map(entry -> new EntryStepImpl(notebookExperiment, entry, exemplarContext))
        .filter(entry -> mmTest.test(entry)).collect(Collectors.toList());

    if (mmEntries.isEmpty()) {
      // If there are no entries, then return
      return null;
    } else {

      Step choosenStep = null;

      // With exactly one match there is no prompt.
      if (mmEntries.size() == 1) {
        choosenStep = mmEntries.get(0);
      } else {

        // If there's more then one, prompt to user to select one

        Map<String, Step> entryNames =
            mmEntries.stream().collect(Collectors.toMap(
                entry -> {
                  try {
                    return entry.getName();
                  } catch (Exception e) {
                    return "";
                  }
                },
                entry -> entry,
                (first, second) -> first));

        // The names are collected with Collectors.toMap, which promises no ordering, so the list
        // the user sees may not follow the entry order.
        ShowListDialogCriteria<String> criteria = ShowListDialogCriteria.<String>builder()
            .itemList(new ArrayList<>(entryNames.keySet()))
            .multiSelect(false)
            .build();

        // The selection is single, and both a null and an empty result are treated as the user
        // cancelling.
        List<String> entrySelection = clientCallback.showListDialog("Select a Materials Management Entry", criteria, user);

        if (entrySelection == null) {
          throw new UserRequestedCancelServerException();
        }

        if (entrySelection.isEmpty()) {
          throw new UserRequestedCancelServerException();
        }

        // The name the user picks is mapped back to its step. If two entries share a name, the
        // first one is kept. An entry whose name cannot be read is
        // listed under an empty name.
        String entryName = entrySelection.stream().findFirst().orElse(null).toString();

        choosenStep = entryNames.get(entryName);
      }

      // mmEntry stays null if the chosen name maps to no step.
      if (choosenStep != null) {
        mmEntry = (ExperimentEntry) choosenStep.getSource();
      }
    }

    return mmEntry;
  }

  /**
   * Maps four option values onto details-table fields. For example, TARGET VOLUME "50" with a
   * field tagged as target volume named Vol gives {Vol=50.0}; without that tag it gives
   * {TargetVolume=50.0}. Blank options are left out. A non-numeric value throws
   * NumberFormatException.
   */
  private Map<String, Object> setDefaultValuesForELNDetails(Map<String, String> options,
      Collection<VeloxFieldDefinition<?>> fieldDefs) throws Exception {

    String outputDataTypeField_targetMass = TARGET_MASS_PREDEFINED_FIELD;
    String outputDataTypeField_targetVolume = TARGET_VOLUME_PREDEFINED_FIELD;
    String outputDataTypeField_targetConcentration = TARGET_CONCENTRATION_PREDEFINED_FIELD;
    String outputDataTypeField_sourceVolumeToUse = TARGET_SOURCE_VOLUME_TO_USE_PREDEFINED_FIELD;

    for (VeloxFieldDefinition<?> def : fieldDefs) {

      String tag = def.getTag();

      // Each field is tested against the tags in the order mass, concentration, volume, source
      // volume, and takes at most one role. If two fields carry the same tag, the later one in the
      // collection wins.
      if (CreateAliquotsTag.ALIQUOT_TARGET_MASS.matches(tag)) {
        outputDataTypeField_targetMass = def.getDataFieldName();
      } else {
        if (CreateAliquotsTag.ALIQUOT_TARGET_CONCENTRATION.matches(tag)) {
          outputDataTypeField_targetConcentration = def.getDataFieldName();
        } else {
          if (CreateAliquotsTag.ALIQUOT_TARGET_VOLUME.matches(tag)) {
            outputDataTypeField_targetVolume = def.getDataFieldName();
          } else {
            if (CreateAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.matches(tag)) {
              outputDataTypeField_sourceVolumeToUse = def.getDataFieldName();
            }
          }
        }
      }
    }

    Map<String, Object> addedValues = new HashMap<>();

    // wrangle default values

    String defaultTargetConcentration = options.get("TARGET CONCENTRATION");
    if (StringUtils.isNotBlank(defaultTargetConcentration)) {
      Double parsedDouble = Double.parseDouble(defaultTargetConcentration);
      addedValues.put(outputDataTypeField_targetConcentration, parsedDouble);
    }

    String defaultTargetVolume = options.get("TARGET VOLUME");
    if (StringUtils.isNotBlank(defaultTargetVolume)) {
      Double parsedDouble = Double.parseDouble(defaultTargetVolume);
      addedValues.put(outputDataTypeField_targetVolume, parsedDouble);
    }

    String defaultTargetMass = options.get("TARGET MASS");
    if (StringUtils.isNotBlank(defaultTargetMass)) {
      Double parsedDouble = Double.parseDouble(defaultTargetMass);
      addedValues.put(outputDataTypeField_targetMass, parsedDouble);
    }

    // The SOURCE VOLUME TO REMOVE option fills the source-volume-to-use field, SourceVolumeToUse
    // by default.
    String defaultSourceVolumeToUse = options.get("SOURCE VOLUME TO REMOVE");
    if (StringUtils.isNotBlank(defaultSourceVolumeToUse)) {
      Double parsedDouble = Double.parseDouble(defaultSourceVolumeToUse);
      addedValues.put(outputDataTypeField_sourceVolumeToUse, parsedDouble);
    }

    return addedValues;
  }

  /**
   * Copies the extension options into the new result table. When several are set, the last one
   * checked supplies the type, in the order INHERIT EXTENSION over ADD EXTENSION AND COPY over ADD
   * EXTENSION. The table is first named "Resulting Aliquots" and later renamed by the callers.
   */
  private ExperimentEntry createResultingAliquotsTable(NotebookExperiment notebookExperiment, ExperimentEntry sampleDetailsTable,
      Map<String, String> entryOptions)
      throws RemoteException, ServerException {
    Map<String, String> resultOptions = new HashMap<>();
    String extensionType = null;
    if (entryOptions.containsKey("ADD EXTENSION")) {
      resultOptions.put("ADD EXTENSION", entryOptions.get("ADD EXTENSION"));
      extensionType = entryOptions.get("ADD EXTENSION");
    }
    if (entryOptions.containsKey("ADD EXTENSION AND COPY")) {
      resultOptions.put("ADD EXTENSION AND COPY", entryOptions.get("ADD EXTENSION AND COPY"));
      extensionType = entryOptions.get("ADD EXTENSION AND COPY");
    }
    if (entryOptions.containsKey("INHERIT EXTENSION")) {
      resultOptions.put("INHERIT EXTENSION", entryOptions.get("INHERIT EXTENSION"));
      extensionType = entryOptions.get("INHERIT EXTENSION");
    }

    // Placed one order after the details table; for example, a details table at order 5 puts the
    // results at order 6.
    ExperimentEntryCriteria criteria = new ExperimentEntryCriteria("Resulting Aliquots", sampleDetailsTable.getOrder() + 1, "Sample");
    criteria.notebookExperimentTabId = this.notebookExperimentTabId;
    ExperimentEntry newSamplesEntry = notebookExperiment.addExperimentTableEntry(criteria, user);

    if (StringUtils.isNotBlank(extensionType)) {
      // Extension columns are set up before the options are stored and before the entry is linked
      // to the details table.
      updateExtensionFieldsOnSamplesEntry(extensionType, (ExperimentTableEntry) newSamplesEntry);
    }
    notebookExperiment.setEntryOptions(newSamplesEntry, resultOptions, user);

    newSamplesEntry.addRelatedEntryId(sampleDetailsTable.getExperimentEntryId());
    newSamplesEntry.addDependency(sampleDetailsTable);
    newSamplesEntry.setInitializationRequired(true);

    // After adding the entry, the current entry is re-read from the experiment by its id, and the
    // held object is replaced.
    if (this.experimentEntry != null)
      this.experimentEntry = notebookExperiment.getExperimentEntry(this.experimentEntry.getExperimentEntryId(), user);

    return newSamplesEntry;
  }

  /**
   * Makes the result table show exactly one extension type. The base columns come from the table
   * layout, or from the field positions when the table layout has no columns. Columns of other
   * extension types are dropped, and any missing fields of the chosen extension are appended in
   * layout order.
   */
  private void updateExtensionFieldsOnSamplesEntry(String extensionType, ExperimentTableEntry samplesEntry)
      throws ServerException, RemoteException {
    samplesEntry.setExtensionTypeList(Collections.singletonList(extensionType));

    DataTypeDefinition samplesDefs = notebookExperiment.getDataTypeDefinitionForEntry(samplesEntry, user);
    DataTypeLayout samplesLayout = user.getDataTypeLayout(samplesDefs.getDataTypeName());

    List<String> tableColumnList;
    DataTypeLayout layout = user.getDataTypeLayout(samplesDefs.getDataTypeName());
    TableLayout tableLayout = layout.getTableLayout();
    // This is the fallback when there is no table layout or its column list is empty. Field
    // positions then supply the starting columns.
    if (tableLayout == null || IterableUtil.isBlank(tableLayout.getTableColumnDefinitionList())) {
      tableColumnList = layout.getFieldDefinitionPositionList().stream()
          .filter(pos -> !VeloxField.isExtension(pos.getDataFieldName())
              || extensionType.equals(VeloxField.getExtensionDataTypeName(pos.getDataFieldName())))
          .map(pos -> pos.getDataFieldName())
          .collect(Collectors.toList());
    } else {
      tableColumnList = tableLayout.getTableColumnDefinitionList().stream()
          .filter(def -> !VeloxField.isExtension(def.getDataFieldName())
              || extensionType.equals(VeloxField.getExtensionDataTypeName(def.getDataFieldName())))
          .map(def -> def.getDataFieldName())
          .collect(Collectors.toList());
    }

    // Appending only fields not already listed keeps each extension column present exactly once.
    List<FieldDefinitionPosition> layoutPositions = samplesLayout.getFieldDefinitionPositionList();
    for (FieldDefinitionPosition pos : layoutPositions) {
      if (VeloxField.isExtension(pos.getDataFieldName())
          && extensionType.equals(VeloxField.getExtensionDataTypeName(pos.getDataFieldName()))
          && !tableColumnList.contains(pos.getDataFieldName())) {
        tableColumnList.add(pos.getDataFieldName());
      }
    }

    String dataType = samplesDefs.getDataTypeName();
    // Each kept field name becomes a column tied to the table's own data type name.
    List<TableColumn> tableColumns = tableColumnList.stream()
        .map(fieldName -> TableColumn.builder().dataTypeName(dataType).dataFieldName(fieldName).build())
        .collect(Collectors.toList());
    samplesEntry.setTableColumnList(tableColumns);
  }

  /**
   * Every existing details record receives the same map: the tag-resolved defaults from the
   * table's options plus NumberOfReplicates.
   */
  private void updateRecordsForNonPlateAliquot(List<DataRecord> existingSampleDetails, ExperimentEntry sampleDetailsTable, int numberOfReplicates)
      throws RemoteException, ServerException, Exception {
    Collection<VeloxFieldDefinition<?>> defs = dataMgmtServer.getDataTypeManager(user)
        .getDataTypeDefinition(sampleDetailsTable.getDataTypeName()).getVeloxFieldDefinitionMap(user).values();
    Map<String, Object> defaults = setDefaultValuesForELNDetails(notebookExperiment.getEntryOptions(sampleDetailsTable, user), defs);
    defaults.put("NumberOfReplicates", numberOfReplicates);

    // update existing sample details records with default values
    for (DataRecord record : existingSampleDetails) {
      record.setFields(defaults, user);
    }
  }

  /**
   * SampleId and OtherSampleId lists are read in the same order as samples and indexed together.
   * The nested list holds one inner list per sample, each with a single field map, and is passed
   * to addChildren along with the samples. For example, three samples with two replicates give
   * three maps, each with NumberOfReplicates=2.
   */
  private List<DataRecord> generateRecordsForNonPlateAliquot(ExperimentEntry sampleDetailsTable, List<DataRecord> samples, int numberOfReplicates)
      throws Exception {
    List<List<Map<String, Object>>> newSampleDetails = new ArrayList<>();
    List<Object> sampleIds = dataRecordManager.getValueList(samples, "SampleId", user);
    List<Object> sampleNames = dataRecordManager.getValueList(samples, "OtherSampleId", user);
    Collection<VeloxFieldDefinition<?>> defs = dataMgmtServer.getDataTypeManager(user)
        .getDataTypeDefinition(sampleDetailsTable.getDataTypeName()).getVeloxFieldDefinitionMap(user).values();
    Map<String, Object> defaults = setDefaultValuesForELNDetails(notebookExperiment.getEntryOptions(sampleDetailsTable, user), defs);

    for (int i = 0; i < samples.size(); i++) {
      List<Map<String, Object>> newSampleDetail = new ArrayList<>();
      Map<String, Object> newMap = new HashMap<>();
      newMap.put("SampleId", sampleIds.get(i));
      newMap.put("OtherSampleId", sampleNames.get(i));
      newMap.put("NumberOfReplicates", numberOfReplicates);
      // Defaults are applied after the ids and the replicate count, so a default whose resolved
      // field name matches one of those keys replaces it.
      newMap.putAll(defaults);

      // add the new values to the record
      newSampleDetail.add(newMap);
      newSampleDetails.add(newSampleDetail);
    }
    // The created children are flattened into one list without duplicates and returned for the
    // caller to attach to the details table.
    List<DataRecord> resultingSampleDetails =
        ListUtils.flattenListRemoveDuplicates(dataRecordManager.addChildren(sampleDetailsTable.getDataTypeName(), samples, newSampleDetails, user));

    return resultingSampleDetails;
  }
}
