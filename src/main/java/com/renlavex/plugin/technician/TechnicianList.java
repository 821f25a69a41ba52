/*
 * Deprecated selection-list plugin that offers the full names of users whose primary group is in a
 * fixed set of lab group names, for a field tagged TECHNICIAN or WITNESS. shouldRun looks up the
 * current field's definition and declines fields that also carry a USER LIST tag. run reads the
 * same definition again and builds the name list; for witness fields it also drops the current
 * user's name.
 */
package com.renlavex.plugin.technician;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.user.VeloxUserManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.tags.fieldsetting.SetTechnicianTag;
import com.renlavex.tags.selectionlist.UserListDatafieldTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class TechnicianList extends DefaultGenericPlugin {
	public TechnicianList() {
		// Registers the plugin as a supplier of selection values for a data field.
		setSelectionDataField(true);
	}

	@Override
	public boolean shouldRun() throws RemoteException, ServerException {

		// make sure we have a current data field that has the technician or witness tag
		if (this.dataFieldName == null || this.dataTypeName == null) {
			return false;
		}
		
		DataFieldDefinitionManager dataFieldDefManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(this.dataTypeName);

		if (dataFieldDefs == null) {
			return false;
		}

		// A field with no definition or a blank tag cannot carry either tag.
		DataFieldDefinition def = dataFieldDefs.get(this.dataFieldName);
		if (def == null || StringUtils.isBlank(def.tag)){
			return false;
		}

		// Fields with a USER LIST tag are left to the USER LIST plugin.
		if (UserListDatafieldTag.USER_LIST.getRegex().matcher(def.tag).find())
			return false;

		return SetTechnicianTag.TECHNICIAN.matches(def.tag) || UserListDatafieldTag.WITNESS.matches(def.tag);
	}

	@Override
	protected PluginResult run() throws Exception {

		DataFieldDefinitionManager dataFieldDefManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(this.dataTypeName);
		// Relies on shouldRun having found this definition with a non-blank tag.
		DataFieldDefinition def = dataFieldDefs.get(this.dataFieldName);
		
		boolean witness = UserListDatafieldTag.WITNESS.getRegex().matcher(def.tag).find();
		
		VeloxUserManager userMgr = this.dataMgmtServer.getVeloxUserManager(this.user);

		List<UserInfo> userInfoList = userMgr.getUserInfoList(false, false, this.user);
		List<Object> witnesses = new ArrayList<Object>();
	
		// Names are compared exactly and case-sensitively against each user's single getGroupName
		// value; other group memberships are not considered.
		Set<String> groupsToInclude = new HashSet<String>(Arrays.asList(
				"Lab Managers",
				"Lab Technicians",
				"Lab Techs",
				"Techs",
				"Technicians"
		));
		
		for (UserInfo userInfoElement : userInfoList) {
			if (userInfoElement.getGroupName() == null || !groupsToInclude.contains(userInfoElement.getGroupName()))
				continue;
			witnesses.add(this.getFullNameUserInfo(userInfoElement));
		}
	
		if (witness) {
			// List.remove drops only the first entry equal to the current user's full name, and
			// the entries are built from first, middle and last name, so both must give the same
			// text for anything to be removed.
			witnesses.remove(this.user.getFullName());
		}
	
		return new PluginResult(true, witnesses);
	}

	/**
	 * Joins the non-empty first, middle and last names with single spaces, e.g. first X, empty
	 * middle, last Y gives "X Y"; all empty gives an empty string.
	 */
	private String getFullNameUserInfo (UserInfo userInfo) {
		String fullName = "";
		if (!userInfo.getFirstName().isEmpty())
			fullName += userInfo.getFirstName();
		if (!userInfo.getMiddleName().isEmpty()) {
			if (!fullName.isEmpty())
				fullName += " ";
			fullName += userInfo.getMiddleName();
		}
		if (!userInfo.getLastName().isEmpty()) {
			if (!fullName.isEmpty())
				fullName += " ";
			fullName += userInfo.getLastName();
		}
		return fullName;
	}

}
