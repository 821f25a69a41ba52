/* Stand-in for the maker's tag library: an option key of a step. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A step option key: matched against the option keys of a step (a task or an entry).
 */
public interface StepKey extends TagComponent {
}
