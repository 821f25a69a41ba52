/* Stand-in for the maker's tag library: an option key of a protocol. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A protocol option key: matched against the option keys of a protocol (a workflow or experiment).
 */
public interface ProtocolKey extends TagComponent {
}
