/* Stand-in for the maker's plugin utilities (not the real library): a well of a daughter plate: the new well and where it sits. */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;

public class HighThroughputPlateWell {
	private final PlateWellModel aliquotPlateWell;
	private final HighThroughputWellLocation destinationWellLocation;

	HighThroughputPlateWell(PlateWellModel aliquotPlateWell, HighThroughputWellLocation destinationWellLocation) {
		this.aliquotPlateWell = aliquotPlateWell;
		this.destinationWellLocation = destinationWellLocation;
	}

	/** The well made on the daughter plate. */
	public PlateWellModel getAliquotPlateWell() {
		return aliquotPlateWell;
	}

	public HighThroughputWellLocation getDestinationWellLocation() {
		return destinationWellLocation;
	}
}
