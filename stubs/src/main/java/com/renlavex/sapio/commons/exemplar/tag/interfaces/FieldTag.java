/* Stand-in for the maker's tag library: a tag placed in a data field definition. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A field tag: matched against the tag text of a data field definition.
 */
public interface FieldTag extends TagComponent {
}
