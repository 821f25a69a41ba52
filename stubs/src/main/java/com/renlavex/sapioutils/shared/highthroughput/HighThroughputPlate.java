/* Stand-in for the maker's plugin utilities (not the real library): a daughter plate made from source plates, with its wells. */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.generic.recordmodels.PlateModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HighThroughputPlate {
	private final List<PlateModel> sourcePlates;
	private final PlateModel aliquotPlate;
	private final List<HighThroughputPlateWell> wells = new ArrayList<>();

	HighThroughputPlate(List<PlateModel> sourcePlates, PlateModel aliquotPlate) {
		this.sourcePlates = sourcePlates;
		this.aliquotPlate = aliquotPlate;
	}

	public Collection<PlateModel> getSourcePlates() {
		return sourcePlates;
	}

	/** The daughter plate. */
	public PlateModel getAliquotPlate() {
		return aliquotPlate;
	}

	public Collection<HighThroughputPlateWell> getWells() {
		return wells;
	}

	void addWell(HighThroughputPlateWell well) {
		wells.add(well);
	}
}
