/*
 * Named user groups, each of whose toString returns its display name.
 */
package com.renlavex.plugin;

public enum PrimaryUserGroup
{
	ADMIN("Admin"),
	SAPIO_ADMIN("Sapio Admin"),
	LAB_MANAGERS("Lab Managers"),
	LAB_TECHS("Lab Techs");

	private String groupName;

	PrimaryUserGroup(String name)
	{
		groupName = name;
	}

	@Override
	public String toString()
	{
		return groupName;
	}
}
