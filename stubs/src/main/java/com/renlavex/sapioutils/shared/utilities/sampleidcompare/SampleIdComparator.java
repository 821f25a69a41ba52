/*
 * Stand-in for the maker's plugin utilities (not the real library): orders samples by SampleId, the
 * way aliquot ids read: a source before its aliquots, and aliquot numbers by value (S1, S1_2, S1_10).
 */
package com.renlavex.sapioutils.shared.utilities.sampleidcompare;

import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;

public class SampleIdComparator implements Comparator<RecMapPair> {

	public SampleIdComparator(ManagerContext managerContext) {
	}

	@Override
	public int compare(RecMapPair a, RecMapPair b) {
		return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(a.get("SampleId"), b.get("SampleId"));
	}
}
