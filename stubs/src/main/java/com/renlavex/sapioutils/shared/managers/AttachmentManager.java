/* Stand-in for the maker's plugin utilities (not the real library): files of attachments, and the folders that server settings (Server.settings) name. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.util.ServerException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AttachmentManager extends ManagerBase {
	public AttachmentManager(ManagerContext managerContext) {
		super(managerContext);
	}

	public static byte[] getBytesFromFile(String filePath) throws IOException {
		return Files.readAllBytes(Path.of(filePath));
	}

	/**
	 * The folder that the setting names. The setting holds one path, or lines of "prefix=path"
	 * where the location prefix picks the line (a line with no prefix serves every other one).
	 */
	public String getFolderPath(String settingName, String locationPrefix) throws ServerException {
		String setting = dataMgmtServer.getServer().settings.get(settingName);
		if (setting == null || setting.isBlank()) {
			throw new ServerException("The setting \"" + settingName + "\" names no folder.");
		}
		String fallback = null;
		for (String line : setting.split("[\r\n;]+")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				fallback = line.trim();
			} else if (locationPrefix != null && line.substring(0, eq).trim().equalsIgnoreCase(locationPrefix)) {
				return line.substring(eq + 1).trim();
			}
		}
		if (fallback == null) {
			throw new ServerException("The setting \"" + settingName + "\" names no folder for " + locationPrefix + ".");
		}
		return fallback;
	}
}
