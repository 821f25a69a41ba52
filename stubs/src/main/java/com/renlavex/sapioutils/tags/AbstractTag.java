/* Stand-in for the maker's tag library: a tag of this library, built on the exemplar AbstractTag. */
package com.renlavex.sapioutils.tags;

import java.util.Collections;
import java.util.List;

/**
 * A tag whose key lists hold this library's key classes; a tag overrides the lists it has.
 */
public abstract class AbstractTag extends com.renlavex.sapio.commons.exemplar.tag.AbstractTag {

	@Override
	public List<TaskKey> getTaskOptions() {
		return Collections.emptyList();
	}

	@Override
	public List<FieldTag> getFieldTags() {
		return Collections.emptyList();
	}

	public List<WorkflowKey> getWorkflowOptions() {
		return Collections.emptyList();
	}
}
