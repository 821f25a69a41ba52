/* Stand-in for the LIMS server API (not the real server): the status of a notebook experiment entry. */
package com.renlavex.api.eln.experimententry;

public enum ExperimentEntryStatus {
	Enabled, Disabled, UnlockedChangesRequired, LockedAwaitingApproval, LockedRejected, Completed, CompletedApproved
}
