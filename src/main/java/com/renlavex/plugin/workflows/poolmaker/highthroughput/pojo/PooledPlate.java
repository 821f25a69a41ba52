/*
 * Groups pooled wells under a plate id, with room for 96 wells at the start. getSortedWells
 * returns a new list ordered by PooledWell's comparison and leaves the stored order as it is.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo;

import lombok.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@Data
public class PooledPlate {
	private String plateId;
	private Collection<PooledWell> wells = new ArrayList<>(96);

	public PooledPlate(String plateId) {
		setPlateId(plateId);
	}

	public void addWell(PooledWell well) {
		wells.add(well);
	}

	public List<PooledWell> getSortedWells() {
		return getWells().stream().sorted().collect(Collectors.toList());
	}
}
