/* Stand-in for the LIMS server API (not the real server): the server's licence. The stand-in is licensed for nothing. */
package com.renlavex.api.datamgmtserver;

public class AppLicenseInfo {
	public boolean isWorkflowManager() {
		return false;
	}
}
