/* Stand-in for the maker's exemplar library (not the real one): the roles a user holds on a notebook experiment. */
package com.renlavex.sapio.commons.exemplar.eln.impl;

import com.renlavex.api.eln.notebookexperiment.NotebookExperimentRoleAssignment;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentRoleAssignment.NotebookExperimentRole;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentRoleAssignment.RoleType;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;

import java.util.EnumSet;
import java.util.Set;

public class ElnNotebookManagerImpl extends ManagerBase {

	/** The roles the user holds: their own and those of their group, together. */
	public NotebookExperimentRole getUserSessionRole(NotebookExperimentRoleAssignment assignments, User user) {
		Set<RoleType> roles = EnumSet.noneOf(RoleType.class);
		NotebookExperimentRole own = assignments.getUserRoleMap().get(user.getUsername());
		if (own != null) {
			roles.addAll(own.getRoles());
		}
		if (user.getUserGroup() != null) {
			NotebookExperimentRole group = assignments.getGroupRoleMap().get(user.getUserGroup().getGroupName());
			if (group != null) {
				roles.addAll(group.getRoles());
			}
		}
		return new NotebookExperimentRole(roles);
	}
}
