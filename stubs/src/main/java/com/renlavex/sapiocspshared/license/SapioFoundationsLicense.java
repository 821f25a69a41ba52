/* Stand-in for the maker's shared licence library (not the real library): the licensed features. */
package com.renlavex.sapiocspshared.license;

public enum SapioFoundationsLicense {
	Aliquot, GlobalDataType, IndexBarcode, Instrumentation, ProcessTracking, RequestCreation, SampleCreation, WorkQueue;

	/** The feature id a plugin names with setPluginFeatureId. */
	public String getLicenseName() {
		return "SapioFoundations." + name();
	}
}
