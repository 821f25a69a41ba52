/* Stand-in for the maker's exemplar library (not the real one): the kind of a step (a task type or an entry type). */
package com.renlavex.sapio.commons.exemplar.procedural.elements;

public interface StepType {
}
