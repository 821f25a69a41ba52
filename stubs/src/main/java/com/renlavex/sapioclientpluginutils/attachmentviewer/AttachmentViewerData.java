/* Stand-in for the maker's client plugin utilities (not the real library): what the attachment viewer dialog is given: each attachment's id, type, file path and content. */
package com.renlavex.sapioclientpluginutils.attachmentviewer;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentViewerData {
	private final ManagerContext managerContext;
	private final List<DataRecord> attachments;

	public AttachmentViewerData(ManagerContext managerContext, List<DataRecord> attachments) {
		this.managerContext = managerContext;
		this.attachments = attachments;
	}

	/** One map per attachment: RecordId, DataTypeName, FilePath and Data (its bytes). */
	public ArrayList<Object> toReturnSet() throws RemoteException {
		ArrayList<Object> set = new ArrayList<>();
		for (DataRecord a : attachments) {
			HashMap<String, Object> item = new HashMap<>();
			item.put("RecordId", a.getRecordId());
			item.put("DataTypeName", a.getDataTypeName());
			item.put("FilePath", a.getFields(managerContext.getUser()).get("FilePath"));
			item.put("Data", a.getAttachmentData(managerContext.getUser()));
			set.add(item);
		}
		return set;
	}
}
