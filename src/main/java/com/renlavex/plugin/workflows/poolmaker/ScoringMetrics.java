package com.renlavex.plugin.workflows.poolmaker;

/**
 * String scoring for comparing index sequences (ValidateIndexCompatibilityInPoolsOnSubmit).
 */
public final class ScoringMetrics {
	private ScoringMetrics() {
	}

	/** The Hamming distance of two strings of the same length: the places where they differ. */
	public static class Hamming {
		private final String first;
		private final String second;

		public Hamming(String first, String second) {
			// Refused at construction, so getHammingDistance can read both strings at every index
			// of the first.
			if (first.length() != second.length()) {
				throw new IllegalArgumentException("Strings of different lengths have no Hamming distance.");
			}
			this.first = first;
			this.second = second;
		}

		/**
		 * For example, "ACGT" and "AGGA" differ at the second and fourth places, which gives 2.
		 */
		public int getHammingDistance() {
			int distance = 0;
			for (int i = 0; i < first.length(); i++) {
				if (first.charAt(i) != second.charAt(i)) {
					distance++;
				}
			}
			return distance;
		}
	}
}
