/* Stand-in for the maker's exemplar library (not the real one): the name of a value kept in an ExemplarContext for one run. */
package com.renlavex.sapio.commons.exemplar.context;

public final class ContextKey<T> {
	private final String name;
	private final java.util.function.Function<ExemplarContext, T> initialValue;

	public ContextKey(String name) {
		this(name, null);
	}

	/** A key whose value, when none is set in a run, is worked out from the run's context at first use. */
	public ContextKey(String name, java.util.function.Function<ExemplarContext, T> initialValue) {
		this.name = name;
		this.initialValue = initialValue;
	}

	/** The value the key starts with in a context, or null. */
	T initialValue(ExemplarContext context) {
		return initialValue == null ? null : initialValue.apply(context);
	}

	/** The value under this key in the context, or null. */
	public T get(ExemplarContext context) {
		return context.get(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
