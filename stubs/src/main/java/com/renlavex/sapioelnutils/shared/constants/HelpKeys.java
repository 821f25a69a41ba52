/* Stand-in for the maker's ELN utilities (not the real library): keys of the help texts an entry shows. */
package com.renlavex.sapioelnutils.shared.constants;

public enum HelpKeys {
	ALIQUOT_MAKER, INDEX_ASSIGNMENT, SAMPLE_ROUTING_GUI
}
