/* Stand-in for the maker's exemplar library (not the real one): the file content to give an attachment record model (kept in Server.attachments). */
package com.renlavex.sapio.commons.exemplar.recordmodel.attachment;

import com.renlavex.api.datarecord.DataRecord;

public class AttachmentData {
	private final byte[] bytes;

	private AttachmentData(byte[] bytes) {
		this.bytes = bytes;
	}

	public static AttachmentData bytes(byte[] bytes) {
		return new AttachmentData(bytes);
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** Makes the bytes the record's content. */
	public void applyTo(DataRecord record) {
		record.setAttachmentData(bytes);
	}
}
