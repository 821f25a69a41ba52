/*
 * String constants for the plate mapping workflow, including option labels for aliquoting or
 * pooling to plates or tubes, picked up by implementing the interface.
 */
package com.renlavex.aliquot.platetemplate;

/**
 * Some Constants used across plate mapping workflow.
 */
public interface PlateMappingTemplateConstants {

	public final static String ALIQUOT_TO_PLATE_OPTION = "Aliquot to Plate(s)";
	
	public final static String POOL_TO_PLATE_OPTION = "Pool to Plate(s)";
	
	public final static String POOL_TO_TUBE_OPTION = "Pool to Tube(s)";
	
	public final static String FOR_SAMPLE_DETAILS = "FOR SAMPLE DETAILS";

}
