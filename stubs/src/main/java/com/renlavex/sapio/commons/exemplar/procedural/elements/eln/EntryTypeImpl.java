/* Stand-in for the maker's exemplar library (not the real one): the kinds of ELN entry steps. */
package com.renlavex.sapio.commons.exemplar.procedural.elements.eln;

import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;

public enum EntryTypeImpl implements StepType {
	FORM, TABLE, PLUGIN, ATTACHMENT, TEMPLATE_FORM, TEMPLATE_TABLE, TEMPLATE_PLUGIN
}
