/*
 * Stand-in for the maker's licence library (not the real library): the stand-in is licensed for
 * nothing, so every feature answers not licensed and a check refuses.
 */
package com.renlavex.sapio.commons.license;

import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

public class SapioFoundationsLicenseManager {
	public SapioFoundationsLicenseManager(ManagerContext managerContext) {
	}

	/** Whether the licence holds the feature: never, in the stand-in. */
	public boolean hasLicense(SapioFoundationsLicense feature) {
		return false;
	}

	/** Throws: the stand-in's licence holds no feature. */
	public void checkLicense(SapioFoundationsLicense feature) throws WorkflowException {
		throw new WorkflowException("This system is not licensed for " + feature.name() + ".");
	}
}
