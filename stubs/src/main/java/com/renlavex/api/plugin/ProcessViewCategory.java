/* Stand-in for the LIMS server API (not the real server): one row of a record's process view: a named line of steps and where the record is on it. */
package com.renlavex.api.plugin;

import java.util.ArrayList;
import java.util.List;

public class ProcessViewCategory {
	private final String categoryName;
	private final boolean showCategoryName;
	private final int currentProcessValueIndex;
	private final List<String> processValues;

	private ProcessViewCategory(Builder builder) {
		this.categoryName = builder.categoryName;
		this.showCategoryName = builder.showCategoryName;
		this.currentProcessValueIndex = builder.currentProcessValueIndex;
		this.processValues = builder.processValues;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean isShowCategoryName() {
		return showCategoryName;
	}

	/** The place of the record among the values (0-based). */
	public int getCurrentProcessValueIndex() {
		return currentProcessValueIndex;
	}

	/** The steps of the line, in order. */
	public List<String> getProcessValues() {
		return processValues;
	}

	public static class Builder {
		private String categoryName;
		private boolean showCategoryName;
		private int currentProcessValueIndex;
		private List<String> processValues = new ArrayList<>();

		public Builder categoryName(String categoryName) {
			this.categoryName = categoryName;
			return this;
		}

		public Builder isShowCategoryName(boolean showCategoryName) {
			this.showCategoryName = showCategoryName;
			return this;
		}

		public Builder currentProcessValueIndex(int currentProcessValueIndex) {
			this.currentProcessValueIndex = currentProcessValueIndex;
			return this;
		}

		public Builder processValues(java.util.Collection<String> processValues) {
			this.processValues = new ArrayList<>(processValues);
			return this;
		}

		public ProcessViewCategory build() {
			return new ProcessViewCategory(this);
		}
	}
}
