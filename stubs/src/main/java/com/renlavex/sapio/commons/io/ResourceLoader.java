/* Stand-in for the maker's commons library: loading resources packed with the plugins. */
package com.renlavex.sapio.commons.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {

	protected ResourceLoader() {
	}

	/**
	 * Opens a resource from the class path of the given class; the path is absolute and has no
	 * leading slash, e.g. "com/renlavex/tags/workflowcontrol/doc/CloseWorkflowTag.html".
	 *
	 * @throws FileNotFoundException when there is no such resource
	 */
	public static InputStream getResourceStream(Class<?> clazz, String path) throws IOException {
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader loader = clazz.getClassLoader() != null ? clazz.getClassLoader() : ClassLoader.getSystemClassLoader();
		InputStream in = loader.getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException("Resource not found: " + name);
		}
		return in;
	}
}
