package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * RecordModel Generated from DataType : "Attachment"
 */
 
@ExemplarDataTypeModel(dataTypeName="Attachment")
public class AttachmentModel extends AbstractRecordModelWrapper {

	/**
	 * Must equal the dataTypeName in the class annotation, so code that refers to the type by this
	 * constant and the wrapper resolve to the same data type.
	 */
	public static final String DATA_TYPE_NAME = "Attachment";

	/**
	 * Protected, so callers do not wrap a record directly; the wrapper only forwards reads and
	 * writes to the backing model passed here.
	 */
	protected AttachmentModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * Each constant is the exact field name passed to getField and setField; renaming a value
	 * breaks access to that field, while renaming the constant does not.
	 */
	public static final String ATTACHMENT_ID = "AttachmentId";
	public static final String VERSION_NUMBER = "VersionNumber";
	public static final String FILE_PATH = "FilePath";
	public static final String COMMENTS = "Comments";
	public static final String VELOX_CHECK_OUT_USER = "VeloxCheckOutUser";
	public static final String VELOX_CURRENT_VERSION = "VeloxCurrentVersion";
	public static final String VELOX_VERSION_STATUS = "VeloxVersionStatus";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String VELOX_APPROVAL_STATUS = "VeloxApprovalStatus";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";
	/**
	 * The RelatedRecord fields have constants but no accessors here, so they are read or written
	 * only through the field name.
	 */
	public static final String RELATED_RECORD_103 = "RelatedRecord103";
	public static final String RELATED_RECORD_106 = "RelatedRecord106";
	public static final String RELATED_RECORD_116 = "RelatedRecord116";
	public static final String RELATED_RECORD_119 = "RelatedRecord119";
	public static final String RELATED_RECORD_120 = "RelatedRecord120";
	public static final String RELATED_RECORD_23 = "RelatedRecord23";
	public static final String RELATED_RECORD_3 = "RelatedRecord3";
	public static final String RELATED_RECORD_4 = "RelatedRecord4";

	
	//Begin Field: Attachment ID

	/**
	 * Attachment ID
	 */
	public String getAttachmentId() {
		return getField(ATTACHMENT_ID);
	}

	/**
	 * Attachment ID
	 */
	public void setAttachmentId(String value) {
		setField(ATTACHMENT_ID,value);
	}

	//End Field: Attachment ID
					
	//Begin Field: Version Number

	/**
	 * Version Number
	 */
	public String getVersionNumber() {
		return getField(VERSION_NUMBER);
	}

	/**
	 * Version Number
	 */
	public void setVersionNumber(String value) {
		setField(VERSION_NUMBER,value);
	}

	//End Field: Version Number
					
	//Begin Field: File Path

	/**
	 * File Path
	 */
	public String getFilePath() {
		return getField(FILE_PATH);
	}

	/**
	 * File Path
	 */
	public void setFilePath(String value) {
		setField(FILE_PATH,value);
	}

	//End Field: File Path
					
	//Begin Field: Comments

	/**
	 * Comments
	 */
	public String getComments() {
		return getField(COMMENTS);
	}

	/**
	 * Comments
	 */
	public void setComments(String value) {
		setField(COMMENTS,value);
	}

	//End Field: Comments
					
	//Begin Field: Velox: Check Out User

	/**
	 * Velox: Check Out User
	 */
	public String getVeloxCheckOutUser() {
		// A null here is passed through as is; the getter does not turn a missing value into a
		// default.
		return getField(VELOX_CHECK_OUT_USER);
	}

	/**
	 * Velox: Check Out User
	 */
	public void setVeloxCheckOutUser(String value) {
		setField(VELOX_CHECK_OUT_USER,value);
	}

	//End Field: Velox: Check Out User
					
	//Begin Field: Velox: Current Version

	/**
	 * Velox: Current Version
	 */
	public Integer getVeloxCurrentVersion() {
		// The declared return type must match the stored field type, since getField is generic and
		// the value is handed back without conversion.
		return getField(VELOX_CURRENT_VERSION);
	}

	/**
	 * Velox: Current Version
	 */
	public void setVeloxCurrentVersion(Integer value) {
		setField(VELOX_CURRENT_VERSION,value);
	}

	//End Field: Velox: Current Version
					
	//Begin Field: Velox: Version Status

	/**
	 * Velox: Version Status
	 */
	public String getVeloxVersionStatus() {
		return getField(VELOX_VERSION_STATUS);
	}

	/**
	 * Velox: Version Status
	 */
	public void setVeloxVersionStatus(String value) {
		setField(VELOX_VERSION_STATUS,value);
	}

	//End Field: Velox: Version Status
					
	//Begin Field: Data Record Name

	/**
	 * Data Record Name
	 */
	public String getDataRecordName() {
		// Data Record Name, Date Created and Created By have getters only, so this wrapper offers
		// no way to set them.
		return getField(DATA_RECORD_NAME);
	}

	//End Field: Data Record Name

	//Begin Field: Velox: Approval Status

	/**
	 * Velox: Approval Status
	 */
	public String getVeloxApprovalStatus() {
		return getField(VELOX_APPROVAL_STATUS);
	}

	/**
	 * Velox: Approval Status
	 */
	public void setVeloxApprovalStatus(String value) {
		setField(VELOX_APPROVAL_STATUS, value);
	}
	//End Field: Velox: Approval Status
					
	//Begin Field: Date Created

	/**
	 * Date Created
	 */
	public Long getDateCreated() {
		// Stored as a Long, not a date object; callers convert it themselves.
		return getField(DATE_CREATED);
	}

	//End Field: Date Created
					
	//Begin Field: Created By

	/**
	 * Created By
	 */
	public String getCreatedBy() {
		return getField(CREATED_BY);
	}

	//End Field: Created By
				}
