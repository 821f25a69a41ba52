/* Stand-in for the maker's tag library: an option key of a notebook experiment. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A notebook experiment option key: matched against the option keys of an ELN experiment.
 */
public interface NotebookExperimentKey extends TagComponent {
}
