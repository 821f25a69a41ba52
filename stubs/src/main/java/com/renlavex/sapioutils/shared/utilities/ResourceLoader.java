/* Stand-in for the maker's utility library: resources of the plugin jar (getResourceStream is the commons ResourceLoader's). */
package com.renlavex.sapioutils.shared.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceLoader extends com.renlavex.sapio.commons.io.ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * The path of the jar file or classes folder the class was loaded from; a folder path ends
	 * in '/'. Null when the class has no code source (a class of the JDK).
	 */
	public static String getJarPath(Class<?> clazz) {
		CodeSource source = clazz.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) {
			return null;
		}
		URL location = source.getLocation();
		File file;
		try {
			file = new File(location.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			file = new File(location.getPath());
		}
		String path = file.getAbsolutePath().replace(File.separatorChar, '/');
		if (file.isDirectory() && !path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	/**
	 * The bytes of a resource inside the given jar file or classes folder; null when the jar or
	 * folder has no such entry.
	 */
	public static byte[] getResourceBytes(String jarPath, String resourcePath) throws IOException {
		String name = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
		File container = new File(jarPath);
		if (container.isDirectory()) {
			File file = new File(container, name);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		try (ZipFile jar = new ZipFile(container)) {
			ZipEntry entry = jar.getEntry(name);
			if (entry == null) {
				return null;
			}
			try (InputStream in = jar.getInputStream(entry)) {
				return in.readAllBytes();
			}
		}
	}

	/**
	 * The icon resource path to hand to a plugin's setIcon, when the class's loader can find it;
	 * null (no icon) when it cannot.
	 */
	public static String getIcon(Class<?> clazz, String path) {
		try {
			getResourceStream(clazz, path).close();
			return path;
		} catch (IOException e) {
			return null;
		}
	}
}
