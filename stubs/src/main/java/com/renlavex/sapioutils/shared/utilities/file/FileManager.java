/* Stand-in for the maker's utility library: file and stream helpers (reads are the commons FileUtil's). */
package com.renlavex.sapioutils.shared.utilities.file;

import com.renlavex.sapio.commons.io.file.FileUtil;

public class FileManager extends FileUtil {

	private FileManager() {
	}
}
