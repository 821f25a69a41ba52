/*
 * Stand-in for the maker's commons library (not the real one): moves file content between the
 * client, attachment records (Server.attachments) and the plugin. A file "on the client" is one in
 * Server.files under its path, else the file at that path on this machine.
 */
package com.renlavex.sapio.commons.utils;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class StreamingUtil {
	private StreamingUtil() {
	}

	private static Server server(ExemplarContext context) {
		return context.getDataMgmtServer().getServer();
	}

	/** The bytes of the client's file. */
	public static byte[] readBytesFromUser(String filePath, ExemplarContext context) throws IOException {
		byte[] bytes = server(context).files.get(filePath);
		return bytes != null ? bytes : Files.readAllBytes(Path.of(filePath));
	}

	/** The content of the attachment record (empty when it has none). */
	public static byte[] readBytesFromRecord(DataRecord record, User user) throws IOException {
		return record.getAttachmentData(user);
	}

	/** Stores the client's file as the attachment record's content. */
	public static void writeStreamFromUserToRecord(String filePath, DataRecord record, ExemplarContext context) throws IOException {
		record.setAttachmentData(readBytesFromUser(filePath, context));
	}

	/** Sends the attachment record's content to the client as the named file. */
	public static void writeStreamFromRecordToUser(DataRecord record, String fileName, ExemplarContext context) throws IOException {
		context.getClientCallback().writeBytes(readBytesFromRecord(record, context.getUser()), fileName);
	}
}
