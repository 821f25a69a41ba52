/* Stand-in for the maker's tag library: one shared instance per tag class (the exemplar TagManager does the work). */
package com.renlavex.sapioutils.tags.support;

public class TagManager extends com.renlavex.sapio.commons.exemplar.tag.support.TagManager {

	private TagManager() {
	}
}
