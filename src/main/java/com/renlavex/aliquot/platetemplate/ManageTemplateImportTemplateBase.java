/*
 * Imports plate mapping templates from zipped XML files chosen by the user, checking each file
 * before handing it to the data manager. importTemplate drives the flow: it asks for files,
 * requires the configuration record, runs checkXMLData on each file, imports what passes and
 * commits once at the end. checkXMLData parses the first zip entry, finds the template record and
 * its mapping name, and when that name already exists lets the user skip, overwrite by deleting
 * the existing records, or rename. A rename rewrites the DOM through renameSourceItemId, which
 * collects new source plate ids through promptForNewSourcePlateIds, and then the changed document
 * is zipped again.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamanager.DataManager;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one parser factory and one record model instance manager, both created in the constructor
 * and reused for every file in a run.
 */
public class ManageTemplateImportTemplateBase extends ManagerBase {

  /**
   * Configured once, and checkXMLData creates a fresh DocumentBuilder from it for each file.
   */
  private DocumentBuilderFactory docFactory;
  private RecordModelManager recMan;
  /**
   * Used by promptForNewSourcePlateIds to wrap the existing Plate records as models.
   */
  private RecordModelInstanceManager instMan;

  public ManageTemplateImportTemplateBase(final ManagerContext context) {
    // Set first so that the getManager call further down runs with this context.
    this.setManagerContext(context);
    this.docFactory = DocumentBuilderFactory.newInstance();
    this.docFactory.setNamespaceAware(true);
    // the imported XML comes from the user, so external entities and DTDs are not resolved
    this.docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    this.docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    this.docFactory.setExpandEntityReferences(false);
    this.recMan = this.getManager(RecordModelManager.class);
    this.instMan = this.recMan.getInstanceManager();
  }

  /**
   * Throws CancelException when the file dialog returns null or an empty list, and
   * WorkflowException when no configuration record exists. The configuration check runs before any
   * file is read, so either failure leaves the system unchanged.
   */
  public void importTemplate() throws ServerException, WorkflowException, NotFound, IoError, AlreadyExists, CancelException, ParserConfigurationException, SAXException, IOException, TransformerException {
    final RecordModelManager recMan = this.getManager(RecordModelManager.class);
    final DataManager dataMan = this.dataMgmtServer.getDataManager(this.user);

    final List<String> templateFileNames = this.clientCallback.showMultiFileDialog(
        "Select Plate Mapping Template File(s)", ".xml");

    final ExemplarConfig exemplarConfig = new ExemplarConfig(this.managerContext);
    // This record is passed to every importFromXml call below, so without it no file can be
    // imported.
    final DataRecord configRecord = exemplarConfig.getConfigRecord();
    if (configRecord == null) {
      throw new WorkflowException("The system is not configured. Please first run Sapio Configuration workflow before setting up plate templates.");
    }

    byte[] xmlData;
    if ((templateFileNames != null) && !templateFileNames.isEmpty()) {
      for (final String templateFileName : templateFileNames) {
        // Blank names are skipped silently, without the Skipped message that rejected files get.
        if (StringUtils.isBlank(templateFileName)) {
          continue;
        }
        // Bytes are read inside the loop, one file at a time, and xmlData is replaced for each
        // file.
        xmlData = StreamingUtil.readBytesFromUser(templateFileName, this.getExemplarContext());
        this.displayInfo("Checking XML for " + templateFileName);

        // Returns null to skip the file. It returns the original bytes when there is no conflict
        // or after an overwrite, and rebuilt zip bytes after a rename. An empty array is skipped
        // just like null.
        xmlData = this.checkXMLData(xmlData);
        if ((xmlData != null) && (xmlData.length > 0)) {
          this.displayInfo("Importing " + templateFileName);
          dataMan.importFromXml(this.user,
              configRecord,
              xmlData,
              templateFileName,
              false,
              this.clientCallback.getClientCallbackRMI());
        }
        else {
          this.displayInfo("Skipped import of " + templateFileName);
        }
      }
      // Store and commit run once after the whole loop, whenever the dialog returned a non-empty
      // list, even if every file was skipped.
      recMan.storeChanges();
      this.dataRecordManager.storeAndCommit("Plate Mapping Template Import",
          this.clientCallback.getClientCallbackRMI(),
          this.user);
    }
    else {
      throw new CancelException();
    }
  }

  /**
   * Reads only the first zip entry, and any further entries are ignored. A null result makes
   * importTemplate skip the file. Every null return before the duplicate-name check shows an error
   * first, while the skip, rename-cancel and plate-prompt-cancel paths return null without a
   * message.
   */
  private byte[] checkXMLData(final byte[] zipData) throws ParserConfigurationException, SAXException, IOException, ServerException, NotFound, IoError, TransformerException {
    // load the XML file into memory
    final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData));
    final ZipEntry entry = zis.getNextEntry();
    if (entry == null) {
      this.displayError("No content in the zip!");
      return null;
    }

    final DocumentBuilder builder = this.docFactory.newDocumentBuilder();
    // The zip stream is positioned at the first entry, so the parser reads only that entry's
    // uncompressed XML.
    final Document doc = builder.parse(zis);

    // check the xml has an expected format
    final Element root = doc.getDocumentElement();
    // The root element name is the only overall format check. No schema is validated.
    if (!"SapioSciences".equals(root.getNodeName())) {
      this.displayError("This XML does not conform to Sapio XML format.");
      return null;
    }

    // get PlateMappingTemplateExp DataRecord Node
    NodeList nodeList = doc.getElementsByTagName("DataTypeName");
    Element expElement = null;
    // Takes the first DataTypeName element anywhere in the document whose first child text is
    // PlateMappingTemplateExp, and ignores any later matches.
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node node = nodeList.item(i);
      if ("PlateMappingTemplateExp".equals(node.getFirstChild().getNodeValue())) {
        expElement = (Element) node;
        break;
      }
    }
    if (expElement == null) {
      this.displayError("This XML does not have a plate mapping template experiment record.");
      return null;
    }
    // The match is the DataTypeName element itself, so its parent is taken as the template record.
    // All later lookups and renames work within that element.
    expElement = (Element) expElement.getParentNode();
    if (!"DataRecord".equals(expElement.getNodeName())) {
      this.displayError("The parent of datatypename attribute with textnode of template experiment does not have node name DataRecord. This XML is malformed for import.");
      return null;
    }

    // get MappingName
    nodeList = expElement.getChildNodes();
    Element mappingNameElement = null;
    Node node;
    // Looks only at the direct DataField children of the template record, and within each only at
    // direct DataFieldName children, stopping at the first one named MappingName. The whole
    // DataField element is kept so its Value child can be read next.
    for (int i = 0; i < nodeList.getLength(); i++) {
      node = nodeList.item(i);
      if ("DataField".equals(node.getNodeName())) {
        final NodeList dataFieldChildren = node.getChildNodes();
        for (int j = 0; j < dataFieldChildren.getLength(); j++) {
          final Node fieldChild = dataFieldChildren.item(j);
          if ("DataFieldName".equals(fieldChild.getNodeName()) &&
              "MappingName".equals(
                  fieldChild.getFirstChild().getNodeValue())) {
            mappingNameElement = (Element) node;
            break;
          }
        }
      }
      if (mappingNameElement != null) {
        break;
      }
    }
    if (mappingNameElement == null) {
      this.displayError("Cannot find Map Name which is a required field for PlateMappingTemplateExp.");
      return null;
    }
    nodeList = mappingNameElement.getChildNodes();
    Element mapNameValueElement = null;
    String mapName = null;
    // The first Value child is used. Its element is kept so that a rename can change its text node
    // in place.
    for (int i = 0; i < nodeList.getLength(); i++) {
      node = nodeList.item(i);
      if ("Value".equals(node.getNodeName())) {
        mapName = node.getFirstChild().getNodeValue();
        mapNameValueElement = (Element) node;
        break;
      }
    }
    // Covers both a missing Value child, which leaves mapName null, and whitespace-only text.
    if (StringUtils.isBlank(mapName)) {
      this.displayError("The imported plate mapping template has a blank map name. " +
          "This XML is malformed or is exported from a unsupported LIMS configuration.");
      return null;
    }

    // check if record with the same map name exist
    final List<DataRecord> templateRecsSameName = this.dataRecordManager.queryDataRecords("PlateMappingTemplateExp",
        "MappingName",
        Arrays.asList(new Object[]{mapName}),
        this.user);

    if (!ListUtils.isBlank(templateRecsSameName)) {
      final String[] options = new String[]{
          "Skip Import for This Template",
          "Overwrite with This Template",
          "Rename This Template"
      };
      // The default option is index 0, Skip. The switch handles only 1 and 2, so Skip and any
      // other returned value fall through to return null.
      final int selected = this.clientCallback.showOptionDialog("Template " + mapName +
          " Already Exists",
          mapName + " template which you are about to import already exists in the system.\n" +
              "How do you want to proceed?",
          options,
          0);
      switch (selected) {
        case 1:
          // delete the original template(s)
          for (final DataRecord dataRecord : templateRecsSameName) {
            dataRecord.delete(this.clientCallback.getClientCallbackRMI(),
                this.user,
                true);
          }
          return zipData;
        case 2:
          // rename the template being imported
          String newMapName = null;
          final String msg = "Enter a non-blank new name for template " + mapName;
          String error = "";
          // Loops until the name is non-blank and unused. A null from the dialog abandons the
          // file. A taken name clears newMapName and puts the error text before the next prompt. A
          // blank entry repeats the prompt and keeps whatever error text was set last. Example:
          // entering Beta when Beta exists prompts again with the error text before the message.
          while (StringUtils.isBlank(newMapName)) {
            newMapName = this.clientCallback.showInputDialog(error + msg);
            if (newMapName == null) {
              return null;
            }
            // check if the new name is taken as well
            final List<DataRecord> templateRecsSameNewName = this.dataRecordManager.queryDataRecords("PlateMappingTemplateExp",
                "MappingName",
                Arrays.asList(new Object[]{newMapName}),
                this.user);
            if (!ListUtils.isBlank(templateRecsSameNewName)) {
              newMapName = null;
              error = "The new map name has been taken as well. Please enter another name.";
            }
          }

          // rename the template name xml node
          mapNameValueElement.getFirstChild().setNodeValue(newMapName);

          // rename the source item id
          if (!this.renameSourceItemId(expElement, mapName, newMapName)) {
            // A false result means the plate id prompt was cancelled, so the whole file is
            // skipped.
            return null;
          }

          // serialize the doc to byte[]
          final Transformer transformer = TransformerFactory.newInstance().newTransformer();
          final ByteArrayOutputStream xmlBaos = new ByteArrayOutputStream();
          final StreamResult result = new StreamResult(xmlBaos);
          final DOMSource source = new DOMSource(doc);
          transformer.transform(source, result);
          final byte[] xmlData = xmlBaos.toByteArray();

          // serialize a zip
          final ByteArrayOutputStream zipBaos = new ByteArrayOutputStream();
          final ZipOutputStream zos = new ZipOutputStream(zipBaos);
          // Reuses the original entry name, so the rebuilt zip holds a single entry with the
          // renamed XML.
          final ZipEntry outEntry = new ZipEntry(entry.getName());
          outEntry.setSize(xmlData.length);
          zos.putNextEntry(outEntry);
          zos.write(xmlData);
          zos.closeEntry();
          // Closing writes the end of the zip structure, so the bytes are taken only after this
          // call.
          zos.close();
          return zipBaos.toByteArray();
      }
      return null;
    }
    // No record has this name, so the file is imported unchanged.
    return zipData;
  }

  /**
   * When renaming plate map, also need to rename the source items, as the source item is linked to the map name
   *
   * @param expElement Template record XML element
   * @param oldMapName previous map name in the XML
   * @param newMapName new map name entered by the user
   */
  private boolean renameSourceItemId(
      final Element expElement, final String oldMapName, final String newMapName)
      throws RemoteException, ServerException, NotFound, IoError
  {
    // plate well mapping
    NodeList nodeList = expElement.getElementsByTagName("DataRecord");
    // getElementsByTagName searches all descendants of the template record, so records at any
    // depth are examined. A record is picked when one of its direct DataTypeName children names
    // the wanted type.
    final List<Element> wellMappingNodes = new ArrayList<>();
    // add all PlateWellMapping to wellMappingNodes
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node maybeAdd = nodeList.item(i);
      final NodeList childrenOfAdd = maybeAdd.getChildNodes();
      for (int j = 0; j < childrenOfAdd.getLength(); j++) {
        final Node childOfAdd = childrenOfAdd.item(j);
        if ("DataTypeName".equals(childOfAdd.getNodeName()) &&
            "PlateWellMapping".equals(childOfAdd.getFirstChild()
                .getNodeValue()))
        {
          wellMappingNodes.add((Element) maybeAdd);
        }
      }
    }

    // rename description (which has plate name in it)
    NodeList wellMapFieldNameList;
    // In each well mapping, every occurrence of the old map name in the Description value is
    // replaced. Example: with old Alpha and new Beta, the text Alpha well A1 becomes Beta well A1.
    for (final Element wellMapEle : wellMappingNodes) {
      wellMapFieldNameList = wellMapEle.getElementsByTagName("DataFieldName");
      for (int i = 0; i < wellMapFieldNameList.getLength(); i++) {
        final Node n = wellMapFieldNameList.item(i);
        if ((n.getFirstChild() != null) &&
            "Description".equals(n.getFirstChild().getNodeValue()))
        {
          // The value is the next element sibling after the DataFieldName, skipping whitespace
          // text, so it relies on each DataFieldName being followed directly by its value element.
          final Node sibling = this.getNextNoneWhiteSpaceSibling(n);
          if ((sibling != null) && (sibling.getFirstChild() != null)) {
            sibling.getFirstChild()
                .setNodeValue(sibling.getFirstChild().getNodeValue()
                    .replace(oldMapName, newMapName));
          }
        }
      }
    }

    // source item names
    // add all PlateMappingSrcItem to srcItemNodes
    nodeList = expElement.getElementsByTagName("DataRecord");
    // Repeats the descendant scan for PlateMappingSrcItem records, whose SourceItemId values get
    // the same substring replacement below.
    final List<Element> srcItemNodes = new ArrayList<>();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node maybeAdd = nodeList.item(i);
      final NodeList childrenOfAdd = maybeAdd.getChildNodes();
      for (int j = 0; j < childrenOfAdd.getLength(); j++) {
        final Node childOfAdd = childrenOfAdd.item(j);
        if ("DataTypeName".equals(childOfAdd.getNodeName()) &&
            "PlateMappingSrcItem".equals(childOfAdd.getFirstChild()
                .getNodeValue()))
        {
          srcItemNodes.add((Element) maybeAdd);
        }
      }
    }

    NodeList sourceItemFieldNameList;
    for (final Element srcItemEle : srcItemNodes) {
      sourceItemFieldNameList = srcItemEle.getElementsByTagName("DataFieldName");
      for (int i = 0; i < sourceItemFieldNameList.getLength(); i++) {
        final Node n = sourceItemFieldNameList.item(i);
        if ((n.getFirstChild() != null) &&
            "SourceItemId".equals(n.getFirstChild().getNodeValue()))
        {
          final Node sibling = this.getNextNoneWhiteSpaceSibling(n);
          sibling.getFirstChild()
              .setNodeValue(sibling.getFirstChild().getNodeValue()
                  .replace(oldMapName, newMapName));
        }
      }
    }

    // for source plates
    // add all plates to plateNodes
    nodeList = expElement.getElementsByTagName("DataRecord");
    // PlateId value elements are collected in document order. If none are found, the plate prompt
    // is skipped and the method returns true.
    final List<Element> plateNodes = new ArrayList<>();
    final List<Element> plateNameValueElements = new ArrayList<>();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node maybeAdd = nodeList.item(i);
      final NodeList childrenOfAdd = maybeAdd.getChildNodes();
      for (int j = 0; j < childrenOfAdd.getLength(); j++) {
        final Node childOfAdd = childrenOfAdd.item(j);
        if ("DataTypeName".equals(childOfAdd.getNodeName()) &&
            "Plate".equals(childOfAdd.getFirstChild()
                .getNodeValue()))
        {
          plateNodes.add((Element) maybeAdd);
        }
      }
    }

    // get all plate names
    NodeList plateFieldNameList;
    for (final Element srcItemEle : plateNodes) {
      plateFieldNameList = srcItemEle.getElementsByTagName("DataFieldName");
      for (int i = 0; i < plateFieldNameList.getLength(); i++) {
        final Node n = plateFieldNameList.item(i);
        if ((n.getFirstChild() != null) &&
            "PlateId".equals(n.getFirstChild().getNodeValue()))
        {
          final Node sibling = this.getNextNoneWhiteSpaceSibling(n);
          plateNameValueElements.add((Element) sibling);
        }
      }
    }
    // prompt user to rename plates
    if (!ListUtils.isBlank(plateNameValueElements)) {
      final Map<String, String> currentPlateIdToEnteredId =
          this.promptForNewSourcePlateIds(plateNameValueElements);
      // Null means the table dialog returned nothing, and returning false makes checkXMLData skip
      // the file.
      if (currentPlateIdToEnteredId == null) {
        return false;
      }
      // Plate ids are looked up by their old value. If two Plate records share an id, both end up
      // with the id entered on the last of their rows.
      for (final Element ele : plateNameValueElements) {
        final String oldPlateId = ele.getFirstChild().getNodeValue();
        final String newPlateId = currentPlateIdToEnteredId.get(oldPlateId);
        ele.getFirstChild().setNodeValue(newPlateId);
      }

      // update all PlateMapping
      String oldPlateId;
      NodeList wellMapFieldNameList1;
      // Well mappings that point at a renamed plate through SrcPlateIdAliq1 get the new id. Values
      // with no entry in the map are left as they are.
      for (final Element wellMapEle : wellMappingNodes) {
        wellMapFieldNameList1 = wellMapEle.getElementsByTagName("DataFieldName");
        for (int i = 0; i < wellMapFieldNameList1.getLength(); i++) {
          final Node n = wellMapFieldNameList1.item(i);
          if ((n.getFirstChild() != null) &&
              "SrcPlateIdAliq1".equals(n.getFirstChild()
                  .getNodeValue()))
          {
            final Node sibling = this.getNextNoneWhiteSpaceSibling(n);
            if ((sibling != null) && (sibling.getFirstChild() != null)) {
              oldPlateId = sibling.getFirstChild().getNodeValue();
              final String newPlateId = currentPlateIdToEnteredId.get(oldPlateId);
              if (newPlateId != null) {
                sibling.getFirstChild().setNodeValue(newPlateId);
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns a map from each current plate id to the id the user entered, or null when the table
   * dialog returns nothing. There is one row per non-blank plate id, each starting with an empty
   * entry column.
   */
  private Map<String, String> promptForNewSourcePlateIds(
      final List<Element> plateNameValueElements)
      throws RemoteException, NotFound, IoError, ServerException
  {
    final Map<String, String> ret = new HashMap<>();
    final DataFieldDefinitions formLayout = PromptForPrefixRenamingOnSubmit.getPlateIdPromptLayout(
        this.managerContext);
    // Hidden here because only the CurrentPlateId and UserSpecifiedPlateId values are read back
    // from the response.
    formLayout.get("PlateFillSize").visible = false;
    boolean passed = false;
    List<Map<String, Object>> userResponseMapList = null;
    final List<Map<String, Object>> plateIdInfoList = new ArrayList<>();
    for (final String plateId : plateNameValueElements.stream()
        .map(ele -> ele.getFirstChild().getNodeValue())
        .filter(Objects::nonNull)
        .filter(plateId1 -> !StringUtils.isBlank(plateId1.toString()))
        .collect(Collectors.toList()))
    {
      final Map<String, Object> plateIdInfo = new HashMap<>();
      plateIdInfoList.add(plateIdInfo);
      plateIdInfo.put("CurrentPlateId", plateId);
      plateIdInfo.put("UserSpecifiedPlateId", "");
    }

    final String titleMsg = "Source Plates Need to be Renamed.";
    final String message = "The source plates need to be renamed so it remains unique in the " +
        "system. Please enter a new name for each source plate.";

    // Every existing Plate id is loaded once before prompting and reused for each retry.
    final List<DataRecord> existingPlateRecs = this.dataRecordManager.queryDataRecords(
        "Plate", null, this.user);
    final List<PlateModel> existingPlates = this.instMan.addExistingRecordsOfType(
        existingPlateRecs, PlateModel.class);
    final Set<String> existingPlateIds = existingPlates.stream()
        .map(PlateModel::getPlateId)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());

    // prompt again until every entered id is non-blank and unique
    while (!passed) {
      userResponseMapList = this.clientCallback.showTableEntryDialog(titleMsg,
          message,
          formLayout,
          plateIdInfoList);

      if ((userResponseMapList == null) || userResponseMapList.isEmpty()) {
        return null;
      }

      // Each pass starts as passed and checks the rows in order, stopping at the first blank or
      // duplicate id. ret is not cleared between passes, but a passing pass writes every current
      // id again, so only its entries remain. Example: P1 and P2 entered as X and X fail on the
      // second row, while X and Y pass and map P1 to X and P2 to Y.
      passed = true;
      final Set<String> userSpecifiedIds = new HashSet<>();
      for (final Map<String, Object> userResponseMap : userResponseMapList) {
        final String userSpecifiedId = (String) userResponseMap.get("UserSpecifiedPlateId");
        if (StringUtils.isBlank(userSpecifiedId)) {
          this.clientCallback.displayPopupInfo("Invalid Names: Source Plate ID is a required field.");
          passed = false;
          break;
        }

        // A new id must differ from the other ids entered in this pass and from every existing
        // Plate id. That includes the current ids themselves when those plates already exist.
        if (userSpecifiedIds.contains(userSpecifiedId) ||
            existingPlateIds.contains(userSpecifiedId))
        {
          this.clientCallback.displayPopupInfo("Invalid Names: Duplicate source name found.");
          passed = false;
          break;
        }

        ret.put((String) userResponseMap.get("CurrentPlateId"),
            userSpecifiedId);
        userSpecifiedIds.add(userSpecifiedId);
      }
    }
    return ret;
  }

  /**
   * Returns the next sibling that is an element, skipping text nodes such as whitespace or newlines
   * between tags.
   *
   * @param original XML Node to get sibling for
   * @return the first sibling that has type element, or null if not found
   */
  public Node getNextNoneWhiteSpaceSibling(final Node original) {
    //get the sibling
    Node sibling = original.getNextSibling();
    // loop to find the next sibling that has type element if the current sibling does not have type element
    while (!(sibling instanceof Element) && (sibling != null)) {
      sibling = sibling.getNextSibling();
    }
    return sibling;
  }

  /**
   * Wraps the active task in an ActiveTaskDirective inside a successful result. The result does
   * not depend on what importTemplate did.
   */
  public PluginResult restartTask() {
    final PluginDirective dir = new ActiveTaskDirective(this.activeTask);
    return new PluginResult(true, dir);
  }

}
