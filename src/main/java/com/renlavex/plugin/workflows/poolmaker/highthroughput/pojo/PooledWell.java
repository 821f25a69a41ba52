/*
 * Holds one well's position, sample and quantity data, plus volumes worked out during pooling. A
 * missing volume or concentration reads as 0. Wells sort by the row's first character, then by the
 * column as a number.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

@Data
public class PooledWell implements Comparable<PooledWell> {
	private String row;
	private String column;

	private String sampleId;
	private String otherSampleId;
	private String sourceSampleRecIds;
	private String sampleType;
	private Double volume;
	private String volumeUnits;
	private Double concentration;
	private String concentrationUnits;
	private Double mass;
	//transient data, used by pool generation processes
	private Double volumeToUse;
	private Double finalVolume;
	private Double finalMass;

	/**
	 * For volume 10, use 4 and concentration 2.5, final volume is 6 and final mass 15. A use of 12
	 * clamps the remaining volume to 0, but volumeToUse keeps 12.
	 */
	public void assignSourceVolumeToUse(double sourceVolumeToUse) {
		setVolumeToUse(sourceVolumeToUse);
		double remainingVolume = getVolume() - sourceVolumeToUse;
		remainingVolume = remainingVolume < 0 ? 0 : remainingVolume;
		setFinalVolume(remainingVolume);
		setFinalMass(remainingVolume * getConcentration());
	}

	public double getVolume() {
		// volume was not set, treat as 0
		return volume == null ? 0 : volume;
	}

	public double getConcentration() {
		// concentration was not set, treat as 0
		return concentration == null ? 0 : concentration;
	}

	@Override
	public int compareTo(@NotNull PooledWell o) {
		// Only the first character of the row is compared.
		char row1 = getRow().toCharArray()[0];
		char row2 = o.getRow().toCharArray()[0];

		int rowComparison = Character.compare(row1, row2);
		if (rowComparison != 0) {
			return rowComparison;
		}

		// Columns compare as integers, so 2 sorts before 10; a non-numeric column throws
		// NumberFormatException.
		int col1 = Integer.parseInt(getColumn());
		int col2 = Integer.parseInt(o.getColumn());

		return Integer.compare(col1, col2);
	}
}
