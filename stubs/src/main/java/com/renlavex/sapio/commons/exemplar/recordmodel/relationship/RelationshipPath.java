/*
 * Stand-in for the maker's exemplar library (not the real one): a path of relationships to load,
 * step by step: RelationshipPath.parent(A).child(B) loads the parents of type A, then their
 * children of type B.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import java.util.ArrayList;
import java.util.List;

public final class RelationshipPath {

	private RelationshipPath() {
	}

	/** One step: up to the parents, or down to the children, of a type. */
	public record Step(boolean toParent, String typeName) {
	}

	/** The steps so far; parent() and child() add one more. */
	public static final class Steps {
		private final List<Step> steps = new ArrayList<>();

		private Steps() {
		}

		public Steps parent(String typeName) {
			steps.add(new Step(true, typeName));
			return this;
		}

		public Steps parent(Class<?> modelClass) {
			return parent(ModelType.typeNameOf(modelClass));
		}

		public Steps child(String typeName) {
			steps.add(new Step(false, typeName));
			return this;
		}

		public Steps child(Class<?> modelClass) {
			return child(ModelType.typeNameOf(modelClass));
		}

		public List<Step> getSteps() {
			return steps;
		}
	}

	public static Steps parent(String typeName) {
		return new Steps().parent(typeName);
	}

	public static Steps parent(Class<?> modelClass) {
		return new Steps().parent(modelClass);
	}

	public static Steps child(String typeName) {
		return new Steps().child(typeName);
	}

	public static Steps child(Class<?> modelClass) {
		return new Steps().child(modelClass);
	}
}
