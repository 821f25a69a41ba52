/* Stand-in for the maker's tag library: one shared instance per tag class. */
package com.renlavex.sapio.commons.exemplar.tag.support;

import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagManager {

	private static final Map<Class<? extends AbstractTag>, AbstractTag> INSTANCES = new ConcurrentHashMap<>();

	protected TagManager() {
	}

	/**
	 * The instance of the tag class, created with its no-argument constructor on first use and
	 * kept for later calls.
	 */
	public static <T extends AbstractTag> T getTagInstance(Class<T> tagClass) {
		AbstractTag tag = INSTANCES.get(tagClass);
		if (tag == null) {
			// Created outside the map so a tag whose set-up asks for another tag cannot deadlock.
			AbstractTag created = create(tagClass);
			tag = INSTANCES.putIfAbsent(tagClass, created);
			if (tag == null) {
				tag = created;
			}
		}
		return tagClass.cast(tag);
	}

	private static AbstractTag create(Class<? extends AbstractTag> tagClass) {
		try {
			return tagClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create tag " + tagClass.getName(), e);
		}
	}
}
