/* Stand-in for the maker's plugin utilities (not the real library): a file's path, name and content. */
package com.renlavex.sapioutils.shared.utilities.file;

public class FileUpload {
	private final String filePath;
	private final byte[] fileBytes;

	public FileUpload(String filePath, byte[] fileBytes) {
		this.filePath = filePath;
		this.fileBytes = fileBytes;
	}

	public String getFilePath() {
		return filePath;
	}

	/** The last part of the path (after a slash or backslash). */
	public String getFileName() {
		int i = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		return filePath.substring(i + 1);
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}
}
