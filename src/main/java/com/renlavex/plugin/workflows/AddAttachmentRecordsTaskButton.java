/*
 * Adds an Upload Attachment button to tasks that carry the add attachment record tag. The button
 * asks for one file, builds an entry form for a new child of the selected record, and streams the
 * file into that child. The tag value chooses the child datatype, with Attachment as the default,
 * and can ask for the form to be prefilled from the parent's fields. run edits a serialized copy
 * of the datatype's field definitions and shows that copy in the entry dialog, then attaches the
 * new record to the task.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DateFieldDefinition;
import com.renlavex.api.datafielddefinition.DoubleFieldDefinition;
import com.renlavex.api.datafielddefinition.FileFieldDefinition;
import com.renlavex.api.datafielddefinition.IntegerFieldDefinition;
import com.renlavex.api.datafielddefinition.LongFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.ShortFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.attachmentrecords.AddAttachmentRecordTag;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This plugin reads in the add attachment record tag and creates an attachment record for a datatype and attaches it to 
 * the task. Can also auto populate the fields with the parent records. 
 */
public class AddAttachmentRecordsTaskButton extends DefaultGenericPlugin {

  private final String DESCRIPTION = "Adds an attachment to the selected data record";
  
  /**
   * Shows the button on both the task form toolbar and the task table toolbar, with a two-line
   * label and an icon.
   */
  public AddAttachmentRecordsTaskButton(){
    this.setTaskFormToolbar(true);
    this.setTaskTableToolbar(true);
    this.setLine1Text("Upload");
    this.setLine2Text("Attachment");
    this.setDescription(DESCRIPTION);
    this.setIcon("com/renlavex/resources/attachment.gif");
  }
  
  @Override
  public boolean onTaskTableToolbar(ActiveWorkflow workflow, ActiveTask activeTask){
    // This method checks for the tag
    try {
      // The button is visible only when the task options contain the tag key; a RemoteException
      // while reading the options hides it.
      return TagUtilities.isTaskKeyInTask(AddAttachmentRecordTag.ADD_ATTACHMENT_RECORD , activeTask.getTask().getTaskOptions());
    } catch (final RemoteException e) {
      e.printStackTrace();
      // Major issue stop showing the tag
      return false;
    }
  }
  
  /**
   * Delegates so that both toolbars follow the same visibility rule.
   */
  @Override
  public boolean onTaskFormToolbar(ActiveWorkflow workflow, ActiveTask activeTask){
    // Same as above but in the toolbar
    return this.onTaskTableToolbar(workflow, activeTask);
  }
  
  @Override
  protected PluginResult run() throws Throwable {
    // Exactly one selected record is required, because the new record becomes a child of
    // this.dataRecord; zero or several selected records stop with a WorkflowException.
    if(this.dataRecordList.size() != 1){
      throw new WorkflowException("You can only attach file to one record");
    }
    final String filePath = clientCallback.showFileDialog("Input file", null);

    // A null path means the dialog was dismissed, so the plugin ends as a cancel.
    if(filePath == null){
      throw new CancelException();
    }

    // Keeps only the text after the last separator, checking backslash first: C:\data\scan.pdf and
    // /home/u/scan.pdf both give scan.pdf, and a bare scan.pdf is kept as is.
    String fileName = filePath;
    if(filePath.lastIndexOf("\\") != -1){
      fileName = filePath.substring(filePath.lastIndexOf("\\") + 1);
    }else if(filePath.lastIndexOf("/") != -1){
      fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    String datatype = "Attachment";
    // parse the tag
    final Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
    String tagValue = TagUtilities.getTaskOptionValue(AddAttachmentRecordTag.ADD_ATTACHMENT_RECORD , taskOptions).trim();  
    boolean copyParentFields = false;
    // Each option regex must match the whole tag value. If the datatype pattern fails, the
    // datatype stays Attachment, and parent copying is on only when its own pattern matches.
    if(!StringUtils.isBlank(tagValue)){
      final Matcher datatypeMatcher = AddAttachmentRecordTag.DATATYPE_NAME.getRegex().matcher(tagValue);
      if(datatypeMatcher.matches()){
        datatype = datatypeMatcher.group(1);
      }
      final Matcher copyParentFieldsMatcher = AddAttachmentRecordTag.COPY_PARENT_FIELDS.getRegex().matcher(tagValue);
      if(copyParentFieldsMatcher.matches()){
        copyParentFields = true;
      }
    }
    
    // get the definitions so the values can be set
    final DataFieldDefinitions attachmentDefinitions = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(datatype);
    // The loop reads the original list and removes entries only from the deep copy, so the list
    // being iterated never changes and the fetched definitions stay untouched.
    final DataFieldDefinitions attachmentDefinitionsCopy = (DataFieldDefinitions) SerializationUtils.clone(attachmentDefinitions);
    
    // remove the ones that cannot be edited:
    for(final DataFieldDefinition attachmentDefinition : attachmentDefinitions.getDataFieldDefinitionList()){
      // Drops a field that is system defined or that sits on a form named System Fields in any
      // letter case, so the dialog does not offer it.
      if(attachmentDefinition.isSystemDefined() || "System Fields".equalsIgnoreCase(attachmentDefinition.formName)){
        // This is system defined field so leave it out
        attachmentDefinitionsCopy.remove(attachmentDefinition.getFullName());
      }
    }

    // Prefills the FilePath field with the bare file name, and set writes the changed definition
    // back into the copy.
    final FileFieldDefinition filePathDefinition = (FileFieldDefinition)attachmentDefinitionsCopy.get("FilePath");
    filePathDefinition.defaultValue = fileName;
    attachmentDefinitionsCopy.set(filePathDefinition);
    
    // copy over the parents fiels
    if(copyParentFields){
      this.copyParentFieldsAsDefaultValue(attachmentDefinitionsCopy, this.dataRecord.getFields(this.user));
    }
    final Map<String, Object> attachmentFields = clientCallback.showFieldEntryDialog(datatype, "Enter Attachment Information", attachmentDefinitionsCopy);

    // A null map means the entry dialog was cancelled; nothing has been created at this point.
    if(attachmentFields == null){
      throw new CancelException();
    }
    // The child record has to exist before the file is streamed, because the stream is written
    // into that record; its record id is then added to the task's attachments.
    final DataRecord attachment = this.dataRecord.addChild(datatype, attachmentFields, user);
    StreamingUtil.writeStreamFromUserToRecord(filePath, attachment, getExemplarContext());

    activeTask.addTaskAttachment(attachment.getRecordId());
    return new PluginResult(true);
  }
  
  @Override
  protected void handleError() throws ServerException {
    // don't do anything yet.
  }
  
  /**
   * This method copies the parent values over to the default value of each non system field definition.
   * @param attachmentDefinitionsCopy
   * @param parentFields
   */
  private void copyParentFieldsAsDefaultValue(final DataFieldDefinitions attachmentDefinitionsCopy, final Map<String, Object> parentFields){
    // Matches each definition to a parent value by dataFieldName and stores the string form of
    // that value as the default; a missing or null parent value leaves the default unchanged.
    for(final DataFieldDefinition def : attachmentDefinitionsCopy.getDataFieldDefinitionList()){
      if(!def.isSystemDefined()){
        final Object parentValue = parentFields.get(def.dataFieldName);
        if(parentValue == null){
          // parent does't have the value
          continue;
        } 
        // Each listed type code is paired with a cast to one definition class; codes that are not
        // listed fall through with no change.
        switch (def.dataFieldType) {
        case 0:
          ((BooleanFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 7:
          ((DateFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 3:
          ((LongFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 5:
          ((ShortFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 6:
          ((StringFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 1:
          ((DoubleFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 4:
          ((IntegerFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 13:
          ((PickListFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        case 10:
          ((SelectionFieldDefinition)def).defaultValue = parentValue.toString();
          break;
        } 
      }
    }
  }

}
