/* Stand-in for the LIMS server API (not the real server): what a list dialog offers: its items and whether several may be picked. */
package com.renlavex.api.util;

import java.util.ArrayList;
import java.util.List;

public class ShowListDialogCriteria<T> {
	private final List<T> itemList;
	private final boolean multiSelect;

	private ShowListDialogCriteria(List<T> itemList, boolean multiSelect) {
		this.itemList = itemList;
		this.multiSelect = multiSelect;
	}

	public List<T> getItemList() {
		return itemList;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public static <T> Builder<T> builder() {
		return new Builder<>();
	}

	/** Builds the criteria one property at a time. */
	public static class Builder<T> {
		private List<T> itemList = new ArrayList<>();
		private boolean multiSelect;

		public Builder<T> itemList(List<T> itemList) {
			this.itemList = new ArrayList<>(itemList);
			return this;
		}

		public Builder<T> multiSelect(boolean multiSelect) {
			this.multiSelect = multiSelect;
			return this;
		}

		public ShowListDialogCriteria<T> build() {
			return new ShowListDialogCriteria<>(itemList, multiSelect);
		}
	}
}
