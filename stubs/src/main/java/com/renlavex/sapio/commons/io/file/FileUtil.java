/* Stand-in for the maker's commons library: small file and stream helpers. */
package com.renlavex.sapio.commons.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	protected FileUtil() {
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String extractTextFromInputStream(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No stream to read");
		}
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
