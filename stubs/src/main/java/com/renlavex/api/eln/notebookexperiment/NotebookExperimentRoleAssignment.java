/* Stand-in for the LIMS server API (not the real server): who holds which role on a notebook experiment. */
package com.renlavex.api.eln.notebookexperiment;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NotebookExperimentRoleAssignment {

	public enum RoleType {
		Author, Witness, Reviewer, Reader
	}

	/** The roles one user (or group) holds. */
	public static class NotebookExperimentRole {
		private final Set<RoleType> roles = EnumSet.noneOf(RoleType.class);

		public NotebookExperimentRole(Set<RoleType> roles) {
			this.roles.addAll(roles);
		}

		public boolean hasRole(RoleType role) {
			return roles.contains(role);
		}

		public Set<RoleType> getRoles() {
			return roles;
		}
	}

	private final Map<String, NotebookExperimentRole> userRoleMap = new LinkedHashMap<>();
	private final Map<String, NotebookExperimentRole> groupRoleMap = new LinkedHashMap<>();

	/** Roles by user name. */
	public Map<String, NotebookExperimentRole> getUserRoleMap() {
		return userRoleMap;
	}

	/** Roles by group name. */
	public Map<String, NotebookExperimentRole> getGroupRoleMap() {
		return groupRoleMap;
	}
}
