/* Stand-in for the maker's common library (not the real one): iterable helpers, and wrappers that let lambdas throw checked exceptions. */
package com.renlavex.sapio.commons.collection.iterable;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class IterableUtil {

	private IterableUtil() {
	}

	/** Whether the iterable is null or has no elements. */
	public static boolean isBlank(Iterable<?> iterable) {
		return iterable == null || !iterable.iterator().hasNext();
	}

	/** The first element, or null when there is none. */
	public static <T> T getFirstOrNull(Iterable<T> iterable) {
		if (iterable == null) {
			return null;
		}
		Iterator<T> it = iterable.iterator();
		return it.hasNext() ? it.next() : null;
	}

	/** A function that may throw a checked exception. */
	@FunctionalInterface
	public interface ThrowingFunction<T, R> {
		R apply(T t) throws Exception;
	}

	/** A consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ThrowingConsumer<T> {
		void accept(T t) throws Exception;
	}

	/** A predicate that may throw a checked exception. */
	@FunctionalInterface
	public interface ThrowingPredicate<T> {
		boolean test(T t) throws Exception;
	}

	/** The function; a checked exception it throws is rethrown unchecked. */
	public static <T, R> Function<T, R> throwingFunctionWrapper(ThrowingFunction<T, R> function) {
		return t -> {
			try {
				return function.apply(t);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		};
	}

	public static <T> Consumer<T> throwingConsumerWrapper(ThrowingConsumer<T> consumer) {
		return t -> {
			try {
				consumer.accept(t);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		};
	}

	public static <T> Predicate<T> throwingPredicateWrapper(ThrowingPredicate<T> predicate) {
		return t -> {
			try {
				return predicate.test(t);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		};
	}
}
