/* Stand-in for the LIMS server API (not the real server): the server's licence. The stand-in is licensed for nothing. */
package com.renlavex.api.datamgmtserver;

public class AppLicenseInfo {
	public boolean isWorkflowManager() {
		return false;
	}

	/** Whether the server runs as a hosted (SaaS) service: the stand-in's licence says no. */
	public boolean isSaas() {
		return false;
	}

	/** Whether the licence holds the electronic notebook: the stand-in's licence holds nothing. */
	public boolean isENotebook() {
		return false;
	}
}
