/* Stand-in for the maker's tag library: a value a tag option may carry. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A value that an option of a tag may hold, e.g. REDIRECT TO WORK QUEUE.
 */
public interface TagValue extends TagComponent {
}
